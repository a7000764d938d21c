/*
 * Fills a process table from the output of the cpuinfo command run through RmiClient, filtered by
 * a text field. The refresh button is the single entry point: a click, Enter in the filter, or an
 * ADB status change fires it. Results arrive in a shell callback and are put into the table's list
 * on the UI thread. The isUpdating flag keeps only one refresh running at a time. Table setup
 * waits for ControllerMain's start signal, and clicking a row posts that process to the right-hand
 * panel.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_Busybox_Top_B;
import com.teltalio.parse.Cmd_Dumpsys_Cpuinfo;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.ProcessInfo;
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
import javafx.scene.layout.VBox;

public class ControllerPage1_Process extends ControllerPage1_Process_Right{
    @FXML private TableView mTableview;
    @FXML private Button refreshBt;
    public static String TAG= "ControllerPage1";

    @FXML private TextField filterfield;
    @FXML private VBox rightvbox;

    @FXML TableColumn pidCol;
    @FXML TableColumn pNameCol;
    @FXML TableColumn cpuCol;
    /**
     * Backing list bound to the table in initView; it is cleared and refilled only on the UI
     * thread.
     */
    final ObservableList<ProcessInfo> data = FXCollections.observableArrayList();
    //初始为false，表示没有正在刷新数据
    private boolean isUpdating = false;

    /**
     * Registers two listeners: an ADB status change triggers a refresh, and the start signal
     * builds the table and chart.
     */
    public ControllerPage1_Process(){
        Log.d(TAG,"ControllerPage1 .... Construction");
        EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                Log.w(TAG,"tabview  监听adb状态变化，进程列表数目:" +  data.size()+"  收到数据：  "+ obj.getObjContent());
                try {
                    // Waits 700 ms on the dispatching thread before refreshing.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Forcing the flag back to false lets this refresh run even if an earlier command
                // never called back.
                isUpdating = false;
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBt.fire();//自动触发该按钮的事件，相当于"点击"触发事件
                    }
                });
            }
        });

        EventCenter.Instance.addEvent(ControllerMain.TAG, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                final String content = (String) obj.getObjContent();
                Log.w(TAG,"监听到初始化消息："+ content);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Main.STARTTAG.equals(content)){
                            // Runs on the UI thread only for the STARTTAG content, after
                            // ControllerMain has loaded every page.
                            initView();
                            initChart();
                        }
                    }
                });
            }
        });
    }

    public void initView() {
        pidCol.setCellValueFactory(new PropertyValueFactory("id"));//"id"将在ProcessInfo对象中查找名为getId的方法
        pNameCol.setCellValueFactory(new PropertyValueFactory("name"));
        cpuCol.setCellValueFactory(new PropertyValueFactory("rate"));
        mTableview.setItems(data);
        // A single click on a row sends its ProcessInfo under the right panel's TAG; clicks on an
        // empty area fail the instanceof check and are ignored.
        mTableview.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) { //单击
                Object item = mTableview.getSelectionModel().getSelectedItem(); //得到该行的item
                if (item instanceof ProcessInfo){
                    ProcessInfo processFormatItem =  (ProcessInfo) item;
                    Log.d(TAG,"选中的行数据:" + processFormatItem.toString());
                    EventCenter.Instance.postToListen(new EventInfo(ControllerPage1_Process_Right.TAG, processFormatItem));
                }
            }
        });
    }

    @FXML
    public void onTextFieldKeyPressed(KeyEvent ke){
        // Enter in the filter field starts the same refresh as the button.
        if (ke.getCode().equals(KeyCode.ENTER)){
            refreshBt.fire();
        }
    }

    @FXML
    protected void handleRefreshBtAction(ActionEvent event) {
        Log.d(TAG, "isUpdating:" + isUpdating + ", ActionEvent: " + event.toString());
        if (isUpdating) return;
        isUpdating = true;

        // Empties the table right away; the callback's rows then replace its content.
        data.clear();
        // The filter is read now on the UI thread, so the callback uses the value from when the
        // refresh started.
        final String filterStr = filterfield.getCharacters().toString();
        RmiClient.runCmd(Cmd_Dumpsys_Cpuinfo.CMD, new IShellCallback() {
            @Override
            public void cmdOutput(String input, String output) {
                // Rows are gathered here and put into the table's list on the UI thread.
                final ArrayList<ProcessInfo> rows = new ArrayList<>();

                // Parsed entries of other types are skipped by the instanceof check below.
                ArrayList  allList = Cmd_Dumpsys_Cpuinfo.Instance.parseAll(output);

                for (Object itemData:allList) {
                    if (itemData instanceof Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean){
                        Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean item = (Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean) itemData;
                        // An empty filter keeps every process.
                        if (filterStr==null || filterStr.length()==0) {
                            rows.add(new ProcessInfo(item.getPid(), item.getProcessName(), item.getCpuLoad()));
                        }else {
                            // Case-insensitive substring match on the entry's full text, so the
                            // filter "SYS" keeps a process whose text contains "system".
                            if (item.toPureString().toLowerCase().contains(filterStr.toLowerCase())){
                                rows.add(new ProcessInfo(item.getPid(), item.getProcessName(), item.getCpuLoad()));
                            }
                        }
                    }
                }
                Log.d(TAG, " 总进程数: " + rows.size() + "   过滤字符串是："+filterStr);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the whole list in one change and updates the button with the
                        // count, for example "刷新：共42个进程".
                        data.setAll(rows);
                        refreshBt.setText("刷新：共" + data.size() +"个进程");
                        // Cleared only after the rows are in place, so another refresh cannot
                        // start halfway through.
                        isUpdating = false;
                    }
                });
            }
        });
    }

    /**
     * Runs the busybox top command and passes its output to that command's parser.
     */
    private void updateTopData() {
        RmiClient.runCmd(Cmd_Busybox_Top_B.CMD, new IShellCallback() {
            @Override
            public void cmdOutput(String input, String output) {
                Cmd_Busybox_Top_B.Instance.parseAll(output);
            }
        });
    }

}
