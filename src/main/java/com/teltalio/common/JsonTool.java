/*
 * Converts objects to and from JSON text with one Gson instance, which every caller shares through
 * the enum constant.
 */
package com.teltalio.common;

import com.google.gson.Gson;

public enum JsonTool {
    Instance;

    private final Gson gson = new Gson();

    public String toJsonStr(Object object) {
        return gson.toJson(object);
    }

    public Object toJavaObj(String json, Class clazz) {
        return gson.fromJson(json, clazz);
    }
}
