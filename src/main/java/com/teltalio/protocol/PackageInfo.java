/*
 * Holds three strings for one package, all fixed at construction and never changed afterwards.
 */
package com.teltalio.protocol;

public class PackageInfo {
    private String packagename;
    private String installlocation;
    private String apkName;

    /**
     * The arguments are stored as given and not checked, so a null field prints as null in
     * toString.
     */
    public PackageInfo(String packagename, String installlocation, String apkName) {
        this.packagename = packagename;
        this.installlocation = installlocation;
        this.apkName = apkName;
    }

    public String getPackagename() {
        return packagename;
    }

    public String getInstalllocation() {
        return installlocation;
    }

    public String getApkName() {
        return apkName;
    }

    @Override
    public String toString() {
        // Prints each field quoted after its own name, so an empty value shows as two quotes
        // rather than vanishing.
        return "PackageInfo{packagename='" + packagename + "', installlocation='" + installlocation + "', apkName='" + apkName + "'}";
    }
}
