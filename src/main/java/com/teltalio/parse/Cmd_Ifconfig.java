/*
 * Reformats ifconfig output so that each inet addr line is broken into one field per line, with a
 * blank line added for each line containing Link.
 */
package com.teltalio.parse;

/**
 * 提取各网卡的 inet addr 行，每个字段一行。
 * <p>
 * eth0      Link encap:Ethernet  HWaddr 00:00:00:00:00:00
 * inet addr:203.0.113.10  Bcast:203.0.113.15  Mask:255.255.255.240
 */
public enum Cmd_Ifconfig implements IDecoder {
    Instance;

    public final static String CMD = "ifconfig";

    @Override
    public String parseAll(String allText) {
        StringBuffer stringBuffer = new StringBuffer();
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        for (String line : dataAry) {

            if (line.contains("Link")) {
                stringBuffer.append("\n");
            }

            if (line.contains("inet addr")) {
                // A single pass halves runs of spaces, so a two-space gap becomes one line break
                // but a three-space gap leaves an empty line; "inet" also ends up on a line of its
                // own.
                line = line.replaceAll("  ", " ");
                line = line.replaceAll("\t", " ");
                line = line.replaceAll(" ", "\n");
                stringBuffer.append("\n"+line.trim());
            }
        }

        return stringBuffer.toString();
    }


}
