/*
 * Calls every RmiClient method while no RMI server answers. It checks that the boolean ones give
 * false, the string ones give an empty string, and that nothing reaches the shell callback, the
 * cmder hook or a MsgAdbInitStatus listener.
 */
package com.teltalio.rmi;

import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.Constants;
import com.teltalio.protocol.EventCenter;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The connection's error path: without a server every RmiClient call answers false, "" or nothing.
 */
class RmiClientTest {

    @Test
    void withoutAServerCallsAnswerEmptyAndReachNoCallback() throws Exception {
        // One list gathers whatever the three listeners receive, so a single empty check covers
        // them all.
        List<String> called = new ArrayList<>();
        IShellCallback callback = (cmd, output) -> called.add(cmd);
        RmiClient.setCmderHook(called::add);
        EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus, event -> called.add("" + event.getObjContent()));
        RmiClient.runCmd("ls", callback);
        RmiClient.runCmd("ls", "{}", callback);
        RmiClient.installApp("a.apk", callback);
        RmiClient.unInstallApp("a", callback);
        RmiClient.recordScreenImg(callback);
        RmiClient.recordScreenVideo();
        RmiClient.runShellCmd("dir", "dir");
        RmiClient.runShellCmd("dir", "dir", callback);
        RmiClient.rmvLogListen();
        RmiClient.startCatchLog("x");
        RmiClient.stopCatchLog();
        RmiClient.openLogFolderInExplorer();
        RmiClient.registerForCallback();
        RmiClient.unRegisterForCallback();
        assertFalse(RmiClient.setLogListen("{}", callback) || RmiClient.setLogConf("{}") || RmiClient.isAdbConnected()
                || RmiClient.syncAdbStatus() || RmiClient.isCatchingLog() || RmiClient.checkRemoteCall());
        // The three strings are joined, so the result is empty only when each one is empty.
        assertEquals("", RmiClient.getSomeInfo("ro.product.model") + RmiClient.getLogSimpleName() + RmiClient.getLogFullName());
        // Gives any callback sent from another thread time to arrive before the list is checked.
        Thread.sleep(500);
        assertEquals(List.of(), called);
    }
}
