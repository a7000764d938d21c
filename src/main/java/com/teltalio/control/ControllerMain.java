/*
 * Drives the main window: it builds the tab pages, shows the ADB connection state and runs the
 * start/stop log-capture button against RmiClient. Control flows through EventCenter. The
 * constructor listens for Main's start signal, init loads every page and then posts this class's
 * own start signal, and the ADB-status listener updates the status label and the button. When a
 * capture is cut off by a disconnect, a one-second countdown keeps a resume window open. If the
 * device comes back before the countdown ends, triggerLogResume starts a new capture through the
 * same click handler. The fields shared by these threads are plain fields, and every widget change
 * is posted to the UI thread.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbfile.AdbInstallTool;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.teltalio.common.NodepadUtil;
import com.teltalio.common.TimeHelp;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.rmi.RmiClient;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;

public class ControllerMain {
    @FXML private TabPane tabpane;
    @FXML private HBox bottombox;
    @FXML private Label connetInfo;
    @FXML private Label logNameLabel;
    @FXML private Label processLable;
    @FXML private Label appLable;
    @FXML private Label flashLable;
    @FXML private Label deviceLable;
    @FXML private Label aboutLable;
    @FXML private Label openlogofolder;

    @FXML private Tab tab1;
    @FXML private Tab tab2;
    @FXML private Tab tab3;
    @FXML private Tab tab4;
    @FXML private Tab tab5;
    @FXML private Tab tab6;
    @FXML private Tab tab7;

    @FXML private Button onLogStartBt;
    @FXML private TextField logNameTextField;
    private long startLogtime = 0;

    /**
     * Event key under which init posts the start signal; other page controllers subscribe to it to
     * build their views.
     */
    public static String TAG= "ControllerMain";
    /**
     * Event key posted with the selected tab's id each time the tab selection changes.
     */
    public static String SELECT_INDEX= "SELECT#INDEX";

    /**
     * Set by the elapsed-time task on its first run; after that, updataLogCachedTime returns at
     * once.
     */
    private boolean isUpdateLogCatching = false;
    private Image image1;
    private Image image2;
    private Image image3;
    private Image image4;
    private Image image5;
    /**
     * Countdown pool created by the latest triggerLogPause, kept so that triggerLogResume can shut
     * it down; null when no countdown is held.
     */
    private ScheduledExecutorService resumeLogThreadPool= null;
    /**
     * The "#时间#" placeholder is replaced by the remaining seconds on every countdown tick.
     */
    private String LogPauseTip = "暂停抓日志，如果#时间#内连接恢复，将继续抓日志";
    /**
     * Seconds left in the resume window; counted down by the pause task and set back to 300 by
     * triggerLogResume.
     */
    private int logResumeTimes = 300;
    /**
     * True while a capture stopped by a disconnect may still be resumed; set by the countdown task
     * and cleared when it expires or when the button handler runs.
     */
    private boolean inNeedResumeLog = false;

    /**
     * Registers for Main's start signal, and only the STARTTAG content calls init, on the UI
     * thread.
     */
    public ControllerMain(){
        EventCenter.Instance.addEvent(Main.TAG, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                String content = (String) obj.getObjContent();
                Log.w(TAG,"监听到初始化消息："+ content);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Main.STARTTAG.equals(content)){
                            init();
                        }
                    }
                });
                // Runs for every event under Main.TAG, outside the STARTTAG check, so the
                // ADB-status listener is added each time such an event arrives.
                initAdbMsg();
            }
        });
    }
    /**
     * Must run on the UI thread after the FXML fields are injected, because it sets tab contents
     * and adds a selection listener.
     */
    public void init(){
        try {
            // Each page's controller is built while its FXML loads, so its listeners exist before
            // the start signal is posted at the end of this method; if one load throws, the later
            // pages are skipped and only the stack trace is printed.
            Parent root3 = FXMLLoader.load(Main.class.getResource("fxml/page_3.fxml"));
            tab3.setContent(root3);

            Parent root2 = FXMLLoader.load(Main.class.getResource("fxml/page_2.fxml"));
            tab2.setContent(root2);

            Parent root1 = FXMLLoader.load(Main.class.getResource("fxml/page_1.fxml"));
            tab1.setContent(root1);

            Parent root4 = FXMLLoader.load(Main.class.getResource("fxml/page_4.fxml"));
            tab4.setContent(root4);

            Parent root5 = FXMLLoader.load(Main.class.getResource("fxml/page_5.fxml"));
            tab5.setContent(root5);

            Parent root7 = FXMLLoader.load(Main.class.getResource("fxml/page_7.fxml"));
            tab7.setContent(root7);

            Parent root6 = FXMLLoader.load(Main.class.getResource("fxml/page_6.fxml"));
            tab6.setContent(root6);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Forwards each newly selected tab's id under SELECT_INDEX; a null selection fails the
        // instanceof check and is ignored.
        tabpane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                if (newValue instanceof Tab) {
                    Tab tab = (Tab) newValue;
                    Log.w(TAG,"tab id: " + tab.getId());
                    EventCenter.Instance.postToListen(new EventInfo(SELECT_INDEX,tab.getId()));
                }
            }
        });

        // Posted last, so page controllers receive the start signal only after all the FXML has
        // loaded.
        EventCenter.Instance.postToListen(new EventInfo(TAG, Main.STARTTAG));
    }


    /**
     * Image decoding runs on a worker pool, and only the label updates go to the UI thread; the
     * labels then show just their icon.
     */
    private void setIcon() {
        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                image1 = new Image(Main.class.getResourceAsStream("fxml/processicon.png"),30, 30,false,false);
                image2 = new Image(Main.class.getResourceAsStream("fxml/appicon.png"),60, 60,false, false);
                image3 = new Image(Main.class.getResourceAsStream("fxml/flashicon3.png"),60, 60,false,false);
                image4 = new Image(Main.class.getResourceAsStream("fxml/controlicon.png"),60, 60,false,false);
                image5 = new Image(Main.class.getResourceAsStream("fxml/abouticon.png"),55, 60,false,false);

                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        processLable.setGraphic(new ImageView(image1));
                        processLable.setText("");
                        appLable.setGraphic(new ImageView(image2));
                        appLable.setText("");
                        flashLable.setGraphic(new ImageView(image3));
                        flashLable.setText("");
                        deviceLable.setGraphic(new ImageView(image4));
                        deviceLable.setText("");
                        aboutLable.setGraphic(new ImageView(image5));
                        aboutLable.setText("");
                    }
                });
            }
        });
    }

    /**
     * Reacts to ADB status events with "deviceConnected" or "deviceDisconnected" content; any
     * other content changes nothing.
     */
    private void initAdbMsg() {
        EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                Log.w(TAG,"监听adb状态变化："+ obj.getObjContent());
                try {
                    // Blocks the dispatching thread for 500 ms before the UI update is posted.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Concatenating with "" turns a null content into "null", which falls to
                        // the default case instead of throwing.
                        switch (""+obj.getObjContent()){
                            case "deviceConnected":
                                final String PROP_DEVICE_MODEL = "ro.product.model";
                                // The device model comes from the "ro.product.model" property,
                                // queried on the UI thread.
                                connetInfo.setText("● ADB已连接: "+ RmiClient.getSomeInfo(PROP_DEVICE_MODEL));
                                connetInfo.setTextFill(Paint.valueOf("#00805f"));
                                onLogStartBt.setDisable(false);
                                // A reconnect inside the countdown window restarts the capture
                                // that the disconnect stopped.
                                triggerLogResume();
                                break;
                            case  "deviceDisconnected":
                                connetInfo.setText("● ADB连接断开！");
                                connetInfo.setTextFill(Paint.valueOf("#DD2222"));
                                // Only a capture in progress is stopped and gets a resume window;
                                // without one, the button is just disabled.
                                if (RmiClient.isCatchingLog()) {
                                    RmiClient.stopCatchLog();
                                    onLogStartBt.setText("开始抓日志");
                                    onLogStartBt.setTextFill(Paint.valueOf("#000000"));
                                    logNameLabel.setVisible(true);
                                    logNameLabel.setText("日志名:" + RmiClient.getLogSimpleName());
                                    triggerLogPause();
                                }
                                onLogStartBt.setDisable(true);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts a countdown that ticks once per second, beginning immediately, and shows the
     * remaining time in the log-name label.
     */
    private void triggerLogPause() {
        // A fresh single-thread pool per pause; the task shuts its own pool down on expiry, so it
        // need not rely on the field that a later call may overwrite.
        final ScheduledExecutorService pausePool = Executors.newScheduledThreadPool(1);
        resumeLogThreadPool = pausePool;
        pausePool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateNameLabel(LogPauseTip.replace("#时间#",logResumeTimes+"秒"));
                inNeedResumeLog = true;
                // With logResumeTimes at 300, the first tick shows 300 seconds; on the 300th tick
                // the counter reaches 0, so the window closes and the label is cleared.
                logResumeTimes--;
                if (logResumeTimes<=0){
                    inNeedResumeLog = false;
                    updateNameLabel("");
                    pausePool.shutdown();
                }
            }
        },0,1,TimeUnit.SECONDS);
    }
    /**
     * Called on every reconnect. It resumes only if the window is still open, then stops any
     * countdown and restores the full 300 seconds.
     */
    private void triggerLogResume(){
        if (inNeedResumeLog){
            updateNameLabel("连接恢复，继续抓日志");
            // The capture was stopped on disconnect, so the click handler takes its start branch
            // and reuses the current name field; it also clears inNeedResumeLog.
            onLogStartBtClick();
        }
        if (resumeLogThreadPool!=null) {
            resumeLogThreadPool.shutdown();
            resumeLogThreadPool = null;
        }
        logResumeTimes = 300;
    }

    /**
     * Safe to call from pool threads, because the label is set on the UI thread.
     */
    private void updateNameLabel(String content){
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                logNameLabel.setText(content);
            }
        });
    }

    /**
     * Schedules a once-per-second task on the shared pool: while a capture runs, the folder label
     * shows the elapsed time; otherwise it goes back to its folder text.
     */
    private void updataLogCachedTime() {
        if (isUpdateLogCatching) return;
        AppThread.Instance.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                isUpdateLogCatching = true;
                if (RmiClient.isCatchingLog()) {
                    long currentTime = System.currentTimeMillis();
                    // Elapsed whole seconds since the button started the capture, for example
                    // 125400 ms gives 125, which TimeHelp formats for display.
                    long diffTimeSecond = (currentTime - startLogtime) / 1000;
                    String showContent = TimeHelp.getDiffFormatTime(diffTimeSecond);
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            openlogofolder.setText(showContent);
                            logNameLabel.setText("日志名:" + RmiClient.getLogSimpleName());
                        }
                    });
                } else {
                    // Reads the label off the UI thread and posts a reset only when its text
                    // differs, to avoid a UI post every second while idle.
                    if (!"打开日志目录".equals(openlogofolder.getText())) {
                        AppThread.Instance.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                openlogofolder.setText("打开日志目录");
                            }
                        });
                    }
                }
            }
        },0,1000,TimeUnit.MILLISECONDS);
    }

    /**
     * Toggles capture on RmiClient's state: a running capture is stopped; otherwise a new one is
     * started if ADB is connected.
     */
    @FXML private void onLogStartBtClick(){
        Log.d(TAG,"onLogStartBtClick ");
        if (RmiClient.isCatchingLog()) {
            RmiClient.stopCatchLog();
            onLogStartBt.setText("开始抓日志");
            onLogStartBt.setTextFill(Paint.valueOf("#000000"));
            logNameLabel.setVisible(true);
            logNameLabel.setText("已停止！");
            // The log name is shown one second after the stop, replacing the "stopped" text.
            AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            logNameLabel.setText("日志名:" + RmiClient.getLogSimpleName());
                        }
                    });
                }
            });
            disableIn1Second();
        } else {
            if (!RmiClient.isAdbConnected()) {
                logNameLabel.setText("设备未连接！！！");
                return;
            }
            // An empty name field falls back to "default" as the log name.
            final String name = logNameTextField.getCharacters().toString();
            RmiClient.startCatchLog("".equals(name)?"default":name);
            onLogStartBt.setText("正在抓日志,点击停止");
            onLogStartBt.setTextFill(Paint.valueOf("#FF4500"));
            // Base time for the elapsed-time display.
            startLogtime = System.currentTimeMillis();
            logNameLabel.setVisible(true);
            logNameLabel.setText("正在抓日志,再次点击停止");
            AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 1800 ms before reading the new log's name.
                        Thread.sleep(1800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            logNameLabel.setText("日志名:" + RmiClient.getLogSimpleName());
                        }
                    });
                }
            });
            disableIn1Second();
        }
        // Any click, manual or from a resume, ends the resume window's claim.
        inNeedResumeLog = false;
        // Makes sure the elapsed-time task is running; once it has run, repeat calls return
        // immediately.
        updataLogCachedTime();
    }

    /**
     * Disables the button for 800 ms to block a double click from toggling twice; afterwards it is
     * enabled only while the device is still connected.
     */
    private void disableIn1Second() {
        onLogStartBt.setDisable(true);
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Connection state is read on the pool thread after the delay, and only the
                // resulting flag is passed to the UI thread.
                final boolean isAdbConnected = RmiClient.isAdbConnected();
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onLogStartBt.setDisable(!isAdbConnected);
                    }
                });
            }
        });
    }

    @FXML private void onLogFolderClick(){
        RmiClient.openLogFolderInExplorer();
    }

    @FXML private void onLogInfoClick(){
        Log.d(TAG, "onLogInfoClick ");
    }


    /**
     * Without a connection it runs "adb shell" and explains why. If ADB is not detected, it also
     * switches to tab5. With a connection it opens the log folder.
     */
    @FXML private void onAdbShellClick(){
        Log.d(TAG,"onAdbShellClick ");
        if (!RmiClient.isAdbConnected()){
            RmiClient.runShellCmd("adb shell","");
            if (AdbInstallTool.Instance.isAdbInstalled){
                Main.simpleAlert("设备未连接 ！！！","可能原因：\n" +
                        "1，设备未连接USB线；\n" +
                        "2，未打开安卓设置中的调试模式；\n ",logNameTextField.getScene().getWindow());
            }else {
                Main.simpleAlert("设备未连接 ！！！","原因：未检测到ADB环境变量\n",logNameTextField.getScene().getWindow());
                SingleSelectionModel<Tab> selectionModel = tabpane.getSelectionModel();
                selectionModel.select(tab5);
            }
        }else {
            onLogFolderClick();
        }
    }

    @FXML private  void onLogNameClick(){
        Log.d(TAG,"onLogNameClick: " + logNameLabel.getText());
        // Opens the current log's full path with NodepadUtil.
        NodepadUtil.openFile(RmiClient.getLogFullName());
    }
}
