/*
 * Holds the options as plain fields with getters and setters, starting empty or false; Gson writes
 * and reads these fields by their field names.
 */
package com.teltalio.protocol;

/**
 * What the Performance tab asks of the server's top parsing, sent as JSON.
 */
public class TopControlParas {
    private String filterStr = "";
    private boolean saveData = false;
    private boolean showThread = false;
    private boolean showRootUser = false;

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public boolean isSaveData() {
        return saveData;
    }

    public void setSaveData(boolean saveData) {
        this.saveData = saveData;
    }

    public boolean isShowThread() {
        return showThread;
    }

    public void setShowThread(boolean showThread) {
        this.showThread = showThread;
    }

    public boolean isShowRootUser() {
        return showRootUser;
    }

    public void setShowRootUser(boolean showRootUser) {
        this.showRootUser = showRootUser;
    }

    /**
     * Puts every field back to its starting value, matching a new object, so one instance can be
     * reused instead of creating another.
     */
    public void reset() {
        filterStr = "";
        saveData = false;
        showThread = false;
        showRootUser = false;
    }
}
