/*
 * Holds the command prefixes "am force-stop " and "kill " for callers to complete; parseAll
 * returns empty text for any input.
 */
package com.teltalio.parse;

public enum Cmd_Am_Force_Stop_xxx implements IDecoder {
    Instance;

    private String TAG = Cmd_Am_Force_Stop_xxx.class.getSimpleName();
    public final static String CMD = "am force-stop ";
    public final static String KILL_CMD = "kill ";

    @Override
    public String parseAll(String allText) {
        return "";
    }
}
