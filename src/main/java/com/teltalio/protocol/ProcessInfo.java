/*
 * Holds three strings for one process, fixed at construction; rate is kept as text rather than a
 * number, and toString prints each field quoted.
 */
package com.teltalio.protocol;

public class ProcessInfo {
    private String id;
    private String name;
    private String rate;

    public ProcessInfo(String id, String name, String rate) {
        this.id = id;
        this.name = name;
        this.rate = rate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "ProcessInfo{id='" + id + "', name='" + name + "', rate='" + rate + "'}";
    }
}
