package com.teltalio.protocol;

import com.teltalio.common.AppThread;
import com.teltalio.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands each event to every dispenser registered under its tag, each on a thread of its own, off
 * the JavaFX thread. A dispenser registered after an event was posted still gets the last event of
 * its tag, so a page loaded late learns, for example, that the device is already connected. That
 * replay waits until the JavaFX thread is free, so a page whose controller registers while its view
 * loads is complete by then.
 */
public enum EventCenter {
    Instance;

    public interface EventDispenser {
        void handle(EventInfo eventInfo);
    }

    private String TAG = "EventCenter";
    private final Map<String, List<EventDispenser>> dispensers = new HashMap<>();
    private final Map<String, EventInfo> lastEvents = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "EventCenter");
        thread.setDaemon(true);
        return thread;
    });

    public void addEvent(String tag, EventDispenser dispenser) {
        EventInfo last;
        synchronized (this) {
            dispensers.computeIfAbsent(tag, key -> new ArrayList<>()).add(dispenser);
            last = lastEvents.get(tag);
        }
        if (last != null) {
            AppThread.Instance.runInUIThread(() -> deliver(dispenser, last));
        }
    }

    public void postToListen(EventInfo eventInfo) {
        List<EventDispenser> targets;
        synchronized (this) {
            lastEvents.put(eventInfo.getTag(), eventInfo);
            targets = new ArrayList<>(dispensers.getOrDefault(eventInfo.getTag(), new ArrayList<>()));
        }
        Log.d(TAG, "postToListen:" + eventInfo.getTag() + ", dispensers:" + targets.size());
        for (EventDispenser dispenser : targets) {
            deliver(dispenser, eventInfo);
        }
    }

    private void deliver(EventDispenser dispenser, EventInfo eventInfo) {
        executor.execute(() -> dispenser.handle(eventInfo));
    }
}
