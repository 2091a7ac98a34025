/*
 * Posts messages to the native side from a background thread, then checks the order in which the
 * log records them. A thread join ensures both posts finish first. Nothing is logged until the
 * main looper idles, so delivery happens on the main thread. The two calls then appear in the
 * order they were posted. Long.MAX_VALUE and Long.MIN_VALUE show that full 64-bit values pass
 * through unchanged.
 */
package com.belrazo.mxcb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The test acts as the native library's caller: it loads the stand-in built from stubs/ and posts
 * messages, which the stand-in writes to the log under "MXJniUtils".
 */
@RunWith(RobolectricTestRunner.class)
public class MXJniUtilsTest {

    @Test
    public void messagesPostedFromAnotherThreadReachTheNativeSideOnTheMainThreadInOrder() throws Exception {
        // The library path comes from the mxjniutils.lib system property, which the test run must
        // set.
        System.load(System.getProperty("mxjniutils.lib"));
        final MXJniUtils utils = new MXJniUtils();
        Thread poster = new Thread(new Runnable() {
            public void run() {
                utils.postMessage(1L, 2L, -3L, Long.MAX_VALUE);
                utils.postMessage(Long.MIN_VALUE, 5L, 6L, 7L);
            }
        });
        poster.start();
        poster.join();
        assertEquals(List.of(), messages());

        ShadowLooper.idleMainLooper();
        assertEquals(List.of("srcObj=1 msg=2 wParam=-3 lParam=9223372036854775807",
                "srcObj=-9223372036854775808 msg=5 wParam=6 lParam=7"), messages());
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MXJniUtils")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
