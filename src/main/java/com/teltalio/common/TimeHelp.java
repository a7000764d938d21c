package com.teltalio.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelp {

    /**
     * Elapsed seconds as hours:minutes:seconds, e.g. 125 gives 00:02:05.
     */
    public static String getDiffFormatTime(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * A time stamp usable in a file name, e.g. 20221020_153005.
     */
    public static String getFormatTimeV2(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(millis));
    }

    public static String getHourFormatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }
}
