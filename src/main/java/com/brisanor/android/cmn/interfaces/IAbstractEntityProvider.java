package com.brisanor.android.cmn.interfaces;

/**
 * Hands out the single live instance of each entity class (stores, managers, ...).
 */
public interface IAbstractEntityProvider {

    <T> T getEntity(Class<T> cls);
}
