/*
 * Event with no data; receiving it is the whole message that the preview should close.
 */
package com.brisanor.android.lcmn.events;

public class PreviewCloseEvent {

    public PreviewCloseEvent() {
    }
}
