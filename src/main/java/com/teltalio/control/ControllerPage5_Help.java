/*
 * Backs the JavaFX help page, whose text area shows tool readmes, ADB setup status and, on
 * request, a running log of RMI command names. A pool task started by the constructor waits, then
 * walks up from the code-source location to find a "tool" directory, or falls back to the sibling
 * of an "out" directory. It stores the result in toolPath, which the button handlers later read to
 * build tool subfolder paths. A start event triggers the ADB check and loads the default readme.
 * As the RmiClient command hook, cmdName appends each name only while isShowCmdLog is set. Every
 * text-area update is posted through runInUIThread.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbfile.AdbInstallTool;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.FileUtil;
import com.teltalio.common.Log;
import com.teltalio.common.NodepadUtil;
import com.teltalio.parse.Cmd_RmiServer;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.rmi.CmdCalled;
import com.teltalio.rmi.RmiClient;

import java.io.File;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ControllerPage5_Help implements CmdCalled {
    String TAG = "ControllerPage5";
    String jarPath = "";
    String jarPathShow = "";
    /**
     * Written by the constructor's pool task and read by handlers on other threads. It stays empty
     * until a search succeeds, and either search stores it with a trailing separator, so subfolder
     * names are appended directly.
     */
    volatile String toolPath = "";
    /**
     * Gate for cmdName: only showCmdLog sets it, and AboutAuthor and each tool help button clear
     * it.
     */
    private  boolean isShowCmdLog = false;
    @FXML
    private TextArea advancedTextArea;
    @FXML
    private Label envTips;
    /**
     * Set on a pool thread, then read inside the UI runnable posted right after.
     */
    private String afterInstallTip = "";
    /**
     * Length unit for the three trimming thresholds in cmdName.
     */
    private int LogMaxLength = 2000 ;
    public ControllerPage5_Help() {
        // Runs off the UI thread. The 5-second sleep delays the folder search before toolPath is
        // set.
        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    // URI.getPath decodes the URL escaping and keeps a leading slash on Windows, as
                    // in "/C:/my dir/app.jar".
                    jarPath = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Display form without the leading slash, e.g. "/C:/a/app.jar" becomes
                // "C:/a/app.jar".
                if (jarPath.startsWith("/")) {
                    jarPathShow = jarPath.substring(1);
                }
                // Given the jar file itself, listFiles returns null, so the search continues from
                // its parent directory.
                searchToolFolder(jarPath);
                Log.w(TAG, "jarPath:" + jarPath + ";toolPath:" + toolPath);

                // The "out" fallback runs only when no "tool" directory was found anywhere up to
                // the root.
                if ("".equals(toolPath) || null == toolPath) {
                    searchToolFolderbyOutFolder(jarPath);
                }

                // jarPath is already decoded; a %20 left in the path still becomes a space.
                if (toolPath.contains("%20")) {
                    toolPath = toolPath.replace("%20", " ");
                }

                // Uses whatever toolPath holds at this point; the name is fixed for the notepad++
                // X64 build under the tool folder.
                NodepadUtil.exePath = toolPath + File.separator + "nodepad++" +
                        File.separator + "X64" + File.separator + "notepad++.exe";
            }
        });
        // Only content equal to Main.STARTTAG starts the ADB check and the default readme. The key
        // handler is set on every event of this tag, and setOnKeyPressed replaces any earlier
        // handler.
        EventCenter.Instance.addEvent(ControllerMain.TAG, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                String content = (String) obj.getObjContent();
                if (Main.STARTTAG.equals(content)) {
                    checkIsAdbSetted();
                    showDefaultAdhhelpContent();
                }
                advancedTextArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event) {
                        // Enter adds an extra newline to the end of the text area, in addition to
                        // normal typing.
                        if (event.getCode() == KeyCode.ENTER) {//回车键的keycode为KeyCode.ENTER
                            advancedTextArea.appendText("\n");
                        }
                    }
                });
            }
        });

        // Selection events are only logged here.
        EventCenter.Instance.addEvent(ControllerMain.SELECT_INDEX, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                String content = (String) obj.getObjContent();
                Log.d(TAG, "SELECT#INDEX:" + content);
            }
        });

        // Registers this instance so RmiClient reports command names through cmdName.
        RmiClient.setCmderHook(this);

    }

    private void checkIsAdbSetted() {
        Log.w(TAG, "checkIsAdbSetted.");
        // The result may arrive on any thread; updateEnvTop posts the label change to the FX
        // thread.
        AdbInstallTool.Instance.checkIsInstanlled(new AdbInstallTool.ResultNotify() {
            @Override
            public void resultCallback(boolean isAdbInstalled) {
                Log.w(TAG, "resultCallback,isAdbInstalled:" + isAdbInstalled);
                if (isAdbInstalled) {
                    updateEnvTop("ADB环境变量已配置！");
                } else {
                    updateEnvTop("未检测到ADB环境变量！是否自动安装？");
                }
            }
        });
    }

    private void updateEnvTop(final String tips) {
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                envTips.setText(tips);
            }
        });

    }

    /**
     * Depth-first only upward: it checks the direct children of each directory for an exact,
     * case-sensitive "tool" name, then recurses on the parent. For example, "/x/y/app.jar" lists
     * nothing, then "/x/y" is checked, and if it holds "tool" the result is "/x/y/tool/".
     * Recursion ends at a root, whose parent is null.
     */
    private void searchToolFolder(String path) {
        Log.w(TAG, "searchToolFolder:" + path);
        if (path == null || "".equals(path)) {
            Log.w(TAG, "path is null or '' ,return!!!");
            return;
        }
        File currentFile = new File(path);

        File[] files = currentFile.listFiles();
        if (null != files) {
            for (File file : files) {
                Log.w(TAG, "file full path:" + file.getAbsolutePath());
                if (file.getName().equals("tool")) {
                    toolPath = file.getAbsolutePath() + File.separator;
                    return;
                }
            }
        } else {
            // Null also covers files and unreadable directories; the search still moves up.
            Log.w(TAG, "currentFile.listFiles is null !!!");
        }
        if (null != currentFile.getParentFile()) {
            searchToolFolder(currentFile.getParentFile().getAbsolutePath());
        }
    }

    /**
     * Recursive upward search for a directory named "out"; it sets toolPath to its sibling "tool",
     * with a trailing separator, as searchToolFolder does.
     */
    private void searchToolFolderbyOutFolder(String path) {
        Log.w(TAG, "searchToolFolderbyOutFolder:" + path);
        if (path == null || "".equals(path)) {
            Log.w(TAG, "searchToolFolderbyOutFolder path is null or '' ,return!!!");
            return;
        }
        File currentFile = new File(path);

        // Checks the current path's own name, not its children. For example, "/p/out/app.jar"
        // moves up to "/p/out", giving "/p/tool/".
        if (currentFile.getName().equals("out")) {
            this.toolPath = currentFile.getParent() + File.separator + "tool" + File.separator;
            return;
        }
        if (null != currentFile.getParentFile()) {
            searchToolFolderbyOutFolder(currentFile.getParentFile().getAbsolutePath());
        }
    }

    /**
     * The 5-second wait gives no ordering guarantee against the constructor's search; if toolPath
     * is still empty, readMe gets the relative "teltalio".
     */
    private void showDefaultAdhhelpContent() {
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String toolFolder = toolPath + "teltalio";
                final String content = FileUtil.Instance.readMe(toolFolder);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        advancedTextArea.setText(content);
                    }
                });

            }
        });

    }

    @FXML
    public void onEnvTipsClick() {
        final String envPath = System.getProperty("user.home") + "\\AdbBin";
        // If ADB is already installed, clicking shows version and location instead of offering an
        // install.
        if (AdbInstallTool.Instance.isAdbInstalled) {
            getAdbVersionInfo();
        } else {
            boolean isOK = Main.simpleAlert("确定 安装ADB 并配置成环境变量 ？", "1,安装目录：" + envPath + "\n" +
                    "2,如遇安全软件弹出提示，请点击允许修改环境变量", envTips.getScene().getWindow());
            if (isOK) {
                // Path is changed only once the user agrees to the install.
                AdbInstallTool.Instance.addtoEnv(envPath);
                updateEnvTop("正在安装中...");
                AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSuccess = false;
                        try {
                            // The install runs on a pool thread so the UI stays responsive. An
                            // exception leaves isSuccess false, which selects the manual-setup
                            // tip.
                            isSuccess = AdbInstallTool.Instance.toInstallAdb(envPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateEnvTop("ADB安装完成，是否安装成功？" + isSuccess);
                        if (!isSuccess) {
                            afterInstallTip = "请手动配置adb环境变量";
                        } else {
                            afterInstallTip = "安装完成，需要重启电脑生效 ！！！";
                        }
                        AppThread.Instance.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                advancedTextArea.setText(afterInstallTip);
                            }
                        });
                    }
                });

            }
        }


    }

    @FXML
    public void apktoolBt() {
        // Each tool button stops the command log first, so readme text is not mixed with command
        // names.
        isShowCmdLog = false;
        String toolFolder = toolPath + "apktool";
        showHelpContent("apktool",toolFolder);
    }

    @FXML
    public void AboutAuthor() {
        final String aboutMe = "\n\n李明,安卓开发工程师  \n\n手机[微信]:13800000000 " +
                "\n\n邮箱:author@mail.example";
        // Replaces the text area with fixed contact text; the flag is cleared after posting, on
        // the calling thread.
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                advancedTextArea.setText(aboutMe);
            }
        });
        isShowCmdLog = false;
    }

    @FXML
    public void showCmdLog() {
        isShowCmdLog = true;
        // Clears the area so the command log starts empty.
        advancedTextArea.setText("");
    }

    @FXML
    public void killRmiServer() {
        // Sends the kill command on a pool thread; the callback ignores any output.
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                RmiClient.runCmd(Cmd_RmiServer.CMD_KILL, new IShellCallback() {
                    @Override
                    public void cmdOutput(String input, String buffer) {
                    }
                });
            }
        });
    }

    @FXML
    public void dex2jarBt() {
        isShowCmdLog = false;
        String toolFolder = toolPath + "dex2jar";
        showHelpContent("dex2jar",toolFolder);
    }
    @FXML
    public void jdguiBt() {
        isShowCmdLog = false;
        String toolFolder = toolPath + "jdgui";
        showHelpContent("jd-gui",toolFolder);
    }
    @FXML
    public void busyboxBt() {
        isShowCmdLog = false;
        String toolFolder = toolPath + "busybox";
        showHelpContent("busybox",toolFolder);
    }
    /**
     * Reads the readme off the UI thread, shows it under a header naming the folder, then asks
     * RmiClient to open that folder. A start command and an explorer command are both passed.
     */
    private void showHelpContent(final String name,final String toolFolder){

        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final String content = FileUtil.Instance.readMe(toolFolder);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        advancedTextArea.setText("\n"+name+"所在目录：\n"+ toolFolder +"\n--------------------------------\n\n"+content);
                    }
                });
                // Quoted, so a folder with spaces stays one argument; start takes the first quoted
                // part as the window title, hence the empty "".
                String startCmd = "cmd /c  start \"\" \"" + toolFolder + "\"";
                String explorerCmd = "explorer \"" + toolFolder + "\"";
                RmiClient.runShellCmd(startCmd, explorerCmd);
            }
        });
    }

    private void getAdbVersionInfo() {
        // Clears the area before the two commands. Each callback then appends its own labeled
        // section, in whatever order the outputs arrive.
        advancedTextAppendText("",true);
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                RmiClient.runShellCmd("adb version", "", new IShellCallback() {
                    @Override
                    public void cmdOutput(String input, String buffer) {
                        advancedTextAppendText("当前ADB版本：\n" + input + "\n\n\n",false);
                    }
                });

                RmiClient.runShellCmd("where adb", "", new IShellCallback() {
                    @Override
                    public void cmdOutput(String input, String buffer) {
                        advancedTextAppendText("当前ADB位置：\n" + input + "\n\n\n",false);
                    }
                });
            }
        });

    }

    /**
     * Clearing and appending happen in one UI runnable, so they keep their order relative to other
     * posted updates.
     */
    private void advancedTextAppendText(final String content, final boolean cleanText){
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                if(cleanText){
                    advancedTextArea.clear();
                }
                advancedTextArea.appendText(content);
            }
        });
    }

    @Override
    public void cmdName(final String content) {
        // Returns before posting anything, so no UI work is done while the log is hidden.
        if(!isShowCmdLog){
            return;
        }
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                // With LogMaxLength 2000: above 6000 characters the area is emptied; above 4000
                // the first 2000 characters are removed; above 2000, the first characters are
                // removed up to the new entry's length, e.g. 80 for an 80-character name. Each new
                // entry is then appended on its own line.
                if(advancedTextArea.getText().length() > LogMaxLength*3){
                    advancedTextArea.setText("");
                }else if(advancedTextArea.getText().length() > LogMaxLength*2){
                    advancedTextArea.deleteText(0,LogMaxLength);
                    Log.w(TAG, "advancedTextArea current length：" + advancedTextArea.getText().length() + ", clean  All !!!!!! ");
                }else if(advancedTextArea.getText().length() > LogMaxLength){
                    advancedTextArea.deleteText(0,Math.min(content.length(), advancedTextArea.getLength()));
                }
                advancedTextArea.appendText("\n"+content);
            }
        });
    }
}
