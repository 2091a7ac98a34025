/*
 * Checks that MXUITimer ticks on the main thread, once at start and then at each interval, until
 * it is stopped. It also checks that restarting it from inside a tick leaves a single running
 * timer. With a 100 ms interval, ticks fall at 0, 100 and 200 ms, and the third tick stops the
 * timer. With 500 ms, tick 4 comes at start and restarts the timer, so tick 5 follows at once,
 * then 6 and 7 come at 500 and 1000 ms. A timer that was not replaced would add more ticks.
 */
package com.belrazo.mxcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MXUITimerTest {

    private int ticks;

    @Test
    public void ticksRepeatOnTheMainThreadUntilStoppedOrRestartedFromATick() {
        final MXUITimer timer = new MXUITimer();
        timer.startTimer(new MXUITimer.OnTimerListener() {
            public void onTimer() {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                if (++ticks == 3) {
                    timer.stopTimer();
                }
            }
        }, 100);

        ShadowLooper.idleMainLooper();
        assertEquals(1, ticks);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks);

        timer.startTimer(new MXUITimer.OnTimerListener() {
            public void onTimer() {
                if (++ticks == 4) {
                    timer.startTimer(this, 500);
                }
            }
        }, 500);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("a restart from a tick leaves one timer", 7, ticks);
        timer.stopTimer();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(7, ticks);
    }
}
