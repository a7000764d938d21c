/*
 * Defines the remote operations the client calls on the RMI server, plus the address template and
 * port list used to find it. Most operations that return void take an
 * IRemoteCallBackForClientProtocal object and deliver their output through its notifyMe calls. The
 * rest return their result directly. registerForCallback sets up a longer-lived channel for events
 * the server pushes on its own.
 */
package com.teltalio.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Server提供给客户端调用  Server  Impl  call by Client
public interface IRemoteCallForServerProtocol extends Remote {

    String rmiUrl = "rmi://127.0.0.1:#port#/adbRemote";
    /**
     * The client tries these ports in order and stops at the first one whose lookup succeeds.
     */
    int []  rmiPortAry = new int[] {1099,2020,20184};
//    rmiregistry port

    void registerForCallback(IRemoteCallBackForClientProtocal callbakclient) throws RemoteException;
    void unregisterForCallback(IRemoteCallBackForClientProtocal callbackClient) throws RemoteException;

    void runCmd(String cmd,String para,IRemoteCallBackForClientProtocal clientProtocal) throws RemoteException;
    String getSomeInfo(String infoName) throws RemoteException;

    void installApp(String file,IRemoteCallBackForClientProtocal rcb)  throws RemoteException;
    void unInstallApp(String app, IRemoteCallBackForClientProtocal rcb)  throws RemoteException;
    void recordScreenImg(IRemoteCallBackForClientProtocal clientProtocal)  throws RemoteException;
    void recordScreenVideo()  throws RemoteException;

    void runShellCmd(String shellCmd,String cmdName,IRemoteCallBackForClientProtocal  rcb) throws RemoteException;

    boolean isAdbConnected()  throws RemoteException;
    boolean syncAdbStatus()  throws RemoteException;

    boolean isCatchingLog()  throws RemoteException;
    void startCatchLog(String cmd)  throws RemoteException;
    void stopCatchLog()  throws RemoteException;
    String getLogSimpleName() throws RemoteException;
    String getLogFullName() throws RemoteException;
    void openLogFolderInExplorer()  throws RemoteException;


    /**
     * The client's periodic health check calls this; a RemoteException here tells it the stub is
     * stale.
     */
    void Ping() throws RemoteException;

    boolean setLogListen(String confJson, IRemoteCallBackForClientProtocal cb) throws RemoteException;
    boolean changeLogConf(String confJson) throws RemoteException;
    void rmvLogListen() throws RemoteException;


}
