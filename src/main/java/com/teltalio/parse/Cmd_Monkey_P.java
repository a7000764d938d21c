/*
 * Builds a monkey command that starts one package via the launcher category with a single event.
 */
package com.teltalio.parse;

public enum Cmd_Monkey_P implements IDecoder {
    Instance;

    private String TAG = "Cmd_Monkey_P";

    private static final String CMD = "monkey -p " ;//monkey -p com.android.settings -c android.intent.category.LAUNCHER 1


    public String getCMD(String packageName) {
        return CMD + packageName + "  -c android.intent.category.LAUNCHER 1";
    }


}
