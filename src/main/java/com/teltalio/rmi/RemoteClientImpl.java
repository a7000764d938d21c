/*
 * An exported RMI callback base: subclasses supply notifyMe, and the UnicastRemoteObject
 * constructor exports each instance.
 */
package com.teltalio.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public abstract class RemoteClientImpl extends UnicastRemoteObject implements IRemoteCallBackForClientProtocal {

    public RemoteClientImpl()  throws RemoteException {
        super();
    }
    public abstract String notifyMe(String event, String content) throws RemoteException;


}
