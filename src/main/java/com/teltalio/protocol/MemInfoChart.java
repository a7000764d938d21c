package com.teltalio.protocol;

import java.util.ArrayList;

/**
 * One series of the memory chart; its JSON is what the chart page draws.
 */
public class MemInfoChart {
    private String name;
    private String areaStyle;
    private String type;
    private String stack;
    private ArrayList<Float> data;

    public MemInfoChart(String name, String areaStyle, String type, String stack, ArrayList<Float> data) {
        this.name = name;
        this.areaStyle = areaStyle;
        this.type = type;
        this.stack = stack;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Float> getData() {
        return data;
    }
}
