/*
 * Plays the device-side RMI server in tests: it binds itself as "adbRemote" in a registry on the
 * loopback host, adds a string to calls for most remote calls, and answers commands from text
 * resources instead of a device. runCmd loads the sample named after the command. It turns dumpsys
 * meminfo output into JSON chart data through the meminfo parsers, and passes most top output
 * through Cmd_Top. The result goes to the caller's callback. Tests read calls, clients and the
 * connected and catching flags directly, and setConnected pushes a status message to every
 * registered client.
 */
package com.teltalio;

import com.teltalio.common.Constants;
import com.teltalio.common.JsonTool;
import com.teltalio.common.WinBatShell;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx_Help;
import com.teltalio.parse.Cmd_Top;
import com.teltalio.protocol.ChartXYData;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;
import com.teltalio.rmi.IRemoteCallForServerProtocol;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server end of RmiClient in tests: answers each device command with the sample output in
 * src/test/resources/device/ (file name: the command, runs of other characters than letters,
 * digits, '.' and '-' turned into '_') and records every call.
 */
public class TestDeviceServer extends UnicastRemoteObject implements IRemoteCallForServerProtocol {

    /**
     * Each entry is the call's name, followed by ':' and its argument when it takes one. A
     * copy-on-write list lets RMI threads add entries while test threads stream over it, without a
     * ConcurrentModificationException.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<IRemoteCallBackForClientProtocal> clients = new CopyOnWriteArrayList<>();
    /**
     * Holds the callback from the latest setLogListen; LogPageTest pushes log lines through it.
     */
    public volatile IRemoteCallBackForClientProtocal logListener;
    /**
     * Read by isAdbConnected and syncAdbStatus; writing it directly, unlike setConnected, notifies
     * no client.
     */
    public volatile boolean connected = true;
    public volatile boolean catching = false;
    /**
     * Created once and shared by every server instance, so a replacement server rebinds in the
     * same registry; a second createRegistry on the same port would throw.
     */
    private static Registry registry;

    public TestDeviceServer() throws RemoteException {
        super();
    }

    public static TestDeviceServer start() throws Exception {
        // Must be set before the constructor runs, because UnicastRemoteObject exports the object
        // as it is constructed and its stub takes the host name at that point.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        return start(new TestDeviceServer());
    }

    public static TestDeviceServer start(TestDeviceServer server) throws Exception {
        if (registry == null) {
            registry = LocateRegistry.createRegistry(rmiPortAry[0]);
        }
        // rebind replaces any existing binding under the name instead of failing with
        // AlreadyBoundException.
        registry.rebind("adbRemote", server);
        return server;
    }

    public void stop() throws Exception {
        // Unbinds first so lookups stop finding it, then unexports with force true, which drops
        // the object even with calls in progress.
        registry.unbind("adbRemote");
        UnicastRemoteObject.unexportObject(this, true);
    }

    public static String sample(String cmd) {
        // Runs of other characters collapse to one '_', e.g. "dumpsys window | grep mCurrentFocus"
        // becomes device/dumpsys_window_grep_mCurrentFocus.txt, because " | " is a single run.
        String name = "device/" + cmd.trim().replaceAll("[^A-Za-z0-9.-]+", "_") + ".txt";
        try (InputStream in = TestDeviceServer.class.getClassLoader().getResourceAsStream(name)) {
            // A missing resource, or any failure while reading, yields an empty string rather than
            // an exception.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Matches by prefix, so a test can check for a command without spelling out its parameters.
     */
    public boolean called(String prefix) {
        return calls.stream().anyMatch(call -> call.startsWith(prefix));
    }

    /**
     * Tells every registered client that the device came or went, as the real server does.
     */
    public void setConnected(boolean isConnected) throws RemoteException {
        connected = isConnected;
        for (IRemoteCallBackForClientProtocal client : clients) {
            client.notifyMe(Constants.MsgAdbInitStatus, isConnected ? "deviceConnected" : "deviceDisconnected");
        }
    }

    @Override
    public void registerForCallback(IRemoteCallBackForClientProtocal client) throws RemoteException {
        calls.add("registerForCallback");
        clients.add(client);
    }

    @Override
    public void unregisterForCallback(IRemoteCallBackForClientProtocal client) {
        calls.add("unregisterForCallback");
        clients.remove(client);
    }

    @Override
    public void runCmd(String cmd, String para, IRemoteCallBackForClientProtocal cb) throws RemoteException {
        // The parameter follows a '|' only when it is non-empty, so runCmd("df", "", cb) records
        // "runCmd:df".
        calls.add("runCmd:" + cmd + (para == null || para.isEmpty() ? "" : "|" + para));
        String output = sample(cmd);
        // For meminfo the callback receives JSON ChartXYData built from the parsed sample, not the
        // raw text; xDataStr and getTotalMem are read from the shared helper after the two calls
        // above.
        if (cmd.startsWith("dumpsys meminfo")) {
            Cmd_Dumpsys_Meminfo_xxx_Help help = Cmd_Dumpsys_Meminfo_xxx_Help.Instance;
            help.checkIsSamePackage(cmd);
            String yData = help.buildDataList(Cmd_Dumpsys_Meminfo_xxx.Instance.parseAll(output));
            output = JsonTool.Instance.toJsonStr(new ChartXYData(yData, help.xDataStr, help.getTotalMem()));
        } else if (cmd.startsWith("top") && !cmd.equals(Cmd_Top.Instance.CMDHELP)) {
            output = Cmd_Top.Instance.parseAll(para, output);
        }
        // The command string itself is the callback's key for the output.
        cb.notifyMe(cmd, output);
    }

    @Override
    public String getSomeInfo(String infoName) {
        calls.add("getSomeInfo:" + infoName);
        // A getprop line reads "[name]: [value]"; the substring skips the name plus the five
        // characters "[", "]: [" and drops the last "]". For "[ro.build.version.sdk]: [29]" the
        // name has 20 characters, so the value starts at index 25 and comes out as "29".
        for (String line : sample("getprop").split("\n")) {
            if (line.startsWith("[" + infoName + "]: [")) {
                return line.substring(infoName.length() + 5, line.length() - 1);
            }
        }
        // Empty when the property is absent or there is no getprop sample.
        return "";
    }

    @Override
    public void installApp(String file, IRemoteCallBackForClientProtocal rcb) throws RemoteException {
        calls.add("installApp:" + file);
        // Reports Success for any file without reading it.
        rcb.notifyMe("installApp", "Success");
    }

    @Override
    public void unInstallApp(String app, IRemoteCallBackForClientProtocal rcb) throws RemoteException {
        calls.add("unInstallApp:" + app);
        rcb.notifyMe("unInstallApp", "Success");
    }

    @Override
    public void recordScreenImg(IRemoteCallBackForClientProtocal cb) throws RemoteException {
        calls.add("recordScreenImg");
        File image = new File("src/test/resources/screen.png");
        // Sends a fixed screenType of 0.5 first, then the absolute path of a screenshot in the
        // test resources, resolved against the working directory.
        cb.notifyMe("screenType", "0.5");
        cb.notifyMe("saveAs", image.getAbsolutePath());
    }

    @Override
    public void recordScreenVideo() {
        calls.add("recordScreenVideo");
    }

    @Override
    public void runShellCmd(String shellCmd, String cmdName, IRemoteCallBackForClientProtocal rcb) {
        calls.add("runShellCmd:" + shellCmd);
        // Passed on to WinBatShell with the client's callback, unlike the other calls, which only
        // record or return fixed values.
        WinBatShell.Instance.runShellCmd(shellCmd, cmdName, rcb);
    }

    @Override
    public boolean isAdbConnected() {
        return connected;
    }

    @Override
    public boolean syncAdbStatus() {
        return connected;
    }

    @Override
    public boolean isCatchingLog() {
        return catching;
    }

    @Override
    public void startCatchLog(String name) {
        calls.add("startCatchLog:" + name);
        catching = true;
    }

    @Override
    public void stopCatchLog() {
        calls.add("stopCatchLog");
        catching = false;
    }

    @Override
    public String getLogSimpleName() {
        // Fixed names so tests can compare exactly; the full name is the simple name under /logs.
        return "20221020_153005_default.log";
    }

    @Override
    public String getLogFullName() {
        return "/logs/20221020_153005_default.log";
    }

    @Override
    public void openLogFolderInExplorer() {
        calls.add("openLogFolderInExplorer");
    }

    @Override
    public void Ping() {
        calls.add("Ping");
    }

    @Override
    public boolean setLogListen(String confJson, IRemoteCallBackForClientProtocal cb) {
        calls.add("setLogListen");
        // Keeps only the latest callback; the configuration text is not recorded, unlike in
        // changeLogConf.
        logListener = cb;
        return true;
    }

    @Override
    public boolean changeLogConf(String confJson) {
        calls.add("changeLogConf:" + confJson);
        return true;
    }

    @Override
    public void rmvLogListen() {
        calls.add("rmvLogListen");
    }
}
