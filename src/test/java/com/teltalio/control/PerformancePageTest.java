/*
 * Drives page 6 of the running program against the TestDeviceServer that Program.start returns. It
 * checks that the table fills from a top command and that top requests stop while another page is
 * shown. It also checks that filtering, root rows, thread rows, pausing and saving change what is
 * requested and shown. The helpers rows, count and filter are shared by the tests. Every test uses
 * the one page and server set up once, and JUnit promises no order, so tests set back any filter,
 * root, thread or pause state they change.
 */
package com.teltalio.control;

import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.protocol.SingleTopDataClassify;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Performance tab.
 */
class PerformancePageTest {
    /**
     * The command the page polls with once it has read the help output, as ParserTest shows
     * Cmd_Top choosing it. The three spaces are part of it, so count and server.called only match
     * when the recorded call carries them.
     */
    static final String TOP = "runCmd:top -b   -n 1";
    static TestDeviceServer server;
    static Parent page;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(6);
    }

    /**
     * Maps each item of DataRetTableview through the given getter, so a test can compare one
     * column with an expected list. The cast is unchecked and holds only while the table carries
     * SingleTopDataClassify rows.
     */
    static List<String> rows(Function<SingleTopDataClassify, String> column) {
        return fx(() -> ((TableView<SingleTopDataClassify>) node(page, "DataRetTableview")).getItems().stream()
                .map(column).toList());
    }

    /**
     * Tallies recorded server calls with this prefix. Tests take two tallies some seconds apart to
     * tell whether polling is running.
     */
    static long count(String prefix) {
        return server.calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    /**
     * Sets the text and fires '过滤' in one step, so the button sees the new text. An empty string
     * brings every row back.
     */
    static void filter(String text) {
        fxRun(() -> {
            ((TextField) node(page, "filterfield")).setText(text);
            button(page, "过滤").fire();
        });
    }

    @Test
    void topTableIsFilledFromTheChosenCommand() throws Exception {
        // The watch is placed on the item list before the tab is first shown, so a change off the
        // JavaFX thread during the first fill is caught too.
        AtomicBoolean offFxThread = changedOffFxThread(fx(() -> ((TableView<?>) node(page, "DataRetTableview")).getItems()));
        show(6);
        // The sample output also has a root row, which ParserTest shows is dropped unless
        // showRootUser is set. That is why only these two rows are expected here.
        waitFor("rows without root", () -> rows(SingleTopDataClassify::getArgsColumn)
                .equals(List.of(" com.android.settings", " system_server")));
        // The first top request must be the help request, because the polled command is chosen
        // from its output.
        assertEquals("runCmd:top -h", server.calls.stream().filter(c -> c.startsWith("runCmd:top")).findFirst().get());
        // memInfoArea shows the whole head of the top output, which starts with the task count.
        assertTrue(text(page, "memInfoArea").startsWith("Tasks\n 3 total\n"));
        // Lets several more polls land before checking that none of them touched the list off the
        // JavaFX thread.
        Thread.sleep(1500);
        assertFalse(offFxThread.get(), "the table's list changed off the JavaFX thread");
    }

    @Test
    void pollsOnlyWhileShown() throws Exception {
        show(6);
        waitFor("top", () -> server.called(TOP));
        // Leaving the tab must stop polling. The first sleep lets a request already under way
        // finish before the baseline count is taken.
        show(5);
        Thread.sleep(1500);
        long before = count(TOP);
        Thread.sleep(2000);
        assertEquals(before, count(TOP));
        show(6);
        waitFor("polling again", () -> count(TOP) > before);
        // Shows the tab several times in quick succession. Each showing must not start an extra
        // poll loop.
        for (int tab : new int[] {5, 6, 5, 6}) {
            Thread.sleep(300);
            show(tab);
        }
        Thread.sleep(1500);
        long start = count(TOP);
        Thread.sleep(3000);
        // Three seconds at one request a second allow about 3 requests, and 5 leaves slack for
        // timing. Two loops running at once would give about 6.
        assertTrue(count(TOP) - start <= 5, "one top request a second, however often the tab was shown");
    }

    @Test
    void filterThreadsRootAndPause() throws Exception {
        show(6);
        filter("settings");
        waitFor("filtered", () -> rows(SingleTopDataClassify::getArgsColumn).equals(List.of(" com.android.settings")));
        filter("");
        // Each label toggles a mode on a single click, so the second clicks further down turn both
        // modes off again.
        click(node(page, "showRootUserLabel"), 1);
        waitFor("root row", () -> rows(SingleTopDataClassify::getUserColumn).contains("root"));
        click(node(page, "showThreadLabel"), 1);
        // Thread mode must add ' -H' to the command, fill the thread-name column and make column 4
        // visible. In the recorded call, '|' separates the command from its JSON parameters.
        waitFor("threads", () -> server.called(TOP + " -H|")
                && rows(SingleTopDataClassify::getThreadNameColumn).contains("RenderThread")
                && fx(() -> ((TableView<?>) node(page, "DataRetTableview")).getColumns().get(4).isVisible()));
        click(node(page, "showThreadLabel"), 1);
        click(node(page, "showRootUserLabel"), 1);
        // Pausing must stop every top request, not only the batch command, so the shorter prefix
        // 'runCmd:top' is counted.
        fxRun(() -> button(page, "暂停").fire());
        Thread.sleep(1500);
        long before = count("runCmd:top");
        Thread.sleep(2000);
        assertEquals(before, count("runCmd:top"));
        fxRun(() -> button(page, "开始").fire());
        waitFor("polling again", () -> count("runCmd:top") > before);
    }

    @Test
    void savesFilteredRowsToXlsxUntilStopped() {
        show(6);
        // The text 's' is typed but not applied through '过滤', and '保存数据' then answers with the
        // dialog asking for a filter first.
        fxRun(() -> ((TextField) node(page, "filterfield")).setText("s"));
        // The button is fired through later because it opens a dialog that answerDialog must
        // answer.
        later(() -> button(page, "保存数据").fire());
        assertTrue(answerDialog(true).endsWith("请先输入过滤条件筛选进程！"));
        filter("settings");
        waitFor("one row", () -> rows(SingleTopDataClassify::getArgsColumn).size() == 1);
        later(() -> button(page, "保存数据").fire());
        // With one row shown, the confirm dialog states the row count before saving starts.
        assertEquals("目前共1行数据", answerDialog(true));
        // A one-element array, so the lambda below can keep the path it read.
        String[] path = {null};
        // Saving must send both filterStr and saveData to the server and show the path followed by
        // a time in showTopTip. The regex keeps only the path, for example 'x/a.xlsx' out of
        // '正在保存数据到：x/a.xlsx 13:55:04'. The wait ends once that path names an existing file.
        waitFor("saving shown", () -> server.called(TOP + "|{\"filterStr\":\"settings\",\"saveData\":true")
                && (path[0] = text(page, "showTopTip").replaceAll("^正在保存数据到：(.+\\.xlsx) +\\d\\d:\\d\\d:\\d\\d$", "$1"))
                .endsWith(".xlsx") && new File(path[0]).isFile());
        fxRun(() -> button(page, "停止保存").fire());
        // Stopping must report the same file the tip showed while saving.
        waitFor("saved", () -> text(page, "showTopTip").startsWith("数据已经保存在：" + path[0]));
        filter("");
    }
}
