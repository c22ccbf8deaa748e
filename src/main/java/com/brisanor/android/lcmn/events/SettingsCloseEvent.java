/*
 * Event with no data; receiving it is the whole message that settings should close.
 */
package com.brisanor.android.lcmn.events;

public class SettingsCloseEvent {

    public SettingsCloseEvent() {
    }
}
