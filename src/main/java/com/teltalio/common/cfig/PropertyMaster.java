/*
 * Reads its file once, when the constant is first used, through load, which AppNameMaster also
 * uses; a key that is not in the file gives an empty string.
 */
package com.teltalio.common.cfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The program's own settings, from app.properties beside this class.
 */
public enum PropertyMaster {
    Instance;

    private final Properties properties = load(PropertyMaster.class, "app.properties");

    public String getProp(String key) {
        return properties.getProperty(key, "");
    }

    static Properties load(Class owner, String name) {
        Properties properties = new Properties();
        // The file is read as UTF-8 so non-ASCII values survive; a missing resource yields null,
        // the reader then throws NullPointerException, and the catch leaves the properties empty.
        try (InputStreamReader reader = new InputStreamReader(owner.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
