package com.teltalio.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// 客户端提供给 服务端调用 (Callback)  Client Impl 实现   call by Ser
public interface IRemoteCallBackForClientProtocal extends Remote {
    /**
     * Both overloads default to an empty string, so an implementer need override only the one it
     * uses.
     */
    default String notifyMe(String event,String content) throws RemoteException {
        return "";
    };
    default String notifyMe(String event,Object object) throws RemoteException {
        return "";
    };
}
