/*
 * Checks that each AppLog call writes to logcat, as captured by Robolectric's ShadowLog, and
 * forwards the same entry to RemoteLogSink. The sink's list and DebugConfig.logcatEnabled are
 * static, so both are reset around every test.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import config.DebugConfig;
import java.util.Arrays;
import java.util.List;
import logsink.RemoteLogSink;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    @Before
    public void clearSink() {
        // The list outlives each test, so without this the exact-content assertions would also see
        // entries left by earlier tests.
        RemoteLogSink.entries.clear();
    }

    @After
    public void restoreFlag() {
        // This runs even when a test fails, so logcat is never left switched off for the tests
        // that follow.
        DebugConfig.logcatEnabled = true;
    }

    @Test
    public void eachLevelWritesLogcatAndForwards() {
        AppLog.info("t", "i");
        AppLog.debug("t", "d");
        AppLog.warning("t", "w");
        AppLog.error("t", "e");
        AppLog.verbose("t", "v");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t");
        int[] types = {Log.INFO, Log.DEBUG, Log.WARN, Log.ERROR, Log.VERBOSE};
        String[] msgs = {"i", "d", "w", "e", "v"};
        assertEquals(5, logs.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], logs.get(i).type);
            assertEquals(msgs[i], logs.get(i).msg);
        }
        // Sink entries read level letter, slash, tag, colon, message: info with tag t and message
        // i gives I/t: i.
        assertEquals(Arrays.asList("I/t: i", "D/t: d", "W/t: w", "E/t: e", "V/t: v"), RemoteLogSink.entries);
    }

    @Test
    public void nullTagAndMessageAreReplaced() {
        AppLog.info(null, null);
        // A null tag is found under the empty tag, and the null message arrives as the text null.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("").get(0);
        assertEquals("null", item.msg);
        assertEquals(Arrays.asList("I/: null"), RemoteLogSink.entries);
    }

    @Test
    public void disabledLogcatStillForwardsAndFlagIsReadEachCall() {
        DebugConfig.logcatEnabled = false;
        AppLog.debug("t", "hidden");
        // Changing the flag between two calls shows that it is read on each call and not cached.
        DebugConfig.logcatEnabled = true;
        AppLog.debug("t", "shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
        assertEquals(Arrays.asList("D/t: hidden", "D/t: shown"), RemoteLogSink.entries);
    }

    @Test
    public void errorWithThrowableCarriesItAndForwardsIt() {
        Throwable t = new IllegalStateException("boom");
        AppLog.errorWithThrowable("t", "failed", t);
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("t").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("failed", item.msg);
        assertSame(t, item.throwable);
        // The sink gets the throwable as a second entry built from its toString.
        assertEquals(Arrays.asList("E/t: failed", "E/t: " + t), RemoteLogSink.entries);
    }

    @Test
    public void reportCodeReachesSink() {
        AppLog.reportCode(7);
        assertEquals(Arrays.asList("code 7"), RemoteLogSink.entries);
    }
}
