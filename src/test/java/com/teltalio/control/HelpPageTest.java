/*
 * Drives the Help tab: the adb check and install, the tool buttons that show a readme and open a
 * folder, the about text, the command log and the stop server button. startProgram waits for the
 * area to show tool/teltalio/readme.txt, so every test starts after the tab's default text has
 * loaded. The last test checks how the command log keeps the area's length bounded as
 * RmiClient.runCmd adds entries.
 */
package com.teltalio.control;

import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.adbfile.AdbInstallTool;
import com.teltalio.rmi.RmiClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Help tab.
 */
class HelpPageTest {
    static TestDeviceServer server;
    static Parent page;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(5);
        show(5);
        String help = Files.readString(Path.of("tool/teltalio/readme.txt"));
        waitFor("the default help text", () -> area().equals(help));
    }

    static String area() {
        return text(page, "advancedTextArea");
    }

    @Test
    void adbCheckShowsVersionAndLocationOrInstallsAdb() {
        Node tips = node(page, "envTips");
        // The tip must first report adb as configured before a click shows the version and
        // location.
        waitFor("adb found", () -> text(page, "envTips").equals("ADB环境变量已配置！"));
        click(tips, 1);
        waitFor("version and location", () -> area().contains("当前ADB版本：\nAndroid Debug Bridge version 1.0.41\n")
                && area().contains("当前ADB位置：\n" + new File("src/test/bin/adb").getAbsolutePath() + "\n"));
        // With the flag forced false, the next click offers to install adb instead of showing it.
        AdbInstallTool.Instance.isAdbInstalled = false;
        later(() -> click(tips, 1));
        assertEquals("确定 安装ADB 并配置成环境变量 ？", answerDialog(true));
        waitFor("installed", () -> area().equals("安装完成，需要重启电脑生效 ！！！"));
    }

    @Test
    void toolButtonsShowTheReadmeAndOpenTheFolder() throws Exception {
        for (String[] tool : new String[][] {{"apktool", "apktool"}, {"dex2jar", "dex2jar"}, {"jd-gui", "jdgui"},
                {"busybox", "busybox"}}) {
            // Each tool button shows its folder, then the folder's readme, and asks the server to
            // open the folder with cmd /c start and an empty window title.
            String folder = new File("tool", tool[1]).getAbsolutePath();
            String readme = Files.readString(Path.of(folder, "readme.txt"));
            fxRun(() -> button(page, tool[0]).fire());
            waitFor(tool[0], () -> area().startsWith("\n" + tool[0] + "所在目录：\n" + folder + "\n")
                    && area().endsWith(readme) && server.called("runShellCmd:cmd /c  start \"\" \"" + folder + "\""));
        }
    }

    @Test
    void aboutTextCommandLogAndStopServer() {
        fxRun(() -> button(page, "关于作者").fire());
        waitFor("about text", () -> area().contains("李明,安卓开发工程师"));
        fxRun(() -> button(page, "命令日志").fire());
        // The command log is expected to be empty at this point.
        assertEquals("", area());
        fxRun(() -> button(page, "停止服务").fire());
        // Stop sends KillRmiServer, and the area, still showing the log, holds just that entry.
        waitFor("KillRmiServer sent and logged", () -> server.called("runCmd:KillRmiServer")
                && area().equals("\nrunCmd:KillRmiServer,"));
    }

    @Test
    void commandLogIsTrimmedByLength() {
        fxRun(() -> button(page, "命令日志").fire());
        TextArea area = node(page, "advancedTextArea");
        // Each entry is "\nrunCmd:" plus the command and a comma, 8 + 100 + 1 = 109 characters.
        // Each pair below is the area's length before one runCmd and its expected length after:
        // 1500 grows to 1609, 2500 ends at 2501, 4500 at 2609 and 6500 at just 109.
        String cmd = "x".repeat(100), line = "\nrunCmd:" + cmd + ",";
        int[][] lengths = {{1500, 1500 + line.length()}, {2500, 2501}, {4500, 2500 + line.length()},
                {6500, line.length()}};
        for (int[] length : lengths) {
            fxRun(() -> area.setText("y".repeat(length[0])));
            RmiClient.runCmd(cmd, "", null);
            assertEquals(length[1], fx(() -> area.getLength()));
            assertTrue(area().endsWith(line));
        }
    }
}
