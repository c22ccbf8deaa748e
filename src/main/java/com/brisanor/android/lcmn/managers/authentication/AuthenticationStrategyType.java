package com.brisanor.android.lcmn.managers.authentication;

/**
 * Login strategy chosen by the string resource authentication_strategy ("piano", "external",
 * anything else NONE).
 */
public enum AuthenticationStrategyType {
    PIANO, EXTERNAL, NONE
}
