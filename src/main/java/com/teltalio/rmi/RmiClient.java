/*
 * Connects to a local RMI server that carries out adb-related operations, keeping one shared
 * server stub in static state. init looks up the server across the candidate ports and registers a
 * callback object whose notifications are reposted to EventCenter. It then schedules a task that
 * pings the stub, and looks the server up again when the stub is null or the ping fails. Each
 * public operation first checks the stub with checkRemoteCall, reports a label to the optional
 * CmdCalled hook, and forwards the call to the server. Many pass a fresh RemoteClientImpl that
 * relays server output to the caller's IShellCallback. Remote failures are printed and turned into
 * empty-string or false results.
 */
package com.teltalio.rmi;

import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;

import java.io.Serializable;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

public class RmiClient implements Serializable {
    private static String TAG = RmiClient.class.getSimpleName();
    /**
     * Null means not connected. The periodic check sets this after a lookup succeeds and clears it
     * after a failed ping or callback registration.
     */
    private static IRemoteCallForServerProtocol remoteCall = null;
    private static String rmiUrl = "";
    /**
     * The object registered with the server for pushed events; kept so that unRegisterForCallback
     * can hand the same instance back.
     */
    private static RemoteClientImpl remoteCommonClient ;
    /**
     * Null means no hook; setCmderHook sets it, and each forwarding method passes it a label such
     * as "runCmd:ls," before the remote call.
     */
    private static CmdCalled cmdCalled; // 命令Hook

    /**
     * Lookup runs first, then the checker starts with a 5-second period and no initial delay. Its
     * first run either pings a stub just found or retries the lookup at once.
     */
    public static void init(String[] args) {
        Log.d(TAG,"To  findRmiServer !!!!!!!!!!!!!!!");
        bootServer();
        findRmiServer();
        checkRemoteCallatTimes(5);
    }

    public static void bootServer() {
    }

    // 依次尝试各端口查找 RMI 服务
    private  static  void  findRmiServer(){
        // An existing stub makes this a no-op, so the periodic task can call it every time without
        // registering the callback again.
        if( remoteCall  != null){
            Log.d(TAG,"had  findRmiServer, rmiUrl:" + RmiClient.rmiUrl);
            return ;
        }
        int initCount=0;
        // Ports are tried in array order; the first lookup that returns a stub ends the loop, and
        // registration happens only for that one.
        for (int port :  IRemoteCallForServerProtocol.rmiPortAry){
              initCount++;
              String rmiUrl =IRemoteCallForServerProtocol.rmiUrl.replace("#port#",""+port);

            try {
                // Naming.lookup throws when no registry listens on the port or the name is not
                // bound there; the catch below moves on to the next port.
                remoteCall  =  (IRemoteCallForServerProtocol) Naming.lookup(rmiUrl);
                Log.d(TAG,"\n........................................\n"
                        + "  findRmiServer !!!!,  initCount: "+ initCount+ "  rmiUrl: "+rmiUrl +"\n" +
                        " ..................................................");
                // Registration can set remoteCall back to null on failure, in which case the
                // periodic check starts over.
                registerForCallback();
                return ;
            } catch (Exception e  ) {
                Log.e(TAG,"findRmiServer Exception    port: "+port
                +"   initCount  "+initCount);
                e.printStackTrace();
            }
        }
        // Reached only when every port failed; remoteCall stays null and the next scheduled run
        // tries all ports again.
        Log.e(TAG,"Not findRmiServer !!, Reach to The Maximum number of  Exception  !!!  ");

    }

    public static void registerForCallback(){
        Log.d(TAG,"registerForCallback ..");
        if ( remoteCall  != null ){
            try {
                // Every registration creates and exports a new callback object, replacing the
                // reference kept from any earlier one.
                remoteCommonClient = new RemoteClientImpl() {
                    @Override
                        public String notifyMe(String event, String content) throws RemoteException {
                            Log.d(TAG,"notifyMe ..   msg:" + event+"   content: "+content);
                        // Each server-pushed event becomes an EventInfo posted to local listeners
                        // with the same event name and content.
                        EventCenter.Instance.postToListen( new EventInfo(event,content));

                        return event;
                    }
                };
                remoteCall.registerForCallback(remoteCommonClient);
                Log.d(TAG,"registerForCallback .. success !!");
                // Pulled right after registering, so listeners still get MsgAdbInitStatus when a
                // device was already connected before this client appeared.
                syncAdbStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
                // Without a registered callback no server event arrives, so the stub is dropped and
                // the next periodic check looks up the server and registers again.
                remoteCall = null;
            }
        }
    }

    /**
     * Does nothing when not connected or when no callback was ever registered; a remote failure is
     * only printed, and the stored callback reference is kept.
     */
    public static void unRegisterForCallback(){
        Log.d(TAG,"unRegisterForCallback ..");
        if ( remoteCall  != null ){
            try {
                if (remoteCommonClient!=null) {
                    remoteCall.unregisterForCallback(remoteCommonClient);
                }
                Log.d(TAG, "unRegisterForCallback .. success !!");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs at fixed-rate intervals of the given seconds, starting immediately; with 5 it runs at
     * 0, 5, 10 s and so on. Exceptions are caught inside run because a scheduled task that throws
     * is not run again.
     */
    private static void checkRemoteCallatTimes(int seconds) {
        AppThread.Instance.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    if (remoteCall!=null) {
                        remoteCall.Ping();
                    }else {
                        findRmiServer();
                    }
                    Log.w(TAG, "checkRemoteCallatTimes: "+seconds+" s" + ",  Ping success");
                }catch (Exception e){
                    e.printStackTrace();
                    // The stale stub must be cleared first; otherwise findRmiServer would see it
                    // as non-null and return without looking anything up.
                    remoteCall=null;
                    findRmiServer();
                }

            }
        },0,seconds, TimeUnit.SECONDS);

    }

    /**
     * Returns whether a stub is held. When it is not, the log names the calling method: index 2 of
     * the stack trace is normally that caller, after getStackTrace and checkRemoteCall itself.
     */
    public static boolean  checkRemoteCall(){
        if (remoteCall == null){
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            if (traceElements.length > 2){
                Log.e(TAG, "RmiClient Not Connected to Server ,checkRemoteCall from : " + traceElements[2].getMethodName());
            }
            return false;
        }
        return true;
    }

    /**
     * Asynchronous form: submits the call with empty parameters to the shared fixed pool and
     * returns at once; output still arrives through callback.
     */
    public  static  void runCmd(String inputCmd , IShellCallback callback){
        AppThread.Instance.getFixedThreadPool().submit(new Runnable(){
            @Override
            public void run() {
                runCmd(inputCmd,"",callback);
            }
        });
    }

    /**
     * Blocks for the remote call; output arrives through callback as the server sends it, and a
     * null callback simply drops it.
     */
    public static  void runCmd(String inputCmd,String paras,IShellCallback callback){
        if (!checkRemoteCall()) return ;

        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("runCmd:"+inputCmd+","+paras);
            }
            // A new exported callback object per command keeps each command's output apart from
            // others running at the same time.
            remoteCall.runCmd(inputCmd,paras,new RemoteClientImpl() {
                @Override
                public String notifyMe(String msg, String content) throws RemoteException {
                    if (callback!=null) {
                        callback.cmdOutput(msg, content);
                    }
                    return msg;
                }

            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * callback is used without a null check, so it must be non-null for install progress to be
     * delivered.
     */
    public  static  void installApp(String path ,IShellCallback callback){
        if (!checkRemoteCall()) return ;

        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("installApp:"+path);
            }
            remoteCall.installApp(path,new RemoteClientImpl() {
                @Override
                public String notifyMe(String msg, String content) throws RemoteException {
                    callback.cmdOutput(msg,content);
                    return "";
                }

            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as installApp; callback must be non-null.
     */
    public  static  void unInstallApp(String packageName ,IShellCallback callback) {

            if (!checkRemoteCall()) return;

            try {
                if (cmdCalled != null) {
                        cmdCalled.cmdName("unInstallApp:" + packageName);
                }
                remoteCall.unInstallApp(packageName, new RemoteClientImpl() {
                    @Override
                    public String notifyMe(String msg, String content) throws RemoteException {
                        callback.cmdOutput(msg, content);
                        return "";
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }

    }
    /**
     * shellCallback must be non-null; the server reports the capture result through it.
     */
    public  static  void recordScreenImg(IShellCallback shellCallback){
            if (!checkRemoteCall()) return ;

            try {
                if (cmdCalled != null){
                        cmdCalled.cmdName("recordScreenImg");
                }
                remoteCall.recordScreenImg(new RemoteClientImpl() {
                    @Override
                    public String notifyMe(String msg, String content) throws RemoteException {
                        shellCallback.cmdOutput(msg,content);
                        return "recordScreenImg";
                    }

                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }
    /**
     * Takes no callback, so nothing about the recording's outcome comes back to the caller.
     */
    public  static  void recordScreenVideo(){
        if (!checkRemoteCall()) return ;

        try {
            if (cmdCalled != null){
                cmdCalled.cmdName("recordScreenVideo");
            }
            remoteCall.recordScreenVideo( );
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Convenience overload with no callback; any output the server sends is discarded.
     */
    public  static  void runShellCmd(String normalCmd,String ExceptCmd ){
        runShellCmd(normalCmd,ExceptCmd,null);
    }

    public  static  void runShellCmd(String normalCmd,String ExceptCmd ,IShellCallback shellCallback){
        if (!checkRemoteCall()) return ;

        try {
            if (cmdCalled != null){
                     cmdCalled.cmdName("runShellCmd:"+normalCmd+","+ExceptCmd);
            }
            remoteCall.runShellCmd(normalCmd,ExceptCmd, new RemoteClientImpl() {
                @Override
                public String notifyMe(String msg, String content) throws RemoteException {
                    if (shellCallback!=null) {
                        shellCallback.cmdOutput(msg, content);
                    }
                    return "";
                }

            } );
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the server's answer, or false when not connected or the call fails. logCallback must
     * be non-null and receives each log notification. Unlike most methods here, this one does not
     * report to the hook.
     */
    public  static boolean setLogListen(String confJson, IShellCallback logCallback){
        if (!checkRemoteCall()) return false;
        try {
            return remoteCall.setLogListen(confJson, new RemoteClientImpl() {
                @Override
                public String notifyMe(String event,String content) throws RemoteException {
                    logCallback.cmdOutput(event,content);
                    return null;
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Forwards to the server's changeLogConf; false covers both a refusal by the server and a
     * missing or failed connection.
     */
    public  static boolean setLogConf( String confJson){
        if (!checkRemoteCall()) return false;
        try {
                if (cmdCalled != null){
                        cmdCalled.cmdName("setLogConf:"+confJson);
                }
            return remoteCall.changeLogConf(confJson);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Removes the server-side log listener set by setLogListen.
     */
    public  static  void rmvLogListen(){
        if (!checkRemoteCall()) return ;

        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("rmvLogListen");
            }
            remoteCall.rmvLogListen( );
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * An empty string is returned both when not connected and on failure, so callers cannot tell
     * those cases from an empty answer.
     */
    public  static String getSomeInfo(String infoName ){
        if (!checkRemoteCall()) return "";

        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("getSomeInfo:"+infoName);
            }
           return  remoteCall.getSomeInfo(infoName  );
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "" ;
    }

    /**
     * A plain query: unlike syncAdbStatus it posts no event, and false is returned when not
     * connected, on failure or when no device is connected.
     */
    public static boolean isAdbConnected(  ) {
        if (!checkRemoteCall()) return false;
        try {
            if (cmdCalled != null){
                cmdCalled.cmdName("isAdbConnected?");
            }
            return   remoteCall.isAdbConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Asks the server to refresh its adb state. Only a true result posts MsgAdbInitStatus with
     * "deviceConnected", so listeners hear nothing when the device is absent or the call fails.
     */
    public static boolean syncAdbStatus(  ) {
        Log.w(TAG,"syncAdbStatus join ");
        if (!checkRemoteCall()) {
            Log.w(TAG,"syncAdbStatus   checkRemoteCall false");
            return  false;
        }
        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("syncAdbStatus");
            }
            Log.w(TAG,"syncAdbStatus start");
            boolean deviceConnected = remoteCall.syncAdbStatus();
            Log.w(TAG,"deviceConnected:"+deviceConnected);
            if ( deviceConnected){
                EventCenter.Instance.postToListen(new EventInfo(Constants.MsgAdbInitStatus,"deviceConnected"));
            }
            Log.w(TAG,"syncAdbStatus end");

            return   deviceConnected;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Queried without calling the hook, so frequent status checks add no labels.
     */
    public static boolean isCatchingLog(   ) {
        if (!checkRemoteCall()) return false;
        try {

            return   remoteCall.isCatchingLog();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * logName is forwarded as the server's startCatchLog argument.
     */
    public static void startCatchLog( String logName ) {
        if (!checkRemoteCall()) return ;
        try {
            if (cmdCalled != null){
                   cmdCalled.cmdName("startCatchLog:"+logName);
            }
            remoteCall.startCatchLog(logName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public static void stopCatchLog(   ) {
        if (!checkRemoteCall()) return ;
        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("stopCatchLog");
            }
            remoteCall.stopCatchLog();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns "" when not connected or on failure.
     */
    public  static String getLogSimpleName(  ){
        if (!checkRemoteCall()) return "";
        try {
            if (cmdCalled != null){
                      cmdCalled.cmdName("getLogSimpleName");
            }
            return   remoteCall.getLogSimpleName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Returns "" when not connected or on failure.
     */
    public  static String getLogFullName(   ){
        if (!checkRemoteCall()) return "";
        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("getLogFullName");
            }
            return   remoteCall.getLogFullName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }
    public  static void openLogFolderInExplorer( ){
        if (!checkRemoteCall()) return ;
        try {
            if (cmdCalled != null){
                    cmdCalled.cmdName("openLogFolderInExplorer");
            }
            remoteCall.openLogFolderInExplorer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier hook; passing null stops the labels.
     */
    public static  void setCmderHook(CmdCalled called){
        cmdCalled = called;
    }


}
