package com.brisanor.android.cmn.events;

public class FeedbackScreenCloseEvent {

    public FeedbackScreenCloseEvent() {
    }
}
