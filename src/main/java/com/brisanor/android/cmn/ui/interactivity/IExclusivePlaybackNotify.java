package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * Receives the playback starts and stops announced through an IExclusivePlaybackMonitor.
 */
public interface IExclusivePlaybackNotify
{
    void onExclusivePlaybackStart(ZoneView playedElement);
    void onExclusivePlaybackStop(ZoneView playedElement);
}
