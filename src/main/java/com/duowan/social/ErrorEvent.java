package com.duowan.social;

/** A share failed, with the platform's message (posted to EventBus). */
public class ErrorEvent {
    public String e;

    public ErrorEvent(String e) {
        this.e = e;
    }
}
