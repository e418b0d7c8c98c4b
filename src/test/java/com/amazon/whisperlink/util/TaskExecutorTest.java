/*
 * Exercises TaskExecutor with a single worker thread. The first test blocks that thread and
 * expects a second task to be rejected even though the pool's queue is unbounded; once the thread
 * is counted free, execute must be accepted again. The second test queues a task behind a blocked
 * one and then calls clearQueueAndExecute. It expects the queued task to be dropped while the
 * running task and the new one both complete.
 */
package com.amazon.whisperlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void rejectsWhenAllThreadsAreBusyAndRunsAgainOnceOneIsFree() throws Exception {
        TaskExecutor executor = new TaskExecutor("test");
        executor.initialize(new java.util.concurrent.ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<Runnable>()), true);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Waits until the first task holds the thread, so the rejection below cannot race its
        // start.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                }
            });
            fail("a full executor must reject");
        } catch (RejectedExecutionException expected) {
        }
        release.countDown();
        final CountDownLatch ran = new CountDownLatch(1);
        // Polls for up to 50 × 20 ms = 1 s, because the in-use count may lag behind the task's
        // return.
        for (int i = 0; i < 50 && executor.getNumThreadsInUse() > 0; i++) {
            Thread.sleep(20);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        executor.shutdownNow(1000);
    }

    @Test
    public void clearQueueAndExecuteDropsQueuedTasksOnly() throws Exception {
        TaskExecutor executor = new TaskExecutor("queue");
        executor.initialize(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                runs.incrementAndGet();
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Adding 100 makes a run of this task visible: runs would reach at least 102.
                runs.addAndGet(100);
            }
        });
        final CountDownLatch last = new CountDownLatch(1);
        executor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
                last.countDown();
            }
        });
        // The release comes only after clearQueueAndExecute, so the +100 task is still queued when
        // the queue is cleared.
        release.countDown();
        assertTrue(last.await(5, TimeUnit.SECONDS));
        // 1 from the blocked task plus 1 from the last task gives 2; 102 would mean the queued
        // task ran.
        assertEquals(2, runs.get());
        executor.shutdownNow(1000);
    }
}
