/*
 * Drives a JavaFX tab that shows facts about an attached Android device and sends it shell
 * commands through RmiClient. The constructor subscribes to three EventCenter events. The adb
 * status event sets isAdbOK and fetches device properties, the tab selection event sets
 * isInThisTab, and the ControllerMain.TAG event starts a fixed-rate poll of the device clock. FXML
 * button handlers each hand a command to RmiClient, and the IShellCallback output is posted
 * through AppThread.runInUIThread before it touches controls. deviceInfoField is the shared output
 * area, showSomeInfo0 is the status line, and deviceInfoVbox holds the screenshot preview.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_GetProp;
import com.teltalio.parse.Cmd_Ifconfig;
import com.teltalio.parse.Cmd_Monkey_P;
import com.teltalio.protocol.DeviceInfo;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.rmi.RmiClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class ControllerPage4_Device {
    public static String TAG = "ControllerPage4";


    @FXML
    private TextArea deviceInfoField;
    @FXML
    public VBox deviceInfoVbox;

    @FXML
    private Label showSomeInfo0;
    @FXML
    private Label showSomeInfo1;
    @FXML
    private Label showSomeInfo2;
    @FXML
    private Label showSomeInfo3;
    @FXML
    private Label showSomeInfo4;

    @FXML
    private TextField broadcastAction;
    @FXML
    private TextField broadcastKey;
    @FXML
    private TextField broadcastValue;

    /**
     * Set true only when the adb status content is "deviceConnected" and false for any other
     * content; the clock poll does nothing while it is false.
     */
    private boolean isAdbOK = false;

    @FXML
    private Button screenImageBt;
    @FXML
    private Button screenVideoBt;

    /**
     * One ImageView is reused for every screenshot: initView sets its cursor and click handler,
     * deviceInfoBt71 inserts it into deviceInfoVbox, and cleanScreenImage takes it out.
     */
    private ImageView imageView = new ImageView();
    /**
     * Volatile because it is read on the scheduled pool thread and written from the UI thread and
     * from command callbacks; it starts true so the first poll can run once adb is reported up.
     */
    private volatile boolean isthisDataGeted = true;
    /**
     * Starts true, so polling is allowed before any tab selection event has arrived.
     */
    private boolean isInThisTab = true;
    /**
     * Fit width for the preview; a "screenType" result updates it before a later "saveAs" result
     * reads it.
     */
    private Integer imageWidth = 296;

    /**
     * Listeners are registered once per controller instance, here in the constructor.
     */
    public ControllerPage4_Device() {
        initAdbMsg();
        Log.d(TAG, "ControllerPage4 .... Construction");
    }

    private void initAdbMsg() {

        // ADB 初始化变化
        EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                String content = (String) obj.getObjContent();
                Log.w(TAG, "监听到adb变化消息：" + content);
                try {
                    // Holds the handling thread for one second before the UI work is queued.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                        if ("deviceConnected".equals(content)) {
                            isAdbOK = true;
                            isthisDataGeted = true;
                            getDeviceMsg();
                        } else {
                            // Any status other than "deviceConnected" clears both flags, so the
                            // clock poll skips every tick until a reconnection sets them again.
                            isthisDataGeted = false;
                            isAdbOK = false;
                        }
                    }
                });
            }
        });

        EventCenter.Instance.addEvent(ControllerMain.SELECT_INDEX, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                String content = (String) obj.getObjContent();
                Log.d(TAG, "SELECT#INDEX:" + content);

                // Only the content "tab4" counts as this tab, and time polling runs only while it
                // is selected.
                if ("tab4".equals(content)) {
                    isInThisTab = true;
                } else
                    isInThisTab = false;
            }
        });

        EventCenter.Instance.addEvent(ControllerMain.TAG, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                // Each ControllerMain.TAG event schedules a new 2000 ms task; the isthisDataGeted
                // guard keeps those tasks from having more than one date query pending at a time.
                updateDeviceTimeBySecond(2000);
            }
        });
    }

    /**
     * 清空截图部分的View
     */
    private void cleanScreenImage() {
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // removeAll removes the preview if it is present and does nothing if it is
                    // not; the zero heights collapse the box that deviceInfoBt71 grows to 200.
                    deviceInfoVbox.getChildren().removeAll(imageView);
                    deviceInfoVbox.setPrefHeight(0);
                    deviceInfoVbox.setMaxHeight(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void initView() {
        imageView.setStyle("-fx-cursor:hand");
        // Clicking the screenshot preview opens the log folder. Set, not added, so the handler stays
        // one however often the device reconnects.
        imageView.setOnMouseClicked(event -> {
            RmiClient.openLogFolderInExplorer();
        });

    }

    @FXML
    public void onAllViewClicked() {
        // Any click routed to this handler hides the screenshot preview.
        cleanScreenImage();
    }

    private void getDeviceMsg() {
        // The three property lookups return their values directly, so they run one after another
        // on the fixed pool rather than on the UI thread; DeviceInfo.toString becomes the summary
        // that appendOtherInfo shows.
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String PROP_BUILD_API_LEVEL = "ro.build.version.sdk";
                String PROP_DEVICE_MODEL = "ro.product.model";
                String PROP_DEVICE_MANUFACTURER = "ro.product.manufacturer";
                String BUILD_API_LEVEL = RmiClient.getSomeInfo(PROP_BUILD_API_LEVEL);
                String DEVICE_MANUFACTURER = RmiClient.getSomeInfo(PROP_DEVICE_MANUFACTURER);
                String DEVICE_MODEL = RmiClient.getSomeInfo(PROP_DEVICE_MODEL);
                DeviceInfo deviceInfo = new DeviceInfo(DEVICE_MODEL, DEVICE_MANUFACTURER, BUILD_API_LEVEL);
                String content = deviceInfo.toString();
                appendOtherInfo(content);
            }
        });
    }

    private void appendOtherInfo(final String content) {

        // getprop
         RmiClient.runCmd (Cmd_GetProp.CMD, new IShellCallback() {
            @Override
            public void cmdOutput(String input, final  String output) {
                final String showLine= Cmd_GetProp.Instance.parseAll(output);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {

                         String conText =  "基本信息：" + content + "\n\n\n\n" + "其他属性：" + showLine;
                        deviceInfoField.setText(conText);
                    }
                });
            }
        });


    }

    /**
     * 查询一些简单属性
     */
    private void showSimpleInfo(final String cmd, final String showTag, boolean isAppend) {

        // Clearing happens at once, while output arrives later through append. So with two calls
        // in a row, as in deviceInfoBt21, the first clears, the second keeps, and both results
        // appear in whatever order their callbacks return.
        if (!isAppend)
            deviceInfoField.setText("");

        RmiClient.runCmd(cmd, new IShellCallback() {
            @Override
            public void cmdOutput(final String input, String output) {

                // 输出过短时改用 busybox ifconfig 再查一次
                if (Cmd_Ifconfig.CMD.equals(input) && output.length() < 10) {
                    // The retry goes through the UI thread because showSimpleInfo writes to
                    // deviceInfoField directly before issuing its command.
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            showSimpleInfo("busybox ifconfig", "网络信息", false);
                        }
                    });
                    return;
                }

                // Only ifconfig output is parsed; every other command's output is shown raw under
                // its showTag heading.
                if (Cmd_Ifconfig.CMD.equals(input)) {
                    output = Cmd_Ifconfig.Instance.parseAll(output);
                }

                final String finalOutput = output;
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceInfoField.appendText(showTag + " :\n\n" + finalOutput + "\n\n");
                    }
                });
            }
        });
    }

    /**
     * 模拟发送一些按键信息
     *
     * @param keyValue 键值
     */
    private void sendKeyInfo(String content, String keyValue) {
        // No callback is given, so the device output is discarded, and the tip is shown as soon as
        // the command is handed off, not when it finishes.
        RmiClient.runCmd("input keyevent " + keyValue, null);
        showShortTip(content + "，键值：" + keyValue);

    }

    /**
     * 定时获取当前设备的时间（毫秒为周期）
     */
    private void updateDeviceTimeBySecond(int millisecond) {

        // Initial delay 0 runs the first check at once; later checks follow every millisecond
        // interval given by the caller.
        AppThread.Instance.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                // isthisDataGeted works as an in-flight guard. It is cleared before a date command
                // is issued and set again only in that command's callback. So at most one
                // date query is pending, and if a callback never arrives, polling stays paused
                // until an adb "deviceConnected" event sets the flag back to true.
                if (!isthisDataGeted || !isAdbOK)
                    return;

                if (!isInThisTab) {
                    return;
                }
                isthisDataGeted = false;
                RmiClient.runCmd("date", new IShellCallback() {
                    @Override
                    public void cmdOutput(String input, final String output) {

                        // The guard is released before the label update is queued, so the next
                        // tick may issue a new query even if the UI has not yet drawn this one.
                        isthisDataGeted = true;
                        AppThread.Instance.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                String showOutput = output;
                                // The null check comes before trim so that a missing output shows
                                // "N/A" instead of throwing.
                                if (null == output || "".equals(output)) {
                                    showOutput = "N/A";
                                }
                                showSomeInfo0.setText("当前设备时间：" + showOutput.trim());
                            }
                        });
                    }
                });

            }
        }, 0, millisecond, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes the tip now and queues its removal 1000 ms later.
     */
    private void showShortTip(final String text) {
        showSomeInfo0.setText(text);
        resetAllLableAfters(text, 1000);
    }

    private void resetAllLableAfters(final String currentText, final int times) {
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(times);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears only if the label still shows this tip. For example, a tip set at
                        // 0 ms and replaced by a clock reading at 500 ms is no longer on the label
                        // at 1000 ms, so the reading is left in place.
                        if (currentText.equals(showSomeInfo0.getText())) {
                            showSomeInfo0.setText("");
                        }

                    }
                });
            }
        });
    }

    @FXML
    public void deviceInfoBt11() {
        // Runs the same property fetch as a successful adb connection.
        getDeviceMsg();

    }

    @FXML
    public void deviceInfoBt12() {
        showSimpleInfo(Cmd_Ifconfig.CMD, "网络信息", false);
    }

    @FXML
    public void deviceInfoBt13() {
        showSimpleInfo("cat proc/meminfo", "内存信息", false);
    }

    @FXML
    public void deviceInfoBt21() {
        // Resolution clears the field and density is appended after it.
        showSimpleInfo("wm size", "屏幕分辨率", false);
        showSimpleInfo("wm density", "屏幕密度", true);
    }

    @FXML
    public void deviceInfoBt22() {
        showSimpleInfo("cat proc/cpuinfo", "CPU核心信息", false);
    }

    @FXML
    public void deviceInfoBt23() {
        showSimpleInfo("df", "内部存储信息", false);
    }

    @FXML
    public void deviceInfoBt31() {
        showSimpleInfo("dumpsys battery", "电池信息", false);
    }

    @FXML
    public void deviceInfoBt32() {
        // The grep runs inside the device shell, so only the mCurrentFocus line comes back.
        RmiClient.runCmd("dumpsys window | grep mCurrentFocus", new IShellCallback() {
            @Override
            public void cmdOutput(String input, String output) {

                // Turning "u0" and the braces into newlines splits the focus record into separate
                // lines. For example, "Window{x u0 a/b}" becomes "Window", "x ", " a/b" on their
                // own lines.
                output = output.replace("u0", "\n");
                output = output.replace("{", "\n");
                output = output.replace("}", "\n");

                final String finalOutput = "当前窗口包名：\n\n" + output;
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceInfoField.setText(finalOutput);
                    }
                });
            }
        });

    }

    @FXML
    public void deviceInfoBt33() {

        // Cmd_Monkey_P builds the launch command for the given package; there is no callback, so
        // only the tip gives feedback.
        RmiClient.runCmd(Cmd_Monkey_P.Instance.getCMD("com.estrongs.android.pop"), null);
        showShortTip("启动ES文件浏览器...");

    }

    @FXML
    public void deviceInfoBt41() {
        sendKeyInfo("电源键", "26");
    }

    @FXML
    public void deviceInfoBt42() {
        sendKeyInfo("音量加", "24");
    }

    @FXML
    public void deviceInfoBt43() {
        sendKeyInfo("音量减", "25");
    }

    @FXML
    public void deviceInfoBt51() {
        sendKeyInfo("上一曲", "KEYCODE_MEDIA_PREVIOUS");
    }

    @FXML
    public void deviceInfoBt52() {
        sendKeyInfo("下一曲", "KEYCODE_MEDIA_NEXT");
    }

    @FXML
    public void deviceInfoBt53() {
        sendKeyInfo("播放/暂停", "KEYCODE_MEDIA_PLAY_PAUSE");
    }

    @FXML
    public void deviceInfoBt61() {
        // Starts the settings activity with am start; there is no callback, so nothing is shown.
        RmiClient.runCmd("am start com.android.settings/com.android.settings.Settings", null);
    }

    @FXML
    public void deviceInfoBt62() {
        RmiClient.runCmd("am start com.android.settings/com.android.settings.DevelopmentSettings", null);
    }

    @FXML
    public void deviceInfoBt63() {
        // The reboot command is sent only when simpleAlert returns true; the dialog is tied to the
        // window that holds deviceInfoField.
        boolean isOK = Main.simpleAlert("是否重启设备 ？", "",deviceInfoField.getScene().getWindow());
        if (isOK)
            RmiClient.runCmd("reboot", null);
    }

    @FXML
    public void deviceInfoBt71() {
        Log.w(TAG, "开始截屏... ");
        deviceInfoField.setText("开始截屏...");
        // recordScreenImg reports several results, each told apart by its input tag. Every output
        // is appended to the field, "screenType" carries a number used as the aspect ratio, and
        // "saveAs" carries a local file path.
        RmiClient.recordScreenImg(new IShellCallback() {
            @Override
            public void cmdOutput(final String input, final String output) {
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceInfoField.appendText("\n" + output);
                        if ("screenType".equals(input)) {

                            // 根据截屏的设备的长宽比来设置预览图的宽度
                            Float scale = Float.parseFloat(output);
                            if (scale > 1)
                                imageWidth = 296;
                            else
                                imageWidth = 100;

                        }

                        if ("saveAs".equals(input)) {
                            File imageFile = new File(output);
                            try {
                                // The saved file is loaded through its file URL and shown 150 high
                                // by imageWidth wide; a load failure is printed and leaves the box
                                // as it was.
                                Image image = new Image(imageFile.toURL().toString());
                                imageView.setImage(image);
                                imageView.setFitHeight(150);
                                imageView.setFitWidth(imageWidth);

                                deviceInfoVbox.setPrefHeight(200);

                                // Removing before adding keeps the single ImageView in the box
                                // exactly once, at the end, however many screenshots are taken.
                                deviceInfoVbox.getChildren().removeAll(imageView);
                                deviceInfoVbox.getChildren().add(imageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    @FXML
    public void deviceInfoBt72() {

        // Only shown as text for the user to run; nothing is sent to the device.
        String tip = "adb shell screenrecord --size 1280x720 --bit-rate  8000000 --verbose /sdcard/testx.mp4";

        deviceInfoField.setText("录屏...暂不支持；\n可在终端执行命令：\n\n" + tip);
    }

    @FXML
    public void deviceInfoBt73() {
        RmiClient.openLogFolderInExplorer();
    }

    @FXML
    public void deviceInfoBt81() {
        sendKeyInfo(" 菜单键", "82");
    }

    @FXML
    public void deviceInfoBt82() {
        sendKeyInfo(" 主页键", "3");
    }

    @FXML
    public void deviceInfoBt83() {
        sendKeyInfo(" 返回键", "4");
    }

    @FXML
    public void deviceInfoBttop() {
        sendKeyInfo(" 向上", "19");
    }

    @FXML
    public void deviceInfoBtbottom() {
        sendKeyInfo(" 向下", "20");
    }

    @FXML
    public void deviceInfoBtleft() {
        sendKeyInfo(" 向左", "21");
    }

    @FXML
    public void deviceInfoBtright() {
        sendKeyInfo(" 向右", "22");
    }

    @FXML
    public void deviceInfoBtok() {
        sendKeyInfo(" 回车键", "66");
    }

    /**
     * 发送广播
     */
    @FXML
    public void deviceInfoBtSendBroadcast() {

        String action = broadcastAction.getCharacters().toString();
        String key = broadcastKey.getCharacters().toString();
        String value = broadcastValue.getCharacters().toString();


        Log.w(TAG, "deviceInfoBtSendBroadcast,action：" + action + ",key:" + key + ",value:" + value);
        String extra = "";
        // The extra is added only when both key and value are non-empty. For example, action "a.b"
        // with key "k" and an empty value becomes "am broadcast -a a.b" and drops the key.
        if (null != key && key.length() > 0 && null != value && value.length() > 0) {
            extra = " -e " + key + " " + value;
        }
        // With an empty action, no command is sent and only the status tip appears.
        if (null != action && action.length() > 0) {
            final String fullCmd = "am broadcast -a " + action + extra;
            deviceInfoField.setText("发广播：\n\n" + fullCmd);

            RmiClient.runCmd(fullCmd, new IShellCallback() {
                @Override
                public void cmdOutput(String input, String output) {
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The device reply is appended below the echoed command.
                            deviceInfoField.appendText("\n\n" + output);
                        }
                    });
                }
            });

        } else {
            Log.d(TAG, "Action 为空 ！！");
            showShortTip("Action 为空 ！");
        }
    }
}
