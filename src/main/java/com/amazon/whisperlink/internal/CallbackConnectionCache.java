package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ServiceDiscoveryCb;
import com.amazon.whisperlink.services.DeviceCallbackRegistry;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import org.apache.thrift.TException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;

/**
 * Maintains a cache of usable callback connections.
 * Usage:
 * 1) caller will always check if a connection is cached
 * 2) If no cached connection exists, caller will call addCallbackConnection
 *      with a connection that has already been successfully made
 * 3) If a callback invocation fails, remove the callback from the cache
 *
 */
public class CallbackConnectionCache {
    private static final String TAG = "CallbackConnectionCache";
    private static final int CALLBACK_CONNECT_TIMEOUT_MILLIS = 2000;
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    @Concurrency.GuardedBy("rwLock")
    private final HashMap<String, Data> callbackIdsToData = new HashMap<>();

    @Concurrency.GuardedBy("rwLock")
    private final DeviceCallbackRegistry deviceCallbackRegistry;

    /**
     * @param deviceCallbackInterfaces the Java interfaces that the contents of the cache should
     *                                 implement.
     */
    CallbackConnectionCache(@Nullable Class<?>[] deviceCallbackInterfaces) {
        deviceCallbackRegistry = new DeviceCallbackRegistry(deviceCallbackInterfaces);
    }

    /**
     * Throws IllegalArgumentException rather than returning null, so every lookup or removal by
     * callback fails fast on a callback with no service or an empty sid.
     */
    private static String callbackToKey(DeviceCallback callback) {
        if (callback == null ||
            callback.getCallbackService() == null ||
            StringUtil.isEmpty(callback.getCallbackService().getSid())) {
            throw new IllegalArgumentException("Invalid DeviceCallback -- must contain a callback service with a valid " +
                                               "service ID");
        }
        return callback.getCallbackService().getSid();
    }

    private boolean hasDataForCallback(DeviceCallback callback) {
        return getDataForCallback(callback) != null;
    }

    /**
     * Read lock only: the registry is changed only under the write lock, so concurrent readers may
     * query it together.
     */
    public Set<DeviceCallback> getDeviceCallbacks(@NotNull Class<?> callbackInterface) {
        rwLock.readLock().lock();
        try {
            return deviceCallbackRegistry.getDeviceCallbacks(callbackInterface);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Returns null when nothing is cached; an invalid callback throws from callbackToKey instead,
     * and the finally still releases the read lock.
     */
    private Data getDataForCallback(DeviceCallback callback) {
        rwLock.readLock().lock();
        try {
            return callbackIdsToData.get(callbackToKey(callback));
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public static enum InvokeCachedCBResult {
        SUCCESS, REJECTED_EXCEPTION, NO_CALLBACK_DATA
    }

    /**
     * connection must be open
     *
     * @return true if connection can be cached, else false
     */
    public boolean shouldCacheCallback(DeviceCallback callback) {
        return (callback != null &&
                callback.getDevice() != null &&
                callback.getCallbackService() != null &&
                !StringUtil.isEmpty(callback.getCallbackService().getSid()) &&
                WhisperLinkUtil.isLocalDevice(callback.getDevice()));
    }

    /**
     * Throws for any callback that shouldCacheCallback rejects. A second add for a sid already
     * cached is ignored, so the first factory and interface stay in effect.
     */
    public <N, T extends TServiceClient> void addCallbackConnection(DeviceCallback callback, TServiceClientFactory<T> factory, Class<N> callbackInterface) {
        if (!shouldCacheCallback(callback)) {
            throw new IllegalArgumentException("Invalid DeviceCallback -- callback must be hosted on local device");
        }

        // This read-locked check only skips the copy in the common case; two threads can both pass
        // it, so addCallbackDataIfAbsent checks again under the write lock.
        if (!hasDataForCallback(callback)) {
            // can't keep a caller's callback around - it may be end of life
            final DeviceCallback cb = callback.deepCopy();
            addCallbackDataIfAbsent(cb, factory, callbackInterface);
        }
    }

    /**
     * The map entry and the registry entry are added under one write lock, so readers never see
     * one without the other.
     */
    private <N, T extends TServiceClient> void addCallbackDataIfAbsent(DeviceCallback cb, TServiceClientFactory<T> factory, Class<N> callbackInterface) {
        rwLock.writeLock().lock();
        try {
            if (callbackIdsToData.containsKey(callbackToKey(cb))) {
                Log.warning(TAG, "Redundant call for addCallbackConnection for callback: " +
                        WhisperLinkUtil.getFormattedDeviceCallback(cb));

            } else {
                callbackIdsToData.put(callbackToKey(cb), new Data(cb, factory));
                deviceCallbackRegistry.addDeviceCallback(callbackInterface, cb);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * This data structure requires that the callback is removed
     * any time it may no longer be valid. Validity is defined as: accessible
     * AND same UUID AND same interface as what has been passed in to
     * {@link CallbackConnectionCache#addCallbackConnection(DeviceCallback, TServiceClientFactory, Class)} )
     * AND same application registration id associated with the callback address AND
     * the accessible callback address does not change as a result of this removal operation.
     * Any method that inspects the cache must be written such that it can handle the callback
     * no longer being valid.
     */
    public void removeCallbackConnection(DeviceCallback callback) {
        if (!shouldCacheCallback(callback)) {
            return;
        }
        removeCallbackConnection(CallbackConnectionCache.callbackToKey(callback));
    }

    /**
     * Remove connection from the cache, closing the transport.
     *
     * @param callbackSid
     */
    private void removeCallbackConnection(String callbackSid) {
        // Order matters: blocking new connects first means a runnable that reaches
        // getClientIfCallbackIsValid afterwards gets no client. setConnectNotAllowed waits on the
        // Data monitor, so a connect already in progress finishes before the close. Shutting down
        // the executor last makes later invokes return REJECTED_EXCEPTION.
        CallbackConnectionCache.Data dataToClose = removeCallbackDataIfPresent(callbackSid);
        if (dataToClose != null) {
            dataToClose.setConnectNotAllowed();
            dataToClose.connection.close();
            dataToClose.executor.shutdown();
        }
    }

    /**
     * Remove data from the cache for the given callback.
     * This call MUST occur when the matching callback is no longer valid
     * on the remote device
     *
     * @return The data associated with the callback. Can be null if no data has been cached for the callback.
     */
    private <N, T extends TServiceClient> Data<N, T> removeCallbackDataIfPresent(String callbackSid) {
        rwLock.writeLock().lock();
        try {
            // Registry entries for this sid are removed even when no map entry existed, so a
            // removal always clears stale registrations.
            Data<N, T> dataToRemove = callbackIdsToData.remove(callbackSid);
            Log.info(TAG, (dataToRemove == null ? "No callback entry found for: " : "Removing callback connection for: ")
                    + callbackSid);
            // when a callback connection is removed, also clear the registered device callbacks for it
            deviceCallbackRegistry.removeDeviceCallbacksByApp(callbackSid);
            return dataToRemove;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Matches by substring, not equality: callerID "abc" removes sids "abc", "xabc" and "abc.svc"
     * alike. An empty or null callerID removes nothing.
     */
    public void removeDeviceCallbacksByApp(String callerID){
        Log.debug(TAG, "removing device callbacks for: "+callerID);
        if(StringUtil.isEmpty(callerID)){
            return;
        }
        // Only the key copy is made under the write lock: removeCallbackConnection waits on the
        // Data monitor, which a callback runnable may hold while it waits for the write lock.
        final List<String> keysAsList;
        rwLock.writeLock().lock();
        try{
            keysAsList = new ArrayList<>(callbackIdsToData.keySet());
        }finally {
            rwLock.writeLock().unlock();
        }
        for(String sid:keysAsList){
            // if the sid contains the appId, it means the callback belongs in this app
            if(sid.contains(callerID)){
                removeCallbackConnection(sid);
            }
        }

    }

    /**
     * Empties the callback cache, closing any open transports
     */
    public void clear() {
        // The write lock is not held across removeCallbackConnection: it waits on the Data
        // monitor, which a callback runnable may hold while it waits for the write lock.
        final List<String> keysAsList;
        rwLock.writeLock().lock();
        try {
            keysAsList = new ArrayList<>(callbackIdsToData.keySet());
        } finally {
            rwLock.writeLock().unlock();
        }
        for (String callbackSid : keysAsList) {
            removeCallbackConnection(callbackSid);
        }
    }

    /**
     * Invoke the given callback on the cached connection and handler. This is
     * done asynchronously.
     */
    public <N, T extends TServiceClient> InvokeCachedCBResult invokeCachedCallbackForDevice(
            @NotNull DeviceCallback callback, @NotNull Connection.ConnectCompleteHandler<N> handler) {
        // The work is queued on the entry's single-thread executor, so callbacks for one sid run
        // one at a time in submission order. SUCCESS means queued, not delivered; delivery
        // failures reach the handler through connectFail.
        Data<N, T> connectionCacheData = getDataForCallback(callback);
        if (connectionCacheData != null) {
            try {
                // Execute is rejected once removeCallbackConnection has shut the executor down,
                // which can happen between the lookup above and this call.
                connectionCacheData.executor.execute(new CachedCallbackRunnable<>(callback, handler, connectionCacheData));
                return InvokeCachedCBResult.SUCCESS;
            } catch (RejectedExecutionException ree) {
                Log.info(TAG, "couldn't invoke callback on executor. reason: " + ree.getMessage());
                return InvokeCachedCBResult.REJECTED_EXCEPTION;
            }
        } else {
            Log.info(TAG, "No callback data found when trying to invoke callback: " +
                    WhisperLinkUtil.getFormattedDeviceCallback(callback));
            return InvokeCachedCBResult.NO_CALLBACK_DATA;
        }
    }

    /**
     * Similar to above but with retry mechanism, specifically used to return services for EDS.
     * If there is a connection issue, it will retry establishing the connection instead of discarding the callback.
     */
    public InvokeCachedCBResult invokeEDSCachedCallbackForDevice(
            @NotNull DeviceCallback callback, @NotNull Connection.ConnectCompleteHandlerWithReturn<ServiceDiscoveryCb.Iface> handler) {
        Data<ServiceDiscoveryCb.Iface, ServiceDiscoveryCb.Client> connectionCacheData = getDataForCallback(callback);
        if (connectionCacheData != null) {
            try {
                // Same queueing as invokeCachedCallbackForDevice; the retry work runs later on the
                // executor thread.
                connectionCacheData.executor.execute(new ServiceDiscoveryCbRetryRunnable(callback, handler, connectionCacheData));
                return InvokeCachedCBResult.SUCCESS;
            } catch (RejectedExecutionException ree) {
                Log.info(TAG, "couldn't invoke callback on executor. reason: " + ree.getMessage());
                return InvokeCachedCBResult.REJECTED_EXCEPTION;
            }
        } else {
            Log.info(TAG, "No callback data found when trying to invoke callback: " +
                    WhisperLinkUtil.getFormattedDeviceCallback(callback));
            return InvokeCachedCBResult.NO_CALLBACK_DATA;
        }
    }

    /**
     * allowConnect only ever goes from true to false; once removed, an entry never reconnects, and
     * a new add creates a fresh Data.
     */
    private class Data<N, T extends TServiceClient> {
        public Connection<N, T> connection;
        public final ExecutorService executor;

        @Concurrency.GuardedBy("this")
        private boolean allowConnect;

        public Data(DeviceCallback callback, TServiceClientFactory<T> clientFactory) {
            this.connection = new Connection<>(callback, clientFactory);
            // One thread per cached callback, stopped by removeCallbackConnection.
            this.executor = ThreadUtils.newSingleThreadExecutor("CallbackConnectionCache_Data");
            this.allowConnect = true;
        }

        public synchronized boolean isConnectionAllowed() {
            return allowConnect;
        }

        public synchronized void setConnectNotAllowed() {
            this.allowConnect = false;
        }
    }

    private class CachedCallbackRunnable<N, T extends TServiceClient> implements Runnable {
        private final DeviceCallback callback;
        private final Connection.ConnectCompleteHandler<N> handler;
        private final Data<N, T> cachedConnectionData;

        public CachedCallbackRunnable(@NotNull DeviceCallback callback,
                                      @NotNull Connection.ConnectCompleteHandler<N> handler,
                                      @NotNull Data<N, T> cachedConnectionData) {
            this.callback = callback;
            this.handler = handler;
            this.cachedConnectionData = cachedConnectionData;
        }

        public void run() {
            final N client = getClientIfCallbackIsValid();
            if (client != null) {
                invokeCallbackOnClient(client);
            }
        }

        private N getClientIfCallbackIsValid() {
            N client = null;
            // we could check if the cache is contained outside the lock,
            //  but this way we know that either the callback is still valid or
            //  we cannot use it and we have to return
            synchronized (cachedConnectionData) {
                if (cachedConnectionData.isConnectionAllowed()) {
                    client = connectIfNeeded(cachedConnectionData.connection);
                }
            }
            return client;
        }

        private N connectIfNeeded(@NotNull Connection<N, T> connection) {
            synchronized (connection) {
                N client = null;
                try {
                    client = connection.connect(CALLBACK_CONNECT_TIMEOUT_MILLIS);
                } catch (TException e) {
                    logErrorForCallbackException(e, this.callback);
                    // On failure the client stays null, so run() skips the invocation; the handler
                    // hears about it only through handleCallbackInvocationError.
                    handleCallbackInvocationError(e);
                    connection.close();
                }
                return client;
            }
        }

        private void invokeCallbackOnClient(@NotNull N client) {
            try {
                // lock on the client so that no other callback is done while
                // this one is running
                synchronized (client) {
                    this.handler.connectSuccess(client);
                }
            } catch (Exception e) {
                logErrorForCallbackException(e, this.callback);
                handleCallbackInvocationError(e);
            }
        }

        /**
         * Only type 1006 of WPTException and NOT_OPEN of TTransportException evict the cached
         * entry; other types of those two classes only report connectFail. Any other exception, or
         * null, does neither.
         */
        private void handleCallbackInvocationError(Exception e) {
            if (e instanceof WPTException) {
                WPTException wpte = (WPTException) e;
                // removeCallbackConnection does not hold the Data monitor here, so calling it from
                // inside the synchronized connect does not deadlock on the same thread.
                if (wpte.getType() == 1006) {
                    removeCallbackConnection(this.callback);
                }
                try {
                    this.handler.connectFail(wpte.getType());
                } catch (TException te) {
                    Log.error(TAG, "handler.connectFail() throw exception", te);
                }
            } else if (e instanceof TTransportException) {
                TTransportException tte = (TTransportException) e;
                if (tte.getType() == TTransportException.NOT_OPEN) {
                    removeCallbackConnection(this.callback);
                }
                try {
                    this.handler.connectFail(tte.getType());
                } catch (TException te) {
                    Log.error(TAG, "handler.connectFail() throw exception", te);
                }
            }
        }

        private void logErrorForCallbackException(Exception e, DeviceCallback callback) {
            if (e instanceof WPTException) {
                Log.error(TAG, "Exception (WPTException), when attempting to connect to callback:"
                        + WhisperLinkUtil.getFormattedDeviceCallback(callback) + ", reason=" + ((WPTException) e).getType()
                        + ", message=" + e.getMessage());
            } else if (e instanceof TTransportException) {
                Log.error(TAG, "Exception (TTransportException), when attempting to connect to callback:"
                        + WhisperLinkUtil.getFormattedDeviceCallback(callback) + ", reason=" + ((TTransportException) e).getType() +
                        ", message=" + e.getMessage());
            } else {
                Log.error(TAG, "Failed to connect to callback: " + WhisperLinkUtil.getFormattedDeviceCallback(callback), e);
            }
        }
    }

    private class ServiceDiscoveryCbRetryRunnable implements Runnable {
        private final DeviceCallback callback;
        private final Connection.ConnectCompleteHandlerWithReturn<ServiceDiscoveryCb.Iface> handler;
        private final Data<ServiceDiscoveryCb.Iface, ServiceDiscoveryCb.Client> cachedConnectionData;

        /**
         * Caps connect attempts and also invocations, whether they throw or return false.
         */
        static final int MAX_RETRY = 3;

        public ServiceDiscoveryCbRetryRunnable(@NotNull DeviceCallback callback,
                                               @NotNull Connection.ConnectCompleteHandlerWithReturn<ServiceDiscoveryCb.Iface> handler,
                                               @NotNull Data<ServiceDiscoveryCb.Iface, ServiceDiscoveryCb.Client> cachedConnectionData) {
            this.callback = callback;
            this.handler = handler;
            this.cachedConnectionData = cachedConnectionData;
        }

        public void run() {
            ServiceDiscoveryCb.Iface client = getClientIfCallbackIsValid();
            if (client != null) {
                invokeCallbackOnClient(client);
            }
        }

        private ServiceDiscoveryCb.Iface getClientIfCallbackIsValid() {
            ServiceDiscoveryCb.Iface client = null;
            // we could check if the cache is contained outside the lock,
            //  but this way we know that either the callback is still valid or
            //  we cannot use it and we have to return
            synchronized (cachedConnectionData) {
                if (cachedConnectionData.isConnectionAllowed()) {
                    client = connectIfNeeded(cachedConnectionData.connection);
                }
            }
            return client;
        }

        private ServiceDiscoveryCb.Iface connectIfNeeded(@NotNull Connection<ServiceDiscoveryCb.Iface, ServiceDiscoveryCb.Client> connection) {
            synchronized (connection) {
                int connectRetry = 0;
                ServiceDiscoveryCb.Iface client = null;

                // Keeps the last connect exception so error handling after the loop reflects the
                // final attempt.
                TException te = null;
                // If the client is not yet created, retry to establish connection for a limit number of times
                while (connectRetry < MAX_RETRY && client == null) {
                    try {
                        Log.debug(TAG, "Create client for service discovery callback: Retry= " + connectRetry);
                        client = connection.connect(CALLBACK_CONNECT_TIMEOUT_MILLIS);
                    } catch (TException e) {
                        // If there is exception during connection, just log for debug, do not remove the callback yet
                        logErrorForCallbackException(e, this.callback);
                        te = e;
                        connectRetry++;

                        // Close the previous connection and re-create the connection to try again
                        connection.close();
                        // The replacement is stored in the cache so that removal closes it.
                        connection = new Connection<>(this.callback, new ServiceDiscoveryCb.Client.Factory());
                        cachedConnectionData.connection = connection;
                    }
                }
                // If client is still null after maximum number of retries,
                //  handle callback invocation error based on exception
                if (client == null) {
                    handleCallbackInvocationError(te);
                }
                return client;
            }
        }

        private void invokeCallbackOnClient(@NotNull ServiceDiscoveryCb.Iface client) {
            int connectRetry = 0;

            boolean callbackSucceed = false;

            Exception ex = null;
            // If the callback is not successful, retry to invoke callback for a limit number of times
            while (connectRetry < MAX_RETRY && client != null && !callbackSucceed) {
                try {
                    // lock on the client so that no other callback is done while
                    // this one is running
                    synchronized (client) {
                        callbackSucceed = this.handler.connectSuccess(client);
                        if (!callbackSucceed) {
                            connectRetry++;
                        }
                        Log.debug(TAG, "Service discovery callback invokes successfully");
                    }
                } catch (Exception e) {
                    // If there is exception during callback, just log for debug, do not remove the callback yet
                    logErrorForCallbackException(e, this.callback);
                    ex = e;
                    connectRetry++;

                    // Close the previous connection and re-create the connection to try again
                    this.cachedConnectionData.connection.close();
                    this.cachedConnectionData.connection = new Connection<>(this.callback, new ServiceDiscoveryCb.Client.Factory());

                    client = getClientIfCallbackIsValid();
                }
            }

            // If the callback is still failed after maximum number of retries,
            //  handle callback invocation error based on exception
            if (!callbackSucceed) {
                handleCallbackInvocationError(ex);
            }
        }

        private void handleCallbackInvocationError(Exception e) {
            if (e instanceof WPTException) {
                WPTException wpte = (WPTException) e;
                if (wpte.getType() == 1006) {
                    removeCallbackConnection(this.callback);
                }
                try {
                    this.handler.connectFail(wpte.getType());
                } catch (TException te) {
                    Log.error(TAG, "handler.connectFail() throw exception", te);
                }
            } else if (e instanceof TTransportException) {
                TTransportException tte = (TTransportException) e;
                if (tte.getType() == TTransportException.NOT_OPEN) {
                    removeCallbackConnection(this.callback);
                }
                try {
                    this.handler.connectFail(tte.getType());
                } catch (TException te) {
                    Log.error(TAG, "handler.connectFail() throw exception", te);
                }
            }
        }

        private void logErrorForCallbackException(Exception e, DeviceCallback callback) {
            if (e instanceof WPTException) {
                Log.error(TAG, "Exception (WPTException), when attempting to connect to callback:"
                        + WhisperLinkUtil.getFormattedDeviceCallback(callback) + ", reason=" + ((WPTException) e).getType()
                        + ", message=" + e.getMessage());
            } else if (e instanceof TTransportException) {
                Log.error(TAG, "Exception (TTransportException), when attempting to connect to callback:"
                        + WhisperLinkUtil.getFormattedDeviceCallback(callback) + ", reason=" + ((TTransportException) e).getType() +
                        ", message=" + e.getMessage());
            } else {
                Log.error(TAG, "Failed to connect to callback: " + WhisperLinkUtil.getFormattedDeviceCallback(callback), e);
            }
        }
    }

}
