package app.logging;

import android.util.Log;

import logsink.RemoteLogSink;

import config.DebugConfig;

/**
 * Each level method always forwards to RemoteLogSink, whether or not logcat output is enabled;
 * DebugConfig.logcatEnabled gates only the android.util.Log call.
 */
public class AppLog {
    public static void info(String org, String v) {
        // A null tag becomes "" and a null message becomes the text "null", so neither logcat nor
        // the remote sink receives null for these.
        if(org == null) {
            org = "";
        }
        if(v == null) {
            v = "null";
        }
        // The flag is read on every call, so changing it affects the next message.
        if(DebugConfig.logcatEnabled) {
            Log.i(org, v);
        }
        RemoteLogSink.log("I", org, v);
    }

    public static void debug(String org, String v) {
        if(org == null) {
            org = "";
        }
        if(v == null) {
            v = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.d(org, v);
        }
        RemoteLogSink.log("D", org, v);
    }

    public static void error(String org, String v) {
        if(org == null) {
            org = "";
        }
        if(v == null) {
            v = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.e(org, v);
        }
        RemoteLogSink.log("E", org, v);
    }

    public static void warning(String org, String v) {
        if(org == null) {
            org = "";
        }
        if(v == null) {
            v = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.w(org, v);
        }
        RemoteLogSink.log("W", org, v);
    }

    public static void verbose(String org, String v) {
        if(org == null) {
            org = "";
        }
        if(v == null) {
            v = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.v(org, v);
        }
        RemoteLogSink.log("V", org, v);
    }

    public static void errorWithThrowable(String org, String v, Throwable t) {
        if(org == null) {
            org = "";
        }
        if(v == null) {
            v = "null";
        }
        if(DebugConfig.logcatEnabled) {
            Log.e(org, v, t);
        }
        RemoteLogSink.log("E", org, v);
        RemoteLogSink.logThrowable("E", org, t);
    }

    public static void reportCode(int code) {
        RemoteLogSink.reportCode(code);
    }
}
