/*
 * Builds the main window: a static initializer loads page_main.fxml on a pool thread into
 * fxmlRoot, start waits for it and shows it in a 920x550 scene, and setup finishes in the
 * background. Progress goes to BootLoader.loadProcess at 50, 100 and 200, which drives opening
 * this window and hiding the boot dialog. After the scene shows, version and build data from
 * properties go into the title, a start event is posted, the RMI client connects, and closing the
 * window stops the RMI server and exits the process. simpleAlert offers a blocking yes/no prompt
 * owned by the main stage.
 */
package com.teltalio;

import com.teltalio.common.AppThread;
import com.teltalio.common.Log;
import com.teltalio.common.WinBatShell;
import com.teltalio.common.cfig.PropertyMaster;
import com.teltalio.parse.Cmd_RmiServer;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.LoadProcess;
import com.teltalio.rmi.RmiClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class Main extends Application {
    /**
     * Filled from properties in afterSceneShow and empty until then.
     */
    public String version = "";
    public String BuildData = "";
    public static String TAG = "Main";
    public static String STARTTAG = "start";
    /**
     * Set once the scene is shown; simpleAlert and the close handler read it.
     */
    public static Stage appPrimaryStage;
    public static String AppName = "安卓测试助手";

    public static void main(String[] args) {
        Log.w(TAG, "args .." + Arrays.asList(args));
        launch(args);
    }

    /**
     * Shared between the loader task and loadScene; once set it stays, so a second load only logs.
     */
    static Parent fxmlRoot = null;

    static {
        // Runs once, on first initialization of the class, so the page is already loading before
        // start is called.
        loadFxml(BootLoader.loadProcess);
    }

    private static void loadFxml(LoadProcess loadProcess) {

        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {

                if (null == fxmlRoot) {
                    if (null != loadProcess) {
                        loadProcess.update("FXMLLoader load  fxml start ..", 50);
                    }
                    try {
                        fxmlRoot = FXMLLoader.load(Main.class.getResource("fxml/page_main.fxml"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The window shows the failure instead of waiting for a page that never
                        // comes.
                        fxmlRoot = new Label("页面加载失败：" + e);
                    }
                    if (null != loadProcess) {
                        // 100 tells BootLoader the page is ready, which leads it to start this
                        // class in a new Stage.
                        loadProcess.update("FXMLLoader load  fxml end ...", 100);
                    }
                } else {
                    Log.w(TAG, "2,FXMLLoader already loaded ...");
                }
            }
        });
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        Log.w(TAG, "2.5 primaryStage start .." + primaryStage);
        loadScene(primaryStage);
        // The global handler is installed only after loadScene returns, that is, once the page is
        // present.
        Log.setGlobalExceptionsHandler(TAG);
    }


    /**
     * 加载页面
     *
     * @param primaryStage
     */
    private void loadScene(Stage primaryStage) {
        // Polls every 10 ms on the thread that called start until the loader task has set
        // fxmlRoot; the IOException fallback sets a label, so a failed load still ends the wait.
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (null == fxmlRoot);

        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "3,new Scene ..");
                primaryStage.setScene(new Scene(fxmlRoot, 920, 550));
                primaryStage.show();
                Log.w(TAG, "4,primaryStage.show ..");
                // Assigned before afterSceneShow because that method's tasks read the static
                // stage.
                appPrimaryStage = primaryStage;
                afterSceneShow();
            }
        });

    }

    /**
     * Scene展示后的收尾工作
     */
    private void afterSceneShow() {

        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The image and properties are loaded off the UI thread; only the stage changes
                // are posted back to it.
                final String icoPath = getClass().getResource("fxml/icon/android_256.png").toString();
                Log.w(TAG, "icoPath:" + icoPath);
                final Image image = new Image(icoPath);

                version = PropertyMaster.Instance.getProp("Version");
                BuildData = PropertyMaster.Instance.getProp("BuildData");
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "5,setIcons:" + icoPath);
                        appPrimaryStage.getIcons().addAll(image);
                        appPrimaryStage.setTitle(AppName + "_" + version + "_" + BuildData);
                        appPrimaryStage.setResizable(false);
                        if (null != BootLoader.loadProcess) {
                            // A flag above 100 makes BootLoader hide the boot dialog, now that
                            // this window is visible.
                            BootLoader.loadProcess.update("setIcon ...", 200);
                        }
                    }
                });
                // Listeners learn the main window has started; this runs after the title update is
                // posted, not necessarily after it has run.
                EventCenter.Instance.postToListen(new EventInfo(TAG, STARTTAG));

                appPrimaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

                    @Override
                    public void handle(WindowEvent event) {
                        Log.w(TAG, "监听到窗口关闭");
                        // The window closes at once; shutdown goes on in a new thread so the RMI
                        // calls and the sleep don't hold the UI thread.
                        appPrimaryStage.close();
                        //单独开线程，等待「退出本进程」
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                RmiClient.unRegisterForCallback();

                                // The server is first asked to stop over RMI and given 200 ms,
                                // then killed by image name in case it still runs, and the JVM
                                // exits.
                                RmiClient.runCmd(Cmd_RmiServer.CMD_KILL_NOW, null);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.w(TAG, "强制杀死adbRMIServer,并退出本进程");
                                WinBatShell.Instance.runShellCmd("taskkill /f /im adbRMIServer.exe", "", null);
                                System.exit(0);
                            }
                        }).start();
                    }
                });


            }
        });


        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                //连接到RMI服务端
                RmiClient.init(null);
            }
        });
    }

    public static boolean simpleAlert(String p_header, String p_message, Window window) {
        Alert appAlert = new Alert(Alert.AlertType.CONFIRMATION, p_message,
                new ButtonType("取消", ButtonBar.ButtonData.NO), new ButtonType("确定", ButtonBar.ButtonData.YES));
        appAlert.setTitle("提示");
        appAlert.setHeaderText(p_header);
        appAlert.initOwner(window == null ? appPrimaryStage : window);
        // showAndWait blocks until the alert closes and must be called on the JavaFX thread; only
        // the YES-data button gives true.
        Optional<ButtonType> buttonType = appAlert.showAndWait();
        if (buttonType.get().getButtonData().equals(ButtonBar.ButtonData.YES)) {
            return true;
        } else {
            return false;
        }
    }
}
