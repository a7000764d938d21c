/*
 * Shows details for one Android app and runs commands against it on a connected device. A
 * PackageInfo event posted to EventCenter under TAG starts three shell queries through RmiClient:
 * process list, installed size and version. Each result is parsed on the callback and appended to
 * bigArea on the UI thread. The buttons open the app, start a typed activity or service, or
 * uninstall after confirmation. APK installs come from the file chooser or a drop on bigArea, and
 * both go through preToInstallApk, whose isInstalling flag makes apkFileCheck reject new drops.
 * initP2Right must run once the FXML fields are injected.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_Du;
import com.teltalio.parse.Cmd_Dumpsys_Cpuinfo;
import com.teltalio.parse.Cmd_Monkey_P;
import com.teltalio.parse.Cmd_Pm_Dump;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.PackageInfo;
import com.teltalio.rmi.RmiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

public class ControllerPage2_App_Right {

	/**
	 * Key under which initAdbMsgP2Right registers with EventCenter, so a publisher must use this
	 * exact string to reach this pane.
	 */
	public static String TAG="ControllerPage2Right";
	
	@FXML
	public Button uninstallBt, btstartBootCompont, onActionOpen;

	@FXML
	public TextField appinfofield, tfcomponentName;

	@FXML
	public TextArea bigArea;
	@FXML
	public CheckBox cBoxisActivity, cBoxisService;

	/**
	 * Last package received from EventCenter; open and uninstall refuse to act while it is null or
	 * its name is empty.
	 */
	public PackageInfo packageInfo;
	/**
	 * Path last passed to preToInstallApk, reused as the chooser's start folder; with the initial
	 * "" the parent is null, so the chooser gets no initial directory.
	 */
	public String installingApkPath = "";
	/**
	 * Set before the install dialog opens and cleared on cancel or after the install callback, so
	 * drops during confirmation or install are refused.
	 */
	private boolean isInstalling = false;
	
	public void initP2Right() {
		setFileDrag();
		initAdbMsgP2Right();
	}


	/**
	 * Content that is not a PackageInfo is logged and otherwise ignored.
	 */
	public void initAdbMsgP2Right() {
		EventCenter.Instance.addEvent(TAG, new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo obj) {
				System.gc();
				Log.w(TAG, "收到数据：  " + obj.getObjContent());
				if (obj.getObjContent() instanceof PackageInfo) {
					packageInfo = (PackageInfo) obj.getObjContent();
					showRuningInfo(packageInfo.getPackagename());
					AppThread.Instance.runInUIThread(new Runnable() {
						@Override
						public void run() {
							appinfofield.setText(packageInfo.getPackagename());
							// setText clears earlier details; the location line starts the area
							// and size, version and process lines are appended after it.
							bigArea.setText("\n位置：" +packageInfo.getInstalllocation());
							getSize(packageInfo.getInstalllocation());
							getVersion(packageInfo.getPackagename());
						}
					});
				}
			}

		});
	}
	
	/**
	 * Process lines built by the latest cpuinfo callback; reset on each call and read by the UI
	 * runnable that appends them.
	 */
	String pcocessTxtInfo="";
	private void showRuningInfo(String pkgName){
		Log.w(TAG, "showRuningInfo() called with: pkgName = [" + pkgName + "]");
		pcocessTxtInfo="";
		RmiClient.runCmd(Cmd_Dumpsys_Cpuinfo.CMD, new IShellCallback() {
			@Override
			public void cmdOutput(String input, String output) {
				// Keeps every parsed process whose name contains pkgName, so pkg com.a with pids
				// 100 com.a and 101 com.a:push gives "\n\n进程ID:100  com.a\n进程ID:101  com.a:push";
				// with no match nothing visible is appended.
				ArrayList list = Cmd_Dumpsys_Cpuinfo.Instance.parseAll(output);
				for(Object obj:list){
					if (obj instanceof Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean){
						Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean processBean = (Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean) obj;
						// The +"" turns a null process name into "null" so contains() cannot
						// throw.
						if((processBean.getProcessName()+"").contains(pkgName)){
							if(pcocessTxtInfo==""){
								pcocessTxtInfo="\n";
							}
							pcocessTxtInfo = pcocessTxtInfo+"\n进程ID:" + processBean.getPid()+"  "+processBean.getProcessName();
						}
					}
				}
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						bigArea.appendText(pcocessTxtInfo);
					}
				});
			}
		});

	}

	public void getSize(String apkPath) {
		// The path is single-quoted and each embedded ' becomes '\'' (close, escaped quote,
		// reopen), so /data/a'b is sent as '/data/a'\''b'; a null path becomes the text "null".
		RmiClient.runCmd(Cmd_Du.CMD + "'" + String.valueOf(apkPath).replace("'", "'\\''") + "'", new IShellCallback() {
			@Override
			public void cmdOutput(String input, String output) {
				String size = Cmd_Du.Instance.parseAll(output);
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						bigArea.appendText(size);
					}
				});
			}
		});
	}

	public void getVersion(String packageName) {
		RmiClient.runCmd(Cmd_Pm_Dump.Instance.getCMD(packageName), new IShellCallback() {
			@Override
			public void cmdOutput(String input, String output) {
				// Version text is parsed for this package name and shown after a blank line.
				String version = Cmd_Pm_Dump.parseAll(packageName, output);
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						bigArea.appendText("\n");
						bigArea.appendText("\n");
						bigArea.appendText(version);
					}
				});
			}
		});
	}

	@FXML
	public void onActionOpen() {
		if (packageInfo == null || packageInfo.getPackagename() == null || packageInfo.getPackagename().length() == 0) {
			appinfofield.setText("未选中应用");
			return;
		}
		// The command's output is ignored; only a status message replaces the package name in
		// appinfofield.
		RmiClient.runCmd(Cmd_Monkey_P.Instance.getCMD(packageInfo.getPackagename()), new IShellCallback() {
			@Override
			public void cmdOutput(String input, String output) {
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						appinfofield.setText("已执行打开操作");
					}
				});
			}
		});

	}

	@FXML
	public void onActionBtstartBootCompont() {
		String componentName = tfcomponentName.getCharacters().toString();
		if (null == componentName || "".equals(componentName)) {
			bigArea.appendText("\n请输入Activity名，例如浏览器是：com.android.browser/.BrowserActivity");
		} else {
			boolean isActivity = cBoxisActivity.isSelected();
			boolean isService = cBoxisService.isSelected();
			String tip = "";
			// No box checked sends plain am start with a "默认 " prefix in the echo; the service box
			// switches to am startservice.
			if (!isActivity && !isService) {
				tip = "默认 ";
			}
			String cmdSel = "am start -n ";
			if (isService) {
				cmdSel = "am startservice -n ";
			}
			bigArea.appendText( "\n"+tip+cmdSel + componentName);
			// Disabled until the callback re-enables it, so a second launch cannot overlap the
			// first.
			btstartBootCompont.setDisable(true);
			RmiClient.runCmd(cmdSel + componentName, new IShellCallback() {
				@Override
				public void cmdOutput(String input, String output) {
					// A name without "/" is not in package/class form, so the device output is
					// replaced by a hint; the command still runs.
					final String shown = componentName.contains("/") ? output : "请确定输入的组件名是否正确!!!";
					AppThread.Instance.runInUIThread(new Runnable() {
						@Override
						public void run() {
							bigArea.appendText( "-> 执行完毕!\n" + shown);
							btstartBootCompont.setDisable(false);
						}
					});
				}
			});
		}
	}

	@FXML
	public void onActioncBoxisActivity() {
		doBoxSwitch("BoxActivity");
	}

	@FXML
	public void onActioncBoxisService() {
		doBoxSwitch("BoxService");
	}

	/**
	 * Checking one box clears the other; unchecking leaves both off, which selects the default am
	 * start.
	 */
	private void doBoxSwitch(String from){
		boolean isActivity = cBoxisActivity.isSelected();
		boolean isService = cBoxisService.isSelected();
		Log.w(TAG, from + " clicked,isActivity:" + isActivity + ",isService:" + isService);
		switch (from) {
			case "BoxActivity":
				if (isActivity) {
					cBoxisService.setSelected(false);
				}
				break;
			case "BoxService":
				if (isService) {
					cBoxisActivity.setSelected(false);
				}
				break;
		}
	}

	@FXML
	public void onActionUninstall() {
		if (packageInfo == null || packageInfo.getPackagename() == null || packageInfo.getPackagename().length() == 0) {
			appinfofield.setText("未选中应用");
			return;
		}

		// Only a true answer from Main.simpleAlert goes on to uninstall.
		boolean isOK = Main.simpleAlert("是否卸载 "+ packageInfo.getPackagename(), "注： 1,卸载须慎重.\n\t2,部分系统级App由于权限原因无法卸载.", bigArea.getScene().getWindow());
		if (isOK){
			appinfofield.setText("已执行卸载操作");
			RmiClient.unInstallApp(packageInfo.getPackagename(), new IShellCallback() {
				@Override
				public void cmdOutput(String input, String output) {
					Log.w(TAG,"input:"+input+"  ,output:"+output+"  "+Thread.currentThread().getName());
					AppThread.Instance.runInUIThread(new Runnable() {
						@Override
						public void run() {
							// output+"" makes a null output read as "null", which is reported as
							// 成功; any other text is shown as returned.
							bigArea.appendText("\n卸载结果: "+ ("null".equals(output+"") ? "成功" : output));
						}
					});
				}
			});
		}
	}

	@FXML
	public void onActionToInstallApk(){
		// Without an adb connection no dialog opens.
		if(!RmiClient.isAdbConnected()){
			appinfofield.setText("设备未连接...");
			return;
		}
		FileChooser chooser = new FileChooser();
		chooser.setTitle("选择并按照应用");
		chooser.setInitialDirectory( new File(installingApkPath).getParentFile());
		// Two filters because the chooser's pattern match may be case-sensitive for .apk and .APK.
		chooser.getExtensionFilters().addAll( new FileChooser.ExtensionFilter("APK", "*.apk"), new FileChooser.ExtensionFilter("APK", "*.APK"));
		File selectFile = chooser.showOpenDialog(bigArea.getScene().getWindow());
		if (selectFile == null){
			bigArea.setText("没有选择文件...");
		}
		else{
			bigArea.setText("选中文件... \n"+selectFile.getPath());
			preToInstallApk(selectFile.getPath());
		}
	}

	public void preToInstallApk(String path){
		installingApkPath = path;
		// Set before the dialog so drops arriving while the user decides are rejected by
		// apkFileCheck.
		isInstalling = true;
		bigArea.appendText("\n准备安装...");
		boolean isOK = Main.simpleAlert("是否安装 " + path, "注：安装过程中请勿拔动USB线.", bigArea.getScene().getWindow());
		if (isOK){
			bigArea.appendText("\n正在安装...");
			RmiClient.installApp(path, new IShellCallback() {
				@Override
				public void cmdOutput(String input, String output) {
					AppThread.Instance.runInUIThread(new Runnable() {
						@Override
						public void run() {
							bigArea.appendText("\n安装结果:"+output);
						}
					});
					try {
						// The flag clears on the callback thread 500 ms after the result is queued
						// for display; an interrupt skips the reset and leaves it true.
						Thread.sleep(500);
						isInstalling = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			isInstalling = false;
			bigArea.appendText("\n取消");
		}
	}

	/**
	 * Null or empty drop lists are ignored, an active install or a drop of several files is
	 * reported and stops, and a single file must end in apk (any case) and be at least 10 bytes.
	 */
	public void apkFileCheck(List<File> filelist) {
		if (filelist == null ||filelist.size() == 0){
			return;
		}
		if (isInstalling){
			bigArea.setText("\napk正在安装...\n"+installingApkPath);
			return ;
		}
		if (filelist.size() == 1) {
			bigArea.setText("安装apk只需拖拽一个apk文件到这里\n");
			File file = filelist.get(0);
			if (!file.getAbsolutePath().toLowerCase().endsWith("apk")) {
				bigArea.appendText("\n非apk文件，请只拖拽一个apk文件");
				return;
			}
			if(file.length()<10){
				bigArea.appendText("\n文件太小不合规");
				return;
			}
			// Size shown in MiB: 5,242,880 bytes gives 5.0 M.
			bigArea.appendText("\n路径：" + file.getAbsolutePath() + "\nApk大小：" + file.length()/1024f/1024f + " M");
			if (isInstalling){
				return;
			}
			else {
				preToInstallApk(file.getAbsolutePath());
			}
		}
		else {
			bigArea.setText("\n检测到多个拖拽文件，请只拖拽一个apk文件");
		}
	}

	public void setFileDrag() {
		// Drag-over only accepts files; the check runs once, on drop, so hovering offers no install.
		bigArea.setOnDragOver(new EventHandler<DragEvent>() {
			public void handle(DragEvent event) {
				Dragboard dragboard = event.getDragboard();
				if (dragboard.hasFiles()) {
					Log.d(TAG, "dragHbox setOnDragOver:" + dragboard.getFiles().toString());
					if (event.getDragboard().hasFiles())
						event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					event.consume();
				}
			}
		});
		bigArea.setOnDragDropped(new EventHandler<DragEvent>() {
			public void handle(DragEvent event) {
				List<File> filelist = event.getDragboard().getFiles();
				// The drop is marked complete before validation, so the source sees success even
				// when the file is rejected.
				event.setDropCompleted(true);
				event.consume();
				apkFileCheck(filelist);
			}
		});
	}

}
