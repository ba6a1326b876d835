/*
 * Walks through a game's start-up. It logs through every AppLog entry point, copies crash
 * tombstones from a given folder into the app's tombstones folder, then prints and uploads them
 * and reports what was kept. The upload works in the background, so the test polls until the
 * tombstones are gone.
 */
package example;

import android.os.Environment;

import app.logging.AppLog;
import java.io.File;
import java.util.List;
import logsink.RemoteLogSink;
import org.cocos2dx.cpp.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// What a game does at start-up with this library. Run it with
// mvn -B test -Dtest=Example -Dtombstones=FOLDER -Durl=http://localhost:8080/upload
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Fails with the property's name, so a missing -D argument is reported here and does not
     * surface later as a null path.
     */
    private static String property(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("missing system property: " + name);
        }
        return value;
    }

    @Test
    public void startUp() throws InterruptedException {
        String tombstones = property("tombstones");
        String url = property("url");
        // Makes Robolectric echo every log call to standard output, so AppLog output shows in the
        // run.
        ShadowLog.stream = System.out;

        AppLog.info("Game", "starting");
        AppLog.debug("Game", "loading resources");
        AppLog.warning("Game", "low memory");
        AppLog.error("Game", "texture missing");
        AppLog.verbose("Game", "frame 1");
        AppLog.errorWithThrowable("Game", "caught", new IllegalStateException("example"));
        AppLog.reportCode(42);

        // A crash catcher leaves its tombstones here.
        File externalFilesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File tombstoneDir = new File(externalFilesDir, "tombstones");
        // A null filter lists every file, sub-folders included, and each copy keeps only the file
        // name.
        for (File file : Utils.getDirectoryAllFiles(tombstones, null)) {
            Utils.copyFile(file, new File(tombstoneDir, file.getName()));
        }

        Utils.printXCrashLog(externalFilesDir);
        Utils.uploadXCrashLogOrCopyToExternalStorage(externalFilesDir, url);
        // Polls at most 300 times at 100 ms each, 30 seconds in all, until the folder empties. A
        // tombstone that can be neither uploaded nor copied stays, and then the full wait runs out
        // without failing.
        for (int i = 0; i < 300 && !Utils.getDirectoryAllFiles(tombstoneDir.getPath(), null).isEmpty(); i++) {
            Thread.sleep(100);
        }

        String keptDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/龙界争霸/XCrash";
        List<File> kept = Utils.getDirectoryAllFiles(keptDir, null);
        System.out.println("copies kept on external storage: " + kept.size());
        for (File file : kept) {
            System.out.println("  " + file.getAbsolutePath());
        }
        System.out.println("entries sent to RemoteLogSink:");
        for (String entry : RemoteLogSink.entries) {
            System.out.println("  " + entry);
        }
    }
}
