/*
 * Lists the device's installed packages in a table, filters them by name and sends the clicked
 * package to the right-hand detail pane. The constructor registers two event listeners: a startup
 * message from ControllerMain.TAG equal to Main.STARTTAG sets up the table and the right pane on
 * the UI thread, and any adb status message triggers a reload. A reload also runs from the button
 * or the Enter key in the filter field; it clears the table, runs the package-list command through
 * RmiClient, parses and filters the reply, then replaces the rows on the UI thread. isUpdating
 * drops a reload requested while one is still waiting for its reply.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_Pm_List_Package_F;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.PackageInfo;
import com.teltalio.rmi.RmiClient;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ControllerPage2_App extends ControllerPage2_App_Right {
    public static String TAG = "ControllerPage2";

    @FXML
    private TableView mAppTableview;

    @FXML
    private TextField appFilterfield;

    @FXML
    private Button appFilterBt;

    @FXML
    private TableColumn nameCol;

    @FXML
    private TableColumn locationCol;

    /**
     * Bound to the table in initP2, cleared when a reload starts and refilled with setAll when the
     * reply arrives.
     */
    private final ObservableList<PackageInfo> data =
            FXCollections.observableArrayList();


    /**
     * Cleared when the reply's rows are applied and by any adb status message.
     */
    private boolean isUpdating = false; //是否正在刷新数据，正在刷新将丢弃第2次刷新请求

    /**
     * FXML fields are injected only after the constructor returns, so table setup waits for the
     * startup message instead of running here.
     */
    public ControllerPage2_App() {
        initAdbMsg();
        Log.d(TAG, "ControllerPage2 .... Construction");

        EventCenter.Instance.addEvent(ControllerMain.TAG, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                String content = (String) obj.getObjContent();
                Log.w(TAG, "监听到初始化消息：" + content);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the startup tag triggers setup; other contents under the same key
                        // are ignored.
                        if (Main.STARTTAG.equals(content)) {
                            initP2();
                            initP2Right();
                        }
                    }
                });

            }
        });
    }


    /**
     * 初始化应用列表表格
     */
    public  void initP2() {
        // PropertyValueFactory reads each row's property by these names through the PackageInfo
        // getters, so renaming a getter empties its column.
        nameCol.setCellValueFactory(new PropertyValueFactory("packagename"));
        locationCol.setCellValueFactory(new PropertyValueFactory("apkName"));

        mAppTableview.setItems(data);
        mAppTableview.setOnMouseClicked(event -> {
            // Clicking a row, including the same row again, posts that package to the right pane's
            // tag.
            if (event.getClickCount() == 1) {// 此处用单击事件
                Object item = mAppTableview.getSelectionModel().getSelectedItem(); // 获得当前选中的记录
                if (item instanceof PackageInfo) {
                    PackageInfo packageInfo = (PackageInfo) item;
                    Log.d(TAG, "选中的行数据:" + packageInfo.toString());
                    //更新详情页数据 右边
                    EventCenter.Instance.postToListen(new EventInfo(ControllerPage2_App_Right.TAG, packageInfo));
                }
            }
        });
    }


    /**
     * 根据所填写的过滤字段，执行过滤刷新表格
     *
     * @param ke
     */
    @FXML
    public void onAppFilterKeyPressed(KeyEvent ke) {
        if (ke.getCode().equals(KeyCode.ENTER)) {
            updatePackageInfo();
        }
    }

    private void initAdbMsg() {
        //监听adb初始化状态
        EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                Log.w(TAG, "监听adb状态变化，进程列表数目:" + data.size() + "  收到数据：  " + obj.getObjContent());
                //重置，表示可以接收一新一次的刷新
                isUpdating = false;
                //重新获取应用列表
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePackageInfo();
                    }
                });
            }
        });
    }



    /**
     * 程序刷新按钮响应
     *
     * @param event
     */
    @FXML
    public void appFilterBtAction(ActionEvent event) {
        updatePackageInfo();
    }


    private void updatePackageInfo() {
        Log.d(TAG, "updatePackageInfo,isUpdating:"+isUpdating);
        if (isUpdating) {
            return; //正在刷新，丢弃本次请求
        }
        isUpdating = true;
        // Emptying first leaves the table blank while the command runs.
        data.clear(); // 先清空所有数据，表格即显示正在更新

        RmiClient.runCmd(Cmd_Pm_List_Package_F.CMD, new IShellCallback() {
            @Override
            public void cmdOutput(String input, String output) {
                ArrayList retList = Cmd_Pm_List_Package_F.Instance.parseAll(output);
                // The filter is read when the reply arrives, not when the reload was requested.
                String filterStr = appFilterfield.getCharacters().toString();
                Log.d(TAG, "filterStr:" + filterStr + "AdbExec.Instance.runCmd   input:" + input + "  output:" + output);
                // Gathered apart and put into the table's list on the UI thread, so the list holds
                // only this reply's rows.
                final ArrayList<PackageInfo> rows = new ArrayList<>();
                for (Object o : retList) {
                    // Entries of any other type in the parsed list are skipped.
                    if (o instanceof Cmd_Pm_List_Package_F.Pm_List_Package_F_DataBean) {
                        Cmd_Pm_List_Package_F.Pm_List_Package_F_DataBean bean = (Cmd_Pm_List_Package_F.Pm_List_Package_F_DataBean) o;
                        // The length check uses the raw text but matching uses the trimmed
                        // lowercase text against the bean name: " Chrome " matches names
                        // containing "chrome", and a filter of only spaces trims to "", which
                        // matches every row.
                        if (filterStr != null && filterStr.length() != 0) {
                            if (bean.getName().toLowerCase().contains(filterStr.toLowerCase().trim())) {
                                rows.add(new PackageInfo(bean.getPackageName(),bean.getInstalledLocation(),bean.getApkName()));
                            }
                        } else {
                            rows.add(new PackageInfo(bean.getPackageName(),bean.getInstalledLocation(),bean.getApkName()));
                        }
                    }
                }
                Log.d(TAG, " 总应用数: " + rows.size() + "   过滤字符串是：" + filterStr);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // setAll replaces the rows in a single list change.
                        data.setAll(rows);
                        // The button label reports the row count after filtering, and releasing
                        // isUpdating here allows the next reload.
                        appFilterBt.setText("刷新：共" + data.size() + "个应用");
                        isUpdating = false;
                    }
                });
            }
        });

    }


}
