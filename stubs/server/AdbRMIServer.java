// Stand-in for the adb RMI server (adbRMIServer.exe) that the program reaches through RmiClient: it
// exports IRemoteCallForServerProtocol as adbRemote at rmi://127.0.0.1:1099/adbRemote and does each
// job with the adb on PATH (here the stand-in stubs/bin/adb) and the program's own parsers.

import com.teltalio.common.Constants;
import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.common.TimeHelp;
import com.teltalio.common.WinBatShell;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx_Help;
import com.teltalio.parse.Cmd_RmiServer;
import com.teltalio.parse.Cmd_Top;
import com.teltalio.protocol.ChartXYData;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;
import com.teltalio.rmi.IRemoteCallForServerProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stub server that binds itself as adbRemote in a registry on port 1099, both listening on the
 * loopback address, and then checks `adb get-state` every 1.5 seconds, pushing each connect or
 * disconnect to the registered callbacks under MsgAdbInitStatus and dropping any callback that
 * throws. runCmd passes the command to `adb shell`; meminfo output is turned into ChartXYData JSON
 * and top output is parsed, each while holding the lock on its parser singleton; the two kill
 * commands answer first, then after 100 ms stop log work and exit. startCatchLog writes `adb
 * logcat` into a time-stamped file in the save folder. setLogListen starts a thread that reruns
 * `adb logcat` while the device is connected and sends each line that passes the pid, level,
 * keyword and hideword filter to the listener, until rmvLogListen runs, a newer listener takes
 * over, or the client stops answering.
 */
public class AdbRMIServer extends UnicastRemoteObject implements IRemoteCallForServerProtocol {
    private static final String TAG = "AdbRMIServer";
    private static final String LEVELS = "VDIWEF";
    /**
     * Registry and server accept connections from this computer only.
     */
    private static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

    private final List<IRemoteCallBackForClientProtocal> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean connected = false;

    private Process catchProcess;
    private volatile boolean catching = false;
    private String logSimpleName = "";
    private String logFullName = "";

    private volatile IRemoteCallBackForClientProtocal logListener;
    private volatile Process listenProcess;
    private volatile String pidFilter = "", keyword = "", hideword = "";
    private volatile int minLevel = 0;
    private volatile boolean showLog = true;

    protected AdbRMIServer() throws RemoteException {
        super(0, null, LOOPBACK);
    }

    public static void main(String[] args) throws Exception {
        Registry registry = LocateRegistry.createRegistry(1099, null, LOOPBACK);
        AdbRMIServer server = new AdbRMIServer();
        registry.rebind("adbRemote", server);
        Log.w(TAG, "adbRemote bound at rmi://127.0.0.1:1099/adbRemote");
        while (true) {
            server.checkDevice();
            Thread.sleep(1500);
        }
    }

    /**
     * Runs a command on this computer and returns its output, with the error output too when
     * withErrors is set.
     */
    private static String run(boolean withErrors, String... cmd) {
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            if (withErrors) builder.redirectErrorStream(true);
            else builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            process.getOutputStream().close();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "run failed: " + String.join(" ", cmd) + ", " + e.getMessage());
            return "";
        }
    }

    private synchronized boolean checkDevice() {
        boolean now = "device".equals(run(false, "adb", "get-state").trim());
        if (now != connected) {
            connected = now;
            Log.w(TAG, now ? "deviceConnected" : "deviceDisconnected");
            for (IRemoteCallBackForClientProtocal cb : callbacks) {
                try {
                    cb.notifyMe(Constants.MsgAdbInitStatus, now ? "deviceConnected" : "deviceDisconnected");
                } catch (RemoteException e) {
                    Log.w(TAG, "callback dropped: " + e.getMessage());
                    callbacks.remove(cb);
                }
            }
        }
        return now;
    }

    @Override
    public void registerForCallback(IRemoteCallBackForClientProtocal cb) {
        callbacks.add(cb);
        Log.w(TAG, "registerForCallback, clients: " + callbacks.size());
    }

    @Override
    public void unregisterForCallback(IRemoteCallBackForClientProtocal cb) {
        callbacks.remove(cb);
        Log.w(TAG, "unregisterForCallback, clients: " + callbacks.size());
    }

    @Override
    public void runCmd(String cmd, String para, IRemoteCallBackForClientProtocal cb) throws RemoteException {
        Log.w(TAG, "runCmd: " + cmd + ", para: " + para);
        if (Cmd_RmiServer.CMD_KILL.equals(cmd) || Cmd_RmiServer.CMD_KILL_NOW.equals(cmd)) {
            if (cb != null) cb.notifyMe(cmd, "");
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                Log.w(TAG, "exit on " + cmd);
                rmvLogListen();
                stopCatchLog();
                System.exit(0);
            }).start();
            return;
        }
        String output = run(true, "adb", "shell", cmd);
        String trimmed = cmd.trim();
        if (trimmed.startsWith(Cmd_Dumpsys_Meminfo_xxx.CMD + " ")) {
            synchronized (Cmd_Dumpsys_Meminfo_xxx_Help.Instance) {
                Cmd_Dumpsys_Meminfo_xxx_Help help = Cmd_Dumpsys_Meminfo_xxx_Help.Instance;
                help.checkIsSamePackage(cmd);
                String yData = help.buildDataList(Cmd_Dumpsys_Meminfo_xxx.Instance.parseAll(output));
                output = JsonTool.Instance.toJsonStr(new ChartXYData(yData, help.xDataStr, help.getTotalMem()));
            }
        } else if (trimmed.startsWith(Cmd_Top.Instance.CMDTAG + " ") && !trimmed.equals(Cmd_Top.Instance.CMDHELP)) {
            synchronized (Cmd_Top.Instance) {
                output = Cmd_Top.Instance.parseAll(para, output);
            }
        }
        if (cb != null) cb.notifyMe(cmd, output);
    }

    @Override
    public String getSomeInfo(String infoName) {
        return run(false, "adb", "shell", "getprop " + infoName).trim();
    }

    @Override
    public void installApp(String file, IRemoteCallBackForClientProtocal rcb) throws RemoteException {
        Log.w(TAG, "installApp: " + file);
        rcb.notifyMe(file, run(true, "adb", "install", file).trim());
    }

    @Override
    public void unInstallApp(String app, IRemoteCallBackForClientProtocal rcb) throws RemoteException {
        Log.w(TAG, "unInstallApp: " + app);
        rcb.notifyMe(app, run(true, "adb", "uninstall", app).trim());
    }

    @Override
    public void recordScreenImg(IRemoteCallBackForClientProtocal cb) throws RemoteException {
        byte[] png;
        try {
            Process process = new ProcessBuilder("adb", "shell", "screencap -p").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            png = process.getInputStream().readAllBytes();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            png = new byte[0];
        }
        // A PNG starts with an 8-byte signature and the IHDR chunk, whose width and height are at
        // bytes 16 and 20.
        if (png.length < 24 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            cb.notifyMe("screenFail", "截屏失败：" + new String(png, StandardCharsets.UTF_8).trim());
            return;
        }
        int width = ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff);
        int height = ((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16) | ((png[22] & 0xff) << 8) | (png[23] & 0xff);
        File file = new File(Constants.initSaveFolder(), TimeHelp.getFormatTimeV2(System.currentTimeMillis()) + "_screen.png");
        try {
            Files.write(file.toPath(), png);
        } catch (IOException e) {
            cb.notifyMe("screenFail", "截屏保存失败：" + e.getMessage());
            return;
        }
        Log.w(TAG, "screenshot saved: " + file.getAbsolutePath());
        cb.notifyMe("screenType", String.valueOf((float) width / height));
        cb.notifyMe("saveAs", file.getAbsolutePath());
    }

    @Override
    public void recordScreenVideo() {
    }

    @Override
    public void runShellCmd(String shellCmd, String cmdName, IRemoteCallBackForClientProtocal rcb) {
        WinBatShell.Instance.runShellCmd(shellCmd, cmdName, rcb);
    }

    @Override
    public boolean isAdbConnected() {
        return connected;
    }

    @Override
    public boolean syncAdbStatus() {
        return checkDevice();
    }

    @Override
    public boolean isCatchingLog() {
        return catching;
    }

    @Override
    public synchronized void startCatchLog(String name) {
        if (catching) return;
        logSimpleName = TimeHelp.getFormatTimeV2(System.currentTimeMillis()) + "_" + name + ".log";
        File file = new File(Constants.initSaveFolder(), logSimpleName);
        logFullName = file.getAbsolutePath();
        try {
            catchProcess = new ProcessBuilder("adb", "logcat").redirectErrorStream(true).redirectOutput(file).start();
            catching = true;
            Log.w(TAG, "startCatchLog: " + logFullName);
        } catch (IOException e) {
            Log.w(TAG, "startCatchLog failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void stopCatchLog() {
        catching = false;
        if (catchProcess != null) {
            catchProcess.destroy();
            catchProcess = null;
            Log.w(TAG, "stopCatchLog: " + logFullName);
        }
    }

    @Override
    public String getLogSimpleName() {
        return logSimpleName;
    }

    @Override
    public String getLogFullName() {
        return logFullName;
    }

    @Override
    public void openLogFolderInExplorer() {
        WinBatShell.Instance.runShellCmd("explorer " + Constants.initSaveFolder(), "", null);
    }

    @Override
    public void Ping() {
    }

    /**
     * Streams the device log to cb, line by line through the filter, until rmvLogListen or a
     * newer listener; the log is read again whenever the device comes back.
     */
    @Override
    public synchronized boolean setLogListen(String confJson, IRemoteCallBackForClientProtocal cb) {
        rmvLogListen();
        if (confJson != null && confJson.trim().length() > 0) changeLogConf(confJson);
        logListener = cb;
        new Thread(() -> {
            while (logListener == cb) {
                if (connected && !streamLog(cb)) break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }, "logListen").start();
        Log.w(TAG, "setLogListen");
        return true;
    }

    /**
     * One adb logcat run; false when the client no longer answers.
     */
    private boolean streamLog(IRemoteCallBackForClientProtocal cb) {
        Process process;
        try {
            process = new ProcessBuilder("adb", "logcat").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            Log.w(TAG, "adb logcat failed: " + e.getMessage());
            return true;
        }
        listenProcess = process;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && logListener == cb) {
                if (passes(line)) cb.notifyMe("log", line);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "log listener dropped: " + e.getMessage());
            if (logListener == cb) logListener = null;
            return false;
        } catch (IOException ignored) {
        } finally {
            process.destroy();
        }
        return true;
    }

    /**
     * A line "MM-DD HH:MM:SS.mmm PID TID L TAG: message" is shown when its pid, level (that
     * chosen or above) and text fit the filter.
     */
    private boolean passes(String line) {
        if (!showLog) return false;
        String[] parts = line.trim().split("\\s+");
        String pid = parts.length > 2 ? parts[2] : "";
        int level = parts.length > 4 ? LEVELS.indexOf(parts[4]) : -1;
        if (pidFilter.length() > 0 && !pidFilter.equals(pid)) return false;
        if (level >= 0 && level < minLevel) return false;
        if (keyword.length() > 0 && !line.contains(keyword)) return false;
        return hideword.length() == 0 || !line.contains(hideword);
    }

    @Override
    public boolean changeLogConf(String confJson) {
        Map<?, ?> conf = (Map<?, ?>) JsonTool.Instance.toJavaObj(confJson, Map.class);
        if (conf == null) return false;
        pidFilter = String.valueOf(conf.containsKey("processId") ? conf.get("processId") : "").trim();
        keyword = String.valueOf(conf.containsKey("keyword") ? conf.get("keyword") : "");
        hideword = String.valueOf(conf.containsKey("hideword") ? conf.get("hideword") : "");
        String level = String.valueOf(conf.containsKey("logLevel") ? conf.get("logLevel") : "");
        minLevel = level.isEmpty() ? 0 : Math.max(0, LEVELS.indexOf(level.charAt(0)));
        showLog = !Boolean.FALSE.equals(conf.get("showLog"));
        Log.w(TAG, "changeLogConf: " + confJson);
        return true;
    }

    @Override
    public void rmvLogListen() {
        logListener = null;
        Process process = listenProcess;
        if (process != null) process.destroy();
        listenProcess = null;
    }
}
