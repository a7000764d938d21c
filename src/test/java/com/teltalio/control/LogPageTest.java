/*
 * Drives the Log tab by pushing lines through the callback the page registered with setLogListen,
 * then checks what LogArea shows. It covers lines arriving only while the tab is shown, each
 * settings change sent as a JSON configuration, a line longer than the whole area, and scrolling
 * up holding lines back until ENTER. startProgram waits for logListener, so push never runs before
 * the page has registered.
 */
package com.teltalio.control;

import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.common.JsonTool;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Log tab.
 */
class LogPageTest {
    static TestDeviceServer server;
    static Parent page;
    static TextArea area;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(7);
        area = node(page, "LogArea");
        waitFor("the log listener", () -> server.logListener != null);
    }

    static void push(String line) {
        try {
            // Sends the line as a "log" message, as the server would.
            server.logListener.notifyMe("log", line);
        } catch (RemoteException e) {
            // RemoteException is an IOException; wrapping it unchecked lets push run inside the
            // lambdas given to waitFor.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The page takes in a tab change on a thread of its own, and drops lines that come before it
     * has, so the line is sent again until it shows.
     */
    static void pushUntil(String what, String line, BooleanSupplier shown) {
        waitFor(what, () -> {
            push(line);
            return shown.getAsBoolean();
        });
    }

    static String log() {
        return text(page, "LogArea");
    }

    @Test
    void showsPushedLinesWhileTheTabIsShown() throws Exception {
        show(1);
        // A half-second pause so the switch to tab 1 takes effect; the line pushed then must never
        // appear.
        Thread.sleep(500);
        push("elsewhere");
        show(7);
        pushUntil("line one", "line one", () -> log().contains("line one\n"));
        assertFalse(log().contains("elsewhere"));
    }

    static void change(Map<String, Object> conf, String key, Object value, Runnable action) {
        fxRun(action);
        conf.put(key, value);
        // 14 is the length of "changeLogConf:", so the rest is the JSON, parsed into a map and
        // compared whole; the wait passes once any recorded change carries every value set so far.
        waitFor(key, () -> server.calls.stream().filter(c -> c.startsWith("changeLogConf:"))
                .anyMatch(c -> conf.equals(JsonTool.Instance.toJavaObj(c.substring(14), HashMap.class))));
    }

    @Test
    void sendsTheLogConfigurationOnEveryChange() {
        // The settings the page is expected to start from; each change updates one key, and the
        // full map must match.
        Map<String, Object> conf = new HashMap<>(Map.of("processId", "", "keyword", "", "hideword", "",
                "logLevel", "VERBOSE", "showLog", true, "autoCheck", false));
        change(conf, "processId", "1234", () -> ((TextField) node(page, "processIdField")).setText("1234"));
        change(conf, "keyword", "Activity", () -> ((TextField) node(page, "keywordField")).setText("Activity"));
        change(conf, "hideword", "chatty", () -> ((TextField) node(page, "keywordHide")).setText("chatty"));
        // Index 4 of the level box is expected to be ERROR.
        change(conf, "logLevel", "ERROR", () -> ((ComboBox<?>) node(page, "logLevelBox")).getSelectionModel().select(4));
        change(conf, "showLog", false, () -> ((CheckBox) node(page, "showLogBox")).setSelected(false));
        change(conf, "autoCheck", true, () -> ((CheckBox) node(page, "autoCheckBox")).setSelected(true));
    }

    @Test
    void showsALineLongerThanTheWholeArea() throws Exception {
        show(7);
        pushUntil("the tab shown", "ready", () -> log().contains("ready"));
        // 5250 two-character lines fill 10500 characters; ENTER then ensures new lines are not
        // held back, as in scrollingUpHoldsLinesUntilEnter.
        fxRun(() -> area.setText("x\n".repeat(5250)));
        Thread.sleep(300);
        fxRun(() -> area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        // A single line of 12004 characters, longer than everything in the area.
        push("y".repeat(12000) + " end");
        waitFor("the long line", () -> log().endsWith(" end\n"));
    }

    @Test
    void scrollingUpHoldsLinesUntilEnter() throws Exception {
        show(7);
        // 200 six-character lines give 1200 characters, enough for the area to scroll.
        pushUntil("a full area", "first\n".repeat(200), () -> log().length() > 1000);
        fxRun(() -> {
            // Going to the bottom first makes the move to 0 a real change even if the area was
            // already at the top, since setting the same value fires no change.
            area.setScrollTop(Double.MAX_VALUE);
            area.setScrollTop(0);
        });
        push("held back");
        // A second passes, and the held line must still be missing.
        Thread.sleep(1000);
        assertFalse(log().contains("held back"));
        fxRun(() -> area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        push("next");
        // After ENTER the held line appears ahead of the next one.
        waitFor("the held line with the next", () -> log().contains("held back\nnext"));
    }
}
