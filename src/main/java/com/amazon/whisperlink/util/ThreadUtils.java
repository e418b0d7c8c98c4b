package com.amazon.whisperlink.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pools are created in the static block when this class loads.
 */
public class ThreadUtils {
    private static final String TAG = "ThreadUtils";

    // Name of the master WhisperLink platform thread. Used to identify it in thread dumps
    private static final String MASTER_THREAD_NAME = "WhisperPlayMainThread";

    // Single Threaded Worker Executor, used for short runnables processing
    private static final ScheduledExecutorService mWPThread;

    // Mutil-Threaded Worker Pool
    private static final ExecutorService mPool;

    // WP ThreadGroup
    private static final ThreadGroup mGroup = new ThreadGroup("WPThreadGroup");

    private static final Runnable mThreadDump;

    // Handle of the scheduled thread dump, used to stop it again
    private static ScheduledFuture<?> mThreadDumpFuture;

    /**
     * Turn on/off the Thread Dump logic
     *
     * @param allow true to allow thread dump, false to turn it off
     */
    public synchronized static void enableThreadDump(boolean allow) {
        // Only a change of state schedules or cancels, so repeated enable calls do not stack
        // dumps. The first dump comes after 5 s, then one every 2 s, on the single WP thread.
        // cancel(false) lets a dump already running finish.
        if (mThreadDumpEnabled != allow) {
            if (allow) {
                mThreadDumpFuture = mWPThread.scheduleAtFixedRate(mThreadDump, 5, 2, TimeUnit.SECONDS);
            } else if (mThreadDumpFuture != null) {
                mThreadDumpFuture.cancel(false);
                mThreadDumpFuture = null;
            }
            mThreadDumpEnabled = allow;
        }
    }


    /**
     * Decorate the WP threads (both MainThread and all worker threads) for logging purposes
     *
     * @param tag if not null, used to append to the thread name
     * @return the original thread name before decoration
     */
    static String setupDecoration(String tag) {
        String originalName = Thread.currentThread().getName();
        // decorate the thread name
        if (tag != null) {
            Thread.currentThread().setName(originalName + "(" + tag + ")");
            Log.debug(TAG, "Start " + Thread.currentThread().getName());
        }
        return originalName;
    }

    /**
     * Remove the decoration for a worker thread
     *
     * @param tag          no end log if tag is null
     * @param originalName the original thread name before decoration
     */
    static void cleanupDecoration(String tag, String originalName) {
        Thread thread = Thread.currentThread();
        if (tag != null) {
            Log.debug(TAG, "End " + thread.getName() + " isInterrupted=" + thread.isInterrupted());
        }
        // Reset the thread name to the original name
        Thread.currentThread().setName(originalName);
    }

    /**
     * Decorate a runnable with thread naming and a time-to-run metric
     *
     * @param runnable a runnable
     * @return a decorated runnable
     */
    private static Runnable decorate(final String tag, final Runnable runnable, final String metricsTag, final long delayOffsetMS, final long repeatOffsetMS) {
        return new Runnable() {
            private long mStartTime = System.nanoTime() / 1000;
            // Timestamps are in microseconds, so the millisecond offsets are scaled to match.
            private long mOffset = delayOffsetMS * 1000;

            @Override
            public void run() {
                long pickupTime = System.nanoTime() / 1000;
                Log.metric(null, metricsTag, Log.LogHandler.Metrics.ADD_TIMER, pickupTime - mStartTime - mOffset);
                String originalName = setupDecoration(tag);
                try {
                    runnable.run();
                } finally {
                    cleanupDecoration(tag, originalName);
                    mStartTime = System.nanoTime() / 1000;
                    mOffset = repeatOffsetMS * 1000;
                }
            }
        };
    }

    /**
     * Decorate a callable with thread naming and a time-to-run metric
     *
     * @param callable a callable
     * @return a decorated callable
     */
    private static <T>  Callable<T> decorate(final String tag, final Callable<T> callable, final String metricsTag, final long delayOffsetMS) {
        return new Callable<T>() {
            private long mStartTime = System.nanoTime() / 1000;

            public T call() throws Exception {
                long pickupTime = System.nanoTime() / 1000;
                Log.metric(null, metricsTag, Log.LogHandler.Metrics.ADD_TIMER,pickupTime - mStartTime - delayOffsetMS * 1000);
                String originalName = setupDecoration(tag);
                try {
                    return callable.call();
                } finally {
                    cleanupDecoration(tag, originalName);
                }
            }
        };
    }


    /**
     * Run the runnable in WP multi-threaded worker pool
     *
     * @param runnable The runnable task to run
     */
    public static void runInWorker(final String tag, final Runnable runnable) {
        mPool.execute(decorate(tag, runnable, "WHISPERLINK_THREADPOOL_TASK_TIME_TO_RUN_", 0, 0));
    }

    /**
     * Submit to the multi-threaded worker pool used in SDK.
     *
     * @param callable The callable task to run
     */
    public static <T> Future<T> submitToWorker(final String tag, final Callable<T> callable) {
        return mPool.submit(decorate(tag, callable, "WHISPERLINK_THREADPOOL_TASK_TIME_TO_RUN_",0));
    }

    /**
     * The untagged overloads skip decoration and the metric.
     */
    public static void postToWPThread(Runnable runnable) {
        mWPThread.execute(runnable);
    }

    /**
     * All these posts share one thread, so a long runnable delays every other one, including the
     * thread dumps.
     */
    public static void postDelayedToWPThread(Runnable runnable, long delayMS) {
        mWPThread.schedule(runnable, delayMS, TimeUnit.MILLISECONDS);
    }

    public static void postDelayedToWPThread(Runnable runnable, long delayMS, long intervalMS) {
        mWPThread.scheduleWithFixedDelay(runnable, delayMS, intervalMS, TimeUnit.MILLISECONDS);
    }

    public static void postToWPThread(final String tag, final Runnable runnable) {
        mWPThread.execute(decorate(tag, runnable, "WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_",0, 0));
    }

    public static void postDelayedToWPThread(final String tag, final Runnable runnable, long delayMS) {
        mWPThread.schedule(decorate(tag, runnable, "WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_", delayMS, 0), delayMS, TimeUnit.MILLISECONDS);
    }

    public static void postDelayedToWPThread(final String tag, final Runnable runnable, long delayMS, long intervalMS) {
        // The interval is measured from the end of one run to the start of the next.
        mWPThread.scheduleWithFixedDelay(decorate(tag, runnable, "WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_", delayMS, intervalMS), delayMS, intervalMS, TimeUnit.MILLISECONDS);
    }

    public static void runInWorker(final Runnable runnable) {
        runInWorker("TagUnset", runnable);
    }

    /**
     * The InterruptedException is swallowed. Thread.sleep has already cleared the flag, so the
     * caller cannot see the interrupt.
     */
    public static void sleepQuitely(long waitTimeMS) {
        try {
            Thread.sleep(waitTimeMS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Written only inside the synchronized enableThreadDump.
     */
    private static volatile boolean mThreadDumpEnabled;

    private static String buildThreadInfo(Thread t) {
        final StringBuilder sb = new StringBuilder("Thread:");
        sb.append(t.getName()).append(" ");
        if (t.isDaemon()) {
            sb.append("Daemon").append(" ");
        }
        sb.append("Status:").append(t.getState().name());
        // Queue size is added only for the master thread, to show the backlog of the single WP
        // thread.
        if (t.getName().indexOf(MASTER_THREAD_NAME) != -1) {
            if (mWPThread instanceof ScheduledThreadPoolExecutor) {
                sb.append(" Queue Size:").append(((ScheduledThreadPoolExecutor)mWPThread).getQueue().size());
            }
        }
        return sb.toString();
    }

    /**
     * Arrays are sized from activeCount, which is only an estimate. enumerate drops any threads
     * beyond the array length, and leaves the slots past its count null when threads ended in
     * between. A thread that ends during the loop has no group. Threads in mGroup, its subgroups
     * or a group named WPThreads are listed first, sorted. The rest follow the separator in
     * enumeration order.
     */
    public static void dumpThreads() {
        final int num = mGroup.activeCount();
        final ThreadGroup parentGroup = mGroup.getParent();
        final int totalNum = parentGroup.activeCount();
        final Thread[] active = new Thread[totalNum];
        final List<String> threadInfoList = new ArrayList<String>(num);
        final List<String> threadInfoList2 = new ArrayList<String>(totalNum - num);
        final int count = parentGroup.enumerate(active, true/*recurse*/);
        int clingCount = 0;
        for (int i = 0; i < count; i++) {
            final Thread t = active[i];
            final ThreadGroup group = t.getThreadGroup();
            if (mGroup.equals(group) ||
                    mGroup.parentOf(group) ||
                    (group != null && "WPThreads".equals(group.getName()))) {
                threadInfoList.add(buildThreadInfo(t));
            } else {
                threadInfoList2.add(buildThreadInfo(t));
                // WP_ is the prefix TaggingThreadFactory gives its threads. For such a thread
                // found outside mGroup, its group name is logged as well.
                if (t.getName().startsWith("WP_")) {
                    ThreadGroup par = t.getThreadGroup();
                    threadInfoList2.add("  Above thread group:" + (par != null ? par.getName() : "noGroup"));
                }
            }
            if (t.getName().contains("cling")) {
                clingCount++;
            }
        }

        Log.debug(TAG, "Thread dump of " + num + " threads for " + mGroup.getName() +
                " and " + clingCount + " cling threads out of total:" + totalNum);
        Collections.sort(threadInfoList);
        for (String item : threadInfoList) {
            Log.debug(TAG, item);
        }
        Log.debug(TAG, "=======================");

        for (String item : threadInfoList2) {
            Log.debug(TAG, item);
        }
    }

    /**
     * Creates a thread pool that reuses a fixed number of threads operating off a shared
     * unbounded queue. The threads are named WP_&lt;instance&gt;_&lt;poolName&gt;_&lt;n&gt;,
     * for example:
     * <p/>
     * WP_1_WhisperPlayMainThread_0
     *
     * @param poolName        tag used in the thread names
     * @param maximumPoolSize the number of threads to keep in the pool.
     * @return the newly created thread pool
     * @see java.util.concurrent.Executors#newFixedThreadPool(int)
     */
    public static ExecutorService newFixedThreadPool(final String poolName, int maximumPoolSize) {
        return Executors.newFixedThreadPool(maximumPoolSize, new TaggingThreadFactory(poolName));
    }

    public static ScheduledExecutorService newScheduledThreadPool(final String poolName, int corePoolSize) {
        return Executors.newScheduledThreadPool(corePoolSize, new TaggingThreadFactory(poolName));
    }

    public static ExecutorService newCachedThreadPool(final String poolName) {
        return Executors.newCachedThreadPool(new TaggingThreadFactory(poolName));
    }

    public static ExecutorService newSingleThreadExecutor(final String poolName) {
        return Executors.newSingleThreadExecutor(new TaggingThreadFactory(poolName));
    }


    /**
     * The returned thread is not started. It belongs to mGroup. With a null runnable, the thread's
     * run does nothing.
     */
    public static Thread newThread(final String logTag, Runnable runnable) {
        return new TaggingThreadFactory(logTag).newThread(runnable);
    }

    public static Thread newThread(final String logTag) {
        return newThread(logTag, null);
    }

    public static ThreadGroup getWPGroup() {
        return mGroup;
    }

    static {
        mPool = newCachedThreadPool("WPWorker");
        mWPThread = newScheduledThreadPool(MASTER_THREAD_NAME, 1);

        // Create a Runnable to be called in mWPThread periodically
        mThreadDump = new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "***** Thread Dump Start *****");
                dumpThreads();
                Log.debug(TAG, "***** Thread Dump End *****");
            }
        };
    }

    /**
     * Names threads WP_<instance>_<tag>_<n>. The instance number is shared by all factories, while
     * n counts from 0 per factory. Example: the third factory created, with tag X, gives WP_3_X_0,
     * WP_3_X_1.
     */
    public static class TaggingThreadFactory implements ThreadFactory {
        private static final String SEPARATOR = "_";
        private static final String SDK_NAME = "WP";
        public static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);
        private final String mThreadName;
        public final AtomicInteger mCount = new AtomicInteger(0);

        public TaggingThreadFactory(final String logTag) {
            StringBuilder builder = new StringBuilder();
            builder.append(SDK_NAME)
                    .append(SEPARATOR)
                    .append(INSTANCE_COUNTER.incrementAndGet())
                    .append(SEPARATOR)
                    .append(logTag)
                    .append(SEPARATOR);
            mThreadName = builder.toString();
        }

        @Override
        public Thread newThread(Runnable r) {
            // Every thread goes into mGroup, which is why dumpThreads lists these threads first.
            return new Thread(mGroup, r, mThreadName + mCount.getAndIncrement());
        }
    }
}
