package com.teltalio.common;

import java.io.File;

public class Constants {
    /**
     * Put before busybox applets run in the device shell.
     */
    public static final String BusyBoxHead = "busybox";
    /**
     * Event under which the server's "deviceConnected" / "deviceDisconnected" reach EventCenter.
     */
    public static final String MsgAdbInitStatus = "MsgAdbInitStatus";
    /**
     * Folder for logs, screenshots and saved top data; null until initSaveFolder runs.
     */
    public static String fileSaveFolder = null;

    public static String initSaveFolder() {
        File folder = new File(System.getProperty("user.home"), "AndroidTestLog");
        folder.mkdirs();
        fileSaveFolder = folder.getAbsolutePath();
        return fileSaveFolder;
    }
}
