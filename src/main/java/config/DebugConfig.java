/*
 * One static switch, shared by every caller, that decides whether log calls also reach logcat.
 */
package config;

public class DebugConfig {
    // Read by AppLog on every call: logcat output stays on until a caller turns it off.
    public static boolean logcatEnabled = true;
}
