package com.teltalio.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javafx.application.Platform;

/**
 * The program's shared pools. Callers sleep and block on RMI in both, so each has room for many
 * such tasks at once.
 */
public enum AppThread {
    Instance;

    private final ThreadFactory daemonFactory = runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };
    private final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(16, daemonFactory);
    private final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(8, daemonFactory);

    public ExecutorService getFixedThreadPool() {
        return fixedThreadPool;
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return scheduledThreadPool;
    }

    public void runInUIThread(Runnable runnable) {
        Platform.runLater(runnable);
    }
}
