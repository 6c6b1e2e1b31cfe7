/*
 * Seven logging levels, each taking a tag and a message and returning the int result of the
 * underlying log call.
 */
package com.samsung.android.dqagent.util.logging;

public interface Logger {
    int error(String tag, String msg);

    int semDebug(String tag, String msg);

    int warn(String tag, String msg);

    int semError(String tag, String msg);

    int semInfo(String tag, String msg);

    int debug(String tag, String msg);

    int info(String tag, String msg);
}
