package com.teltalio.parse;

public interface IDecoder {
    /**
     * A static interface method, so implementers don't inherit it. It returns the content
     * unchanged.
     */
    static String parseAll(String content) {
        return content;
    }
}
