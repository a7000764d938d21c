package com.teltalio.protocol;

/**
 * The server's answer to dumpsys meminfo: the chart series and time labels as JSON text, and the
 * total memory in MB.
 */
public class ChartXYData {
    private String yData;
    private String xData;
    private float totalMem;

    public ChartXYData(String yData, String xData, float totalMem) {
        this.yData = yData;
        this.xData = xData;
        this.totalMem = totalMem;
    }

    public String getyData() {
        return yData;
    }

    public String getxData() {
        return xData;
    }

    public float getTotalMem() {
        return totalMem;
    }
}
