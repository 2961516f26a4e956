/*
 * Fixes one tag at construction and writes each error, with its throwable, to the Android log
 * under that tag.
 */
package com.bravemex.core.util.logging;

import android.util.Log;

/**
 * Logs through android.util.Log under one tag.
 */
public class TaggedLogger {

    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
