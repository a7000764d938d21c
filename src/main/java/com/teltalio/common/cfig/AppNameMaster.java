/*
 * Loads its table once, when the constant is first used, through PropertyMaster.load; getProp
 * gives an empty string for a package that is not listed.
 */
package com.teltalio.common.cfig;

import java.util.Properties;
import java.util.Set;

/**
 * App names of well-known packages, from appname.properties beside this class.
 */
public enum AppNameMaster {
    Instance;

    private final Properties properties = PropertyMaster.load(AppNameMaster.class, "appname.properties");
    private final Set<String> allKey = properties.stringPropertyNames();

    public Set<String> getAllKey() {
        return allKey;
    }

    public String getProp(String packageName) {
        return properties.getProperty(packageName, "");
    }
}
