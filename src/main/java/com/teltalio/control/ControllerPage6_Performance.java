/*
 * Runs a top-style command on the connected device through RmiClient about once a second while
 * this tab is shown, and fills a table with the returned per-process rows and a text area with the
 * header summary. The constructor registers three EventCenter listeners. A start message binds the
 * table columns, selecting "tab6" starts the single scheduled task, and adb status messages pause
 * or resume it. Each tick sends at most one request: isthisDataGeted is cleared before the call
 * and set again only by the reply callback or by a reconnect. The pause, save, filter, thread and
 * root-user handlers change topControlParas and serialise it into parasStr, which the next request
 * carries.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.common.TimeHelp;
import com.teltalio.parse.Cmd_Top;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.FullTopData;
import com.teltalio.protocol.SingleTopDataClassify;
import com.teltalio.protocol.TopControlParas;
import com.teltalio.rmi.RmiClient;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

/**
 *性能tab页
 */
public class ControllerPage6_Performance {

	String TAG = ControllerPage6_Performance.class.getSimpleName();
	
	@FXML
	TableColumn numColumn;
	@FXML
	TableColumn pidColumn;
	@FXML
	TableColumn userColumn;
	@FXML
	TableColumn argsColumn;
	@FXML
	TableColumn realCpuColumn;
	@FXML
	TableColumn resColumn;
	@FXML
	TableColumn threadNameColumn;
	@FXML
	TableView DataRetTableview;
	
	@FXML
	TextArea memInfoArea;
	@FXML
	TextField filterfield;
	@FXML
	Button pausebt;
	@FXML
	Button savaDatabt;
	@FXML
	Label showThreadLabel;
	@FXML
	Label showRootUserLabel;
	
	@FXML
	Label showTopTip;
	

	
	private boolean isInThisTab = false;//标记是否位于当前页面。

	private ScheduledFuture<?> topTask = null;//唯一的定时请求任务，首次选中本页时创建
	
	/**
	 * Stays empty until the help command's output has been parsed; the tick's length > 1 test uses
	 * that to decide whether the help command must run first.
	 */
	private String chosedCmd = "";//实际执行的top命令
	private String chosed_H = "";//显示线程时的cmd命令
	private String chosed_Ori = "";//不显示线程时的cmd命令
	
	private boolean isBtPaused = false;//是否暂停
	private volatile boolean isthisDataGeted = true;//上一次数据是否获取到，避免重复执行，造成不必要的消耗，甚至内存溢出等异常。
	
	private  volatile boolean isAdbOk = true;//标志adb的状态是否OK，方便尽早停止一些操作
	
	/**
	 * Written on the UI thread by buildParas and read on the pool thread by runTopCmd, so a
	 * settings change reaches the next request that is sent.
	 */
	private volatile String parasStr = "";//控制发送给服务端的参数
	
	/**
	 * Holds the filter, save, thread and root-user settings; only its JSON form in parasStr is
	 * sent to the server.
	 */
	private TopControlParas topControlParas = new TopControlParas();

	
	private boolean showThread = false;//是否显示线程
	private boolean showRootUser = false;//是否显示root用户
	
	
	private volatile long startSaveFileTime = 0;//保存文件的起始时间
	
	/**
	 * Stays null until the first reply that reports a save path; after saving stops it keeps the
	 * last path and elapsed time, so the tip switches to the "already saved" wording.
	 */
	private String showTopContent = null;//显示保存文件
	private String unSupportThreadTag = "不支持线程 -H 参数";
	
	/**
	 * Observable 可观测数据列表
	 */
	private final ObservableList<SingleTopDataClassify> typeData = FXCollections.observableArrayList();

	
	public ControllerPage6_Performance() {
		//在非ui主线程上注册事件监听者。
		EventCenter.Instance.addEvent(ControllerMain.TAG , new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo obj) {
				final String content = (String) obj.getObjContent();
				Log.w(TAG , "监听到初始化消息：" + content);
				// The handler sleeps 2000 ms on the dispatching thread, then posts bindData to the
				// UI thread, which runs only when the message content equals Main.STARTTAG.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						if(Main.STARTTAG.equals(content)) {
							bindData();
						}
					}
				});
			}
		});
		
		//在主界面点选到当前这个界面的时候开始获取内存数据
		EventCenter.Instance.addEvent(ControllerMain.SELECT_INDEX , new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo obj) {
				String content = (String) obj.getObjContent();  //content是标识当前主界面选中的是哪个页面的标识。
				Log.d(TAG , "SELECT#INDEX:" +content);
				// Every selection of tab6 calls startGetDataFormRmiServer, which starts the one task
				// only the first time. Whenever the tab is not selected, every tick returns at once.
				if("tab6".equals(content)) {
					isInThisTab = true;
					startGetDataFormRmiServer();
				}else {
					isInThisTab = false;
				}
			}
		});
		

		EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus , new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo eventInfo) {
				Log.d(TAG, "内存详情界面-监听adb状态变化的消息:" + eventInfo.getObjContent());
				if("deviceDisconnected".equals(eventInfo.getObjContent())) {
					// While this is false, every tick returns before sending anything.
					isAdbOk = false;
				}else if("deviceConnected".equals(eventInfo.getObjContent())){
					isAdbOk = true;
					isthisDataGeted = true;//adb出现异常的时候可能最后一次请求未能走到数据回调的地方，无法重置这个标志位，需要在此判断重置。避免内存详情界面无法显示内存数据。
				}
			}
		});
	}
	

	

	/**
	 * 将表格各列绑定到数据属性，并设置数据来源
	 */
	private void bindData() {
		this.numColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("numColumn"));
		this.pidColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("pidColumn"));
		this.userColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("userColumn"));
		this.argsColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("argsColumn"));
		this.threadNameColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("threadNameColumn"));
		this.realCpuColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("realCpuColumn"));
		this.resColumn.setCellValueFactory(new PropertyValueFactory<SingleTopDataClassify, String>("resColumn"));
		// 给TableView设置列表数据的来源
		DataRetTableview.setItems(typeData);
	}

	
	
	/**
	 * Runs a task every 1000 ms, starting at once, unless it is already running. Because of
	 * isthisDataGeted, a tick only sends a request after the previous reply has arrived.
	 */
	private synchronized void startGetDataFormRmiServer() {
		Log.w(TAG , "startGetDataFormRmiServer");
		if (topTask != null) {
			return;
		}
		// The task starts with no delay and repeats every 1000 ms on the shared scheduled pool;
		// the topTask check above keeps repeated tab selections from adding more tasks.
		topTask = AppThread.Instance.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				//标签页面已经切换，或者上一次数据未获取到,或者处于暂停状态,都直接返回，不再重复请求。
				if(!isInThisTab || !isthisDataGeted || !isAdbOk || isBtPaused) {
					return;
				}
				// Cleared before the request goes out, so later ticks skip until a reply callback
				// sets it again; if no reply ever comes, only a deviceConnected message resets it.
				isthisDataGeted = false;
				if(chosedCmd.length() > 1) {//说明已经选择过命令了
					runTopCmd();
				}else {
					//先确定使用什么cmd命令
					RmiClient.runCmd(Cmd_Top.Instance.CMDHELP, new IShellCallback() {
						@Override
						public void cmdOutput(String input, String output) {
							chosedCmd = Cmd_Top.Instance.choseWhichCmd(output);
							chosed_H = chosedCmd + Cmd_Top.Instance.chosed_ThreadPara;
							chosed_Ori = chosedCmd;
						
							//显示是否支持查看线程
							if(!Cmd_Top.Instance.isSupportThreadShow()) {//不支持线程显示
								AppThread.Instance.runInUIThread(new Runnable() {
									@Override
									public void run() {
										// onActionShowThread compares the label against this exact
										// text to ignore clicks on devices without thread support.
										showThreadLabel.setText(unSupportThreadTag);
									}
								});
							}

							// The first data request is made from inside this callback, so
							// isthisDataGeted stays false until that reply arrives.
							runTopCmd();
						}
					});
				}
			}
		},0 , 1000 , TimeUnit.MILLISECONDS);
		
	}
	
	
	private void runTopCmd() {
		// Sends the chosen command together with the current JSON parameters; the reply is a JSON
		// string parsed into FullTopData.
		RmiClient.runCmd(chosedCmd,parasStr , new IShellCallback() {
			@Override
			public void cmdOutput(String input, String output) {
				FullTopData fullTopData = (FullTopData) JsonTool.Instance.toJavaObj(output, FullTopData.class);
				// Set right after the reply is parsed, so the next tick can send again while the
				// table update still waits on the UI thread.
				isthisDataGeted = true;
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						updateAllData(fullTopData.getTopDataList());
					}
				});
				showTopHeadData(fullTopData.getHeadDataStr() ,  fullTopData.getSaveFilePath()); //内存使用情况  
			}
		});
	}
	
	
	

	

	/**
	 * Splits the header text into lines: for example "Mem: 100K used, 50K free" becomes "Mem", "
	 * 100K used" and " 50K free" on separate lines.
	 */
	private void showTopHeadData(final String content , final String filePath) {
		String replacedContent = content.replace(":", "\n");
		replacedContent = replacedContent.replace(",", "\n");
		final String finalContent = replacedContent;
		
		AppThread.Instance.runInUIThread(new Runnable() {
			@Override
			public void run() {
				memInfoArea.setText(finalContent);
				// A save path longer than one character means the server is still writing a file.
				// Elapsed time is counted from startSaveFileTime in whole seconds, so 65000 ms is
				// passed to TimeHelp as 65.
				if(filePath.length() > 1) {
					//表示正在保存文件
					long diffTime = System.currentTimeMillis() - startSaveFileTime;
					showTopContent = "" + filePath + "       " + TimeHelp.getDiffFormatTime(diffTime/1000);
					showTopTip.setText("正在保存数据到：" + showTopContent);
				}else {
					//表示当前未在保存文件
					if(showTopContent == null) {
						showTopTip.setText("");
					}else {
						showTopTip.setText("数据已经保存在：" + showTopContent);
					}
				}
			}
		});
		
	}

	
	
	/**
	 * 更新整个列表
	 * @param topDataList 
	 */
	private void updateAllData(List<SingleTopDataClassify> topDataList) {
		// Each reply replaces every row, and the bound TableView refreshes from this list.
		typeData.clear();
		typeData.addAll(topDataList);
	}

	
	/**
	 * 更新列表的一个单位数据
	 * @param topData 
	 */
	private void updateData(SingleTopDataClassify topData) {
		typeData.add(topData);
	}
	

	@FXML
	public void onActionPause() {
		// The toggle is driven by the button text. While paused, ticks return at once, but a
		// request that was already sent still updates the table.
		String showText = pausebt.getText();
		if("暂停".equals(showText)) {
			isBtPaused = true;
			pausebt.setText("开始");
		}else if("开始".equals(showText)) {
			isBtPaused = false;
			pausebt.setText("暂停");
		}
	}
	

	@FXML
	public void onActionSaveData() {
		
		// Saving starts only when the filter has at least two characters and the table is not
		// empty, and then only after the user confirms the dialog.
		if("保存数据".equals(savaDatabt.getText())) {
			String filterStr = filterfield.getCharacters().toString();
			if(filterStr.length() <= 1) {
				Main.simpleAlert("目前共" + typeData.size() + "行数据，请先输入过滤条件筛选进程！", "", filterfield.getScene().getWindow());
				return;
			}
			
			if(typeData.size() == 0) {
				Main.simpleAlert("无有效数据！", "", filterfield.getScene().getWindow());
				return;
			}
			boolean isOK = Main.simpleAlert("目前共" + typeData.size() + "行数据", "点击确定将开始保存数据", filterfield.getScene().getWindow());
			if(isOK) {
				//通过参数通知服务端开启保存数据文件的功能
				 startSaveFileTime = System.currentTimeMillis();
				 topControlParas.setSaveData(true);
				 buildParas();
				 savaDatabt.setText("停止保存");
				 savaDatabt.setTextFill(Color.RED);
				 filterfield.setEditable(false);//过滤条件不可以再修改，否则保存的文件无法展示ui上的内容
			}
		}else if("停止保存".equals(savaDatabt.getText())) {
			topControlParas.setSaveData(false);
			buildParas();
			savaDatabt.setText("保存数据");
			savaDatabt.setTextFill(Color.BLACK);
			filterfield.setEditable(true);//过滤条件可以再修改
		}
	}

	@FXML
	public void onKeyFilter() {
		// Each key event rebuilds the parameters from the whole current text of the filter field.
		refreshBtAction();
	}
	@FXML
	public void refreshBtAction() {
		String filterStr = filterfield.getCharacters().toString();
		topControlParas.setFilterStr(filterStr);
		buildParas();
	}
	
	@FXML
	public void onActionShowThread() {
		Log.w(TAG, "onActionShowThread：" + showThreadLabel.getText());
		// Keeps the command from switching on a device that cannot show threads.
		if(this.unSupportThreadTag.equals(showThreadLabel.getText())) {
			return;
		}
		showThread = !showThread;
		if(showThread) {
			// Before the first help reply both command strings are empty, so setting one here
			// empties chosedCmd, and the next tick runs the help command again.
			chosedCmd = chosed_H;
			showThreadLabel.setText("不显示线程");
			threadNameColumn.setVisible(true);
		}else {
			chosedCmd = chosed_Ori;
			showThreadLabel.setText("显示线程");
			threadNameColumn.setVisible(false);
		}
		topControlParas.setShowThread(showThread);
		buildParas();
	}
	
	@FXML
	public void onActionShowRootUser() {
		showRootUser = !showRootUser;
		if(showRootUser) {
			showRootUserLabel.setText("不显示root用户进程");
		}else {
			showRootUserLabel.setText("显示root用户进程");
		}
		topControlParas.setShowRootUser(showRootUser);
		buildParas();
	}
	
	
	
	/**
	 * Serialises every setting together, so each change sends the full current parameter set
	 * rather than just the field that changed.
	 */
	private void buildParas() {
		parasStr = JsonTool.Instance.toJsonStr(topControlParas);
		Log.w(TAG, "filterStr：" + parasStr);
	}
	

}
