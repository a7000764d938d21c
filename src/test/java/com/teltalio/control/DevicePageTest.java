/*
 * Drives the Device tab against TestDeviceServer: the device summary shown on connect and by its
 * button, buttons that run one command and print its sample output, the clock polled only while
 * the tab is shown, key and launch commands, screenshots and broadcasts. press fires a button on
 * the JavaFX thread and reads the status label straight afterwards, so it returns only text the
 * handler sets at once. Results that arrive later are awaited through the server's call log and
 * the info area.
 */
package com.teltalio.control;

import com.teltalio.Program;
import com.teltalio.TestDeviceServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Device tab.
 */
class DevicePageTest {
    static TestDeviceServer server;
    static Parent page;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(4);
    }

    private String info() {
        return text(page, "deviceInfoField");
    }

    private String press(String button) {
        return fx(() -> {
            button(page, button).fire();
            return ((Label) node(page, "showSomeInfo0")).getText();
        });
    }

    private long count(String call) {
        // An exact match, unlike called, so repeats of one command are counted.
        return server.calls.stream().filter(call::equals).count();
    }

    private void waitInfo() {
        // The summary gives model, maker and API level from getprop, then the other properties
        // ending with ro.product.brand, with no vendor.brand entry.
        waitFor("the device info", () -> info().startsWith("基本信息：\n型号：TestPhone X\n厂商：TestMaker\nAPI级别：29\n\n\n\n其他属性：\n")
                && info().endsWith("[ro.product.brand]: [TestBrand]\n") && !info().contains("vendor.brand"));
        // Cleared so the next wait can't be met by this text.
        fxRun(() -> ((TextArea) node(page, "deviceInfoField")).clear());
    }

    @Test
    void showsDeviceInfoOnConnectAndOnItsButton() throws Exception {
        // Cleared before connecting, so the summary checked below must come from this
        // notification.
        fxRun(() -> ((TextArea) node(page, "deviceInfoField")).clear());
        server.setConnected(true);
        waitInfo();
        press("基本信息");
        waitInfo();
        assertTrue(server.called("getSomeInfo:ro.build.version.sdk"));
    }

    @Test
    void infoButtonsShowTheirCommandsOutput() {
        // Each row holds the button, the command it must send and text expected in the area; the
        // resolution button sends two commands, so it has two rows.
        String[][] buttons = {{"网络信息", "ifconfig", "网络信息 :\n\n\n\ninet\naddr:192.0.2.20"}, {"内存信息", "cat proc/meminfo", "内存信息 :"},
                {"分辨率", "wm size", "屏幕分辨率 :"}, {"分辨率", "wm density", "屏幕密度 :"}, {"CPU信息", "cat proc/cpuinfo", "CPU核心信息 :"},
                {"存储信息", "df", "内部存储信息 :"}, {"电池信息", "dumpsys battery", "电池信息 :"},
                {"当前窗口", "dumpsys window | grep mCurrentFocus", "当前窗口包名：\n\n  mCurrentFocus=Window\n1a2b \n com.android.settings/.MainActivity\n"}};
        for (String[] b : buttons) {
            press(b[0]);
            waitFor(b[0], () -> server.called("runCmd:" + b[1]) && info().contains(b[2]));
        }
        // None of these buttons may go through busybox.
        assertFalse(server.called("runCmd:busybox"));
    }

    @Test
    void deviceTimeIsPolledOnlyOnTheDeviceTab() throws Exception {
        show(4);
        long before = count("runCmd:date");
        // At least two date commands after the baseline show that polling repeats while tab 4 is
        // shown.
        waitFor("two date polls", () -> count("runCmd:date") >= before + 2
                && text(page, "showSomeInfo0").equals("当前设备时间：Thu Oct 20 15:30:05 CST 2022"));
        show(1);
        // One second lets a poll already under way finish after switching to tab 1; then no new
        // date command may appear in the next 2.5 seconds.
        Thread.sleep(1000);
        long after = count("runCmd:date");
        Thread.sleep(2500);
        assertEquals(after, count("runCmd:date"));
    }

    @Test
    void sendsKeysAndOpensSystemPages() {
        // These buttons set the label synchronously, so press returns the final text.
        assertEquals("电源键，键值：26", press("电源键"));
        assertEquals("启动ES文件浏览器...", press("ES文件浏览器"));
        press("设置");
        press("开发者选项");
        waitFor("the commands", () -> server.calls.containsAll(java.util.List.of("runCmd:input keyevent 26",
                "runCmd:monkey -p com.estrongs.android.pop  -c android.intent.category.LAUNCHER 1",
                "runCmd:am start com.android.settings/com.android.settings.Settings",
                "runCmd:am start com.android.settings/com.android.settings.DevelopmentSettings")));
        // Fired with later because the confirmation dialog blocks until answerDialog confirms it.
        later(() -> button(page, "重启设备").fire());
        assertEquals("是否重启设备 ？", answerDialog(true));
        waitFor("reboot", () -> server.called("runCmd:reboot"));
    }

    private Node screenshot() {
        press("截屏");
        VBox box = node(page, "deviceInfoVbox");
        // The preview is the single child of the VBox.
        waitFor("the preview", () -> fx(() -> box.getChildren().size() == 1));
        return fx(() -> box.getChildren().get(0));
    }

    @Test
    void screenshotPreviewRecordingTipAndLogFolder() {
        ImageView preview = (ImageView) screenshot();
        // A width above zero shows the image loaded; fit width 100 is the thumbnail size.
        assertTrue(fx(() -> preview.getImage().getWidth() > 0 && preview.getFitWidth() == 100));
        assertTrue(server.called("recordScreenImg") && info().startsWith("开始截屏...\n0.5\n"));
        // A click on the page is expected to remove the preview.
        click(page, 1);
        waitFor("the preview cleared", () -> fx(() -> ((VBox) node(page, "deviceInfoVbox")).getChildren().isEmpty()));
        long folder = count("openLogFolderInExplorer");
        // Clicking the preview and pressing the log folder button each call
        // openLogFolderInExplorer, hence at least two more calls.
        click(screenshot(), 1);
        press("打开日志目录");
        assertTrue(count("openLogFolderInExplorer") >= folder + 2);
        press("录屏");
        // Video recording only prints a note that points to adb shell screenrecord.
        assertTrue(info().startsWith("录屏...暂不支持；") && info().contains("adb shell screenrecord"));
    }

    @Test
    void sendsABroadcast() {
        // Records whether the info area's text changes off the JavaFX thread; checked after the
        // output arrives.
        AtomicBoolean offFxThread = changedOffFxThread(((TextArea) node(page, "deviceInfoField")).textProperty());
        fxRun(() -> {
            ((TextField) node(page, "broadcastAction")).setText("a.b");
            ((TextField) node(page, "broadcastKey")).setText("k");
            ((TextField) node(page, "broadcastValue")).setText("v");
        });
        press("发送广播");
        // The exact area text: a heading, the command sent and the result line from the sample.
        waitFor("the broadcast", () -> info().equals("发广播：\n\nam broadcast -a a.b -e k v\n\nBroadcast completed: result=0\n"));
        assertFalse(offFxThread.get(), "the output appended off the JavaFX thread");
        fxRun(() -> ((TextField) node(page, "broadcastValue")).clear());
        press("发送广播");
        // With the value empty the command carries no -e part.
        waitFor("without extra", () -> server.calls.contains("runCmd:am broadcast -a a.b"));
        fxRun(() -> ((TextField) node(page, "broadcastAction")).clear());
        // An empty action is rejected at once in the label, without a command.
        assertEquals("Action 为空 ！", press("发送广播"));
    }
}
