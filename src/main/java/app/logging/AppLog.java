/*
 * Sends each message to two outputs: Android logcat, only when DebugConfig.logcatEnabled is set,
 * and RemoteLogSink on every call. Each level method uses the same steps: normalize nulls,
 * optionally write to logcat, then forward to the remote sink with a one-letter level code.
 */
package app.logging;

import android.util.Log;

import logsink.RemoteLogSink;

import config.DebugConfig;

public class AppLog {
    public static void info(String tag, String message) {
        // A null tag becomes "" and a null message becomes the text "null", so neither output
        // receives null; every method repeats this.
        if(tag == null) {
            tag = "";
        }
        if(message == null) {
            message = "null";
        }
        // The flag gates only logcat; the remote call below runs whether it is set or not.
        if(DebugConfig.logcatEnabled) {
            Log.i(tag, message);
        }
        RemoteLogSink.log("I", tag, message);
    }

    public static void debug(String tag, String message) {
        if(tag == null) {
            tag = "";
        }
        if(message == null) {
            message = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.d(tag, message);
        }
        RemoteLogSink.log("D", tag, message);
    }

    public static void error(String tag, String message) {
        if(tag == null) {
            tag = "";
        }
        if(message == null) {
            message = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.e(tag, message);
        }
        RemoteLogSink.log("E", tag, message);
    }

    public static void warning(String tag, String message) {
        if(tag == null) {
            tag = "";
        }
        if(message == null) {
            message = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.w(tag, message);
        }
        RemoteLogSink.log("W", tag, message);
    }

    public static void verbose(String tag, String message) {
        if(tag == null) {
            tag = "";
        }
        if(message == null) {
            message = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.v(tag, message);
        }
        RemoteLogSink.log("V", tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        if(tag == null) {
            tag = "";
        }
        if(message == null) {
            message = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.e(tag, message, t);
        }
        // Logcat gets the throwable with the message in one call, but remotely they are two "E"
        // calls, message first.
        RemoteLogSink.log("E", tag, message);
        RemoteLogSink.logThrowable("E", tag, t);
    }

    /**
     * Passes the code straight through, with no logcat output.
     */
    public static void reportCode(int code) {
        RemoteLogSink.reportCode(code);
    }
}
