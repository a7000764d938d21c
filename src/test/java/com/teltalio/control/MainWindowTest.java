/*
 * Checks the main window in a fixed order, because later tests use state left by earlier ones. It
 * covers pinging and registering again with a restarted server, the status line, starting and
 * stopping log capture across disconnects, opening the log file, the adb shell button, and closing
 * the window. The first test replaces the server field, so later tests talk to the restarted
 * server. The last test closes the window and catches System.exit with a SecurityManager.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.adbfile.AdbInstallTool;
import com.teltalio.common.NodepadUtil;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.stage.WindowEvent;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Connecting, the status line, log capture, the adb shell button and closing the window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
    static TestDeviceServer server;
    static Parent root;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        root = root();
    }

    static long count(String call) {
        return server.calls.stream().filter(call::equals).count();
    }

    static String selectedTab() {
        return fx(() -> ((TabPane) node(root, "tabpane")).getSelectionModel().getSelectedItem().getId());
    }

    @Test
    @Order(1)
    void pingsAndFindsARestartedServerAndRegistersAgainAfterAFailedRegistration() throws Exception {
        // A ping shows the client is talking to the first server before that server is stopped.
        waitFor("a ping", () -> server.called("Ping"));
        server.stop();
        // The replacement records its first registerForCallback, drops that client and throws, so
        // the test passes only if the client registers a second time.
        server = TestDeviceServer.start(new TestDeviceServer() {
            @Override
            public void registerForCallback(IRemoteCallBackForClientProtocal client) throws RemoteException {
                super.registerForCallback(client);
                // Counts only this instance's calls, since each server has its own list.
                if (calls.stream().filter("registerForCallback"::equals).count() == 1) {
                    clients.remove(client);
                    throw new RemoteException("not ready");
                }
            }
        });
        waitFor("registering with the new server again", () -> count("registerForCallback") == 2);
    }

    @Test
    @Order(2)
    void statusLineFollowsTheDevice() throws Exception {
        // The status line follows setConnected, and the connected text includes the model from
        // getprop.
        server.setConnected(false);
        waitFor("disconnected", () -> text(root, "connetInfo").equals("● ADB连接断开！"));
        server.setConnected(true);
        waitFor("connected", () -> text(root, "connetInfo").equals("● ADB已连接: TestPhone X"));
    }

    @Test
    @Order(3)
    void capturesLogAndResumesAfterADisconnect() throws Exception {
        Button start = node(root, "onLogStartBt");
        fxRun(start::fire);
        // The timer must read 00:00:01 to 00:00:09, so the capture has run at least a second; the
        // name label shows getLogSimpleName.
        waitFor("a running capture", () -> count("startCatchLog:default") == 1
                && text(root, "onLogStartBt").equals("正在抓日志,点击停止")
                && text(root, "openlogofolder").matches("00:00:0[1-9]")
                && text(root, "logNameLabel").equals("日志名:20221020_153005_default.log"));
        // A disconnect must stop the capture, and a reconnect start it again with the same name.
        server.setConnected(false);
        waitFor("the capture paused", () -> count("stopCatchLog") == 1);
        server.setConnected(true);
        waitFor("the capture resumed", () -> count("startCatchLog:default") == 2);
        // Fires again on each retry until a second stopCatchLog is recorded.
        waitFor("a stop by click", () -> {
            fxRun(start::fire);
            return count("stopCatchLog") == 2;
        });
        assertEquals("开始抓日志", text(root, "onLogStartBt"));
        // Disconnecting right after the stop click must leave the button disabled, and only the
        // reconnect below enables it.
        server.setConnected(false);
        Thread.sleep(1500);
        assertTrue(fx(start::isDisabled), "a disconnect within 800 ms of a click keeps the button disabled");
        server.setConnected(true);
        waitFor("the button enabled again", () -> !fx(start::isDisabled));
    }

    @Test
    @Order(4)
    void logNameOpensTheLogInNotepad(@TempDir Path dir) throws Exception {
        // exePath is replaced only after the program has set it.
        waitFor("the Notepad++ path", () -> !NodepadUtil.exePath.isEmpty());
        Path exe = dir.resolve("notepad"), arg = dir.resolve("arg");
        // The script writes its first argument to the arg file, so the test can read the path the
        // click passed.
        Files.writeString(exe, "#!/bin/sh\necho \"$1\" > " + arg + "\n");
        assertTrue(exe.toFile().setExecutable(true));
        NodepadUtil.exePath = exe.toString();
        click(node(root, "logNameLabel"), 1);
        waitFor("notepad run", () -> arg.toFile().length() > 0);
        // The argument is the full log name from getLogFullName.
        assertEquals("/logs/20221020_153005_default.log", Files.readString(arg).trim());
    }

    @Test
    @Order(5)
    void adbShellExplainsWithoutDeviceAndOpensLogFolderWithOne() {
        // Set directly, so no client is notified and isAdbConnected now returns false.
        server.connected = false;
        AdbInstallTool.Instance.isAdbInstalled = true;
        // With adb installed the dialog leaves tab1 selected; without it the window switches to
        // tab5. Both clicks send runShellCmd with "adb shell".
        later(() -> button(root, "adb shell").fire());
        assertEquals("设备未连接 ！！！", answerDialog(true));
        assertEquals("tab1", selectedTab());
        AdbInstallTool.Instance.isAdbInstalled = false;
        later(() -> button(root, "adb shell").fire());
        assertEquals("设备未连接 ！！！", answerDialog(true));
        assertEquals("tab5", selectedTab());
        assertEquals(2, count("runShellCmd:adb shell"));
        server.connected = true;
        // With a device connected the button is expected to make the server open the log folder.
        fxRun(() -> button(root, "adb shell").fire());
        assertTrue(server.called("openLogFolderInExplorer"));
    }

    @Test
    @Order(6)
    void closingUnregistersKillsServerAndExits() {
        AtomicInteger status = new AtomicInteger(-1);
        // checkPermission allows everything, so only exit is intercepted; checkExit records the
        // code and throws, so the JVM keeps running for the assertions.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                throw new SecurityException("exit " + code);
            }
        });
        try {
            fxRun(() -> Main.appPrimaryStage.fireEvent(new WindowEvent(Main.appPrimaryStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
            // Waits for both the exit code and the KillRmiServerNow command.
            waitFor("exit", () -> status.get() >= 0 && server.called("runCmd:KillRmiServerNow"));
            assertEquals(0, status.get());
            assertTrue(server.called("unregisterForCallback"));
        } finally {
            // Removed in finally so no later code runs under this SecurityManager.
            System.setSecurityManager(null);
        }
    }
}
