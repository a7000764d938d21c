/*
 * Drives the Apps tab of the running program against TestDeviceServer. It covers listing and
 * filtering packages, showing a selected package's details, launching the app or a component with
 * am start or am startservice, uninstalling, and installing an apk dropped on the text area.
 * Program's helpers find nodes by id, run code on the JavaFX thread and wait for conditions. Each
 * test checks both what the page shows and which commands the server recorded. All tests share the
 * one server and page set up in startProgram, so a selection can carry over from one test to the
 * next.
 */
package com.teltalio.control;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.javafx.tk.Toolkit;
import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.protocol.PackageInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.input.*;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Apps tab.
 */
class AppPageTest {
    static TestDeviceServer server;
    static Parent page;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(2);
    }

    private TableView<PackageInfo> table() {
        return node(page, "mAppTableview");
    }

    /**
     * With enter true the filter is applied by an ENTER key press in the field, otherwise by
     * firing the filter button, so both paths are covered.
     */
    private void filter(String text, boolean enter) {
        TextField field = node(page, "appFilterfield");
        fxRun(() -> {
            field.setText(text);
            if (enter) {
                field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            } else {
                ((Button) node(page, "appFilterBt")).fire();
            }
        });
    }

    private void waitArea(String... parts) {
        // Passes only once every part is found in the big text area, in any order.
        waitFor("the text " + List.of(parts), () -> Stream.of(parts).allMatch(text(page, "bigArea")::contains));
    }

    private void select(String pkg) {
        // Waits until the package is listed, since selecting earlier would find nothing and select
        // nothing.
        waitFor(pkg, () -> fx(() -> table().getItems().stream().anyMatch(p -> p.getPackagename().equals(pkg))));
        // The area is cleared first so the wait below can only match details of this selection.
        fxRun(() -> {
            ((TextArea) node(page, "bigArea")).clear();
            table().getItems().stream().filter(p -> p.getPackagename().equals(pkg)).findFirst()
                    .ifPresent(p -> table().getSelectionModel().select(p));
        });
        // The click on the table follows the selection, and the wait for the install-time text
        // confirms that the details arrived.
        click(table(), 1);
        waitArea("安装时间");
    }

    private String drag(File... files) {
        TextArea area = node(page, "bigArea");
        TKClipboard local = Toolkit.getToolkit().createLocalClipboard();
        // The Dragboard wraps a proxy around a local clipboard that answers getTransferModes with
        // COPY and forwards every other method, so a drop can be built without a real drag
        // gesture.
        Dragboard board = DragboardHelper.createDragboard((TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
                new Class<?>[] {TKClipboard.class}, (p, m, a) -> m.getName().equals("getTransferModes") ? Set.of(TransferMode.COPY) : m.invoke(local, a)));
        ClipboardContent content = new ClipboardContent();
        content.putFiles(List.of(files));
        board.setContent(content);
        // Fires DRAG_DROPPED straight at the area and returns its text, so a caller sees any reply
        // the page writes at once.
        area.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
        return area.getText();
    }

    @Test
    void listsAppsWithNamesAndFiltersThem() {
        // Records whether the table's item list is changed off the JavaFX thread during the test;
        // checked at the end.
        AtomicBoolean offFxThread = changedOffFxThread(table().getItems());
        waitFor("the app count", () -> text(page, "appFilterBt").equals("刷新：共3个应用"));
        // Cell data of the second row in the first two columns, joined by a space.
        assertEquals("com.tencent.mm 微信", fx(() -> table().getColumns().get(0).getCellData(1) + " "
                + table().getColumns().get(1).getCellData(1)));
        filter("微信", true);
        waitFor("one app", () -> text(page, "appFilterBt").equals("刷新：共1个应用"));
        // A leading space and upper case still have to match com.example.demo, so the filter is
        // expected to trim and ignore case.
        filter(" DEMO", false);
        waitFor("the demo app", () -> fx(() -> table().getItems().size() == 1
                && table().getItems().get(0).getPackagename().equals("com.example.demo")));
        // An empty filter brings back all three apps.
        filter("", false);
        waitFor("all apps again", () -> text(page, "appFilterBt").equals("刷新：共3个应用"));
        assertFalse(offFxThread.get(), "the table's list changed off the JavaFX thread");
    }

    @Test
    void showsTheSelectedAppsDetails() {
        select("com.android.settings");
        // Expects both processes of the package, its size, version, install time and launch
        // activity; afterwards SubSettings must not appear.
        waitArea("\n位置：", "Settings/Settings.apk", "进程ID: 1234  com.android.settings\n进程ID: 2048  com.android.settings:remote",
                "Apk大小：12M", "versionName=10", "安装时间=2022-05-18", "com.android.settings/.MainActivity");
        assertFalse(text(page, "bigArea").contains("SubSettings"));
        assertEquals("com.android.settings", text(page, "appinfofield"));
    }

    private void start(String component) {
        // Waits until the start button is enabled, because Button.fire does nothing on a disabled
        // button.
        Button bt = node(page, "btstartBootCompont");
        waitFor("启动", () -> !fx(bt::isDisabled));
        fxRun(() -> {
            ((TextField) node(page, "tfcomponentName")).setText(component);
            bt.fire();
        });
    }

    @Test
    void opensTheAppAndStartsComponents() {
        select("com.android.settings");
        fxRun(() -> button(page, "打开应用").fire());
        // Compared exactly, so the double space in the monkey command matters.
        waitFor("monkey", () -> server.called("runCmd:monkey -p com.android.settings  -c android.intent.category.LAUNCHER 1")
                && text(page, "appinfofield").equals("已执行打开操作"));
        // An empty component name gives a prompt in the area.
        start("");
        waitArea("请输入Activity名");
        // With the check boxes in their initial state the page runs plain am start -n and says so
        // in the area.
        start("com.a/.A");
        waitFor("default am start", () -> server.calls.contains("runCmd:am start -n com.a/.A"));
        waitArea("\n默认 am start -n com.a/.A");
        CheckBox activity = node(page, "cBoxisActivity"), service = node(page, "cBoxisService");
        // Firing activity and then service leaves only service selected, so the two boxes exclude
        // each other.
        fxRun(activity::fire);
        fxRun(service::fire);
        assertTrue(fx(() -> service.isSelected() && !activity.isSelected()));
        start("com.a/.S");
        waitFor("startservice", () -> server.calls.contains("runCmd:am startservice -n com.a/.S"));
        fxRun(activity::fire);
        assertTrue(fx(() -> activity.isSelected() && !service.isSelected()));
        // A name without '/' is still sent with am start, and the area then warns about the
        // component name.
        start("com.a");
        waitFor("am start", () -> server.calls.contains("runCmd:am start -n com.a"));
        waitArea("请确定输入的组件名是否正确!!!");
    }

    @Test
    void uninstallsAndInstallsADraggedApk() throws Exception {
        select("com.android.settings");
        // Fired with later because the confirmation dialog blocks; answerDialog returns its text
        // and confirms it.
        later(() -> button(page, "卸载应用").fire());
        assertEquals("是否卸载 com.android.settings", answerDialog(true));
        waitFor("uninstall", () -> server.called("unInstallApp:com.android.settings"));
        waitArea("\n卸载结果: ");
        // tiny stays empty and apk gets 2048 bytes; the upper-case .APK extension is expected to
        // be accepted.
        File dir = new File("target"), tiny = File.createTempFile("tiny", ".apk", dir), apk = File.createTempFile("app", ".APK", dir);
        Files.write(apk.toPath(), new byte[2048]);
        // A non-apk file, a file that is too small and a drop of several files each get an
        // immediate reply in the area, so fx can return it; only the valid apk below opens a
        // dialog.
        assertTrue(fx(() -> drag(new File("pom.xml"))).contains("非apk文件"));
        assertTrue(fx(() -> drag(tiny)).contains("文件太小不合规"));
        assertTrue(fx(() -> drag(tiny, apk)).contains("检测到多个拖拽文件"));
        later(() -> drag(apk));
        assertEquals("是否安装 " + apk.getAbsolutePath(), answerDialog(true));
        waitFor("install", () -> server.calls.contains("installApp:" + apk.getAbsolutePath()));
        // 2048 bytes shown in megabytes: 2048 / 1024 / 1024 = 0.001953125.
        waitArea("Apk大小：0.001953125 M", "\n安装结果:");
    }
}
