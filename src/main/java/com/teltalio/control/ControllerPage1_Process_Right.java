/*
 * Shows live memory data for one selected device process in a web chart and lets the user stop
 * that process. initChart loads a bundled HTML page into the WebView, keeps its JavaScript window
 * once loading succeeds, and registers the event listeners. A ProcessInfo event sent under TAG
 * stores the process name and id and, the first time only, schedules one repeating task on the
 * shared pool. Each tick runs "dumpsys meminfo" for the current name through RmiClient, parses the
 * JSON reply into ChartXYData and passes it to the page's refresh function. scheduledThreadSwitch
 * and isthisDataGeted are shared by the pause button, the adb status listener and that task; the
 * switch gates each tick and the flag keeps at most one command waiting.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_Am_Force_Stop_xxx;
import com.teltalio.parse.Cmd_Busybox_PsTree;
import com.teltalio.protocol.ChartXYData;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.ProcessInfo;
import com.teltalio.rmi.RmiClient;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class ControllerPage1_Process_Right {

    /**
     * Also the event-center key that initChartMsgRec listens on, so a sender posts a ProcessInfo
     * under this tag to select a process.
     */
    public static String TAG = "ControllerPage1Right";

    @FXML
    public TextField processinfofield;

    @FXML
    public WebView chartWebView;
    @FXML
    public Button pausebt;

    @FXML
    public Label labelinfo1;
    @FXML
    public Label labelinfo2;

    /**
     * Stays null until the page load reports SUCCEEDED, and updateCharts draws nothing while it is
     * null.
     */
    public JSObject win; 

    /**
     * Written in startUpdateMemInfo and read by the scheduled task and shell callbacks, which may
     * run on other threads; volatile makes each new value visible to them.
     */
    public volatile String pName;
    public volatile String pId;
    /**
     * Keeps the repeating task to a single instance; this class only ever sets it to true.
     */
    public volatile boolean isScheduledThreadRunning = false;
    /**
     * True means the next tick may send a command; it is cleared after sending and set again when
     * the reply arrives, on a process change or on any adb status message.
     */
    private volatile boolean isthisDataGeted = true; // 本次数据是否获取成功

    //主线程循环跑，开关打开
    public boolean scheduledThreadSwitch = true;
    //线程频率 毫秒
    public int refreshTime = 800;

    public void initChart() {
        WebEngine webEngine = chartWebView.getEngine();
        String url = Main.class.getResource("fxml/web/index.html").toExternalForm();
        webEngine.load(url);
        // Loading is asynchronous, so the window object is read only after the worker reports
        // success, when the page and its refresh function exist.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState,
                                Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    Log.d(TAG, "webEngine 初始化成功");
                    //页面加载完成后取得JS的window对象实例
                    win = (JSObject) webEngine.executeScript("window");
                }
            }
        });

        //能够响应来自adb的和解析的进程信息
        initChartMsgRec();

    }


    /**
     * [按钮 ] 暂停/开启刷新
     */
    @FXML
    public void onActionPause(){
        // The button label doubles as the state: "暂停" means refreshing is on, so a click turns the
        // switch off and shows "开始", and the reverse.
        String showText = pausebt.getText();

        if ("暂停".equals(showText)){
            scheduledThreadSwitch = false;
            pausebt.setText("开始");
        }else if ("开始".equals(showText)){
            scheduledThreadSwitch = true;
            pausebt.setText("暂停");
        }

    }



    /**
     * [按钮 ] 关闭进程
     */
    @FXML
    public void onActionKillPro(){

        // No process has been received yet, so there is nothing to stop.
        if (pName == null || pName.length() == 0){
            // 未选择进程
            return ;
        }
        String realName = pName ;
        // A name like "com.a.b:remote" gives realName "com.a.b" for force-stop, while pId still
        // targets that exact process; a name of only ":" splits to an empty array and leaves
        // realName unchanged.
        if (pName.contains(":")){
            String[] nameAry = pName.split(":");
            if (nameAry.length > 0 ){
                realName = nameAry[0] ;
            }
        }

        boolean isOK = Main.simpleAlert("是否关闭进程 "+pName, "1,多个进程可能存在相互依赖关系;\n2,部分高优先级进程由于权限原因无法关闭.", chartWebView.getScene().getWindow());

        // Both commands are sent only on confirmation and run independently; their callbacks hop
        // to the UI thread, and the text field shows whichever reply arrives last.
        if (isOK) {
            RmiClient.runCmd(Cmd_Am_Force_Stop_xxx.KILL_CMD + pId, new IShellCallback() {
                @Override
                public void cmdOutput(String input, String output) {
                    Log.d(TAG,"onActionKillPro 杀进程,input:"+input+" ;  output"+":"+output);
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            processinfofield.setText("已执行：kill "+pId);
                        }
                    });
                }
            });

            // 按包名强制停止应用
            String cmd = Cmd_Am_Force_Stop_xxx.CMD + realName;
            RmiClient.runCmd(cmd, new IShellCallback() {
                @Override
                public void cmdOutput(String input, String output) {
                    Log.d(TAG,"onActionKillPro 杀进程,input:"+input+" ;  output"+":"+output);
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            processinfofield.setText("已执行：am force-stop ");
                        }
                    });
                }
            });
        }
    }



    /**
     * 对内存详情界面发来的 进程信息 进行接收
     */
    public void initChartMsgRec() {
        //事件中心,右边的图表更新
        EventCenter.Instance.addEvent(TAG, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo eventInfo) {
                Log.w(TAG, "收到数据：  " + eventInfo.getObjContent());
                // Receiving a process turns refreshing back on even if it was paused, so the new
                // selection is charted at once.
                scheduledThreadSwitch = true;
                startUpdateMemInfo(eventInfo);
            }
        });


        //监听adb初始化状态
        EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus, new EventCenter.EventDispenser() {
            @Override
            public void handle(EventInfo obj) {
                //不需要调试信息，只是方便直观的了解交互过程
                Log.d(TAG, "内存详情界面-监听adb状态变化的消息:" + obj.getObjContent());

                // Only these two exact values change the switch and button label; any other
                // content just resets the wait flag below.
                if("deviceDisconnected".equals(obj.getObjContent())) {
                    scheduledThreadSwitch = false;
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            pausebt.setText("开始");
                        }
                    });
                }else if ("deviceConnected".equals(obj.getObjContent())){
                    scheduledThreadSwitch = true;
                    AppThread.Instance.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            pausebt.setText("暂停");
                        }
                    });
                }
                // A reply lost with the connection would otherwise leave the flag false and stop
                // every later tick from sending.
                isthisDataGeted = true; //重置
            }
        });

        Log.d(TAG, "initMsgRec");
    }



    /**
     * 定时更新内存
     */
    public void startUpdateMemInfo(EventInfo eventInfo){
        // Any other content type is ignored.
        if (eventInfo.getObjContent() instanceof ProcessInfo){
            ProcessInfo processInfo = (ProcessInfo) eventInfo.getObjContent();
            // Choosing a different process clears the wait so it is polled on the next tick
            // instead of waiting for the old reply.
            if (!Objects.equals(pName, processInfo.getName())){
                isthisDataGeted = true;
            }
            pName = processInfo.getName();
            pId = processInfo.getId();

            AppThread.Instance.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    processinfofield.setText(pName);
                }
            });



            // Unlocked check first; the locked re-check below stops two concurrent events from
            // each scheduling a task.
            if (isScheduledThreadRunning){
                return;
            }else {
                synchronized (getClass()){
                    // Set before scheduling, so later ProcessInfo events only swap pName and pId and
                    // the one task picks them up.
                    if (isScheduledThreadRunning) {
                        return;
                    }
                    isScheduledThreadRunning = true;
                    // Starts with no delay; refreshTime is read once here, so changing it later
                    // does not alter the running task's period.
                    AppThread.Instance.getScheduledThreadPool().scheduleAtFixedRate(new Runnable(){

                        @Override
                        public void run() {
                            // When off, the task keeps ticking but does nothing, so resuming needs
                            // no rescheduling.
                            if (!scheduledThreadSwitch){
                                //开关关闭 停止获取内存
                                Log.e(TAG, "定时线程开关关闭，  dscheduledThreadSwitch :"+scheduledThreadSwitch);
                                return;
                            }

                            if (isthisDataGeted){
                                // 命令执行
                                RmiClient.runCmd("dumpsys meminfo  " + pName, new IShellCallback() {
                                    @Override
                                    public void cmdOutput(String input, String output) {

                                        isthisDataGeted = true;
                                        Log.w(TAG,"dumpsysmeminfo"+" output:" + output);

                                        //更新内存实时数据
                                        ChartXYData chartXYData = (ChartXYData) JsonTool.Instance.toJavaObj(output,ChartXYData.class);
                                        updateCharts(chartXYData);
                                    }
                                });

                                // 等待本次数据返回后再执行下一次命令
                                isthisDataGeted = false;
                            }else {
                                // With an 800 ms period and a reply taking 2000 ms, the ticks at
                                // 800 and 1600 skip here and the tick at 2400 sends again.
                                Log.w(TAG,"dumpsys meminfo  " + pName + " 数据还未获取到，继续等待数据，跳过本次命令.....");
                            }
                        }
                    },0l,refreshTime, TimeUnit.MILLISECONDS);
                }
            }


        }
    }


    /**
     * 更新dumpsys 内存表格数据
     */
    public void updateCharts(ChartXYData chartXYData) {

        // Values are copied into finals before the hop to the UI thread, which the runnable needs.
        final String yDataStr  = chartXYData.getyData();
        final String xDataStr = chartXYData.getxData();
        final float totalMem = chartXYData.getTotalMem();
        AppThread.Instance.runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (win != null) {
                    // A total of zero is treated as a failed read: the label shows an error and
                    // the chart keeps its old data.
                    if (totalMem == 0){
                        labelinfo1.setText("获取内存数据异常！");
                        return;
                    }
                    //调用js脚本中的refresh()方法
                    win.call("refresh", yDataStr,xDataStr,0);
                    labelinfo1.setText("当前总内存: " + totalMem + " M");
                }
            }
        });
    }

    /**
     * [按钮 ] 线程数点击，暂无处理
     */
    @FXML
    public void onThreadCountClick(){
    }


    /**
     * 执行命令busybox ps ,并解析 记录数量
     * @param pid
     */
    public void updateThreadInfo(String pid){
        // The ps-tree command for the pid is parsed into a count string, which is shown in the
        // second label on the UI thread.
        RmiClient.runCmd(Cmd_Busybox_PsTree.CMD+pid, new IShellCallback() {
            @Override
            public void cmdOutput(String input, String output) {
                final String total = Cmd_Busybox_PsTree.Instance.parseAll(output);
                AppThread.Instance.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        labelinfo2.setText("当前总线程数: " +  total);
                    }
                });

            }
        });
    }


}
