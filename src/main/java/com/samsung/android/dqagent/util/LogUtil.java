/*
 * Forwards each logging call to one shared Logger, created as an AndroidLogger, and returns its
 * int result. Most levels go to the method of the same name; verbose goes to semDebug, fatal to
 * semError and notice to semInfo.
 */
package com.samsung.android.dqagent.util;

import com.samsung.android.dqagent.util.logging.AndroidLogger;
import com.samsung.android.dqagent.util.logging.Logger;

public class LogUtil {

    private static Logger delegate = new AndroidLogger();

    public static int verbose(String tag, String msg) {
        return delegate.semDebug(tag, msg);
    }

    public static int warn(String tag, String msg) {
        return delegate.warn(tag, msg);
    }

    public static int fatal(String tag, String msg) {
        return delegate.semError(tag, msg);
    }

    public static int debug(String tag, String msg) {
        return delegate.debug(tag, msg);
    }

    public static int error(String tag, String msg) {
        return delegate.error(tag, msg);
    }

    public static int info(String tag, String msg) {
        return delegate.info(tag, msg);
    }

    public static int notice(String tag, String msg) {
        return delegate.semInfo(tag, msg);
    }

}
