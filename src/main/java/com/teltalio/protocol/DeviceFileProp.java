/*
 * Holds one listing entry as plain strings with get and set pairs; nothing is parsed, converted or
 * checked here.
 */
package com.teltalio.protocol;

/**
 * One entry of an ls -l listing on the device.
 */
public class DeviceFileProp {
    /**
     * Every field starts as an empty string, so the getters and toString give null only if a
     * setter was passed null.
     */
    private String permission = "";
    private String numUnknow = "";
    private String ower = "";
    private String user = "";
    private String size = "";
    private String data = "";
    private String time = "";
    private String name = "";
    /**
     * Stays empty for an entry that is not a link, yet toString still prints the arrow before it.
     */
    private String linkName = "";
    private String location = "";

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getNumUnknow() {
        return numUnknow;
    }

    public void setNumUnknow(String numUnknow) {
        this.numUnknow = numUnknow;
    }

    public String getOwer() {
        return ower;
    }

    public void setOwer(String ower) {
        this.ower = ower;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Joins the first eight fields with single spaces in declaration order, then adds the link
     * name after an arrow and the location after "in". Empty fields leave runs of spaces, and the
     * arrow and "in" appear even when both are empty, so the output shows the field positions but
     * cannot be split back into fields reliably.
     */
    @Override
    public String toString() {
        return "DeviceFileProp{" + permission + " " + numUnknow + " " + ower + " " + user + " " + size + " " + data + " " + time
                + " " + name + " -> " + linkName + " in " + location + "}";
    }
}
