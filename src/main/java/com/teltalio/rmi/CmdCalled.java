/*
 * Callback that receives a label naming each forwarded RMI command.
 */
package com.teltalio.rmi;

public  interface CmdCalled {
     void cmdName(String strName);
}
