// Stand-in for the remote log service that AppLog forwards every entry to: it sends nothing
// anywhere and keeps each entry it receives, in order, in memory.
package logsink;

import java.util.ArrayList;
import java.util.List;

public class RemoteLogSink {
    public static final List<String> entries = new ArrayList<>();

    public static synchronized void log(String level, String tag, String message) {
        entries.add(level + "/" + tag + ": " + message);
    }

    public static synchronized void logThrowable(String level, String tag, Throwable t) {
        entries.add(level + "/" + tag + ": " + t);
    }

    public static synchronized void reportCode(int code) {
        entries.add("code " + code);
    }
}
