package com.teltalio.adbtool;

/**
 * Receives the answer to one command sent through RmiClient.
 */
public interface IShellCallback {
    void cmdOutput(String input, String output);
}
