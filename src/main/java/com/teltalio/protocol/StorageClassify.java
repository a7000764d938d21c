/*
 * Wraps one category name; toString returns just that name, so anything that prints the object
 * shows only the name.
 */
package com.teltalio.protocol;

public class StorageClassify {
    private String classifyname;

    public StorageClassify(String classifyname) {
        this.classifyname = classifyname;
    }

    public String getClassifyname() {
        return classifyname;
    }

    @Override
    public String toString() {
        return classifyname;
    }
}
