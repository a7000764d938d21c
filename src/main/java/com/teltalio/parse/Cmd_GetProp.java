/*
 * Picks device and build properties out of getprop output: parseAll keeps each line that contains
 * one of ten property names, trimmed, one per line after a leading newline. Matching uses
 * contains, so any property whose name includes a listed one, such as any name containing
 * build.date, is kept too.
 */
package com.teltalio.parse;

public enum Cmd_GetProp implements IDecoder {
    Instance;

    private String TAG = Cmd_GetProp.class.getSimpleName();
    public final static String CMD = "getprop ";

    @Override
    public String parseAll(String allText) {
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        String retStr = "\n";
        for (String line : dataAry) {
            if (line.contains("ro.product.brand")
                    || line.contains("ro.product.vendor.brand")
                    || line.contains("ro.product.vendor.model")
                    || line.contains("ro.product.cpu.abilist")
                    || line.contains("ro.product.board")
                    || line.contains("ro.build.version.release")
                    || line.contains("ro.build.version.sdk")
                    || line.contains("ro.hardware")
                    || line.contains("build.date")
                    || line.contains("ro.board.platform")) {
                // Skips properties with an empty value, such as "[ro.product.board]: []", while a
                // line like "[ro.build.version.sdk]: [30]" is kept.
                if (!line.contains("[]")){
                    retStr = retStr + line.trim()+"\n";
                }
            }
        }
        return retStr;
    }

}
