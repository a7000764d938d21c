package com.teltalio.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed top run: the rows, the whole output as header text, and the file the rows are saved
 * to ("" while not saving).
 */
public class FullTopData {
    private List<SingleTopDataClassify> topDataList = new ArrayList<>();
    private String headDataStr = "";
    private String saveFilePath = "";

    public List<SingleTopDataClassify> getTopDataList() {
        return topDataList;
    }

    public String getHeadDataStr() {
        return headDataStr;
    }

    public void setHeadDataStr(String headDataStr) {
        this.headDataStr = headDataStr;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    /**
     * Empties the rows and header; the save path stays until saving changes it.
     */
    public void clean() {
        topDataList = new ArrayList<>();
        headDataStr = "";
    }
}
