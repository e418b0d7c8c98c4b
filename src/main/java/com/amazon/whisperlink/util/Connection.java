/*
 * Opens and holds a Thrift client to a WhisperLink service, on a remote device or on the local
 * one, by getting a transport from TTransportManager and wrapping it with the supplied client
 * factory. Each public connect method funnels into a doConnect that logs metrics and drives a
 * retry loop around doConnectOnce. In that loop, retryable failures are tried again on the same
 * transport, and unreachable-device failures exclude the current transport so another one is
 * tried. doConnectOnce turns every failure into a WPTException or RetryableException, using the
 * exception text and the HTTP response code read from the transport. The client, transport, chosen
 * channel and protocol are shared state guarded by the object's monitor, and any failed attempt
 * calls close so the next attempt starts from scratch.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Log.LogHandler.Metrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class Connection<N, T extends TServiceClient> {
    private static final String TAG = "Connection";
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    private static final String SOCKET_CONNECTION_REFUSED = "Connection refused";
    /**
     * These strings are matched as substrings of an exception message by isDeviceUnreachable; the
     * first match in array order decides which code is written to the metric.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES = {"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};
    /**
     * Trace: a first RetryableException makes the count 1, and since 1 < 2 the attempt is
     * repeated; a second makes it 2, and throwIfNoMoreRetryAllowed then throws. Failing over to
     * another transport resets the count to 0.
     */
    private static final int MAX_ATTEMPTS_PER_TRANSPORT = 2;
    @Concurrency.GuardedBy("this")
    protected N client;
    @Concurrency.GuardedBy("this")
    protected N dataChannelClient;
    @Concurrency.GuardedBy("this")
    protected TServiceClientFactory<T> factory;
    @Concurrency.GuardedBy("this")
    protected Description service;
    @Concurrency.GuardedBy("this")
    protected Device device;
    /**
     * Set by getTransport during each attempt and closed and nulled by close.
     */
    @Concurrency.GuardedBy("this")
    protected TTransport transport;
    @Deprecated
    protected DeviceCallback callback;
    /**
     * commID of the transport most recently picked by getTransport. It names the current transport
     * in metrics and in the excluded-transport set, and it is not cleared by close.
     */
    @Concurrency.GuardedBy("this")
    protected String channel;
    /**
     * Protocol for the next attempt; isRetryNeededAndSleepIfBusy may replace it when the peer does
     * not implement the current one.
     */
    @Concurrency.GuardedBy("this")
    protected String protocol;
    /**
     * Defensive copy of the caller's list, or null when none or empty was given; connect(options,
     * timeout) reads it when the options request FILTERED_CHANNELS.
     */
    private List<String> limitToChannels;
    private boolean logMetric;
    private String serviceIdForMetrics;
    /**
     * Gathers metric events for one connect call; doConnect flushes it with a RECORD event in its
     * finally block.
     */
    private Log.LogHandler.MetricEventHolder metricEventHolder;

    /**
     * Takes the device and service from the callback. Metrics stay off with this constructor,
     * because initialize does not touch logMetric and it keeps its default false.
     */
    public Connection(@NotNull DeviceCallback callback, @NotNull TServiceClientFactory<T> factory) {
        if (callback == null) {
            throw new IllegalArgumentException("Input DeviceCallback is null");
        } else {
            Description serviceDescription = callback.getCallbackService();
            if (serviceDescription == null) {
                throw new IllegalArgumentException("Input DeviceCallback has null description");
            } else if (factory == null) {
                throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
            } else {
                this.initialize(callback.getDevice(), callback.getCallbackService(), factory, null);
            }
        }
    }

    public Connection(@NotNull Device device, @NotNull Description service, @NotNull TServiceClientFactory<T> factory) {
        // A null literal cannot bind to the boolean parameter, so this call resolves to the List
        // constructor, which already validates the inputs.
        this(device, service, factory, null);
        this.logMetric = true;
    }

    public Connection(@NotNull Device device, @NotNull Description service, @NotNull TServiceClientFactory<T> factory, boolean logMetric) {
        this(device, service, factory, null);
        this.logMetric = logMetric;
    }

    public Connection(@NotNull Device device, @NotNull Description service, @NotNull TServiceClientFactory<T> factory, List<String> limitToChannels) {
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        } else if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        } else if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        } else {
            this.initialize(device, service, factory, limitToChannels);
            this.logMetric = true;
        }
    }

    public Connection(@NotNull Device device, @NotNull Description service, @NotNull TServiceClientFactory<T> factory, List<String> limitToChannels, boolean logMetric) {
        this(device, service, factory, limitToChannels);
        this.logMetric = logMetric;
    }

    public Connection(@NotNull Description service, @NotNull TServiceClientFactory<T> factory) {
        if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        } else if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        } else {
            this.initialize(null, service, factory, null);
            this.logMetric = true;
        }
    }

    /**
     * Shared setup for the constructors; it resets client and transport and derives the stored
     * device, channel filter and metric id.
     */
    private void initialize(@Nullable Device device, @NotNull Description service, @NotNull TServiceClientFactory<T> factory, List<String> limitToChannels) {
        this.client = null;
        this.transport = null;
        this.factory = factory;
        // A local device is stored as null, so later checks treat null as "connect locally" and
        // getDevice maps null back to the local device.
        this.device = device != null && !WhisperLinkUtil.isLocalDevice(device)?device:null;
        this.service = service;
        this.limitToChannels = limitToChannels != null && !limitToChannels.isEmpty()?new ArrayList<String>(limitToChannels):null;
        // Callback services are reported under the platform's app id rather than their own sid, so
        // metric names group by the calling application.
        this.serviceIdForMetrics = WhisperLinkUtil.isCallback(service)?PlatformManager.getPlatformManager().getAppId():service.getSid();
        this.metricEventHolder = Log.createMetricEventHolder();
    }

    /**
     * Unlike initialize, this stores the callback's device as given, even if it is the local one.
     */
    synchronized void setCallback(DeviceCallback callback) {
        this.device = callback.getDevice();
        this.service = callback.getCallbackService();
    }

    public void connectAsync(final ConnectCompleteHandler<N> handler) {
        this.connectAsync(handler, null);
    }

    public void connectAsync(final ConnectCompleteHandler<N> handler, final String extChannel) {
        // Runs the connect on a worker thread. A WPTException reaches the handler's connectFail;
        // any other TException, including one thrown by the handler's own callbacks, is caught
        // here and ends the task with no further report.
        ThreadUtils.runInWorker("Connection_Cnct", new Runnable() {
            public void run() {
                try {
                    Connection.this.doConnect(handler, extChannel, true, null, 0);
                } catch (TException e) {
                    ;
                }

            }
        });
    }

    public synchronized void connect(ConnectCompleteHandler<N> handler) throws TException {
        this.doConnect(handler, null, true, null, 0);
    }

    public synchronized N connect(String extChannel) throws TException {
        return this.connect(extChannel, null, 0);
    }

    public synchronized N connect(String extChannel, String protocol, int timeout) throws TException {
        return doConnect(extChannel, true, protocol, timeout, null);
    }

    public synchronized N connect() throws TException {
        return doConnect(null, true, null, 0, null);
    }

    public synchronized N connect(ConnectionOptions options) throws TException {
        return connect(options, 0);
    }

    /**
     * With null options this falls back to connect(timeout). With FILTERED_CHANNELS and a
     * non-empty channel list, each channel is tried in list order as a fixed external channel, so
     * no failover happens within that channel.
     */
    public synchronized N connect(ConnectionOptions options, int timeout) throws TException {
        if (options == null) {
            return connect(timeout);
        }

        if ("FILTERED_CHANNELS".equals(options.getCommunicationChannels()) &&
                this.limitToChannels != null && !this.limitToChannels.isEmpty()) {
            TException lastException = null;
            Iterator<String> iterator = this.limitToChannels.iterator();

            // The first channel that connects wins. For example, with channels [a, b], if a fails
            // and b succeeds then b's client is returned; if both fail, b's exception is rethrown.
            while(iterator.hasNext()) {
                String extChannel = iterator.next();

                try {
                    // Each try goes through the metrics wrapper, so every channel tried adds its
                    // own attempt count. A failed try is closed by the retry loop, so the next
                    // channel starts with no cached client.
                    return doConnect(extChannel, true, null, timeout, options);
                } catch (TException e) {
                    Log.warning(TAG, String.format("Connection with %s fails", extChannel));
                    Log.debug(TAG, "Error:", e);
                    lastException = e;
                }
            }

            if (lastException != null) {
                throw lastException;
            } else {
                throw new TException("Cannot make connection");
            }
        } else {
            return doConnect(null, true, null, timeout, options);
        }
    }

    public synchronized N connect(int timeout) throws TException {
        return doConnect(null, true, null, timeout, null);
    }

    @Deprecated
    public synchronized void connect(ConnectCompleteHandler<N> handler, String channel) throws TException {
        this.doConnect(handler, channel, true, null, 0);
    }

    /**
     * Adapter from the handler style to the return-value style. Only a WPTException becomes
     * connectFail(type); any other TException propagates to the caller. On success the handler
     * receives the client field.
     */
    private synchronized void doConnect(ConnectCompleteHandler<N> handler, String extChannel, boolean shouldRetry, String protocol, int timeout) throws TException {
        if (handler == null) {
            throw new IllegalArgumentException("Handler can\'t be null.");
        } else {
            try {
                this.doConnect(extChannel, shouldRetry, protocol, timeout, null);
            } catch (WPTException e) {
                handler.connectFail(e.getType());
                return;
            }

            handler.connectSuccess(client);
        }
    }

    /**
     * Metrics wrapper around the retry loop. It counts the attempt, then on success counts a
     * success for the final channel, or on failure counts a failure for every excluded transport
     * plus the current channel. The finally block then flushes the holder with RECORD.
     */
    private synchronized N doConnect(String extChannel, boolean shouldRetry, String protocol, int timeout, ConnectionOptions options) throws TException {
        // Created fresh for each call, so exclusions from one connect never carry over to the
        // next.
        Set<String> excludedTransports = new HashSet<String>();
        if (logMetric) {
            Log.metric(metricEventHolder, "CONNECTION_ATTEMPTS_" + serviceIdForMetrics, Metrics.COUNTER, 1.0);
        }

        try {
            N client = doConnect(extChannel, shouldRetry, protocol, timeout, options, excludedTransports);
            if (logMetric) {
                Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SUCCESS_", serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
            }

            return client;
        } catch (TException ex) {
            if (logMetric) {
                if (!excludedTransports.isEmpty()) {
                    for (String excludedTransport : excludedTransports) {
                        Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAILURE_", serviceIdForMetrics, excludedTransport), Metrics.COUNTER, 1.0);
                    }
                }
                //log for the current transport
                Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAILURE_", serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
            }
            throw ex;
        } finally{
            if (logMetric) {
                Log.metric(metricEventHolder, null, Metrics.RECORD, 0.0);
            }
        }
    }

    /**
     * Connects while skipping the given transports; transports that fail over are added to the set.
     */
    synchronized N doConnect(String extChannel, boolean shouldRetry, String protocol, int timeout,
                             ConnectionOptions options, Set<String> excludedTransports) throws TException {
        // An open client is reused as is. Callers must close first to force a new connection.
        if (client != null) {
            return client;
        }
        int numAttemptsPerTransport = 0;
        boolean success =false;
        // Kept in the field rather than a local because a HTTP_NOT_IMPLEMENTED reply can swap in
        // another protocol, which the next loop pass reads through this.protocol.
        this.protocol = protocol;
        while (true) {
            Log.debug(TAG, "Connection Attempt #:" + numAttemptsPerTransport + ": Excluded transports :" + excludedTransports);
            try {
                client = doConnectOnce(extChannel, this.protocol, timeout, options, excludedTransports);
                success = true;
                return client;
            } catch (RetryableException re) {
                // Only an underlying WPTException gives a typed metric; the retry count goes up
                // either way.
                if (re.getUnderlyingException() instanceof WPTException && logMetric) {
                    WPTException wpte = (WPTException)re.getUnderlyingException();
                    Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", wpte.getType(), serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
                }
                numAttemptsPerTransport++;
                throwIfNoMoreRetryAllowed(shouldRetry, numAttemptsPerTransport, re);
            } catch (WPTException wpte) {
                if (logMetric) {
                    // Socket timeouts are reported under code 1007 instead of the exception's own
                    // type, so they can be counted apart.
                    if (isSocketTimeout(wpte)) {
                        Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", 1007, serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
                    } else {
                        Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", wpte.getType(), serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
                    }
                }
                Log.warning(TAG, "Exception in connection. Exception code :" + wpte.getType() + " :" + wpte.getClass().toString() + " :" + wpte.getMessage());
                //If the communication channel is already specified, there is no use in
                // trying another transport.
                if (!hasPreDefinedExternalChannel(extChannel) && canRecoverOnDifferentTransport(wpte)
                        && channel != null) {
                    Log.info(TAG, "Excluded transport :" + channel);
                    if (logMetric) {
                        Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAIL_OVER_", serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
                    }
                    // The next attempt passes this set to the transport manager so it picks a
                    // different transport. If none is left and a null transport comes back,
                    // doConnectOnce reports type 1, which is not recoverable, and the loop ends.
                    excludedTransports.add(channel);
                    numAttemptsPerTransport = 0;
                } else {
                    throw wpte;
                }
            } finally{
                // Runs after every failed attempt, whether it is retried or thrown. It drops the
                // half-built transport and clears client so the next attempt, or the next call's
                // client check, starts clean.
                if(!success) {
                    close();
                }
            }
        }
    }

    /**
     * Connect Once to the specified Device using the given protocol.
     *
     * @param extChannel the external channel over which to connect
     * @param protocol the protocol we'd like to use to connect. It's optional.
     * @param timeout the timeout to wait to make the connection successfully
     * @throws TException
     * @throws RetryableException if WPTException occurs but can be retried
     */
    synchronized N doConnectOnce(String extChannel, String protocol, int timeout, ConnectionOptions options,
                                 Set<String> excludeTransports) throws TException, RetryableException {
        Log.debug(TAG, "doConnectOnce, device=" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(device)
            + ", service=" + service + ", protocol=" + protocol + ", channel=" + extChannel
            + "; excluded=" + excludeTransports);
        try {
            // For callback services the options are dropped here, so the server read timeout below
            // is the only option that still takes effect for them.
            ConnectionParams params = getConnectionParams(extChannel, options);
            // -1 means no override; the transport keeps its own server read timeout.
            int serverReadTimeout = -1;

            if (options != null) {
                serverReadTimeout = options.getServerReadTimeout();
            }

            // Also updates the channel field, so all metrics after this point name the transport
            // just picked.
            transport = getTransport(params, protocol, timeout, excludeTransports);

            // This exception is caught below, and throwIfNetworkError turns it into a
            // route-unavailable WPTException of type 1.
            if (transport == null) throw new WPTException(1);

            if (serverReadTimeout != -1 && transport instanceof TWhisperLinkTransport) {
                ((TWhisperLinkTransport)transport).setServerReadTimeout(serverReadTimeout);
            }

            // client is null on entry here, because the retry loop only gets this far with no
            // client and closes after each failure. So only an object-cache transport can give a
            // non-null value and skip opening.
            client = getClientFromObjectCachedTransport();

            if (client == null) {
                if (logMetric) {
                    // The timer brackets open and client creation. The catch block removes it, so
                    // failed setups never record a setup time.
                    Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceIdForMetrics, channel), Metrics.START_TIMER, 0.0);
                }
                transport.open();

                if (transport instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport wpTransport = (TWhisperLinkTransport) transport;
                    // The factory yields a T, and the cast to N is unchecked; callers must pick N
                    // to match what the factory builds.
                    client = (N) getFactory().getClient(wpTransport.getClientProtocol());
                    dataChannelClient = createDataChannelClient(wpTransport);
                } else {
                    client = (N) getFactory().getClient(WhisperLinkUtil.getDefaultProtocol(transport));
                }
                if (logMetric) {
                    Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceIdForMetrics, channel), Metrics.STOP_TIMER, 0.0);
                }
            }
        } catch (Exception e){
            Log.debug(TAG, "Exception in connection:" + e.getMessage(), e);
            if (logMetric) {
                Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceIdForMetrics, channel), Metrics.REMOVE_TIMER, 0.0);
            }

            throwIfNetworkError(e);
            // For a WhisperLink transport this always throws, so the generic exception below is
            // reached only for other transport types.
            throwUsingResponseCode(transport, protocol, e);
            throw new WPTException(-1, "Unknown error: " + e.getClass().toString()
                    + ":" + e.getMessage());
        }

        // Guards against leaving the try block with no client, for example when the factory
        // returns null, so callers never receive null from a successful connect.
        if (client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        return client;
    }

    /**
     * Builds a second client on the transport's associated protocol when one exists; null means
     * the transport has no data channel.
     */
    private N createDataChannelClient(TWhisperLinkTransport transport) {
        TProtocol protocol = transport.getAssociatedTransportProtocol();
        if (protocol != null) {
            return (N) getFactory().getClient(protocol);
        } else {
            return null;
        }
    }

    /**
     * Object-cache transports get their client from a registered processor for the service instead
     * of a factory over an opened transport. A null processor is logged and counted, and the
     * caller then falls back to opening the transport.
     */
    private N getClientFromObjectCachedTransport() {
        if (transport instanceof TWpObjectCacheTransport) {
            Log.debug(TAG, "Returning a cache transport for " + service.getSid());
            client = (N) TWpObjectCacheTransport.getProcessor(((TWpObjectCacheTransport) transport).getService());
            if (client == null) {
                Log.warning(TAG, "Unable to get client for TWpObjectCacheTransport: "
                        + ((TWpObjectCacheTransport) transport).getService());
                if (logMetric) {
                    Log.metric(metricEventHolder, String.format("%s%s_%s", Log.CLIENT_TWPOCTRANSPORT_ERROR, serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
                }
            }
        }
        return client;
    }

    private TTransport getTransport(ConnectionParams params, String protocol, int timeout,
                                    Set<String> excludeTransports) throws TTransportException {
        // The excluded set and the optional fixed channel are both passed through, so the manager
        // decides which transport to use, and its commID is recorded as the current channel.
        TTransportManager.TTransportExtended transportData = getTTransportManager().getTransportWithChannel(params.getDevice(),
                params.getService(), params.getChannel(), protocol, timeout, params.getOptions(), excludeTransports);
        channel = transportData.commID;
        return transportData.transport;
    }

    /**
     * Bundles device, service, fixed channel and options for the transport manager; device may be
     * null, meaning the local device.
     */
    synchronized ConnectionParams getConnectionParams(String extChannel, ConnectionOptions options) {
        boolean isCallback;

        isCallback = WhisperLinkUtil.isCallback(service);
        // always set ConnectionOptions to null for callback service
        ConnectionOptions connectionOptions = isCallback ? null : options;

        return new ConnectionParams(device, service, extChannel, connectionOptions);
    }

    /**
     * Kept as an instance method so the transport manager lookup can be replaced in a subclass.
     */
    TTransportManager getTTransportManager() {
        return TTransportManager.getTransportManager();
    }

    /**
     * Check for network error and throw the exceptions accordingly
     *
     * @param e
     * @throws com.amazon.whisperlink.exception.WPTException
     */
    void throwIfNetworkError (Exception e) throws WPTException {
        if (isRouteUnavailable(e)) {
            throw new WPTException(1, e);
        } else if (isDeviceUnreachable(e)) {
            Log.debug(TAG, "Return ERROR_DEVICE_UNREACHABLE");
            // Type 2 is one of the two types that canRecoverOnDifferentTransport accepts, so
            // message-detected unreachability also leads to failover.
            throw new WPTException(2, e);
        } else if (isSocketExceptionForLocalConnection(e)) {
            // For the local device, only a refused connection to a callback service gets 1006;
            // every other local transport failure gets 1011.
            if (isCallbackUnreachableForLocalConnection(e)) {
                throw new WPTException(1006, e);
            } else {
                throw new WPTException(1011, e);
            }
        } else if (isSocketExceptionForRemoteConnection(e)) {
            throw new WPTException(1012, e);
        }
    }

    /**
     * Throw exception using information in response code
     *
     * @param transport
     * @param protocol
     * @param e
     * @throws com.amazon.whisperlink.exception.RetryableException
     * @throws com.amazon.whisperlink.exception.WPTException
     */
    void throwUsingResponseCode (TTransport transport, String protocol, Exception e)
            throws RetryableException, TTransportException {
        if (transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport wpTransport = (TWhisperLinkTransport) transport;
            int responseCode = getResponseCode(wpTransport);

            if (responseCode == TWhisperLinkTransport.HTTP_RESPONSE_NOT_SET) {
                // throwWPTException always throws, so the code below runs only when a response
                // code was actually read.
                throwWPTException(e);
            }

            WPTException wptException = TWhisperLinkTransport.getWPTExceptionByErrorCode(responseCode);
            // Besides deciding, this may change the stored protocol or authentication state as a
            // side effect before the retry happens.
            boolean retry = isRetryNeededAndSleepIfBusy(wpTransport, protocol, responseCode);
            Log.debug(TAG, "Error code obtained from response=" + responseCode + ", performRetry=" + retry);

            if (retry) {
                throw new RetryableException("Connection retry is possible", wptException);
            } else {
                throw wptException;
            }
        }
    }

    /**
     * Rethrows the cause if it is a WPTException with a non-zero type, otherwise wraps it in an unknown error.
     *
     * @param e
     * @throws com.amazon.whisperlink.exception.WPTException
     */
    void throwWPTException (Exception e) throws WPTException {
        if (e instanceof WPTException && ((WPTException) e).getType() != 0) {
            throw (WPTException) e;
        } else {
            throw new WPTException(-1, e);
        }
    }

    /**
     * Plain substring test on the message; it only selects the metric code in the retry loop and
     * does not change control flow.
     */
    boolean isSocketTimeout(Exception e) {
        String message = e.getMessage();
        return !StringUtil.isEmpty(message) && message.contains(SOCKET_TIMEOUT_EXCEPTION);
    }

    /**
     * Looks up the device in the registrar and returns it if it has routes (including the intended
     * channel, when one is given); otherwise null is returned.
     */
    private Device getCurrentDevice(Device deviceArg, String intendedCommID) {
        Device retVal = null;
        if (deviceArg != null) {
            Device namedirDeviceRef = getDeviceFromRegistrar(deviceArg.getUuid());

            if (namedirDeviceRef != null && namedirDeviceRef.getRoutesSize()!=0) {
                if (StringUtil.isEmpty(intendedCommID) ||
                        namedirDeviceRef.getRoutes().containsKey(intendedCommID)) {
                    retVal = namedirDeviceRef;
                }
            }
        }
        return retVal;
    }

    /**
     * Kept as an instance method so the registrar lookup can be replaced in a subclass.
     */
    Device getDeviceFromRegistrar(String uuid) {
        return WhisperLinkUtil.getDevice(uuid);
    }

    /**
     * Reads the response code from the transport.
     *
     * @param twlt
     * @return The response code, or -1 if none is present.
     */
    int getResponseCode (TWhisperLinkTransport twlt) {
        int code = TWhisperLinkTransport.HTTP_RESPONSE_NOT_SET;
        try {
            // A TTransportException while reading is logged, and the method then returns
            // HTTP_RESPONSE_NOT_SET instead of throwing.
            code = twlt.getResponseCode();
            Log.debug(TAG, "Error code obtained from response :" + code);
        } catch (TTransportException tte) {
            Log.warning(TAG, "ErrorType: " + tte.getType() + " " + tte);
        }
        if (code == TWhisperLinkTransport.HTTP_RESPONSE_NOT_SET) {
            Log.error(TAG,"Could not get response code for connection failure to :" + service
                    + ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
        }
        return code;
    }

    private boolean isRouteUnavailable(Exception e) throws WPTException {
        // Type 1 is the type doConnectOnce throws for a null transport, so this catches both that
        // case and type-1 errors from lower layers.
        if (e instanceof WPTException && ((WPTException) e).getType() == 1) {
            Log.warning(TAG, "No route to service :" + service + ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return true;
        }
        return false;
    }

    private boolean isDeviceUnreachable(Exception e) throws WPTException {
        String errorMessage = e.getMessage();
        if (errorMessage != null) {
            // Example: the message "connect failed: ECONNREFUSED" matches the third code, and the
            // metric name becomes CLIENT_WPTE_ERROR_CODE_ECONNREFUSED_ followed by the service id
            // and channel.
            for (String code : DEVICE_UNREACHABLE_ERROR_CODES) {
                if (errorMessage.contains(code)) {
                    Log.warning(TAG, "Could not reach service." + service + "On device :" + WhisperLinkUtil.getFormattedDeviceUuid(device)
                            + ". Error code :" + code);
                    Log.debug(TAG, "Message :" + errorMessage);
                    if (logMetric) {
                        Log.metric(metricEventHolder, String.format("%s%s_%s_%s", "CLIENT_WPTE_ERROR_CODE_", code, serviceIdForMetrics, channel), Metrics.COUNTER, 1.0);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any TTransportException counts when the target is local; the local check also covers devices
     * stored by setDevice or setCallback, which skip initialize's null mapping.
     */
    boolean isSocketExceptionForLocalConnection(Exception e) {
        return (device == null || WhisperLinkUtil.isLocalDevice(device)) &&
                e instanceof TTransportException;
    }

    /**
     * Only NOT_OPEN and TIMED_OUT count for remote devices; other transport types fall through to
     * the response-code check.
     */
    boolean isSocketExceptionForRemoteConnection(Exception e) {
        if (device != null && !WhisperLinkUtil.isLocalDevice(device) && e instanceof TTransportException) {
            int type = ((TTransportException) e).getType();
            return (type == TTransportException.NOT_OPEN ||
                    type == TTransportException.TIMED_OUT);
        }
        return false;
    }

    boolean isCallbackUnreachableForLocalConnection(Exception e) {
        if (e instanceof TTransportException) {
            String message = e.getMessage();
            return WhisperLinkUtil.isCallback(service) &&
                    (device == null || WhisperLinkUtil.isLocalDevice(device)) &&
                    message != null && message.contains(SOCKET_CONNECTION_REFUSED);
        }
        return false;
    }

    /**
     * Returns true only when a change made here makes another attempt worthwhile. The retry loop
     * still caps attempts at MAX_ATTEMPTS_PER_TRANSPORT per transport.
     */
    synchronized boolean isRetryNeededAndSleepIfBusy(TWhisperLinkTransport twlt, String protocol,
                                                     int code)
            throws TTransportException {
        boolean retry = false;
        switch (code) {
            case TWhisperLinkTransport.HTTP_NOT_IMPLEMENTED:
                {
                    String supportedHeaders = twlt.getResponse(TWhisperLinkTransport.HTTP_HEADER_SUPPORTED_PROTOCOLS);
                    Log.info(TAG, "supported headers :" + supportedHeaders);
                    // Example: with the header "p1, p2", a current protocol of p1 and p2 supported
                    // locally, p2 is chosen and stored for the next attempt; if no other supported
                    // entry exists, no retry follows.
                    String newProtocol = getNextSupportedProtocol(supportedHeaders);
                    if (!StringUtil.isEmpty(newProtocol)) {
                        Log.info(TAG, "Specified protocol " + protocol + " is not supported, attempting connection again with new protocol: " + newProtocol);
                        this.protocol = newProtocol;
                        return true;
                    }
                    return false;
                }
            case TWhisperLinkTransport.HTTP_UNAUTHORIZED:
                Log.info(TAG, "Unable to authenticate with other device, clearing tokens and retrying (once).");
                // Returns true even when the platform lacks the secure transport feature and
                // nothing is revoked, so one more attempt is made before the cap.
                if (device != null) {
                    revokeAuthenticationToken(device);
                    return true;  // Retry
                }
                return false;
            case TWhisperLinkTransport.HTTP_NO_CALLER_DEVICE:
                if (device != null) {
                    Log.info(TAG, "Service requires symmetric discovery but the local device "
                            + "is unknown on destination device");
                    // Uses the current channel so services are exchanged over the same transport
                    // that got the reply; a retry follows only if the exchange succeeds.
                    boolean success = ConnectionUtil.exchangeServices(device, getChannel());
                    if (success) {
                        retry = true;
                    }
                }
                break;
            default:
                break;
        }
        Log.debug(TAG, "Error code is not recognized, code=" + code);
        return retry;
    }

    /**
     * Check if the protocol is supported by the local device.
     */
    /* package */
    boolean isProtocolSupported(String p) {
        return WhisperLinkUtil.isProtocolSupported(p);
    }

    /**
     * Revokes the authentication tokens for the device, if secure transport is supported.
     */
    void revokeAuthenticationToken (Device device) throws TTransportException {
        // Does nothing when the platform does not support the feature.
        if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            SecureTransportFeature secXport = PlatformManager.getPlatformManager().getFeature(SecureTransportFeature.class);
            secXport.revokeAuthTokensFor(device.getUuid());
        }
    }

    /**
     * Closes any existing transports managed by this instance of Connection. Doesn't affect
     * other transport.
     */
    public synchronized void close() {
        // Leaves channel and protocol as they are, so they still describe the last attempt after
        // closing.
        Log.debug(TAG, "calling Connection.close for device() "+ WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(device));
        if (transport != null) {
            transport.close();
            transport = null;
        }
        client = null;
        dataChannelClient = null;
    }

    public synchronized N getClient() {
        return client;
    }

    public synchronized N getDataChannelClient() {
        return dataChannelClient;
    }

    /**
     * A null transport also fails the instanceof test, so calling this before connecting, or after
     * close, throws.
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        if (transport instanceof TWhisperLinkTransport) {
            return (TWhisperLinkTransport) transport;
        } else {
            throw new IllegalArgumentException("Invalid tranport class in " + "getWhisperLinkTransport");
        }
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized Device getDevice() {
        // A local device, or none, is stored as null: the connection is then to this device.
        return device == null ? WhisperLinkUtil.getLocalDevice(true) : device.deepCopy();
    }

    /**
     * Stores the device as given, with no null mapping for the local device, unlike initialize.
     */
    synchronized void setDevice(Device device) {
        this.device = device;
    }

    synchronized void setTransport(TTransport transport) {
        this.transport = transport;
    }

    synchronized TServiceClientFactory<T> getFactory() {
        return factory;
    }

    /**
     * Gets the next available protocol in the header response of remote device.
     *
     * @param supportedHeaders
     * @return preferred protocol. returns null if a new protocol is not found
     */
    private String getNextSupportedProtocol(String supportedHeaders) {
        if (StringUtil.isEmpty(supportedHeaders)) {
            return null;
        }
        String[] protocols = supportedHeaders.split(",");
        for (String localProtocol : protocols) {
            localProtocol = localProtocol.trim();
            if (isProtocolSupported(localProtocol) && !localProtocol.equals(protocol)) {
                return localProtocol;
            }
        }
        return null;
    }

    /**
     * Checks if the external channel is predefined. For example in use cases where communication channel is enforced,
     * the user might specify the preferred channel he wants to use for communication.
     *
     * @param extChannel external channel. can be null or empty.
     * @return true if the external channel is not empty or not null. otherwise false.
     */
    private boolean hasPreDefinedExternalChannel(String extChannel) {
        return !StringUtil.isEmpty(extChannel);
    }

    /**
     * Types 2 and 1012 are the ones throwIfNetworkError gives for an unreachable device and for
     * NOT_OPEN or TIMED_OUT on a remote device.
     */
    boolean canRecoverOnDifferentTransport(WPTException e) {
        return (e.getType() == 2 ||
            e.getType() == 1012);
    }

    /**
     * With shouldRetry false, the first retryable failure ends the loop. The thrown exception has
     * type -1, so a handler's connectFail sees -1 and not the underlying type.
     */
    private void throwIfNoMoreRetryAllowed(boolean shouldRetry, int numAttemptsPerTransport, RetryableException e) throws WPTException {
        Log.debug(TAG, "Attempts per channel :" + numAttemptsPerTransport + ": channel :" + channel + ": should Retry :" + shouldRetry);
        if (!shouldRetry || numAttemptsPerTransport >= MAX_ATTEMPTS_PER_TRANSPORT) {
            throw new WPTException(-1, e.getUnderlyingException());
        }
    }

    public interface ConnectCompleteHandlerWithReturn<N> {
        boolean connectSuccess(N clientref) throws TException;

        void connectFail(int errorType) throws TException;
    }

    /**
     * Callback pair used by connect and connectAsync: exactly one of the two is called per
     * completed attempt, unless a non-WPT TException escapes first.
     */
    public interface ConnectCompleteHandler<N> {
        void connectSuccess(N rif) throws TException;

        void connectFail(int errorType) throws TException;
    }

    /**
     * Immutable bundle handed to the transport manager; null device means the local device, null
     * channel means no fixed channel, and null options means defaults.
     */
    static final class ConnectionParams {
        private final Device device;
        private final Description service;
        private final String channel;
        private final ConnectionOptions options;

        public ConnectionParams(@Nullable Device device, @NotNull Description service, @Nullable String channel, @Nullable ConnectionOptions options) {
            this.device = device;
            this.service = service;
            this.channel = channel;
            this.options = options;
        }

        public Device getDevice() {
            return device;
        }

        public Description getService() {
            return service;
        }

        public String getChannel() {
            return channel;
        }

        public ConnectionOptions getOptions() {
            return options;
        }
    }
}
