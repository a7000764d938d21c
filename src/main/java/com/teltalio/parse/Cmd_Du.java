/*
 * Pulls the size column out of du -h output: parseAll takes the text before the first tab and, if
 * it begins with a digit, wraps it in a labelled line.
 */
package com.teltalio.parse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Cmd_Du implements IDecoder {
    Instance;

    private String TAG = Cmd_Du.class.getSimpleName();
    public final static String CMD = "du -h ";

    @Override
    public String parseAll(String allText) {
        String split = "\t";
        String[] dataAry = allText.split(split);
        // Text made only of tabs splits into an empty array, so this guard prevents an index
        // error; "12M\t/data/app/base.apk" yields "\n\nApk大小：12M\n".
        if (dataAry.length > 0) {
            String size = dataAry[0];

            if (isStartWithNumber(size)) {
                return "\n\nApk大小：" + size + "\n";
            }
        }
        return "";
    }

    private boolean isStartWithNumber(String str) {
        if (str.isEmpty()) {
            return false;
        }
        // Only the first character is tested, so the pattern passes a single digit. The empty case
        // is handled above because charAt(0) would throw on it.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher("" + str.charAt(0));
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }
}
