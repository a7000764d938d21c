/*
 * Streams device log output from RmiClient into a text area on the log tab. Every tab selection
 * calls initLog, which registers logCallback once per connection; a disconnect clears isLogInit so
 * the next connect registers it again. The start message wires listeners on the filter controls,
 * and each control change sends the whole log configuration as JSON from a pool thread. Incoming
 * output is held in stringBuffer while the user has scrolled up, and is otherwise appended to the
 * area, with old text trimmed first.
 */
package com.teltalio.control;

import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.rmi.RmiClient;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ControllerPage7_Log {
	@FXML
    private TextArea LogArea;
	@FXML
    private TextField processIdField;
	@FXML
    private TextField keywordField;
    @FXML
    private TextField keywordHide;
	@FXML
    private ComboBox logLevelBox;
	@FXML
	CheckBox showLogBox;
	@FXML
	CheckBox autoCheckBox;

	/**
	 * Holds output that arrives while the user has scrolled up; it is prepended to the next output
	 * that arrives once scrolling is back at the bottom.
	 */
	private StringBuffer stringBuffer = new StringBuffer();


	private String TAG = "ControllerPage7";

	private boolean isInThisTab = false;//是否已经被用户选中
	
	private String configJson = "";//日志配置信息
	
	private boolean isLogInit = false;//是否初始化

	private String processId;//进程id过滤条件

	private String keyword;//日志过滤关键字

	private String logLevel;//对应的日志级别

	private String hideword;//隐藏关键字
	
	private boolean showLog = true;//是否显示日志

	private boolean autoCheck;//是否自动检测
	
	/**
	 * Base size for trimming: the cache is cleared above 20000 characters, and the area is trimmed
	 * above 10000, 20000 and 30000.
	 */
	private int LogMaxLength = 10 * 1000;//日志显示区域的字符长度上限基准

	private boolean isScrollingUp = false;//判断是否用滑块向上移动了

	public ControllerPage7_Log() {
		EventCenter.Instance.addEvent(ControllerMain.SELECT_INDEX , new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo eventInfo) {
				String content = (String) eventInfo.getObjContent();  //content是标识当前主界面选中的是哪个页面的标识。
				Log.d(TAG , "SELECT#INDEX:" + content);
				if("tab7".equals(content)) {
					isInThisTab = true;
				}else {
					isInThisTab = false;
				}
				// Runs on every tab selection, whichever tab was chosen; initLog returns at once
				// when a listener is already registered.
				initLog();
			}
		});
		
		EventCenter.Instance.addEvent(Constants.MsgAdbInitStatus , new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo eventInfo) {
				Log.d(TAG, "日志界面-监听adb状态变化的消息:" + eventInfo.getObjContent());
				if("deviceDisconnected".equals(eventInfo.getObjContent())) {
					// Clearing the flag lets the initLog call on the next deviceConnected message
					// register the listener again.
					isLogInit = false;
				}else if("deviceConnected".equals(eventInfo.getObjContent())){
					initLog();
				}
			}
		});
		
		EventCenter.Instance.addEvent(ControllerMain.TAG, new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo obj) {
				initUI();
			}
		});

	}

	private IShellCallback logCallback = new IShellCallback() {
		@Override
		public void cmdOutput(String input, String output) {
			// While scrolled up, output only goes into the cache; otherwise the cached text and
			// the new output are sent to the area together, and the cache is emptied.
			if (isScrollingUp) {
				//已经向上滑动了，就暂时不再更新显示，但可以先缓冲，提升用户体验
				addContentToCache(output);
			} else {
				//成功滑动到底部了
				String buffContent = stringBuffer.toString();
				// 清空缓存
				stringBuffer.delete(0, stringBuffer.length());

				// If another tab is selected, updateUI drops this text, and the cache has already
				// been emptied at this point.
				updateUI(buffContent+output);
			}
		}

	};

	private void initUI() {
		logLevelBox.setItems(FXCollections.observableArrayList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"));
		AppThread.Instance.runInUIThread(new Runnable() {
			@Override
			public void run() {
				logLevelBox.getSelectionModel().select(0);
			}
		});
		
		processIdField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				processId = newValue;
				reBuildConfigJson();
			}
		});
		
		//过滤关键字
		keywordField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				keyword = newValue;
				reBuildConfigJson();
			}
		});

        //隐藏关键字
        keywordHide.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                hideword = newValue;
                reBuildConfigJson();
            }
        });
		
		logLevelBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				logLevel = (String) newValue;
				reBuildConfigJson();
			}
		});
		
		showLogBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				showLog = newValue;
				reBuildConfigJson();
			}
		});
		
		autoCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				autoCheck = newValue;
				reBuildConfigJson();
			}
		});
		
		//当从向上移动模式切换为自动拉到最底部的模式
		LogArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Enter leaves scroll-hold mode and appends a newline; cached text shows up with
				// the next output that arrives.
				if(event.getCode() == KeyCode.ENTER) {
					isScrollingUp = false;
					updateUI("");
				}
			}
		});
		
		//实时检测是否发生了手动向上滑动，用于判断是否拉到底部的依据。
		LogArea.scrollTopProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				Log.d(TAG, "oldValue:"+oldValue + ",   newValue:" + newValue);
				// An upward move of more than 3 units sets hold mode, for example 120 to 100 (a
				// change of -20). Any other change, including a small upward move or a downward
				// one, clears it.
				if(newValue.floatValue() - oldValue.floatValue() < -3.0f) {//判断是否向上滑动了一定距离
					isScrollingUp = true;
				}else {
					isScrollingUp = false;
				}
			}
		});
	}
	
	/**
	 * Each change sends all six settings, with null text fields sent as "", and the RMI call runs
	 * on the fixed pool instead of the UI thread.
	 */
	private void reBuildConfigJson() {
		AppThread.Instance.getFixedThreadPool().submit(new Runnable() {//异步发送日志配置
			@Override
			public void run() {
				HashMap<String,Object> setMap = new HashMap();
				setMap.put("processId",processId==null?"":processId);
				setMap.put("keyword",keyword==null?"":keyword);
				setMap.put("logLevel",logLevel==null?"":logLevel);
				setMap.put("showLog",showLog);
				setMap.put("autoCheck",autoCheck);
                setMap.put("hideword",hideword==null?"":hideword);

				RmiClient.setLogConf(JsonTool.Instance.toJsonStr(setMap));
			}
		});
	}

	/**
	 * 初始化日志监听
	 */
	private synchronized void initLog() {
		Log.d(TAG,"init LogListen ..");
		if(isLogInit == true) {
			return;
		}
		
		// The flag takes setLogListen's result, so after a failed registration the next call tries
		// again.
		isLogInit = RmiClient.setLogListen(configJson, logCallback);
		Log.d(TAG,"init LogListen " + " success？ " + isLogInit);
	}

	private void addContentToCache(String content) {
		stringBuffer.append(content + "\n");
		// 缓存超过上限时清空，避免无限增长
		if (stringBuffer.length() > LogMaxLength * 2) {
			stringBuffer.delete(0, stringBuffer.length());
		}
	}

	private void updateUI(final String content) {
		// Output that arrives while another tab is selected is dropped.
		if (isInThisTab) {// 标签页发生切换就不再继续展示数据。
			AppThread.Instance.runInUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Above 30000 characters the area is cleared. Above 20000 the first 10000
						// are removed. Above 10000, as many leading characters as the new content
						// has are removed, capped at the area's length: at 15000 characters with a
						// 400-character batch, 400 are removed and 401 are appended.
						if (LogArea.getText().length() > LogMaxLength * 3) {
							LogArea.setText("");
						} else if (LogArea.getText().length() > LogMaxLength * 2) {
							LogArea.deleteText(0, LogMaxLength);
							Log.w(TAG, "LogArea current length：" + LogArea.getText().length() + ", clean  All !!!!!! ");
						} else if (LogArea.getText().length() > LogMaxLength) {
							// Never past the end: a held-back batch can be longer than the area.
							LogArea.deleteText(0, Math.min(content.length(), LogArea.getLength()));
						}
						LogArea.appendText(content + "\n");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
