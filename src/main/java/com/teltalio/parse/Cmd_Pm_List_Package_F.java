/*
 * Parses "pm list packages -f" output into one element per line. Lines of the form
 * package:/path.apk=name become Pm_List_Package_F_DataBean entries with a location, a package name
 * and a display name looked up in AppNameMaster. Any other line, including a blank one, is kept as
 * the trimmed raw String, so the returned list mixes both types and callers must check each
 * element.
 */
package com.teltalio.parse;

import com.teltalio.common.cfig.AppNameMaster;

import java.util.ArrayList;

/**
 * pm list packages -f,列出全部apk程序包的安装路径与包名
 */

public enum Cmd_Pm_List_Package_F implements IDecoder {
    Instance;

    public static final String CMD = "pm list packages -f";

    private String linePrefix = "package:/";


    public ArrayList<Pm_List_Package_F_DataBean> parseAll(String allText) {
        // 无法解析的行以原始字符串保留在列表中
        ArrayList retList = new ArrayList<>();
        String separator = "\n";
        String[] dataAry = allText.split(separator);

        for (String line : dataAry) {
            retList.add(parserLine(line.trim()));
        }

        return retList;
    }

    private Object parserLine(String line) {
        if (line.startsWith(linePrefix) && line.contains("=")) {
            String validLine = line.substring(linePrefix.length());
            // Example: package:/data/app/x/base.apk=com.a.b loses its prefix to
            // data/app/x/base.apk=com.a.b and splits into data/app/x/base. and com.a.b. The
            // location is rebuilt as data/app/x/base.apk, without the leading slash. A line with
            // "apk=" twice fails the length check and stays raw.
            String[] dataAry = validLine.split("apk=");
            if (dataAry.length == 2) {
                //package:/data/app/com.xxx.yyy.zzz.ssss-tnOgH09wnNVExORnLkif8A==/base.apk=com.xxx.yyy.zzz.ssss
                Pm_List_Package_F_DataBean dataBean = new Pm_List_Package_F_DataBean();
                dataBean.setInstalledLocation(dataAry[0] + "apk");
                dataBean.setPackageName(dataAry[1]);

                //判断是否存在
                if (AppNameMaster.Instance.getAllKey().contains(dataAry[1])) {
                    dataBean.setApkName(AppNameMaster.Instance.getProp(dataAry[1]));
                } else {
                    dataBean.setApkName("");
                }
                return dataBean;
            }
        }

        return line;
    }


    /**
     * A non-static inner class, so each bean is tied to the enum instance that creates it.
     */
    public class Pm_List_Package_F_DataBean {
        private String installedLocation = "";
        private String packageName = "";
        private String apkName = "";

        public String getInstalledLocation() {
            return installedLocation;
        }

        public void setInstalledLocation(String installedLocation) {
            this.installedLocation = installedLocation;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * Joins the display name and the package with two spaces; with no known display name the
         * result starts with those spaces.
         */
        public String getName() {
            return apkName + "  " + packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getApkName() {
            return apkName;
        }

        public void setApkName(String apkName) {
            this.apkName = apkName;
        }

        @Override
        public String toString() {
            return "Pm_List_Package_F_DataBean{" +
                    "installedLocation='" + installedLocation + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", apkName='" + apkName + '\'' +
                    '}';
        }

        public String toPureString() {
            return installedLocation + " " + packageName;
        }
    }


}
