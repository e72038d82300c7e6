package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one receiver of the native engine's events. The engine calls onNativeEvent with a Bundle
 * that holds "event_type" and the event's keys; each registered Handler gets its own copy as the
 * data of a Message whose what is the event type.
 */
public class EventHandler {
    private static final EventHandler INSTANCE = new EventHandler();
    private final CopyOnWriteArrayList<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public void addHandler(Handler handler) {
        mHandlers.addIfAbsent(handler);
    }

    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    /** Called by the native engine, on any thread. */
    public void onNativeEvent(Bundle event) {
        for (Handler handler : mHandlers) {
            Message msg = handler.obtainMessage(event.getInt("event_type"));
            msg.setData(new Bundle(event));
            handler.sendMessage(msg);
        }
    }
}
