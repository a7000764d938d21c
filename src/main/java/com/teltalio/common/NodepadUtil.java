/*
 * Starts the program at exePath with the given file as its only argument and returns without
 * waiting for it; a failure to start is only logged.
 */
package com.teltalio.common;

import java.io.IOException;

/**
 * Opens files with Notepad++, found at exePath.
 */
public class NodepadUtil {
    private static String TAG = "NodepadUtil";
    public static String exePath = "";

    public static void openFile(String path) {
        Log.w(TAG, "openFile:" + path + " with " + exePath);
        try {
            // inheritIO sends the editor's own output to this program's console.
            new ProcessBuilder(exePath, path).inheritIO().start();
        } catch (IOException e) {
            Log.e(TAG, "openFile failed:" + e.getMessage());
        }
    }
}
