/*
 * Holds two command constants, CMD_KILL and CMD_KILL_NOW, and no parsing.
 */
package com.teltalio.parse;

public enum Cmd_RmiServer implements IDecoder{
    Instance;

    public static final String CMD_KILL = "KillRmiServer";
    public static final String CMD_KILL_NOW = "KillRmiServerNow";
}
