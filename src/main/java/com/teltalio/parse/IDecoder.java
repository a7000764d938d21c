package com.teltalio.parse;

public interface IDecoder {
    /**
     * Parses one command's output. Implementers narrow the result (String, ArrayList or a data
     * bean); the default returns the content unchanged.
     */
    default Object parseAll(String content) {
        return content;
    }
}
