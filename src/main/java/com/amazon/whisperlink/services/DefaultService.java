package com.amazon.whisperlink.services;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.annotation.VisibleForTesting;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;

/**
 * Default implementation of the service. Any implementation of the service can
 * extend the class and update the fields.
 */
public abstract class DefaultService extends DefaultProcessor implements
        WPService {
    private static final String TAG = "DefaultService";

    private static final int DEFAULT_CB_MIN_WORKING_THREADS = 5;
    private static final int DEFAULT_CB_MAX_WORKING_THREADS = 5;

    protected Description description;

    /** Deprecated, replaced by mExecutor */
    @Deprecated
    protected volatile ThreadExecutor executor;

    /**
     * @deprecated
     * Callback interfaces indexed by position, kept for the index based methods.
     */
    @Deprecated
    protected Class<?>[] mCallbackMap;

    protected volatile Executor mExecutor;

    protected DeviceCallbackRegistry deviceCallbackRegistry;

    /**
     * Constructor.
     *
     * @param sid
     *            SID of the service
     */
    protected DefaultService(String sid) {
        // Only a non-empty sid is looked up. Otherwise description stays null until a subclass
        // sets it or register replaces it.
        if (!StringUtil.isEmpty(sid)) {
            // The lookup can fail when called before the core is ready. Any exception is logged
            // and falls through to the minimal Description below, so construction does not fail
            // here.
            try {
                description = WhisperLinkUtil
                        .quickDescriptionLookup(new DescriptionFilter(sid,
                                WhisperLinkUtil.getLocalDevice(false)));
            } catch (Exception e) {
                Log.warning(TAG, "Attempted quickDescriptionLookup before core ready.", e);
            }

            if (description == null) {
                Log.error(TAG,
                        "Failed to create Description during DefaultService creation for service "
                                + sid);
                // The fallback Description carries only the sid.
                description = new Description();
                description.setSid(sid);
            }
        }
        // Both constructors run init. It calls the overridable getCallbackInterfaces from a
        // constructor, so an override must not rely on subclass fields, which are not yet assigned
        // at this point.
        init();
    }

    /**
     * Constructor.
     *
     * @param description
     *            Description of the service
     */
    protected DefaultService(Description description) {
        this.description = description;
        init();
    }

    /**
     * This method is called to initialize the service. This must be used by all
     * constructors to initialize the class fields using {@link
     * #getCallbackInterfaces()}
     */
    private void init() {
        Class<?>[] list = getCallbackInterfaces();
        // The registry is always created, even when the service declares no callback interfaces
        // (null list).
        deviceCallbackRegistry = new DeviceCallbackRegistry(list);

        // With no interfaces, mCallbackMap stays null, and index lookups then resolve to null.
        if (list != null) {
            mCallbackMap = list;
        }
    }

    @VisibleForTesting
    void setDeviceCallbackRegistry(DeviceCallbackRegistry deviceCallbackRegistry) {
        this.deviceCallbackRegistry = deviceCallbackRegistry;
    }

    /**
     * Add a user supplied executor to be used for running callbacks.
     * Whenever a callback needs to be run, a Runnable is created and
     * passed to the execute call of the given executor.
     * During shutdown, the executor is shut down if it is an
     * ExecutorService or a TaskExecutor.
     *
     * If there is already an executor running, it will be shutdown
     * before it is replaced.
     * @param executor Executor to run callbacks with
     */
    public void setExecutor(@NotNull Executor executor) {
        // Any current executor is shut down before the new one takes its place.
        shutdownExecutor();
        mExecutor = executor;
    }

    private void shutdownExecutor() {
        if (mExecutor != null) {
            // Only these three types are shut down here. Any other Executor is left running and is
            // the caller's to stop.
            if (mExecutor instanceof ExecutorService) {
                ((ExecutorService) mExecutor).shutdown();
            } else if (mExecutor instanceof ThreadExecutorAdaptor) {
                ((ThreadExecutorAdaptor) mExecutor).shutdown();
            } else if (mExecutor instanceof TaskExecutor) {
                ((TaskExecutor) mExecutor).shutDown(2000L, 5000L);
            }
        }
    }

    /**
     * Add a user supplied executor to be used for running callbacks.
     *
     * @deprecated
     * Instead please use {@link #setExecutor(Executor)}
     *
     * Note: If there is already an executor running, it will be shutdown before it is replaced.
     * @param executor ThreadExecutor to run callbacks with
     */
    @Deprecated
    public void setExecutor(@NotNull ThreadExecutor executor){
        // The adaptor becomes mExecutor, which all dispatch uses. The raw ThreadExecutor is also
        // stored for subclasses that still read the deprecated field.
        setExecutor(new ThreadExecutorAdaptor(executor));
        this.executor = executor;
    }


    protected int getDefaultCBMinWorkingThreads() {
        return DEFAULT_CB_MIN_WORKING_THREADS;
    }

    protected int getDefaultCBMaxWorkingThreads() {
        return DEFAULT_CB_MAX_WORKING_THREADS;
    }

    protected void initExecutor() {
        // The pool size comes from getDefaultCBMaxWorkingThreads, which is 5 unless a subclass
        // overrides it.
        mExecutor = ThreadUtils.newFixedThreadPool(TAG, getDefaultCBMaxWorkingThreads());
        // The deprecated field forwards to mExecutor, so legacy code dispatches to the same pool.
        // Its shutdown stops whatever mExecutor holds at the time it is called.
        executor = new ThreadExecutor() {
            @Override
            public void execute(Runnable r) throws TTransportException {
                mExecutor.execute(r);
            }

            @Override
            public void shutdown() {
                shutdownExecutor();
            }
        };
    }

    /**
     * Returns the callback interfaces implemented by the service.
     *
     * @return Service callback interfaces implemented by the service
     */
    protected Class<?>[] getCallbackInterfaces() {
        // By default there are no callback interfaces, so index-based methods find nothing and
        // return early.
        return null;
    }

    /**
     * @deprecated Method for getting the index of a callback interface. Do not use.
     */
    @Deprecated
    protected int getIndexForInterface(Class<?> c) {
        // A missing or empty map yields -1, but a non-empty map without a match throws instead.
        if (mCallbackMap == null || mCallbackMap.length == 0) {
            return -1;
        }
        for (int i = 0; i < mCallbackMap.length; i++) {
            if (mCallbackMap[i].equals(c)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Interface " + c.getName()
                + " not supported");
    }

    /**
     * Add a listener for the callback. This is deprecated please use {@link #addListener(Class, DeviceCallback)}
     *
     * @param callbackIndex
     *            Index of the callback in the array of callback interfaces
     * @param cb
     *            Callback for the device
     */
    @Deprecated
    protected void addListener(int callbackIndex, @Nullable DeviceCallback cb) {
        Class<?> callbackInterface = getCallbackInterfaceByIndex(callbackIndex);
        if (callbackInterface == null) {
            Log.debug(TAG, "Skip addListener, no callback with the matching index="
                    + callbackIndex);
            return;
        }
        this.deviceCallbackRegistry.addDeviceCallback(callbackInterface, cb);
    }

    private Class<?> getCallbackInterfaceByIndex(int callbackIndex) {
        Class<?> callbackInterface = null;
        // Negative or out-of-range indexes, or a null map, give null. Index-based callers then log
        // and return without acting.
        if (callbackIndex >= 0 && mCallbackMap != null && callbackIndex < mCallbackMap.length) {
            callbackInterface = mCallbackMap[callbackIndex];
        }
        return callbackInterface;
    }

    /**
     * Add a listener for the callback.
     *
     * @param callbackInterface
     *            Callback interface of the device
     * @param cb
     *            Callback for the device
     */
    protected void addListener(@Nullable Class<?> callbackInterface,
                               @Nullable DeviceCallback cb) {
        this.deviceCallbackRegistry.addDeviceCallback(callbackInterface, cb);
    }

    /**
     * Remove a listener for the callback. This is deprecated please the other signature.
     *
     * @param callbackIndex
     *            Index of the callback in the array of callback interfaces
     * @param cb
     *            callback of the device
     */
    @Deprecated
    protected void removeListener(int callbackIndex, @Nullable DeviceCallback cb) {
        Class<?> callbackInterface = getCallbackInterfaceByIndex(callbackIndex);
        if (callbackInterface == null) {
            Log.debug(TAG, "No callback with the matching index=" + callbackIndex);
            return;
        }

        this.deviceCallbackRegistry.removeDeviceCallback(callbackInterface, cb);
    }

    /**
     * Remove a listener for the callback.
     *
     * @param callbackInterface
     *            Callback of the device
     * @param cb
     *            callback of the device
     */
    protected void removeListener(@Nullable Class<?> callbackInterface,
                                  @Nullable DeviceCallback cb) {
        this.deviceCallbackRegistry.removeDeviceCallback(callbackInterface, cb);
    }

    /**
     * Remove all the callbacks for the app
     *
     * @param app application
     */
    protected void removeListeners(String app) {
        Log.info(TAG, "Removing all callbacks for app=" + app);
        this.deviceCallbackRegistry.removeDeviceCallbacksByApp(app);
    }

    /**
     * Invoke the callback. This is responsible for connecting to the client and
     * asynchronously execute the handler code.
     *
     * @param callbackInterface
     *            Interface of the callback. This is needed to validate and
     *            remove callbacks that are no longer valid
     * @param tclientFactory
     *            Factory used to create the thrift client
     * @param cch
     *            Handler to execute once the client has been created
     * @param <N> Result
     * @param <T> Client
     */
    @SuppressWarnings("unchecked")
    protected synchronized <N, T extends TServiceClient> void invokeCallback(
            @NotNull Class<?> callbackInterface,
            @NotNull TServiceClientFactory<T> tclientFactory,
            @NotNull Connection.ConnectCompleteHandler<N> cch) {
        // The executor is created lazily on the first invocation. This method is synchronized, so
        // concurrent first calls here create a single pool.
        if (mExecutor == null) {
            initExecutor();
        }

        Set<DeviceCallback> callbacks = this.deviceCallbackRegistry.getDeviceCallbacks(callbackInterface);

        Log.debug(TAG, "Invoke callback, number of callbacks=" + callbacks.size());

        // Each callback is queued separately on the executor, so one slow device does not hold up
        // the others. This method returns before any connection is attempted.
        for (DeviceCallback cb : callbacks) {
            invokeCallbackForDevice(
                    callbackInterface,
                    cb,
                    tclientFactory,
                    cch);
        }
    }

    protected final <N, T extends TServiceClient> void invokeCallbackForDevice(
            @NotNull final Class<?> callbackInterface,
            @NotNull final DeviceCallback cb,
            @NotNull final TServiceClientFactory<T> factory,
            @NotNull final Connection.ConnectCompleteHandler<N> cch) {

        // This method can be called directly, without going through invokeCallback, so it needs
        // its own lazy initialization, under the same lock as invokeCallback's.
        if (mExecutor == null) {
            synchronized (this) {
                if (mExecutor == null) {
                    initExecutor();
                }
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // The runnable may run long after it was queued, so registration is checked again
                // at run time.
                if (!deviceCallbackRegistry.hasDeviceCallback(callbackInterface,
                        cb)) {
                    // The callback may have been removed while waiting, so skip it
                    return;
                }
                Connection<N, T> conn = new Connection<N, T>(cb, factory);
                N obj = null;
                try {
                    // connectSuccess runs on the executor thread, and only when connect returned
                    // without throwing.
                    obj = conn.connect();
                    cch.connectSuccess(obj);
                } catch (WPTException e) {
                    Log.error(
                            TAG,
                            "Exception, when attempting to connect to callback:"
                                    + WhisperLinkUtil
                                    .getFormattedDeviceCallback(cb)
                                    + ", reason=" + e.getType() + ", message="
                                    + e.getMessage());
                    // Only WPTException type 1006 unregisters the callback. Other types and
                    // transport errors leave it registered, so it is tried again on the next
                    // invocation.
                    if (e.getType() == 1006) {
                        deviceCallbackRegistry.removeDeviceCallback(callbackInterface, cb);
                    }

                } catch (TTransportException e) {
                    Log.error(
                            TAG,
                            "Exception, when attempting to connect to callback:"
                                    + WhisperLinkUtil
                                    .getFormattedDeviceCallback(cb)
                                    + ", reason=" + e.getType() + ", message="
                                    + e.getMessage());
                } catch (Exception e) {
                    Log.error(TAG, "Failed to notify listener", e);
                } finally {
                    // The connection is closed whether the connect or the handler succeeded or
                    // threw.
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
        });
    }

    /**
     * Invoke the callback. This is responsible for connecting to the client and
     * asynchronously execute the handler code.
     *
     * @deprecated
     * Instead please use {@link #invokeCallback(Class, TServiceClientFactory, com.amazon.whisperlink.util.Connection.ConnectCompleteHandler)}
     *
     * @param callbackIndex
     *            Index of the callback interface
     * @param tclientFactory
     *            Factory used to create the thrift client
     * @param cch
     *            Handler to execute once the client has been created
     * @param <N> Result
     * @param <T> Client
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    protected synchronized <N, T extends TServiceClient> void invokeCallback(
            int callbackIndex,
            TServiceClientFactory<T> tclientFactory,
            Connection.ConnectCompleteHandler<N> cch) {

        // The index is resolved against mCallbackMap. An unknown index skips the call rather than
        // throwing.
        Class<?> callbackInterface = getCallbackInterfaceByIndex(callbackIndex);

        if (callbackInterface == null) {
            Log.debug(TAG, "Skip invokeCallback, no callback with the matching index="
                    + callbackIndex);
            return;
        }

        this.invokeCallback(callbackInterface, tclientFactory, cch);
    }

    @Override
    public final Description getDescription() {
        return description;
    }

    @Override
    public void register(Registrar.Iface registrar,
                         List<String> supportedTransports) throws TException {
        // The registrar's returned Description replaces the local one, so getDescription reflects
        // the registered form.
        this.description = registrar.registerService(description,
                supportedTransports);
    }

    /**
     * @deprecated Please use {@link Executor} to explicitly run asynchronous operations
     */
    @Deprecated
    public interface ThreadExecutor {
        void execute(Runnable runnable) throws TTransportException;

        void shutdown();
    }

    /** @deprecated used by ThreadExecutor */
    @Deprecated
    private static class ThreadExecutorAdaptor implements Executor {
        private ThreadExecutor mExec;

        public ThreadExecutorAdaptor(ThreadExecutor exec) {
            this.mExec = exec;
        }

        @Override
        public void execute(Runnable r) {
            // Executor.execute cannot throw checked exceptions, so callers of mExecutor see a
            // RuntimeException wrapping the TTransportException.
            try {
                mExec.execute(r);
            } catch (TTransportException e) {
                throw new RuntimeException("Cannot run service", e);
            }
        }

        public void shutdown() {
            mExec.shutdown();
        }
    }
}
