/*
 * Shows a startup dialog with a progress text field, launches runServer.cmd on a background
 * thread, and opens the main window when loading reports enough progress. Page loading starts in
 * Main and reports back through the static loadProcess callback, which appends each message to the
 * field, starts Main in a new Stage at flag 100, and hides the dialog once a flag above 100
 * arrives. The dialog and field are static so that this static callback can reach them.
 */
package com.teltalio;

import com.teltalio.common.AppThread;
import com.teltalio.common.Log;
import com.teltalio.protocol.LoadProcess;

import java.io.File;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class BootLoader extends Application {
    static String TAG = "BootLoader";

    private static Dialog dialog;
    private static TextField bootInfoShow;

    public static void main(String[] args) {
        launch(args);
    }


    @Override
    public void start(Stage primaryStage) throws Exception {
        showDialog(primaryStage);
    }

    private void showDialog(Stage primaryStage) {


        Log.w(TAG, "showDialog start...");

        bootInfoShow = new TextField("进度：");
        bootInfoShow.setPrefWidth(450d);
        dialog = new Dialog();
        // Main.AppName is a non-final static field, so this read runs Main's static initializer,
        // which starts loading the page and can begin calling loadProcess from then on.
        dialog.setTitle(Main.AppName);
        dialog.setHeaderText("正在启动...");
        // The dialog's own window is taken from its scene so the app icon can be set on it before
        // it shows.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("fxml/icon/android_256.png").toString()));
        GridPane grid = new GridPane();

        grid.add(bootInfoShow, 0, 0);

        dialog.getDialogPane().setContent(grid);
        dialog.setOnCloseRequest(new EventHandler<DialogEvent>() {
            @Override
            public void handle(DialogEvent event) {
                Log.w(TAG, "监听到Dialog窗口关闭");
            }
        });

        // The only button closes the dialog as a cancel; loading and the later switch to the main
        // window go on regardless.
        ButtonType hideButtonType = new ButtonType("隐藏", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(hideButtonType);
        Log.w(TAG, "showDialog end...");
        dialog.show();


        // The server launch runs off the UI thread so the dialog stays responsive; a failure is
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.w(TAG, "bootServer start...");
                    bootServer();
                    Log.w(TAG, "bootServer end...");
                } catch (Exception e) {
                    Log.e(TAG, "bootServer error...");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts a second Application instance by hand in a fresh Stage, since launch may be called
     * only once and the toolkit is already running.
     */
    private static void bootUI() {
        Log.w(TAG, "bootUI....");

        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new Main().start(new Stage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 负责监听更新最新的程序加载进度
     */
    public static LoadProcess loadProcess = new LoadProcess() {
        @Override
        public void update(String updateInfo, int flag) {
            Log.w(TAG, "" + updateInfo + "," + flag);
            // Messages that arrive before showDialog has built the field are only logged.
            if (null != bootInfoShow) {
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        bootInfoShow.appendText("" + updateInfo + "," + flag);
                    }
                });
            }
            // 100 is sent once the page has loaded; 200 comes from Main after its window is shown,
            // so the dialog is hidden only then.
            if (flag == 100) {
                if (null != dialog) {
                    bootUI();
                }
            }
            if (flag > 100) {
                if (null != dialog) {
                    dialog.hide();
                }
            }


        }
    };

    /**
     * 启动adbRMServer RMI服务
     */
    public static void bootServer() throws Exception {
        //runServer
        // toURI decodes the location, so a folder with spaces or other non-ASCII characters is found.
        String ourpath = BootLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        File myJarFile = new File(ourpath);
        // The script is looked for beside the jar, or beside the classes folder when run unpacked,
        // joined with a Windows separator.
        File baseCmd = new File(myJarFile.getParentFile() + "\\runServer.cmd");
        Log.w(TAG, "myJarFile:" + myJarFile + "; baseCmd:" + baseCmd);
        if (baseCmd.exists()) {
            Log.w(TAG, "baseCmd exists, boot:" + baseCmd);
            // exec starts the script and returns at once; its output and exit code are not read.
            Runtime.getRuntime().exec(new String[]{baseCmd.getAbsolutePath()});
        } else {
            Log.e(TAG, "baseJarFile Donot exists, return !!!");

        }

    }

}
