/*
 * Forwards each Debugger callback to android.util.Log at a matching priority; only exception
 * passes the Throwable along.
 */
package com.milalia.eptt.android.common.messagecache;

import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Debugger observer that copies the log to the Android log.
 */
public class TimerTask2 implements Debugger.Observer {

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void s(String tag, String message) {
        // s has no Log level of its own, so it goes out at debug priority.
        Log.d(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }
}
