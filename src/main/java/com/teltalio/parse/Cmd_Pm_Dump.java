/*
 * Builds the "pm dump" command for a package and condenses its output into a short text of version
 * lines followed by activity lines.
 */
package com.teltalio.parse;

import com.teltalio.common.Log;

public enum Cmd_Pm_Dump implements IDecoder {
    Instance;

    private String TAG = "Cmd_Pm_Dump";

    public static final String CMD = "pm dump ";

    public String getCMD(String packageName) {
        return CMD + packageName;
    }

    /**
     * Two passes over the same lines: the first keeps version and install-time lines and relabels
     * the install time, and the second, after two blank lines, keeps activity lines.
     */
    public static String parseAll(String packageName, String allText) {
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        String retStr = "";
        //获取版本信息
        for (String line : dataAry) {
            //versionCode=9 minSdk=28 targetSdk=28
            //versionName=3.0.29216
            //firstInstallTime=2022-05-18 13:54:34
            if (line.contains("versionCode") || line.contains("versionName") || line.contains("firstInstallTime")) {
                if (line.contains("firstInstallTime")) {
                    line = line.replaceAll("firstInstallTime", "安装时间");
                }
                retStr = retStr + line.trim() + "\n";
            }
        }
        //获取Activity
        retStr = retStr + "\n\n";
        for (String line : dataAry) {
            // Matches only components written relative to the package, e.g.
            // "com.android.settings/.MainActivity" for package com.android.settings; fully
            // qualified class names after the slash are not matched.
            if (line.contains(packageName + "/.") && line.toLowerCase().contains("activity")) {
                line = line.trim();//b8dd7292 com.android.settings/.MainActivity filter c6d103a
                retStr = retStr + line.trim() + "\n";
            }
        }

        return retStr;
    }


    private static boolean spliteCheck(String line){
        String[] strAry = line.split(" ");
        Log.d("spliteCheck","line:"+line+",after splite length:"+strAry.length);
        if(strAry.length==2){
          return   true;
        }
        return   false;
    }

}
