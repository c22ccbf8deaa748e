package com.brisanor.android.cmn.events;

public class InfoScreenCloseEvent {

    public InfoScreenCloseEvent() {
    }
}
