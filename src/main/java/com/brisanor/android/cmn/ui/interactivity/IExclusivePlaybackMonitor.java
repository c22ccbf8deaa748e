package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * Lets zones that play media announce their playback, so that the others can stop theirs.
 */
public interface IExclusivePlaybackMonitor
{
    void registerNotify(IExclusivePlaybackNotify notify);
    void unregisterNotify(IExclusivePlaybackNotify notify);
    void notifyExclusivePlaybackStart(ZoneView playedElement);
    void notifyExclusivePlaybackStop(ZoneView playedElement);
}
