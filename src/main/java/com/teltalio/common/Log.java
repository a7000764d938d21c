package com.teltalio.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console log: d and w go to standard output, e to standard error.
 */
public class Log {

    private static String line(String level, String tag, String msg) {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + "/" + tag + ": " + msg;
    }

    public static void d(String tag, String msg) {
        System.out.println(line("D", tag, msg));
    }

    public static void w(String tag, String msg) {
        System.out.println(line("W", tag, msg));
    }

    public static void e(String tag, String msg) {
        System.err.println(line("E", tag, msg));
    }

    /**
     * Logs whatever any thread throws and does not catch.
     */
    public static void setGlobalExceptionsHandler(String tag) {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            e(tag, "uncaught in " + thread.getName() + ": " + throwable);
            throwable.printStackTrace();
        });
    }
}
