/*
 * Reads the summary rows of dumpsys meminfo output as megabyte figures. parseAll clears one shared
 * Cmd_Dumpsys_Meminfo_xxx_DataBean and stamps it with the current minute and second. Each trimmed
 * line whose label matches a known row goes to getValidData, which takes the number after the
 * colon, converts kB to MB and rounds to one decimal. The same bean object is returned on every
 * call, so its values are replaced by the next parse.
 */
package com.teltalio.parse;

import java.math.BigDecimal;
import java.util.Calendar;

public enum Cmd_Dumpsys_Meminfo_xxx implements IDecoder {
    Instance;

    public final static String CMD = "dumpsys meminfo";

    /**
     * Shared by every call to parseAll on this singleton; a caller that keeps the returned bean
     * sees it change on the next parse.
     */
    private Cmd_Dumpsys_Meminfo_xxx_DataBean dataBean = new Cmd_Dumpsys_Meminfo_xxx_DataBean();

    /**
     * Builds minute and second without zero padding, e.g. minute 5 and second 7 give "5:7".
     */
    public String getCurrentHourMinute() {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        return minute + ":" + second;
    }

    public Cmd_Dumpsys_Meminfo_xxx_DataBean parseAll(String allText) {
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        // Zeroes every field first, so a row missing from this output reads 0 instead of keeping
        // the previous value.
        dataBean.cleanTotal();
        dataBean.setCurrentTime(getCurrentHourMinute());
        for (String line : dataAry) {
            line = line.trim();
            // Labels are matched at the start of the trimmed line; if a label appears on more than
            // one line, the last one wins.
            if (line.startsWith("Java Heap:")) {
                dataBean.setJavaHeap(getValidData(line));
            } else if (line.startsWith("Native Heap:")) {
                dataBean.setNativeHeap(getValidData(line));
            } else if (line.startsWith("Code:")) {
                dataBean.setCode(getValidData(line));
            } else if (line.startsWith("Stack:")) {
                dataBean.setStack(getValidData(line));
            } else if (line.startsWith("Graphics:")) {
                dataBean.setGraphics(getValidData(line));
            } else if (line.startsWith("Private Other:")) {
                dataBean.setPrivateOther(getValidData(line));
            } else if (line.startsWith("System:")) {
                dataBean.setSystem(getValidData(line));
            } else if (line.startsWith("TOTAL:")) {
                dataBean.setTotal(getValidData(line));
            }
        }
        return dataBean;
    }

    /**
     * Parses the number after the first colon. If nothing follows the colon, or the text is not a
     * number, Float.parseFloat throws NumberFormatException and parseAll fails with it.
     */
    private float getValidData(String line) {
        String validData = "";
        String ary1[] = line.trim().split(":");
        if (ary1.length > 1) {
            validData = ary1[1].trim();
        }
        //去掉总内存
        if (validData.contains("TOTAL")) {
            String[] ary2 = validData.trim().split("TOTAL");
            validData = ary2[0].trim();
        }

        //单位由kB转换为M
        Float valueFloat = Float.parseFloat(validData) / 1024f;

        // Rounds half up to one decimal place from the exact binary value of the float, so 204800
        // kB becomes 200.0.
        BigDecimal bigDecimal = new BigDecimal(valueFloat);
        return bigDecimal
                .setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();
    }


    /**
     * 单位是Mb
     */
    public static class Cmd_Dumpsys_Meminfo_xxx_DataBean {

        /**
         * Each figure is in MB with one decimal as produced by getValidData;
         * Cmd_Dumpsys_Meminfo_xxx_Help also fills fresh beans with 0 as chart placeholders.
         */
        private float javaHeap = 0;
        private float nativeHeap = 0;
        private float code = 0;
        private float stack = 0;
        private float graphics = 0;
        private float privateOther = 0;
        private float system = 0;
        /**
         * Comes from the TOTAL row; the chart helper keeps it as the total memory figure but draws
         * no series for it.
         */
        private float total = 0;
        private String currentTime = "";

        public float getJavaHeap() {
            return javaHeap;
        }

        public void setJavaHeap(float javaHeap) {
            this.javaHeap = javaHeap;
        }

        public float getNativeHeap() {
            return nativeHeap;
        }

        public void setNativeHeap(float nativeHeap) {
            this.nativeHeap = nativeHeap;
        }

        public float getCode() {
            return code;
        }

        public void setCode(float code) {
            this.code = code;
        }

        public float getStack() {
            return stack;
        }

        public void setStack(float stack) {
            this.stack = stack;
        }

        public float getGraphics() {
            return graphics;
        }

        public void setGraphics(float graphics) {
            this.graphics = graphics;
        }

        public float getPrivateOther() {
            return privateOther;
        }

        public void setPrivateOther(float privateOther) {
            this.privateOther = privateOther;
        }

        public float getSystem() {
            return system;
        }

        public void setSystem(float system) {
            this.system = system;
        }

        public String getCurrentTime() {
            return currentTime;
        }

        public void setCurrentTime(String currentTime) {
            this.currentTime = currentTime;
        }

        public float getTotal() {
            return total;
        }

        public void setTotal(float total) {
            this.total = total;
        }

        /**
         * Resets all eight figures and the time stamp; parseAll relies on this so that rows absent
         * from the new output read as 0.
         */
        public void cleanTotal() {
            this.javaHeap = 0;
            this.nativeHeap = 0;
            this.code = 0;
            this.stack = 0;
            this.graphics = 0;
            this.privateOther = 0;
            this.system = 0;
            this.currentTime = "";
            this.total = 0;
        }

        @Override
        public String toString() {
            return "Cmd_Dumpsys_Meminfo_xxx_DataBean{" +
                    "javaHeap='" + javaHeap + '\'' +
                    ", nativeHeap='" + nativeHeap + '\'' +
                    ", code='" + code + '\'' +
                    ", stack='" + stack + '\'' +
                    ", graphics='" + graphics + '\'' +
                    ", privateOther='" + privateOther + '\'' +
                    ", system='" + system + '\'' +
                    ", currentTime='" + currentTime + '\'' +
                    ", total='" + total + '\'' +
                    '}';
        }
    }

}
