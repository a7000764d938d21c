/*
 * Pairs a tag with a payload of any type; EventCenter files each event under its tag and keeps the
 * latest one for replay.
 */
package com.teltalio.protocol;

public class EventInfo {
    private String tag;
    private Object objContent;

    public EventInfo(String tag, Object objContent) {
        this.tag = tag;
        this.objContent = objContent;
    }

    public String getTag() {
        return tag;
    }

    public Object getObjContent() {
        return objContent;
    }
}
