package com.duowan.social;

/** A share was completed (posted to EventBus). */
public class ComplateEvent {
}
