/*
 * Keeps one process-wide instance that counts bound listeners, starts the platform manager on a
 * background thread when the first listener binds, and stops it when the last one unbinds. The
 * state field moves from STOPPED to STARTING on bind, then to RUNNING or back to STOPPED when the
 * start attempt finishes, and bind, unbind and the start completion all change it under
 * lifeCycleLock. Listener notifications are never called inline; they are posted to the
 * WhisperLink thread. The platform context's abnormal start and stop events are relayed to each
 * bound listener as onConnected and onDisconnected.
 */
package com.amazon.whisperlink.services.android;

import android.content.Context;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.platform.AndroidPlatformContext;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides access to the WhisperLink Android specific services that support
 * discovery of WhisperLink enabled services.
 */
@Concurrency.ThreadSafe
public class WhisperLinkPlatform {
    private static final String TAG = "WhisperLinkPlatform";
    /**
     * Start is attempted at most this many times in a row, with no delay between attempts; after
     * the last failure the state returns to STOPPED and listeners get onConnectFailed with code 1.
     */
    private final int MAX_RETRIES = 3;

    /**
     * The WhisperLinkPlatform service has 3 statuses STOPPED STARTING RUNNING
     */
    private enum AndroidPlatformState {
        STOPPED,
        STARTING,
        RUNNING
    }

    /**
     * Overwritten with the package name on every bind, so it holds the most recent caller and is
     * only read for log messages; an unbind before any bind logs an empty name.
     */
    private String applicationName = "";// for logging purpose

    /**
     * these integers are used as eventType in CallbackRunnable.run
     */
    private final static int onConnected = 1;
    /**
     * CallbackRunnable switches on these codes; a value outside 1 to 4 matches no case and
     * notifies nobody.
     */
    private final static int onDisconnected = 2;
    private final static int onConnectFailed = 3;
    private final static int onDisconnectFailed = 4;

    /**
     * Guards platformState; it is a different monitor from the one used by the synchronized invoke
     * methods, which lock this.
     */
    private Object lifeCycleLock = new Object();

    /**
     * A Listener to monitor the state of the platform manager
     */
    private AndroidPlatformContext.LifecycleListener platformListener;

    /**
     * A shared state across all the sdk apps
     */
    @Concurrency.GuardedBy("lifeCycleLock")
    private AndroidPlatformState platformState = AndroidPlatformState.STOPPED;

    /**
     * A copy-on-write set lets CallbackRunnable iterate on the WhisperLink thread while bind and
     * unbind modify it; binding the same listener twice keeps a single entry.
     */
    private final Set<WhisperLinkPlatformListener> listenerSet = new CopyOnWriteArraySet<WhisperLinkPlatformListener>();

    /**
     * Returns true once the request is accepted, not once the platform runs; onConnected arrives
     * later, asynchronously. False comes only from an exception or an unknown state in bindSdk.
     */
    public static boolean bind(Context context, WhisperLinkPlatformListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("WhisperLinkPlatformListener cannot be null");
        }
        return SingletonHolder.getInstance().bindSdk(context.getApplicationContext(), listener);
    }

    /**
     * Throws IllegalArgumentException, raised in unbindSdk, when the listener is not currently
     * bound.
     */
    public static boolean unbind(WhisperLinkPlatformListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("WhisperLinkPlatformListener cannot be null");
        }
        return SingletonHolder.getInstance().unbindSdk(listener);
    }

    private static class SingletonHolder {
        /**
         * Built on the first getInstance call through class initialization, which the JVM performs
         * once and thread-safely.
         */
        private static final WhisperLinkPlatform INSTANCE = new WhisperLinkPlatform();

        private SingletonHolder() {
        }

        public static WhisperLinkPlatform getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Sets up the listener that monitors the platform lifecycle
     */
     private WhisperLinkPlatform(){
        // Created once and attached to every AndroidPlatformContext that bindSdk builds, so all
        // contexts report to the same instance.
        this.platformListener = new AndroidPlatformContext.LifecycleListener(){
            @Override
            public void abnormalStart() {
                // if platform is killed, and needs to restart
                Log.info(TAG, "on whisperlink core abnormal start");
                synchronized (lifeCycleLock) {
                    try {
                        // Only notifies listeners; platformState is left unchanged, as in
                        // abnormalStop.
                        invokeCallbackOnAllListeners(onConnected,0);
                    } catch (Exception e) {
                        Log.error(TAG, "WhisperLinkPlatformListener error", e);
                    }
                }
            }

            @Override
            public void abnormalStop() {
                synchronized (lifeCycleLock) {
                    // TODO handle AWAN stop
                    Log.info(TAG, "on whisperlink core abnormal stop");

                    try {
                        invokeCallbackOnAllListeners(onDisconnected, 0);
                    } catch (Exception e) {
                        Log.error(TAG, "WhisperLinkPlatformListener error", e);
                    }
                }
            }
        };
    }

    /**
     * @param listener listener to remove
     * @return true when unbind successful
     */
    private boolean unbindSdk(WhisperLinkPlatformListener listener) {
        synchronized (lifeCycleLock) {
            Log.info(TAG, "unbindSdk: app=" + applicationName);
            boolean unbindSuccessful = false;
            // This check is outside the try, so the exception reaches the caller instead of
            // producing a false result.
            if (!listenerSet.contains(listener)) {
                throw new IllegalArgumentException(
                        "Given listener is not currently bound to WhisperPlay.");
            }
            try {
                listenerSet.remove(listener);
                // The platform stops only when the last listener leaves a non-stopped platform.
                // Example: two listeners bound while RUNNING; the first unbind keeps RUNNING, the
                // second sets STOPPED and queues the stop. Setting STOPPED first also makes a
                // start still in progress skip its RUNNING transition.
                if (platformState == AndroidPlatformState.STOPPED) {
                    Log.debug(TAG, "unbindSdk: already stopped");
                } else if (listenerSet.isEmpty()) {
                    // the app is the last one
                    Log.debug(TAG, "unbindSdk: stopping platform");
                    platformState = AndroidPlatformState.STOPPED;
                    stopPlatformManagerAsync();
                }
                unbindSuccessful = true;
            } catch (Exception e) {
                Log.error(TAG, "unbindSdk: Failed to stop platform.", e);
            }
            Log.info(TAG, "unbindSdk: done, result=" + unbindSuccessful);
            return unbindSuccessful;
        }
    }

    private boolean bindSdk(Context context, WhisperLinkPlatformListener listener) {
        synchronized (lifeCycleLock) {
            applicationName = context.getPackageName();
            Log.info(TAG, "bindSdk: app=" + applicationName);
            boolean bindSuccessful = true;
            // A fresh context is built on each bind but is used only when the state is STOPPED and
            // a start is queued.
            AndroidPlatformContext ctx = new AndroidPlatformContext(context);
            ctx.lifecycleCallback = this.platformListener;
            try {
                if (!listenerSet.contains(listener)) {
                    listenerSet.add(listener);
                }
                switch (platformState) {
                    case STOPPED:
                        Log.debug(TAG, "bindSdk: starting platform");
                        startPlatformManagerAsync(ctx);
                        bindSuccessful = true;
                        break;
                    // No action is needed: the listener is already in the set, so the pending
                    // start's onConnected or onConnectFailed reaches it.
                    case STARTING:
                        Log.debug(TAG, "bindSdk: already is starting");
                        bindSuccessful = true;
                        break;
                    case RUNNING:
                        Log.debug(TAG, "bindSdk: already started");
                        // Only this new listener is told; the others were notified when the
                        // platform became RUNNING.
                        invokeOnConnectedCallbackOnListener(listener);
                        bindSuccessful = true;
                        break;
                    default:
                        bindSuccessful = false;
                        Log.error(TAG, "bindSdk: unrecognized platform state:" + platformState);
                        break;
                }

            } catch (Exception e) {
                Log.error(TAG, "bindSdk: error initializing PlatformManager.", e);
                // The listener added above stays in listenerSet even though the bind reports
                // failure.
                platformState = AndroidPlatformState.STOPPED;
                bindSuccessful = false;
            }
            Log.info(TAG, "bindSdk: done, result=" + bindSuccessful);
            return bindSuccessful;
        }
    }

    private void startPlatformManagerAsync(final AndroidPlatformContext context) {
        // Set synchronously while the caller holds lifeCycleLock, so a concurrent bind sees
        // STARTING and queues no second start.
        this.platformState = AndroidPlatformState.STARTING;
        Runnable startPlatform = new Runnable() {
            @Override
            public void run() {
                Log.createMetricEventHolder();
                initializeWPPlatform(context);
                // The counter is incremented before each attempt. Example: failures on attempts 1
                // and 2 continue the loop, and success on attempt 3 reaches RUNNING; a failure on
                // attempt 3 leaves numOfRetries equal to 3, so the failure branch runs.
                int numOfRetries = 0;
                while (numOfRetries < MAX_RETRIES) {
                    try {
                        numOfRetries++;
                        PlatformManager.getPlatformManager().start();
                        // The state is written under the lock because bind and unbind read it from
                        // other threads. An unbind during the start has set STOPPED and queued
                        // the stop, so the state is left STOPPED and the next bind starts again.
                        synchronized (lifeCycleLock) {
                            if (platformState == AndroidPlatformState.STARTING) {
                                platformState = AndroidPlatformState.RUNNING;
                                invokeCallbackOnAllListeners(onConnected, 0);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        Log.error(TAG, "Could not start Platform Manager on retry: " + numOfRetries, e);
                        if (numOfRetries < MAX_RETRIES) continue;
                        synchronized (lifeCycleLock) {
                            // Set unconditionally, so this also covers a start that an unbind
                            // already marked STOPPED.
                            platformState = AndroidPlatformState.STOPPED;
                            //TODO whisperlink add error code return
                            invokeCallbackOnAllListeners(onConnectFailed, 1);
                        }
                        break;
                    }
                }
            }
        };
        ThreadUtils.postToWPThread("WhisperLinkPlatform_start", startPlatform);
    }
    
    private void initializeWPPlatform(AndroidPlatformContext ctx) {
        // The manager is initialized once per process; later binds reuse the existing one and skip
        // this context.
        if (PlatformManager.getPlatformManager() == null) {
            PlatformManager.initialize(ctx);
        }
    }

    private void stopPlatformManagerAsync() {
        Runnable stopPlatform = new Runnable() {
            @Override
            public void run() {
                // Assumes an earlier start already initialized the manager, because only the start
                // runnable calls initializeWPPlatform.
                PlatformManager.getPlatformManager().stop();
            }
        };
        ThreadUtils.postToWPThread("WhisperLinkPlatform_stop",stopPlatform);
    }

    /**
     * a callback runnable, which calls listener callbacks for all listeners
     */
    private class CallbackRunnable implements Runnable {
        /**
         * Both values are fixed at construction; errorCode is read only by the two failure events.
         */
        private final int eventType;

        private final int errorCode;

        public CallbackRunnable(int eventType, int errorCode) {
            this.eventType = eventType;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            invokeCallbackOnAllListeners();
        }

        private void invokeCallbackOnAllListeners() {
            // The iterator walks a snapshot taken when the runnable runs, not when it was posted,
            // and each listener's exception is caught so the remaining listeners are still
            // notified.
            for (Iterator<WhisperLinkPlatformListener> iter = listenerSet.iterator(); iter.hasNext();) {
                WhisperLinkPlatformListener listener = iter.next();
                try {
                    switch (eventType) {
                        case onConnected:
                            listener.onConnected();
                            break;
                        case onDisconnected:
                            listener.onDisconnected();
                            break;
                        case onConnectFailed:
                            listener.onConnectFailed(this.errorCode);
                            break;
                        case onDisconnectFailed:
                            listener.onDisconnectFailed(this.errorCode);
                            break;
                    }
                } catch (Exception e) {
                    Log.error(TAG, "WhisperLinkPlatformListener error", e);
                }
            }
        }
    }

    private synchronized void invokeCallbackOnAllListeners(int eventType, int errorCode) {
        // Posting keeps listener code off the calling thread and outside lifeCycleLock, which the
        // callers hold at this point.
        ThreadUtils.postToWPThread(
                "WhisperLinkPlatform_callbk",
                new CallbackRunnable(eventType, errorCode)
        );
    }

    /**
     * if AWAN core is already started, return a callback
     * @param listener listener to notify
     */
    private synchronized void invokeOnConnectedCallbackOnListener(final WhisperLinkPlatformListener listener) {
        // Only the given listener is notified, on the WhisperLink thread, even if it unbinds
        // before the runnable runs.
        ThreadUtils.postToWPThread(
                "WhisperLinkPlatform_cnct",
                new Runnable(){
                    @Override
                    public void run(){
                        listener.onConnected();
                    }
        });
    }

}
