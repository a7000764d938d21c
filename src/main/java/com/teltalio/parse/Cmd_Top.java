/*
 * Chooses a top command from the device's help text, then turns one snapshot of top output into
 * JSON and optionally saves its rows to an Excel file. parseAll(paras, allText) loads or resets
 * the control parameters, clears the per-snapshot state, and then parses. The header row holding
 * PID and CPU fixes the column names and the row index. Each later row is mapped onto those names,
 * turned into a SingleTopDataClassify, filtered and numbered. Every field is shared state of the
 * single enum instance, so one snapshot must finish parsing before the next starts.
 */
package com.teltalio.parse;

import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.common.TimeHelp;
import com.teltalio.common.TopDataWriteHelp;
import com.teltalio.protocol.FullTopData;
import com.teltalio.protocol.SingleTopDataClassify;
import com.teltalio.protocol.TopControlParas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public enum Cmd_Top implements IDecoder {
    Instance;

    String TAG = "Cmd_Top";

    public String CMDHELP = "top -h";
    public String CMDTAG = "top";
    public String CMDFINAL = "";
    public String CMD1 = "top -b   -n 1";//not show -H, argument
    public String CMD3 = Constants.BusyBoxHead +" top -b  -n 1";
    public String CMD2 = "top  -n    1";

    /**
     * Starts far above any expected row index, so no line is treated as data until the header row
     * lowers it to its own index.
     */
    private int dividingLine = 10000;//超出10000行后再解析，一般系统top不会超过此数据
    private LinkedHashMap<String, String> topDataMap = new LinkedHashMap<>();
    private List<String> typeList = new ArrayList<>();
    private String headData = "";
    private boolean isParsing = false;
    private TopControlParas topControlParas = new TopControlParas();
    private boolean isSupportThreadShow = false;
    private FullTopData fullTopData = new FullTopData();
    private int indexColumn = 0;
    public String chosed_ThreadPara = " -H";

    private String topExcelFilePath = "";
    private String timeTag = "";
    private String filterTag = "";


    /**
     * Lowercases the help text of top -h. When both "-b" and "batch" are present, the batch
     * command CMD1 is chosen; otherwise CMD2 is chosen and thread display is assumed.
     */
    public String choseWhichCmd(String content){
        content = content.toLowerCase();//全部小写
        if(content.contains("-b") && content.contains("batch")){
            CMDFINAL = CMD1;
        }else {
            CMDFINAL = CMD2;
            isSupportThreadShow = true;
            Log.w(TAG,"help:"+content);
        }

        //根据top -h的帮助信息选择线程参数
        if(content.contains("-h") && content.contains("thread")) {
            isSupportThreadShow = true;
            chosed_ThreadPara = " -H";
        }
        // Runs after the -h check, so help text that matches both leaves " -t" chosen.
        if(content.contains("-t") && content.contains("thread")) {
            isSupportThreadShow = true;
            chosed_ThreadPara = " -t";
        }

        Log.w(TAG,"choseWhichCmd:"+CMDFINAL+",help:"+content);

        return CMDFINAL;
    }

    /**
     * Clears only per-snapshot data; timeTag, filterTag and topExcelFilePath survive, so
     * consecutive saving snapshots keep the same file path.
     */
    private void reSetAll(){

        isParsing = true;
        fullTopData.clean();
        typeList.clear();
        dividingLine = 10000;
        topDataMap.clear();
        headData = "";
        indexColumn = 0;
    }

    public String parseAll(String paras, String allText) {

        // Parameters longer than one character are read as JSON and replace the current object;
        // otherwise the existing object is reset in place.
        if(paras!=null && paras.length()>1){
            topControlParas = (TopControlParas)JsonTool.Instance.toJavaObj(paras, TopControlParas.class);
        }else if(topControlParas!=null){
            topControlParas.reset();
        }

        reSetAll();
        String retStr = parseAll(allText);

        Log.w(TAG,"parseAll finish： "+retStr);

        // The JSON result is already built before the save task is queued. The task keeps this
        // call's rows and save flag, which the next call replaces while the task may still run.
        final List<SingleTopDataClassify> topDataList = fullTopData.getTopDataList();
        final boolean isSaveData = topControlParas.isSaveData();
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try{
                    dataToExcelIfNeed(isSaveData, topDataList);
                }catch (Exception ex){
                    Log.w(TAG,"saveData Exception： "+ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        });


        isParsing = false;

        return retStr;
    }

    /**
     * The file path is fixed by the time and filter tags taken at the first saving call. Later
     * calls keep it until a call without saving clears both tags and stops the writer, so the next
     * save gets a new path. A path change also stops the writer before writing.
     */
    private void dataToExcelIfNeed(boolean isNeedSave, List<SingleTopDataClassify> topDataList){
        if(isNeedSave){
            if(Constants.fileSaveFolder == null){
                Constants.fileSaveFolder = Constants.initSaveFolder();
            }

            if(filterTag == ""){
                filterTag = topControlParas.getFilterStr().replace("|", "-");
            }
            if(timeTag == ""){
                timeTag = TimeHelp.getFormatTimeV2(System.currentTimeMillis());
            }
            // Bars in the filter become dashes in the name. Example: folder F, tag T and filter
            // "a|b" give F\T_a-b.xlsx, joined with a backslash.
            String curTopExcelFilePath = Constants.fileSaveFolder + "\\"+ timeTag +"_"+ filterTag +".xlsx";
            if(!topExcelFilePath.equals(curTopExcelFilePath)){
                topExcelFilePath = curTopExcelFilePath;
                TopDataWriteHelp.Instance.stopSaveExcel();
            }

            fullTopData.setSaveFilePath(curTopExcelFilePath);
            Log.d(TAG, "保存到excel start:"+curTopExcelFilePath);
            TopDataWriteHelp.Instance.saveDataToExcel(curTopExcelFilePath, topDataList);
            Log.d(TAG, "保存到excel end, DataList Size:" + topDataList.size());
        }else{
            fullTopData.setSaveFilePath("");
            timeTag = "";
            filterTag = "";
            TopDataWriteHelp.Instance.stopSaveExcel();
        }

    }

    /**
     * Each trimmed line goes to parserLine with its index; the whole output then becomes headData,
     * not only the lines above the header. An exception reaching here stops parsing, yet JSON of
     * the rows gathered so far is still returned.
     */
    public String parseAll(String allText) {
        try {
            String separator = "\n";
            String[] allDataAry = allText.split(separator);
            Log.w(TAG, "数据总行数： " + allDataAry.length);
            int lineNum = 0;
            for (String line : allDataAry) {
                parserLine(lineNum, line.trim());
                lineNum++;
            }

            //统一解析
            parserHead(allDataAry);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        fullTopData.setHeadDataStr(headData);
        return JsonTool.Instance.toJsonStr(fullTopData);
    }

    private void parserHead(String[] dataAry) {
        Log.w(TAG, "parserHead,dividingLine = " + dividingLine);
        try {
            for (int i = 0; i < dataAry.length; i++) {
                headData = headData + dataAry[i] + "\n";
            }
        } catch (Exception ex) {
            Log.e(TAG, "parserHead,Exception = " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    private void parserLine(int lineNum, String line) {
        //Line[6]:  PID USER      PR  NI S %CPU %MEM     TIME+ ARGS
        if (line.contains("PID") && line.contains("CPU")) {
            // Header detection is case-sensitive; the header's own index becomes dividingLine, so
            // only the rows below it are parsed.
            dividingLine = lineNum;
            parserType(line);
        }
        if (lineNum > dividingLine) {
            parserData(line);
        }
    }

    //proc类型取值
    private void parserType(String line) {
        // Brackets become spaces and PCY is dropped, then everything before PID is cut off, so the
        // names start at PID. Example: "PID USER PR NI S [%CPU] %MEM TIME+ ARGS" yields nine names
        // ending in ARGS.
        line = line.replace("[", " ");
        line = line.replace("]", " ");
        line = line.replace("PCY", "");

        line = line.toUpperCase();
        line = line.substring(line.indexOf("PID"));
        String[] typeAry = line.split("\\s+");
        typeList.addAll(Arrays.asList(typeAry));

        Log.w(TAG, "typeList：" + typeList);
        Log.w(TAG, "type size：" + typeList.size());
    }

    private void parserData(String line) {
        //去掉无关数据
        line = line.replace(" fg ","");
        if(line.length()<10){
            return;
        }

        String[] dataAry = line.split("\\s+");
        String lastCmd = "";

        // The first size-1 tokens map to names by position, and all remaining tokens join into the
        // last name, so a command with spaces stays whole with one leading space. Example: with
        // nine names, "12 u0_a5 10 -10 S 2.0 1.1 0:01.20 app --x" gives ARGS " app --x".
        for (int i = 0; i < dataAry.length; i++) {
            if (i < typeList.size() - 1) {
                String key = typeList.get(i);
                String value = dataAry[i];
                topDataMap.put(key, value);
            } else {

                lastCmd = lastCmd + " " + dataAry[i];
            }
        }

        topDataMap.put(typeList.get(typeList.size() - 1), lastCmd);

        try {
            buildShowData();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads mapped values into a new row stamped with the current hour-format time, matching
     * column names by substring. The map follows header order, so when several names match one
     * field, the later one wins.
     */
    private void buildShowData() {

        SingleTopDataClassify singleTopDataClassify = new SingleTopDataClassify(TimeHelp.getHourFormatTime(System.currentTimeMillis()));
        String processName = "";
        String threadName = "";

        for (String key : topDataMap.keySet()) {
            if (key.contains("PID")) {
                String pidStr = topDataMap.get(key);

                // Strips a leftover "[1m" prefix; a PID that still isn't numeric throws, and the
                // catch in parserData then drops the row.
                if (pidStr.startsWith("[1m")) {
                    pidStr = pidStr.substring(3);
                }

                singleTopDataClassify.setPidColumn(Integer.parseInt(pidStr));
            }

            if (key.contains("USER") || key.contains("UID")) {

                singleTopDataClassify.setUserColumn(topDataMap.get(key));
            }

            if (key.contains("RES") || key.contains("RSS")) {
                singleTopDataClassify.setResColumn(topDataMap.get(key));
            }

            if (key.contains("%CPU") || key.contains("CPU%")) {
                String value = topDataMap.get(key);

                if (value.contains("%")) {
                    value = value.replace("%", "");
                }
                // An unparseable CPU value is recorded as 0.
                float valueFlt = 0;
                try {
                    valueFlt = Float.parseFloat(value);
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
                singleTopDataClassify.setRealCpuColumn(valueFlt);
            }

            if (key.contains("ARGS") || key.contains("COMMAND") || key.contains("NAME")|| key.contains("PROC") ) {
                processName = topDataMap.get(key);
                singleTopDataClassify.setArgsColumn(processName);
            }

            if (key.contains("THREAD")) {
                threadName = topDataMap.get(key);
                singleTopDataClassify.setThreadNameColumn(threadName);
            }
        }

        //判断过滤
        if (!topControlParas.isShowRootUser() && singleTopDataClassify.getUserColumn().toLowerCase().equals("root")) {
            return;
        }

        // With a filter, a row is kept only if its toString contains the filter text. Numbering
        // counts kept rows only, so they run [1], [2] and onward without gaps.
        if (topControlParas.getFilterStr().length() > 0) {
            if (singleTopDataClassify.toString().contains(topControlParas.getFilterStr())) {
                indexColumn++;
                singleTopDataClassify.setNumColumn("[" + indexColumn + "]");
                fullTopData.getTopDataList().add(singleTopDataClassify);
            }

        } else {
            indexColumn++;
            singleTopDataClassify.setNumColumn("[" + indexColumn + "]");
            fullTopData.getTopDataList().add(singleTopDataClassify);

        }
    }


    /**
     * Reads false until choseWhichCmd sets it.
     */
    public boolean isSupportThreadShow() {
        return isSupportThreadShow;
    }
}
