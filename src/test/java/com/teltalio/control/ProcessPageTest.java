/*
 * Drives page 1 of the running program, whose table lists the processes parsed from 'dumpsys
 * cpuinfo' on the TestDeviceServer. It checks filtering, a refresh on a connection event, the
 * memory chart of a selected process with pause and resume, and killing a process after
 * confirmation. select is the shared step that makes later actions apply to one named process. The
 * page and server are set up once for all tests.
 */
package com.teltalio.control;

import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.protocol.ProcessInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Processes tab.
 */
class ProcessPageTest {
    static TestDeviceServer server;
    static Parent page;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(1);
    }

    private TableView<ProcessInfo> table() {
        return node(page, "mTableview");
    }

    private void select(String name) {
        // Waits first because the list may still be loading. Selecting before the item exists
        // would do nothing, since ifPresent skips it.
        waitFor("process " + name, () -> fx(() -> table().getItems().stream().anyMatch(p -> p.getName().equals(name))));
        fxRun(() -> table().getItems().stream().filter(p -> p.getName().equals(name)).findFirst()
                .ifPresent(p -> table().getSelectionModel().select(p)));
        // A click follows the selection made in code, and the wait below confirms the page took
        // the selection up.
        click(table(), 1);
        waitFor("the selection", () -> text(page, "processinfofield").equals(name));
    }

    @Test
    void listsAndFiltersProcessesFromCpuinfo() throws Exception {
        AtomicBoolean offFxThread = changedOffFxThread(table().getItems());
        // The button label carries the count: the sample cpuinfo output gives 5 processes, as
        // ParserTest lists them.
        waitFor("the process count", () -> text(page, "refreshBt").equals("刷新：共5个进程"));
        TextField filter = node(page, "filterfield");
        fxRun(() -> {
            // Upper-case text still keeps com.android.settings and com.android.settings:remote, so
            // matching ignores case and takes part names. Enter applies the filter.
            filter.setText("SETTINGS");
            filter.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        waitFor("the filtered count", () -> text(page, "refreshBt").equals("刷新：共2个进程"));
        // The id keeps the leading space the cpuinfo parser leaves, as in ParserTest's ' 1234'.
        assertEquals(" 1234", fx(() -> table().getItems().get(0).getId()));
        fxRun(() -> filter.setText(""));
        // The button is found by its current label, which still shows the filtered count.
        fxRun(() -> button(page, "刷新：共2个进程").fire());
        waitFor("all processes again", () -> text(page, "refreshBt").equals("刷新：共5个进程"));
        // Earlier loads already sent cpuinfo, so the test compares against the count taken here.
        // setConnected(true) must cause one more request.
        long before = server.calls.stream().filter("runCmd:dumpsys cpuinfo"::equals).count();
        server.setConnected(true);
        waitFor("a refresh on the adb event", () -> server.calls.stream().filter("runCmd:dumpsys cpuinfo"::equals).count() > before
                && text(page, "refreshBt").equals("刷新：共5个进程"));
        Thread.sleep(500);
        assertFalse(offFxThread.get(), "the table's list changed off the JavaFX thread");
    }

    @Test
    void selectedProcessDrawsItsMemoryUntilPaused() {
        select("com.android.settings");
        // 60.0 M is the total the meminfo parser reads from the same sample in ParserTest.
        waitFor("the total memory", () -> text(page, "labelinfo1").equals("当前总内存: 60.0 M"));
        // Seven series, one each for java, native, code, stack, graphics, other and system, as in
        // ParserTest's chartlist.
        waitFor("the chart's seven series", () -> fx(() -> ((WebView) node(page, "chartWebView")).getEngine()
                .executeScript("chart.getOption().series.length").equals(7)));
        fxRun(() -> button(page, "暂停").fire());
        // Pausing turns the pausebt label into '开始', which is pressed later to resume.
        assertEquals("开始", text(page, "pausebt"));
        long before = server.calls.stream().filter(c -> c.startsWith("runCmd:dumpsys meminfo")).count();
        // No meminfo request may be sent during two seconds of pause.
        sleep(2000);
        assertEquals(before, server.calls.stream().filter(c -> c.startsWith("runCmd:dumpsys meminfo")).count());
        fxRun(() -> button(page, "开始").fire());
        waitFor("polling again", () -> server.calls.stream().filter(c -> c.startsWith("runCmd:dumpsys meminfo")).count() > before);
    }

    @Test
    void killsTheSelectedProcessAfterConfirming() {
        // The ':remote' process is chosen so that the kill uses its own pid while force-stop uses
        // the package name without the ':remote' part.
        select("com.android.settings:remote");
        later(() -> button(page, "关闭进程").fire());
        assertEquals("是否关闭进程 com.android.settings:remote", answerDialog(true));
        // The double space is 'kill ' followed by the parsed id ' 2048' with its leading space.
        waitFor("kill and force-stop", () -> server.called("runCmd:kill  2048")
                && server.called("runCmd:am force-stop com.android.settings"));
        assertTrue(text(page, "processinfofield").startsWith("已执行"));
    }

    /**
     * Lets test methods without a throws clause pause. An interrupt becomes an unchecked
     * exception, which fails the test.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
