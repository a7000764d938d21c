/*
 * Sets up adb on Windows in steps the caller drives: checking whether the where command finds adb,
 * copying adb.exe and its two DLLs from the classpath into a folder, and appending that folder to
 * the machine-wide Path with setx. Shell commands run through WinBatShell, and results come back
 * through its callback or a boolean return. The singleton keeps isAdbInstalled across calls.
 */
package com.teltalio.adbfile;

import com.teltalio.common.Log;
import com.teltalio.common.WinBatShell;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * adb环境，一键安装
 */
public enum AdbInstallTool {

    Instance;

    String TAG = "AdbInstallTool";

    /**
     * Only ever set to true here; a later check that finds nothing leaves an earlier true in
     * place.
     */
    public boolean isAdbInstalled = false;

    public interface ResultNotify{
        public void resultCallback(boolean isInstanlled);
    }
    public void checkIsInstanlled(ResultNotify resultNotify) {
        WinBatShell.Instance.runShellCmd("where adb", "", new IRemoteCallBackForClientProtocal() {

            @Override
            public String notifyMe(String msg, String content) throws RemoteException {
                Log.w(TAG, "checkIsInstanlled:" + msg + "  , " + content);
                // A missing or one-character reply counts as not found; otherwise the reply is
                // taken as a path and the file must exist.
                if (null == msg || msg.length() < 2) {

                    Log.w(TAG, "未找到 adb");
                } else {
                    File adb = new File(msg);
                    if (adb.exists()) {
                        isAdbInstalled = true;
                        Log.w(TAG, "isAdbInstalled:" + isAdbInstalled);
                    }
                }
                // The caller is notified on each shell reply, found or not, with the current flag.
                resultNotify.resultCallback(isAdbInstalled);


                return null;
            }
        });
    }

    /**
     * Looked up relative to this class's package, so the files must sit beside the class in the
     * jar.
     */
    private String adbFileArys[] = {"adb.exe", "AdbWinApi.dll", "AdbWinUsbApi.dll"};

    public boolean toInstallAdb(String aimFolder) {

        File file = new File(aimFolder);
        if (!file.exists()) {
            // The mkdirs result is not checked; a folder that can't be made shows up as an
            // exception when the first target file is opened.
            file.mkdirs();
        }
        Log.w(TAG, "InstallAdb All > " + aimFolder + ", folder exists? " + file.exists());


        try {


            for (int i = 0; i < adbFileArys.length; i++) {
                String name = adbFileArys[i];
                String des = aimFolder + File.separator + name;
                Log.w(TAG, "InstallAdb " + name + " > " + des);
                //从Jar包中复制文件
                InputStream resource = getClass().getResourceAsStream(name);

                // A missing resource is only logged; the read below then throws an IOException,
                // the catch returns false, and an empty target file is left behind.
                if (resource == null) {
                    Log.e(TAG, "InputStream NullPointerException !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                // Both streams are closed on every path, a failed read or write included.
                try (InputStream inputStream = new BufferedInputStream(resource);
                     FileOutputStream out = new FileOutputStream(des)) {
                    // A 1 MiB buffer copies each file in a few reads; files copied before a
                    // failure stay in place.
                    byte buffer[] = new byte[1024 * 1024];
                    int cnt;
                    while ((cnt = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, cnt);
                    }
                }


            }


            // true means all three files were copied.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;


        }
    }

    public void addtoEnv(String adbFolder) {

        String currentEnv = System.getenv("Path");
        Log.w(TAG, "Current sysEnv：" + currentEnv);
        // A plain substring test: the folder appearing anywhere in Path, even inside a longer
        // entry, counts as present.
        if (currentEnv.contains(adbFolder)) {
            Log.w(TAG, "already addtoEnv：" + adbFolder);

            return;
        }
        // The new value is the current Path, a ';' if it lacks one at the end, then the folder and
        // ';', in quotes so that spaces keep it one argument. /m writes the machine-wide variable,
        // which needs administrator rights, and the running process's own Path stays unchanged.
        String setAdbToEnvCmd ="setx  /m Path \""+ currentEnv + (currentEnv.endsWith(";") ? "" : ";") + adbFolder + ";\"";

        Log.w(TAG, "addtoEnv, exce:> " + setAdbToEnvCmd);
        // The reply is only logged; whether setx succeeded is not reported to the caller.
        WinBatShell.Instance.runShellCmd(setAdbToEnvCmd, "", new IRemoteCallBackForClientProtocal() {

            @Override
            public String notifyMe(String msg, String content) throws RemoteException {
                Log.w(TAG, "addtoEnv, result:> " + msg + "," + content);
                return null;
            }
        });

    }
}
