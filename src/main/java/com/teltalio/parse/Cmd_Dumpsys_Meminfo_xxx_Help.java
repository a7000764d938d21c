/*
 * Keeps rolling chart series for memory usage: seven MemInfoChart series (java, native, code,
 * stack, graphics, other, system) and a shared list of time labels. Each buildDataList call
 * appends one Cmd_Dumpsys_Meminfo_xxx_DataBean sample to every series and to the time list,
 * trimming the oldest point through cleanOldData first. It returns the series as JSON and keeps
 * the time labels as JSON in xDataStr. checkIsSamePackage triggers resetChartData when the command
 * differs from the previous one, and resetChartData refills the series with zero samples so the
 * chart keeps a full width.
 */
package com.teltalio.parse;

import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.protocol.MemInfoChart;

import java.util.ArrayList;

public enum Cmd_Dumpsys_Meminfo_xxx_Help{
    Instance;

    String TAG =Cmd_Dumpsys_Meminfo_xxx_Help.class.getSimpleName();

    /**
     * Field initializers run before this constructor body, so chartlist and listDataLimite are
     * ready when chartDataInit is called.
     */
    Cmd_Dumpsys_Meminfo_xxx_Help(){
        chartDataInit();
    }

    public ArrayList<MemInfoChart> chartlist = new ArrayList<>();
    public ArrayList<String> timeList = new ArrayList<>();
    public String xDataStr = "";
    /**
     * Bounds the lists: cleanOldData removes a point only when a list is already longer than this
     * before the new point is added.
     */
    public int listDataLimite = 25;//数据的最大保留个数
    private float totalMem;
    /**
     * Starts empty, so the first checkIsSamePackage call with any non-empty command resets the
     * charts and returns false.
     */
    private String lastCmd = "";

    public boolean checkIsSamePackage(String inputCmd){
        boolean isSamePackage = true;
        if (!lastCmd.equals(inputCmd)){
            Log.d(TAG," will resetChartData .... ");
            resetChartData();
            isSamePackage = false;
        }
        lastCmd = inputCmd;
        Log.d(TAG," isSamePackage .... "+isSamePackage);
        return isSamePackage;
    }

    /**
     * Appends seven series to chartlist without clearing it, so each further call would add seven
     * more; the constructor runs it once.
     */
    public void chartDataInit() {
        //java
        ArrayList<Float> javaData = new ArrayList<>();
        MemInfoChart javaHeap = new MemInfoChart("java", "{}", "line", "总量", javaData);
        //native
        ArrayList<Float> nativeData = new ArrayList<>();
        MemInfoChart nativeHeap = new MemInfoChart("native", "{}", "line", "总量", nativeData);
        //graphic
        ArrayList<Float> graphicData = new ArrayList<>();
        MemInfoChart graphics = new MemInfoChart("graphics", "{}", "line", "总量", graphicData);
        //stack
        ArrayList<Float> stackData = new ArrayList<>();
        MemInfoChart stack = new MemInfoChart("stack", "{}", "line", "总量", stackData);
        //code
        ArrayList<Float> codeData = new ArrayList<>();
        MemInfoChart code = new MemInfoChart("code", "{}", "line", "总量", codeData);
        //other
        ArrayList<Float> otherData = new ArrayList<>();
        MemInfoChart publicOther = new MemInfoChart("other", "{}", "line", "总量", otherData);
        //system
        ArrayList<Float> systemData = new ArrayList<>();
        MemInfoChart system = new MemInfoChart("system", "{}", "line", "总量", systemData);

        // This order sets the order of the series in the JSON returned by buildDataList.
        chartlist.add(javaHeap);
        chartlist.add(nativeHeap);
        chartlist.add(code);
        chartlist.add(stack);
        chartlist.add(graphics);
        chartlist.add(publicOther);
        chartlist.add(system);

        // Fills each new series with listDataLimite zero points.
        resetChartData();

    }

    /**
     * timeList is not cleared here: the placeholder calls push older labels out one at a time, so
     * one label from before the reset can remain at its front.
     */
    public void resetChartData(){
        Log.w(TAG,"resetChartData ...");
        for (MemInfoChart chart : chartlist) {
            chart.getData().clear();
        }
        //插入虚拟数据，保证数据长度为listDataLimite
        for (int i=0;i<listDataLimite;i++){
            Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean tmpData = new Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean();
            tmpData.setCode(0f);
            tmpData.setGraphics(0f);
            tmpData.setJavaHeap(0f);
            tmpData.setNativeHeap(0f);
            tmpData.setStack(0f);
            tmpData.setPrivateOther(0f);
            tmpData.setSystem(0f);
            tmpData.setCurrentTime(Cmd_Dumpsys_Meminfo_xxx.Instance.getCurrentHourMinute());

            buildDataList(tmpData);
        }
    }

    /**
     * Matches each series by name; a series whose name is not listed here gets no point.
     */
    public String buildDataList(Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean dumpmemData) {
        for (MemInfoChart chart : chartlist) {
            if ("java".equals(chart.getName())) {
                cleanOldData("java",chart.getData());
                chart.getData().add(dumpmemData.getJavaHeap());
            } else if ("native".equals(chart.getName())) {
                cleanOldData("native",chart.getData());
                chart.getData().add(dumpmemData.getNativeHeap());
            } else if ("code".equals(chart.getName())) {
                cleanOldData("code",chart.getData());
                chart.getData().add(dumpmemData.getCode());
            } else if ("stack".equals(chart.getName())) {
                cleanOldData("stack",chart.getData());
                chart.getData().add(dumpmemData.getStack());
            } else if ("graphics".equals(chart.getName())) {
                cleanOldData("graphics",chart.getData());
                chart.getData().add(dumpmemData.getGraphics());
            } else if ("other".equals(chart.getName())) {
                cleanOldData("other",chart.getData());
                chart.getData().add(dumpmemData.getPrivateOther());
            } else if ("system".equals(chart.getName())) {
                cleanOldData("system",chart.getData());
                chart.getData().add(dumpmemData.getSystem());
            }
        }
        //时间
        cleanOldData("timeList",timeList);
        timeList.add(dumpmemData.getCurrentTime());
        // The x labels go to the public field xDataStr, not the return value, so a caller needs to
        // read it after this call to pair it with the returned y data.
        xDataStr = JsonTool.Instance.toJsonStr(timeList);
        String yDataStr = JsonTool.Instance.toJsonStr(chartlist);
        // Kept for getTotalMem and not added to any series.
        totalMem = dumpmemData.getTotal();
        return yDataStr;
    }

    /**
     * 清除旧数据， 找到一个大于数据总长度的list 移除第0个元素。
     */
    public void cleanOldData(String from, ArrayList list){
        //判断大小，移除第0个元素。
        if (null != list){
            if (list.size() > listDataLimite){
                list.remove(0);
            }
        }
    }

    public float getTotalMem() {
        return totalMem;
    }
}
