/*
 * Handles one batch run of busybox top, with lines containing root removed by grep: parseAll
 * splits the output into lines and logs each trimmed line through parserLine. It returns an empty
 * string for any input.
 */
package com.teltalio.parse;

import com.teltalio.common.Constants;
import com.teltalio.common.Log;

public enum Cmd_Busybox_Top_B implements IDecoder {
    Instance;

    private String TAG = Cmd_Busybox_Top_B.class.getSimpleName();
    public final static String CMD = Constants.BusyBoxHead + " top -b   -n 1 |grep -v root ";

    @Override
    public String parseAll(String allText) {
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        Log.w(TAG, CMD + " 数据总行数： " + dataAry.length);
        for (String line : dataAry) {
            // The value parserLine returns is not kept; each line is only logged.
            parserLine(line.trim());
        }
        return "";
    }

    private String parserLine(String line) {
        Log.w(TAG, "parserLine： " + line);
        return line;
    }
}
