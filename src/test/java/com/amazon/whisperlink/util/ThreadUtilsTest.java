/*
 * Posts a task with a 1000 ms delay to the WhisperLink thread, waits for it to run, then takes the
 * time-to-run value from the last matching WPMetric log line. ShadowLog is cleared first so that
 * no earlier test's line can supply the value.
 */
package com.amazon.whisperlink.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void delayedTaskTimeToRunLeavesOutTheDelay() throws Exception {
        ShadowLog.clear();
        final CountDownLatch ran = new CountDownLatch(1);
        ThreadUtils.postDelayedToWPThread("delayed", new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 1000);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        String prefix = "ADD_TIMER WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_=";
        String value = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WPMetric")) {
            if (item.msg.startsWith(prefix)) {
                value = item.msg.substring(prefix.length());
            }
        }
        assertNotNull(value);
        // The metric is in microseconds and counts only the wait past the 1 s delay.
        double micros = Double.parseDouble(value);
        // A lower bound of -1000 µs allows the task to run up to 1 ms early; had the 1 s delay
        // been counted, the value would be about 1,000,000 and exceed 500,000.
        assertTrue("time to run " + micros, micros >= -1000 && micros < 500000);
    }
}
