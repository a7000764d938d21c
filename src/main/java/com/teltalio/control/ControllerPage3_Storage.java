/*
 * Browses the device file system in two tables: the left lists two roots, and the right lists the
 * entries of the current folder parsed from ls output. The constructor only registers for the
 * ControllerMain.TAG event; after Main.STARTTAG it waits 2 s, then binds the columns and selects
 * the first root, which lists "/". A single click records the clicked row's index for its folder.
 * A double click opens a folder or symlink target, or goes up a level. showFolderList empties the
 * right table, runs ls over RmiClient and adds the parsed rows on the UI thread.
 */
package com.teltalio.control;

import com.teltalio.Main;
import com.teltalio.adbtool.IShellCallback;
import com.teltalio.common.AppThread;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_Ls;
import com.teltalio.protocol.DeviceFileProp;
import com.teltalio.protocol.EventCenter;
import com.teltalio.protocol.EventInfo;
import com.teltalio.protocol.StorageClassify;
import com.teltalio.rmi.RmiClient;

import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;

public class ControllerPage3_Storage {
	@FXML
	TableColumn classifyColumn, nameColumn, permissionColumn, dataColumn, sizeColumn;
	@FXML
	TableView mStorageTableview, mFileListTableview;
	private final ObservableList<StorageClassify> typeData = FXCollections.observableArrayList();
	/**
	 * Backs the file table and is refilled on each showFolderList call.
	 */
	private final ObservableList<DeviceFileProp> deviceFIleData = FXCollections.observableArrayList();

	/**
	 * Maps a folder location to the row index last single-clicked in it.
	 */
	private HashMap<String, Integer> deviceFileClickedItem = new HashMap<String, Integer>();
	private String TAG = ControllerPage3_Storage.class.getSimpleName();

	public ControllerPage3_Storage() {
		// Fields injected by FXML are not yet set during construction, so binding waits for the
		// start event.
		initMsg();
	}

	private void initMsg() {
		EventCenter.Instance.addEvent(ControllerMain.TAG, new EventCenter.EventDispenser() {
			@Override
			public void handle(EventInfo obj) {
				final String content = (String) obj.getObjContent();
				Log.w(TAG, "监听到初始化消息：" + content);
				try {
					// The 2 s pause blocks the thread that delivered the event, before any UI work
					// is queued.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						if (Main.STARTTAG.equals(content)) {
							setDataBind();
						}
					}
				});
			}
		});
	}

	private void setDataBind() {

		// PropertyValueFactory reads each cell through the bean getter with the given name, e.g.
		// getClassifyname.
		classifyColumn.setCellValueFactory(new PropertyValueFactory<StorageClassify, String>("classifyname"));
		mStorageTableview.setItems(typeData);

		nameColumn.setCellValueFactory(new PropertyValueFactory<DeviceFileProp, String>("name"));
		permissionColumn.setCellValueFactory(new PropertyValueFactory<DeviceFileProp, String>("permission"));
		dataColumn.setCellValueFactory(new PropertyValueFactory<DeviceFileProp, String>("data"));
		sizeColumn.setCellValueFactory(new PropertyValueFactory<DeviceFileProp, String>("size"));
		mFileListTableview.setItems(deviceFIleData);

		typeData.add(new StorageClassify("根目录"));
		typeData.add(new StorageClassify("内部存储"));
		mStorageTableview.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<StorageClassify>() {

					@Override
					public void changed(ObservableValue<? extends StorageClassify> observable, StorageClassify oldValue,
							StorageClassify newValue) {
						StorageClassify classify = observable.getValue();
						Log.w(TAG, "mStorageTableview,oldValue:" + oldValue + "  newValue:" + newValue + "  classify:"
								+ classify.getClassifyname());
						// The two case labels must match the names added above to trigger a
						// listing.
						switch (classify.getClassifyname()) {
						case "根目录":
							showFolderList("/");
							break;
						case "内部存储":
							showFolderList("/sdcard/");
							break;
						}

					}
				});

		// Click handlers run on the UI thread, which alone reads the selection, the table's list and
		// the remembered rows.
		mFileListTableview.setOnMouseClicked(event -> setDeviceFileClickMonitor(event));
		// Selecting row 0 fires the listener, which lists "/".
		mStorageTableview.getSelectionModel().select(0);
	}

	private void setDeviceFileClickMonitor(MouseEvent event) {
		if (event.getClickCount() == 1) {
			// 鼠标单击
			Object item = mFileListTableview.getSelectionModel().getSelectedItem();
			int index = mFileListTableview.getSelectionModel().getFocusedIndex();
			if (item instanceof DeviceFileProp) {
				DeviceFileProp deviceFileProp = (DeviceFileProp) item;
				// The 返回上一级 row is not remembered, as it is not a real entry.
				if (!"返回上一级".equals(deviceFileProp.getName())) {
					deviceFileClickedItem.put(deviceFileProp.getLocation(), index);
				}
				Log.d(TAG, "单机->行：" + index + "   " + deviceFileProp.toString());
			}
		} else if (event.getClickCount() == 2) {
			// 鼠标双击
			Object item = mFileListTableview.getSelectionModel().getSelectedItem();
			if (item instanceof DeviceFileProp) {
				DeviceFileProp deviceFileProp = (DeviceFileProp) item;
				Log.d(TAG, "双击->行数据:" + deviceFileProp.toString());
				if ("返回上一级".equals(deviceFileProp.getName())) {
					Log.d(TAG, "返回上一级:" + deviceFileProp.getLocation());
					// Up navigation drops the last path segment: "/sdcard/Download" splits to ["",
					// "sdcard", "Download"], builds "///sdcard/", and showFolderList collapses
					// that to "/sdcard/".
					String[] ary = deviceFileProp.getLocation().split("/");
					StringBuffer stringBuffer = new StringBuffer("");
					if (ary.length >= 2) {
						for (int i = 0; i < ary.length - 1; i++) {
							stringBuffer.append("/");
							stringBuffer.append(ary[i] + "/");
						}
						showFolderList(stringBuffer.toString());
					} else if (ary.length == 1) {
						showFolderList("/");
					}
				} else if (deviceFileProp.getPermission().contains("d")) {// 文件夹
					showFolderList(deviceFileProp.getLocation() + "/" + deviceFileProp.getName());
				} else if (deviceFileProp.getPermission().contains("l")) {// 软连接
					// The sdcard link at the root opens "/sdcard/"; every other link opens its
					// target name.
					if ("sdcard".equals(deviceFileProp.getName()) && "/".equals(deviceFileProp.getLocation())) {
						showFolderList("/sdcard/");
					} else {
						showFolderList(deviceFileProp.getLinkName());
					}
				}
			}
		}
	}

	private void showFolderList(String folder) {
		Log.d(TAG, "folder:" + folder);
		// The table is emptied at once, and new rows appear only when the ls callback runs.
		deviceFIleData.clear();
		// Collapses repeated slashes, e.g. "////a" becomes "//a" and then "/a".
		folder = folder.replaceAll("///", "/");
		folder = folder.replaceAll("//", "/");
		String finalFolder = folder;
		Log.d(TAG, "finalFolder:" + finalFolder);
		// escape single quotes so the path stays one shell argument
		RmiClient.runCmd(Cmd_Ls.CMD + " '" + folder.replace("'", "'\\''") + "'", new IShellCallback() {
			@Override
			public void cmdOutput(String input, String output) {
				List<DeviceFileProp> deviceFilePropList = Cmd_Ls.Instance.parseAll(finalFolder, output);
				AppThread.Instance.runInUIThread(new Runnable() {
					@Override
					public void run() {
						deviceFIleData.addAll(deviceFilePropList);
					}
				});
				// The first parsed row's location identifies which remembered click index to look
				// up.
				String location = deviceFilePropList.get(0).getLocation();
				afreshCleckedItem(location);
			}
		});
	}

	/**
	 * Runs on the UI thread, looks up the remembered row index for location and logs it.
	 */
	private void afreshCleckedItem(String location) {
		AppThread.Instance.runInUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (deviceFileClickedItem.containsKey(location)) {
						int index = deviceFileClickedItem.get(location);
						Log.w(TAG, "afreshCleckedItem:" + location + ",index:" + index);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
