package com.teltalio.parse;

import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.protocol.MemInfoChart;

import java.util.ArrayList;

/**
 * Decoder for force-stopping a package. parseAll returns "" for any output, so callers get no
 * parsed text back.
 */
public enum Cmd_Am_Force_Stop_xxx implements IDecoder {
    Instance;

    private String TAG = Cmd_Am_Force_Stop_xxx.class.getSimpleName();
    /**
     * Both commands end in a space so that a package name or pid can be appended directly.
     */
    public final static String CMD = "am force-stop ";
    public final static String KILL_CMD = "kill ";

    @Override
    public String parseAll(String allText) {
        return "";
    }



    /**
     * This is a separate singleton from the top-level Cmd_Dumpsys_Meminfo_xxx_Help. Its chartlist,
     * timeList and lastCmd belong to it alone and never see data fed to the other.
     */
    public enum Cmd_Dumpsys_Meminfo_xxx_Help{
        Instance;

        String TAG = Cmd_Dumpsys_Meminfo_xxx_Help.class.getSimpleName();

        /**
         * Instance field initialisers run before this body, so chartlist, timeList and
         * listDataLimite already exist when chartDataInit fills them.
         */
        Cmd_Dumpsys_Meminfo_xxx_Help(){
            chartDataInit();
        }

        public ArrayList<MemInfoChart> chartlist = new ArrayList<>();
        public ArrayList<String> timeList = new ArrayList<>();
        public String xDataStr = "";
        public int listDataLimite = 25;//数据的最大保留个数
        private float totalMem;
        private String lastCmd = "";

        /**
         * Returns true only when inputCmd equals the previous call's command. Any change clears
         * every chart and refills it with zeros. Because lastCmd starts empty, the first non-empty
         * command always reports false.
         */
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

            // The order added here is the series order serialised into yDataStr.
            chartlist.add(javaHeap);
            chartlist.add(nativeHeap);
            chartlist.add(code);
            chartlist.add(stack);
            chartlist.add(graphics);
            chartlist.add(publicOther);
            chartlist.add(system);

            resetChartData();

        }

        /**
         * timeList is not cleared here. The listDataLimite zero samples only push old labels out
         * through cleanOldData.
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
         * Trims, then appends one point per series. Trimming runs before the add and only when
         * size > listDataLimite, so with a limit of 25 the lists hold 25 entries after a reset.
         * They reach 26 after the next sample, and from then on one goes out and one comes in.
         */
        public String buildDataList(Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean dumpmemData) {
            for (MemInfoChart chart : chartlist) {
                // Charts are matched by name, so a chart whose name is not listed here gets no new
                // point.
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
            xDataStr = JsonTool.Instance.toJsonStr(timeList);
            String yDataStr = JsonTool.Instance.toJsonStr(chartlist);
            // Only the latest total is kept. It is not added to any series.
            totalMem = dumpmemData.getTotal();
            return yDataStr;
        }

        /**
         * 清除旧数据， 找到一个大于数据总长度的list 移除第0个元素。
         */
        public void cleanOldData(String from,ArrayList list){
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
}
