/*
 * Implements Logger by writing every message under the single log tag "DQA" and folding the
 * caller's tag into a prefix. Depending on the method, the message goes through android.util.Log
 * or SemLog. Each method first builds the prefix, then sends prefix plus message and returns the
 * result of the underlying log call.
 */
package com.samsung.android.dqagent.util.logging;

import android.os.Build;
import android.util.Log;

import com.samsung.android.util.SemLog;

public class AndroidLogger implements Logger {

    // Built and read under the lock, since LogUtil shares one logger between threads.
    private String message;
    /**
     * The prefix includes the thread id only on eng builds; other builds get just the bracketed
     * tag.
     */
    private final boolean debuggable = "eng".equals(Build.TYPE);

    private void buildMessage(String tag) {
        StringBuilder builder = new StringBuilder();

        // Non-eng builds get "[tag]" with no trailing space, so the message follows directly; eng
        // builds get "[threadId][tag] ".
        if (!debuggable) {
            builder.append("[").append(tag).append("]");
            this.message = builder.toString();
            return;
        }

        try {
            // If the current stack has fewer than six frames, this lookup throws before anything
            // is appended, so the prefix is only "(EXCEPTION)".
            StackTraceElement element = Thread.currentThread().getStackTrace()[5];
            builder.append("[").append(Thread.currentThread().getId()).append("]");
            builder.append("[").append(tag).append("] ");
        } catch (ArrayIndexOutOfBoundsException | SecurityException e) {
            builder.append("(EXCEPTION)");
            e.printStackTrace();
        }
        this.message = builder.toString();
    }

    @Override
    public synchronized int error(String tag, String msg) {
        buildMessage(tag);
        return Log.e("DQA", message + msg);
    }

    @Override
    public synchronized int semDebug(String tag, String msg) {
        buildMessage(tag);
        return SemLog.d("DQA", message + msg);
    }

    @Override
    public synchronized int warn(String tag, String msg) {
        buildMessage(tag);
        return Log.w("DQA", message + msg);
    }

    @Override
    public synchronized int semError(String tag, String msg) {
        buildMessage(tag);
        return SemLog.e("DQA", message + msg);
    }

    @Override
    public synchronized int semInfo(String tag, String msg) {
        buildMessage(tag);
        return SemLog.i("DQA", message + msg);
    }

    @Override
    public synchronized int debug(String tag, String msg) {
        buildMessage(tag);
        return Log.d("DQA", message + msg);
    }

    @Override
    public synchronized int info(String tag, String msg) {
        buildMessage(tag);
        return Log.i("DQA", message + msg);
    }
}
