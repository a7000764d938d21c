/*
 * Counts the lines of busybox pstree output: parseAll splits the text on newlines, logs the count
 * and returns that count minus one as a string.
 */
package com.teltalio.parse;

import com.teltalio.common.Constants;
import com.teltalio.common.Log;

public enum Cmd_Busybox_PsTree implements IDecoder {
    Instance;

    private String TAG = Cmd_Busybox_PsTree.class.getSimpleName();
    public final static String CMD = Constants.BusyBoxHead + " pstree "; //busybox pstree

    @Override
    public String parseAll(String allText) {
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        Log.w(TAG, CMD + " 数据总行数： " + dataAry.length);
        // Split drops trailing empty pieces, so "a\nb\nc\n" gives 3 pieces and returns "2", while
        // empty input gives one empty piece and returns "0".
        return "" + (dataAry.length - 1);
    }

    private String parserLine(String line) {
        return line;
    }
}
