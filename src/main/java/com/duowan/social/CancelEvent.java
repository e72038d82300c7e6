package com.duowan.social;

/** A share was cancelled (posted to EventBus). */
public class CancelEvent {
}
