/*
 * Carries three strings describing a device; toString prints them as labelled lines, each starting
 * with a line break, so the text begins with an empty line.
 */
package com.teltalio.protocol;

public class DeviceInfo {
    private String model;
    private String manufacturer;
    private String apiLevel;

    public DeviceInfo(String model, String manufacturer, String apiLevel) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.apiLevel = apiLevel;
    }

    /**
     * The 基本信息 text of the Device tab.
     */
    @Override
    public String toString() {
        return "\n型号：" + model + "\n厂商：" + manufacturer + "\nAPI级别：" + apiLevel;
    }
}
