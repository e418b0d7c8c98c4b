/*
 * Runs Runnables on a thread pool, wrapping each in a Task that reports its start and completion
 * back to this executor. That lets the executor count running tasks and, when rejectWhenFull is
 * set, refuse new work once that count reaches totalThreads. One of the initialize overloads must
 * be called before execute. shutDown or shutdownNow later release the pool and clear the
 * initialized flag, so initialize can be called again. The public methods lock on the executor
 * itself, while the running-task list and counter are guarded by activeTasksLock, which pool
 * threads take from inside Task.run.
 */
package com.amazon.whisperlink.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper around a ThreadPoolExecutor that takes care of executing tasks using a ThreadPoolExecutor,
 * as well as rejecting any additional tasks when a configured max threshold is reached.
 */
public class TaskExecutor implements Executor {
    private String logTag = "TaskExecutor.";

    private static final int DEFAULT_THREAD_KEEP_ALIVE_TIME_IN_SECONDS = 60;

    /**
     * Ids start at 1 and keep counting across shutdown and re-initialization, since only this
     * initializer sets the field.
     */
    private int executorTaskId = 1;
    private ThreadPoolExecutor underlyingExecutor = null;
    private final Object activeTasksLock = new Object();
    /**
     * Holds tasks whose run has reached taskStarted but not yet taskCompleted. It is null after a
     * shutdown, which makes the listener ignore callbacks from tasks still running.
     */
    private List<Task> activeTasks;
    private TaskExecutionListener taskListener;
    private AtomicInteger numThreadsInUse;
    /**
     * Limit compared against numThreadsInUse when rejectWhenFull is set; with a custom executor it
     * is that pool's maximum size.
     */
    private int totalThreads;
    private boolean initialized = false;
    private boolean rejectWhenFull;

    public TaskExecutor(String executorName) {
        logTag += executorName;
    }

    public synchronized void initialize(int totalThreads) {
        initialize(totalThreads, null, false);
    }

    public synchronized void initialize(ThreadPoolExecutor customExecutor, boolean rejectWhenFull) {
        initialize(customExecutor.getMaximumPoolSize(), customExecutor, rejectWhenFull);
    }

    @Deprecated
    public synchronized void initialize(int totalThreads, ThreadPoolExecutor customExecutor) {
        initialize(totalThreads, customExecutor, false);
    }

    @Deprecated
    public synchronized void initialize(int totalThreads, ThreadPoolExecutor customExecutor, boolean rejectWhenFull) {
        // A second call is ignored, even with different arguments, until a shutdown clears the
        // flag.
        if (initialized) {
            Log.debug(logTag, "Task Executor already initialized. Skipping initialization");
            return;
        }

        if (customExecutor != null) {
            underlyingExecutor = customExecutor;
        } else {
            underlyingExecutor = createDefaultExecutor(totalThreads);
        }

        this.totalThreads = totalThreads;
        // A fresh list and counter, so a count left over from before a shutdown starts again at
        // zero.
        synchronized (activeTasksLock) {
            activeTasks = new ArrayList<Task>();
            numThreadsInUse = new AtomicInteger(0);
        }
        taskListener = new TaskListener();
        initialized = true;
        this.rejectWhenFull = rejectWhenFull;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized int getNumThreadsInUse() {
        return numThreadsInUse.get();
    }

    public synchronized void execute(Task task) {
        if (!initialized) {
            throw new IllegalStateException("Task Executor not initialized");
        }

        synchronized (activeTasksLock) {
            // numThreadsInUse rises only when a task begins running, so tasks still waiting in the
            // pool's queue are not counted. For example, with totalThreads 2 and two tasks queued
            // but not yet started, a third call still passes this check.
            if (rejectWhenFull && numThreadsInUse.get() >= totalThreads) {
                throw new RejectedExecutionException("No free threads for execution." +
                        " #Threads in use :" + numThreadsInUse.get() + "." +
                        " #Total threads :" + totalThreads);
            }
        }

        task.setId(executorTaskId++);
        // The listener is what feeds addTask and removeTask; a Task run without it is never
        // counted.
        task.setTaskListener(taskListener);
        task.setLogTag(logTag);
        Log.debug(logTag, "Setting up task# " + task.getId() + " to execute." +
                " #Threads in use :" + numThreadsInUse.get() + "." +
                " #Total threads :" + totalThreads);
        underlyingExecutor.execute(task);
    }

    @Override
    public synchronized void execute(Runnable runnable) {
        // Any Runnable, including a Task whose static type is Runnable, is wrapped in a new Task,
        // and the id and listener go on the wrapper.
        execute(new Task(runnable));
    }

    public synchronized void execute(String tag, Runnable runnable) {
        execute(new Task(tag, runnable));
    }

    public synchronized void  clearQueueAndExecute(Runnable runnable) {
        clearQueueAndExecute(null, runnable);
    }

    public synchronized void  clearQueueAndExecute(String tag, Runnable runnable) {
        if (runnable == null) {
            Log.debug(logTag, "Cannot execute a null runnable");
            return;
        }
        // Queued tasks removed here never run, so they never reach the listener and leave
        // numThreadsInUse unchanged; tasks already running are not touched.
        BlockingQueue<Runnable> executorQueue = underlyingExecutor.getQueue();
        Iterator<Runnable> iterator = executorQueue.iterator();
        while(iterator.hasNext()) {
            Runnable r = iterator.next();
            underlyingExecutor.remove(r);
            Log.debug(logTag, "Clearing queue - removed task: " + r );
        }
        // The new task goes through the normal execute, so the rejectWhenFull check still applies.
        execute(tag, runnable);
    }

    public synchronized void shutDown(long timeBeforeForce,
                                      long totalTimeout) {
        if (underlyingExecutor != null && !underlyingExecutor.isShutdown()) {
            // shutdown lets running and queued tasks finish but accepts no new ones.
            underlyingExecutor.shutdown();
            if (timeBeforeForce > 0) {
                try {
                    underlyingExecutor.awaitTermination(
                            timeBeforeForce, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.warning(logTag, "Interrupted waiting for Server " +
                            "termination", e);
                    Thread.currentThread().interrupt();
                }
            }
            if (!underlyingExecutor.isTerminated()) {
                // Reached only when the first wait ended with tasks left. Each active Task gets
                // interrupt(), which does nothing unless a subclass overrides it. Setting the list
                // to null then turns later start and completion callbacks into no-ops.
                synchronized (activeTasksLock) {
                    if (activeTasks != null && !activeTasks.isEmpty()) {
                        for (Task task : activeTasks) {
                            task.interrupt();
                        }
                    }
                    activeTasks = null;
                }
                // Use the provided timeout
                if (totalTimeout - timeBeforeForce > 0 &&
                        !Thread.currentThread().isInterrupted()) {
                    // The second wait gets the rest of the total: with timeBeforeForce 1000 and
                    // totalTimeout 3000 it waits up to 2000 ms more. It does not wait when
                    // totalTimeout is not larger, or when the thread is interrupted.
                    try {
                        underlyingExecutor.awaitTermination(
                                totalTimeout - timeBeforeForce, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Log.warning(logTag, "Interrupted waiting for Server " +
                                "termination", e);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Reached after at most the two waits, whether or not the pool has terminated;
            // clearing the executor and flag lets initialize build a new one.
            underlyingExecutor = null;
            initialized = false;
        } else {
            Log.info(logTag, "Executor Service was already shutdown");
        }
    }

    /**
     * Returns the queued tasks that never started. The pool interrupts the running threads. When
     * the executor is already shut down or was never initialized, nothing is done and the list is
     * empty.
     */
    public synchronized List<Runnable> shutdownNow(long awaitTerminationMillis) {
        // Also covers a second call after a shutdown, since both shutdown paths set
        // underlyingExecutor to null.
        if (underlyingExecutor == null) {
            return new ArrayList<Runnable>();
        }
        List<Runnable> results = underlyingExecutor.shutdownNow();
        synchronized (activeTasksLock) {
            activeTasks = null;
        }
        // Skipped when the calling thread is already interrupted, since awaitTermination would
        // throw at once.
        if (awaitTerminationMillis > 0 && !Thread.currentThread().isInterrupted()) {
            try {
                underlyingExecutor.awaitTermination(
                        awaitTerminationMillis,
                        TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.warning(logTag, "shutdownNow() interrupted.");
                Thread.currentThread().interrupt();
            }
        }
        underlyingExecutor = null;
        initialized = false;
        return results;
    }

    private ThreadPoolExecutor createDefaultExecutor(int totalThreads) {
        // Core and maximum size are both totalThreads and the queue is unbounded, so the pool
        // never grows past totalThreads and queues extra work instead of rejecting it.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                totalThreads,
                totalThreads,
                DEFAULT_THREAD_KEEP_ALIVE_TIME_IN_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadUtils.TaggingThreadFactory(logTag));
        // Lets even core threads end after 60 idle seconds, so an idle executor holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Its callbacks run on pool threads and take only activeTasksLock, not the executor's own
     * monitor. Running tasks can therefore still report completion while shutDown holds that
     * monitor during its waits.
     */
    private class TaskListener implements TaskExecutionListener {
        @Override
        public void taskStarted(Task task) {
            addTask(task);
        }

        @Override
        public void taskCompleted(Task task) {
            removeTask(task);
        }

        @Override
        public void taskError(Task task, int errorType) {
            // Only logs; Task.run's finally block still calls taskCompleted, so the count is still
            // lowered.
            Log.error(logTag, "Error executing task :" + task.getId() +
                    ". Error Code :" + errorType);
        }
    }

    private void addTask(Task task) {
        synchronized (activeTasksLock) {
            // Null after a shutdown; the task runs anyway but is not counted.
            if (activeTasks == null) {
                Log.debug(logTag, "Executor shutdown already. Could not execute " +
                        "task: " + task.getId() + "." +
                        " #Threads in use :" + numThreadsInUse + "." +
                        " #Total threads :" + totalThreads);
                return;
            }
            numThreadsInUse.incrementAndGet();
            activeTasks.add(task);
        }
    }

    private void removeTask(Task task) {
        synchronized (activeTasksLock) {
            if (activeTasks == null) {
                Log.debug(logTag, "Executor shutdown already. Not removing " +
                        "task : " + task.getId() + "." +
                        " #Threads in use :" + numThreadsInUse + "." +
                        " #Total threads :" + totalThreads);
                return;
            }
            // A task started before a shutdown and a new initialize is not in this list, so it
            // must not lower the new count.
            if (activeTasks.remove(task)) {
                numThreadsInUse.decrementAndGet();
            }
        }
    }

    private interface TaskExecutionListener {
        void taskStarted(Task task);

        void taskCompleted(Task task);

        void taskError(Task task, int errorType);
    }

    /**
     * A Runnable that the executor tags with an id, a listener and a log tag before handing it to
     * the pool. Subclasses can override doRun instead of passing a Runnable, and override
     * interrupt to react to shutDown.
     */
    public static class Task implements Runnable {
        private int taskId;
        private TaskExecutionListener listener;
        private Runnable runnable;
        private String logTag;
        private String taskTag;

        /**
         * With no runnable, the default doRun does nothing, so this constructor and the tag-only
         * one do work only in a subclass that overrides doRun.
         */
        public Task() {

        }

        public Task(Runnable runnable) {
            this.runnable = runnable;
        }

        public Task(String tag, Runnable runnable) {
            this.runnable = runnable;
            this.taskTag = tag;
        }

        public Task(String tag) {
            this.taskTag = tag;
        }

        private int getId() {
            return taskId;
        }

        private void setId(int id) {
            this.taskId = id;
        }

        private void setLogTag(String logTag) {
            this.logTag = logTag;
        }

        private void setTaskListener(TaskExecutionListener listener) {
            this.listener = listener;
        }

        protected String getTaskTag() {
            // Example: tag scan gives _scan, so task 7 runs on a thread whose name has (#7_scan)
            // appended. The result is never null, so the end log in cleanupDecoration is always
            // written.
            return taskTag == null ? "" : ("_" + taskTag);
        }

        @Override
        public void run() {
            // The thread name is decorated for the whole run and restored in the finally block,
            // since pool threads are reused.
            String oldName = ThreadUtils.setupDecoration("#"+taskId + getTaskTag());
            try {
                if (listener != null) {
                    listener.taskStarted(this);
                }
                doRun();
            } catch (Exception e) {
                Log.error(logTag, "Exception when executing task with ID :"
                        + taskId, e);
                if (listener != null) {
                    listener.taskError(this, 0);
                }
            } finally {
                try {
                    // Runs on every path, so each taskStarted is matched by a taskCompleted and
                    // the count comes back down.
                    if (listener != null) {
                        listener.taskCompleted(this);
                    }
                } catch(Exception e) {
                    Log.error(logTag, "Exception when completing task with ID :"
                            + taskId, e);
                }
                // cleanup the decoration after the run
                ThreadUtils.cleanupDecoration(getTaskTag(), oldName);
            }
        }

        protected void doRun() {
            if (runnable != null) {
                runnable.run();
            }
        }

        /**
         * Called by shutDown on tasks still running after the first wait; a subclass overrides it
         * to stop its work.
         */
        public void interrupt(){
            // do nothing
        }
    }
}
