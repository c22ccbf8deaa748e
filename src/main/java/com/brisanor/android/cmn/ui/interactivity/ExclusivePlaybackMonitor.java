/*
 * Keeps a list of listeners and passes each exclusive playback start and stop event for a ZoneView
 * to every one of them, in the order they registered.
 */
package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

import java.util.ArrayList;

public class ExclusivePlaybackMonitor implements  IExclusivePlaybackMonitor
{
    private ArrayList<IExclusivePlaybackNotify> mNotifies = new ArrayList();

    /**
     * A listener that is already registered is ignored, so each listener gets one call per event.
     */
    @Override
    public void registerNotify(IExclusivePlaybackNotify notify)
    { if(!mNotifies.contains(notify)) mNotifies.add(notify); }

    @Override
    public void unregisterNotify(IExclusivePlaybackNotify notify)
    { mNotifies.remove(notify); }

    @Override
    public void notifyExclusivePlaybackStart(ZoneView playedElement)
    {
        // Listeners are called one after another on the caller's thread.
        for(IExclusivePlaybackNotify notify : mNotifies) notify.onExclusivePlaybackStart(playedElement);
    }

    @Override
    public void notifyExclusivePlaybackStop(ZoneView playedElement)
    {
        for(IExclusivePlaybackNotify notify : mNotifies) notify.onExclusivePlaybackStop(playedElement);
    }
}
