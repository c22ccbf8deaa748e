/*
 * Event that carries whether a sync succeeded and how many changes it counted.
 */
package com.brisanor.android.lcmn.events;

public class SyncEvent {

    public final boolean success;
    public final int changesCount;

    public SyncEvent(boolean success, int changesCount) {
        this.success = success;
        this.changesCount = changesCount;
    }
}
