/*
 * Holds one parsed row: time is set once at construction, and every other column through setters.
 * Text columns start empty, while PID and CPU are numbers that start at 0. TopDataWriteHelp writes
 * these fields as spreadsheet cells and turns the two numbers into text.
 */
package com.teltalio.protocol;

/**
 * One row of the top table, taken at time.
 */
public class SingleTopDataClassify {
    private String time;
    private String numColumn = "";
    private int pidColumn;
    private String userColumn = "";
    private String argsColumn = "";
    private String threadNameColumn = "";
    /**
     * A float, so it always prints with a decimal point; for example, 3 becomes 3.0 in both
     * toString and the spreadsheet.
     */
    private float realCpuColumn;
    private String resColumn = "";

    public SingleTopDataClassify(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public String getNumColumn() {
        return numColumn;
    }

    public void setNumColumn(String numColumn) {
        this.numColumn = numColumn;
    }

    public int getPidColumn() {
        return pidColumn;
    }

    public void setPidColumn(int pidColumn) {
        this.pidColumn = pidColumn;
    }

    public String getUserColumn() {
        return userColumn;
    }

    public void setUserColumn(String userColumn) {
        this.userColumn = userColumn;
    }

    public String getArgsColumn() {
        return argsColumn;
    }

    public void setArgsColumn(String argsColumn) {
        this.argsColumn = argsColumn;
    }

    public String getThreadNameColumn() {
        return threadNameColumn;
    }

    public void setThreadNameColumn(String threadNameColumn) {
        this.threadNameColumn = threadNameColumn;
    }

    public float getRealCpuColumn() {
        return realCpuColumn;
    }

    public void setRealCpuColumn(float realCpuColumn) {
        this.realCpuColumn = realCpuColumn;
    }

    public String getResColumn() {
        return resColumn;
    }

    public void setResColumn(String resColumn) {
        this.resColumn = resColumn;
    }

    /**
     * The row's values, which Cmd_Top's filter matches on.
     */
    @Override
    public String toString() {
        // Leaves out time and the number column, so matching on this text can never find them. For
        // example, PID 42, user shell, CPU 1.5 and the rest empty give "42 shell 1.5" followed by
        // three spaces.
        return pidColumn + " " + userColumn + " " + realCpuColumn + " " + resColumn + " " + argsColumn + " " + threadNameColumn;
    }
}
