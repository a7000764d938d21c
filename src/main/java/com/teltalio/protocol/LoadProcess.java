package com.teltalio.protocol;

/**
 * Receives startup progress; flag is the step reached.
 */
public interface LoadProcess {
    void update(String info, int flag);
}
