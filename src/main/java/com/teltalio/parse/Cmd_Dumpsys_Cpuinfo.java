/*
 * Turns dumpsys cpuinfo output into a list with one entry per input line. parseAll trims each line
 * and hands it to parserLine, which uses isValidData to pick out per-process load lines and parses
 * them into Cmd_Dumpsys_Cpuinfo_DataBean objects. Any line that fails a check, such as a header or
 * a summary row without a pid, is added as its trimmed string. The list therefore mixes beans and
 * strings in input order.
 */
package com.teltalio.parse;

import com.teltalio.common.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Cmd_Dumpsys_Cpuinfo implements IDecoder {
    Instance;

    private String TAG = Cmd_Dumpsys_Cpuinfo.class.getSimpleName();
    public final static String CMD = "dumpsys cpuinfo";



    @Override
    public ArrayList parseAll(String allText) {
        ArrayList<Object> retList = new ArrayList<>();
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        Log.w(TAG, "dumpsys cpuinfo 数据总行数： " + dataAry.length);
        for (String line : dataAry) {
            retList.add(parserLine(line.trim()));
        }
        return retList;
    }

    private Object parserLine(String line) {
        if (isValidData(line)){
            // For "12% 1234/com.example.app: 8% user + 4% kernel" the pieces are "12", "
            // 1234/com.example.app: 8", " user + 4" and " kernel"; at least three pieces are
            // needed to go on.
            String[] dataAry = line.split("%");
            if (dataAry.length > 2) {
                String cpuLoad = dataAry[0];
                String processInfo = dataAry[1];
                // A summary row such as "12% TOTAL: 8% user + 4% kernel" has no slash and comes
                // back as plain text; in the example above the pid becomes " 1234", leading space
                // included.
                String[] processAry = processInfo.split("/");
                if (processAry.length >= 2) {
                    String pid = processAry[0];
                    String nameInfo = processAry[1];
                    // The name is the first space-separated word, "com.example.app:", and at least
                    // one more word must follow it.
                    String[] nameAry = nameInfo.split(" ");
                    if (nameAry.length > 1) {
                        String processName = nameAry[0];
                        Cmd_Dumpsys_Cpuinfo_DataBean dataBean = new Cmd_Dumpsys_Cpuinfo_DataBean();
                        dataBean.setCpuLoad(cpuLoad);
                        dataBean.setPid(pid);
                        // Removes one trailing colon, giving "com.example.app"; a colon inside a
                        // name is kept, so "a.b:remote:" becomes "a.b:remote".
                        if (processName.trim().endsWith(":")){
                            processName = processName.substring(0,processName.length() - 1);
                        }
                        dataBean.setProcessName(processName);
                        return dataBean;
                    }
                }
            }
        }

        // Lines that fail any check, including empty ones, are returned unchanged for the caller's
        // list.
        return line;
    }

    /**
     * 判断该行是否为进程负载数据（以数字或+开头）， true：是， false：否
     */
    private boolean isValidData(String str){
        if (str.isEmpty()){
            return false;
        }
        // The pattern is matched against the first character only, so a line passes when it begins
        // with a digit or a percent sign.
        Pattern pattern = Pattern.compile("[0-9]*%*");
        Matcher isNum = pattern.matcher("" + str.charAt(0));
        // Lines starting with "+" pass as well, and their load keeps the sign, e.g. "+0".
        if (str.trim().startsWith("+")){
            return true;
        }else{
            if (!isNum.matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the three text fields of one process row; each starts as an empty string and is filled
     * by parserLine.
     */
    public static class Cmd_Dumpsys_Cpuinfo_DataBean {
        private String cpuLoad = "";
        private String pid = "";
        private String processName = "";

        public String getCpuLoad() {
            return cpuLoad;
        }

        public void setCpuLoad(String cpuLoad) {
            this.cpuLoad = cpuLoad;
        }

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getProcessName() {
            return processName;
        }

        public void setProcessName(String processName) {
            this.processName = processName;
        }

        @Override
        public String toString() {
            return "Cmd_Dumpsys_Cpuinfo_DataBean{" +
                    "cpuLoad='" + cpuLoad + '\'' +
                    ", pid='" + pid + '\'' +
                    ", processName='" + processName + '\'' +
                    '}';
        }

        /**
         * Joins load, pid and name with two spaces and no labels, e.g. "12   1234
         * com.example.app" when the pid carries its leading space.
         */
        public String toPureString() {
            return cpuLoad + "  " +
                    "" + pid + "  " +
                    "" +processName ;
        }
    }
}
