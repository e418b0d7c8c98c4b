/*
 * Opens and keeps one Thrift client of type T to one service on one device, choosing a transport
 * channel through TTransportManager and building the client from a factory made from the client
 * interface. The public connect methods pass through a metrics wrapper into a retry loop, which
 * calls doConnectOnce for each attempt: it gets a transport, opens it, builds the client, and maps
 * any failure to a WPTException or RetryableException. The loop retries a retryable failure on the
 * same transport, fails over to another transport for some error types, and closes the partial
 * connection after each failed pass. Client, transport, channel and protocol are guarded by the
 * instance lock and cleared by close. ConnectionManager tracks a connection after it succeeds so
 * that checkAndAutoClose can close it after the idle timeout.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.ConnectionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import org.apache.thrift.TException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * T is the client interface type; every client is made by the factory and cast to T without a
 * check.
 */
public class ConnectionV2<T> {
    private static final String TAG = "ConnectionV2";
    /**
     * An idle timeout equal to this value in the connection options turns off auto close in
     * hasIdleTimeout and checkAndAutoClose.
     */
    private static final int NO_IDLE_TIMEOUT = -1;
    /**
     * Matched as a substring of the exception message by isSocketTimeout; a match records the
     * metric with code 1007 instead of the exception type.
     */
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    /**
     * Substring that makes isCallbackUnreachableForLocalConnection choose type 1006 instead of
     * 1011 for a local callback.
     */
    private static final String SOCKET_CONNECTION_REFUSED = "Connection refused";
    /**
     * isDeviceUnreachable tests these in array order as substrings of the error message, and the
     * first match maps the failure to type 2.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES = {"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};
    protected Class<T> clientClass;
    /**
     * readTimeout, idleTimeout and serverReadTimeout are copied from the options in doConnectOnce,
     * and only when options are given; otherwise they keep their previous values.
     */
    private int readTimeout;
    /**
     * Timeout from the latest doConnect, reused by reconnect.
     */
    private int reconnectTimeout;
    private int idleTimeout;
    /**
     * -1 means unset: the value is then not pushed to the transport.
     */
    private int serverReadTimeout = -1;
    @Concurrency.GuardedBy("this")
    protected Device device;
    /**
     * Null when no channels were given. The FILTERED_CHANNELS branch of connect may reorder it in
     * place, so the order it leaves lasts for later calls.
     */
    private List<String> limitToChannels;
    @Concurrency.GuardedBy("this")
    protected String channel;
    @Concurrency.GuardedBy("this")
    protected String protocol;
    @Concurrency.GuardedBy("this")
    protected T client;
    @Concurrency.GuardedBy("this")
    protected TServiceClientFactory<? extends TServiceClient> factory;
    @Concurrency.GuardedBy("this")
    protected TTransport transport;
    @Concurrency.GuardedBy("this")
    protected Description service;
    /**
     * Non-null only when a TWhisperLinkTransport offers an associated protocol.
     */
    @Concurrency.GuardedBy("this")
    protected T dataChannelClient;
    private EndpointSerializer endpointSerializer;
    /**
     * Written by setInUse and handleSystemTimeChange, and compared with the clock plus idleTimeout
     * by checkAndAutoClose.
     */
    private volatile long lastUsedTime;
    private volatile boolean isInUse = false;
    private ConnectionOptions connectOptions;
    /**
     * Collects counters and timers; the metrics wrapper flushes it with RECORD after each connect
     * attempt.
     */
    private Log.LogHandler.MetricEventHolder metricEventHolder;
    /**
     * Callbacks are counted under the local app id, and other services under their sid.
     */
    private String serviceIdForMetrics;
    private boolean logMetric;
    /**
     * Trace: the first retryable failure raises the count to 1, and the check allows another pass;
     * the second raises it to 2, and throwIfNoMoreRetryAllowed throws, so a transport gets two
     * attempts.
     */
    private static final int MAX_ATTEMPTS_PER_TRANSPORT = 2;
    /**
     * Only authenticated connections are closed by onEvent.
     */
    private boolean isAuthenticated = false;

    /**
     * Metrics are on by default.
     */
    public ConnectionV2(@NotNull Device device, @NotNull Description service, @NotNull Class<T> clientInterface,
                        List<String> limitToChannels, EndpointSerializer endpointSerializer) {
        this(device, service, clientInterface, limitToChannels, endpointSerializer, true /* logMetric */);
    }

    /**
     * Rejects null required arguments with IllegalArgumentException before any state is set.
     */
    public ConnectionV2(@NotNull Device device, @NotNull Description service, @NotNull Class<T> clientInterface,
                        List<String> limitToChannels, EndpointSerializer endpointSerializer, boolean logMetric) {
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        }
        if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (clientInterface == null) {
            throw new IllegalArgumentException("Input client interface is null");
        }
        initialize(device, service, clientInterface, limitToChannels, endpointSerializer, logMetric);
    }

    /**
     * Resets client and transport, so no connection exists until connect is called.
     */
    private void initialize(@Nullable Device device, @NotNull Description service, @NotNull Class<T> clientInterface,
                            List<String> limitToChannels, EndpointSerializer endpointSerializer, boolean logMetric) {
        this.client = null;
        this.transport = null;
        this.clientClass = clientInterface;
        this.factory = ClientFactory.createClientFactory(clientInterface);
        // A local device is stored as null; isSocketExceptionForLocalConnection and getDevice rely
        // on this.
        this.device = (device == null || WhisperLinkUtil.isLocalDevice(device)) ? null : device;
        this.service = service;
        // Bitwise test: the result is nonzero only if the service's security mask has the
        // AUTHENTICATED bit set.
        this.isAuthenticated = (service.getSecurity() & Security.AUTHENTICATED.getValue()) != 0;
        // An empty list is treated like null, so the FILTERED_CHANNELS branch of connect cannot
        // run with it. The list is copied, so reordering it later does not change the caller's
        // list.
        this.limitToChannels = (limitToChannels != null && !limitToChannels.isEmpty())
                ? new ArrayList<>(limitToChannels) : null;

        if (WhisperLinkUtil.isCallback(service)) {
            serviceIdForMetrics = PlatformManager.getPlatformManager().getAppId();
        } else {
            serviceIdForMetrics = service.getSid();
        }
        this.endpointSerializer = endpointSerializer;
        // Each connection has its own holder, so its metrics are recorded separately.
        this.metricEventHolder = Log.createMetricEventHolder();
        this.logMetric = logMetric;
    }

    /**
     * connectFail receives the type of the WPTException that ended the connect; any other
     * TException reaches the caller instead of the handler.
     */
    public interface ConnectCompleteHandler<T> {
        void connectSuccess(T client) throws TException;
        void connectFail(int reason) throws TException;
    }

    public enum ConnectionEvent {
        AUTHENTICATION_LOST,
    }

    /**
     * onEvent is called when connection listener receives a notification.
     * @param  connectionEvent ConnectionEvent
     */
    public synchronized void onEvent(ConnectionEvent connectionEvent) {
        // Any other event is ignored.
        if (connectionEvent == ConnectionEvent.AUTHENTICATION_LOST){
            Log.debug(TAG,"onEvent AUTHENTICATION_LOST.");
            if (isAuthenticated){
                // If service is authenticated, then close connection
                close();
            }
        }
    }

    // Connect asynchronously. The result of connection is provided by
    // the completion handler
    public void connectAsync(final ConnectCompleteHandler<T> connectHandler) {
        // A null channel lets the transport manager pick the channel, and the retry loop may then
        // fail over.
        connectAsync(connectHandler, null);
    }

    // Connect asynchronously. The result of connection is provided by
    // the completion handler
    public void connectAsync(final ConnectCompleteHandler<T> connectHandler, final String extChannel) {
        // The connect and the handler calls run on a worker thread, and the synchronized doConnect
        // holds this connection's lock while they run.
        ThreadUtils.runInWorker("ConnectionV2_Connect", new Runnable() {
            @Override
            public void run() {
                try {
                    doConnect(connectHandler, extChannel, true, null, 0);
                } catch (TException te){
                }
            }
        });
    }

    /**
     * Calls the handler on the caller's thread while holding the instance lock.
     */
    public synchronized void connect(final ConnectCompleteHandler<T> connectHandler) throws TException {
        this.doConnect(connectHandler, null, true, null, 0);
    }

    // Connect synchronously. If the connection fails, it is retried
    public synchronized T connect(String extChannel) throws TException {
        return connect(extChannel, null, 0);
    }

    // Connect synchronously. If the connection fails, it is retried.
    public synchronized T connect(String extChannel, String protocol, int timeout) throws TException {
        return doConnect(extChannel, true, protocol, timeout, null);
    }

    // Connect to the default channel. If the connection fails, it is retried.
    public synchronized T connect() throws TException {
        return doConnect(null, true, null, 0, null);
    }

    /**
     * Connect to the default channel unless FILTERED_CHANNELS, LOCAL_NETWORK or cloud is passed
     * in @connectionOptions. If the connection fails, it is then retried.
     *
     * If FILTERED_CHANNELS is passed in, each of the allowed channels is tried in turn,
     * starting with the inet channel if present.
     *
     * @param connectionOptions
     * @return
     * @throws TException
     */
    public synchronized T connect(ConnectionOptions connectionOptions) throws TException{
        return connect(connectionOptions, 0);
    }

    /**
     * @param connectionOptions
     * @param connectionTimeout -- The timeout to apply for each connection attempt to attempt
     * @return
     * @throws TException
     */
    public synchronized T connect(ConnectionOptions connectionOptions, int connectionTimeout)
            throws TException {
        // Runs only when FILTERED_CHANNELS is requested and limitToChannels is non-empty;
        // otherwise FILTERED_CHANNELS falls through to the default-channel branch at the end.
        if (connectionOptions != null &&
                "FILTERED_CHANNELS".equals(connectionOptions.getCommunicationChannels()) &&
                limitToChannels != null && !limitToChannels.isEmpty()){
            TException exceptionThrown = null;
            final int indexOfInet = limitToChannels.indexOf("inet");
            // Moving inet addr to the front of the list.
            if (indexOfInet > 0){
                Collections.swap(limitToChannels,indexOfInet,0);
            }
            // Each channel gets the full retry loop. Since the channel is fixed, no failover
            // happens inside doConnect, and the first success returns.
            for (String extChannel: limitToChannels){

                try {
                    return doConnect(extChannel, true, null, connectionTimeout, connectionOptions);
                } catch (TException te) {
                    Log.warning(TAG, String.format("Connection with %s fails", extChannel));
                    Log.debug(TAG, "Error:", te);
                    // we carry the last exception
                    exceptionThrown = te;
                }
            }
            // The failure of the last channel tried is the one rethrown.
            if(exceptionThrown != null){
                throw exceptionThrown;
            }
            else{
                throw new TException("Cannot make connection");
            }
        }
        else if (connectionOptions != null &&
                ("LOCAL_NETWORK".equals(connectionOptions.getCommunicationChannels()) ||
                        "cloud".equals(connectionOptions.getCommunicationChannels()))
                ) {
            try {
                // LOCAL_NETWORK maps to the inet channel and cloud to the cloud channel. Because a
                // channel is named, failover to another transport is disabled.
                String channel = "LOCAL_NETWORK".equals(connectionOptions.getCommunicationChannels())
                        ? "inet" : "cloud";
                return doConnect(channel, true, null, connectionTimeout, connectionOptions);
            } catch (TException te) {
                throw te;
            }
        } else {
            // A null channel lets the retry loop fail over to another transport.
            return doConnect(null, true, null, connectionTimeout, connectionOptions);
        }
    }

    /**
     * Connects using the default channel, the other connect, with {@code connectionTimeout} is preferable since
     * it allows for each attempt to complete within a specific timeout
     * @param connectionTimeout
     * @return
     * @throws TException
     */
    public synchronized T connect(int connectionTimeout) throws TException {
        return doConnect(null, true, null, connectionTimeout, null);
    }

    /**
     * Same as connect with a handler, but with a fixed channel.
     */
    @Deprecated
    public synchronized void connect(final ConnectCompleteHandler<T> connectHandler,
                                     final String extChannel) throws TException {
        this.doConnect(connectHandler, extChannel, true, null, 0);
    }

    /**
     * A WPTException is routed to connectFail and skips connectSuccess. Other TExceptions,
     * including any thrown by the handler, propagate to the caller.
     */
    private synchronized void doConnect(final ConnectCompleteHandler<T> connectHandler,
                                        final String extChannel,
                                        final boolean performRetry,
                                        final String protocol,
                                        final int timeout) throws TException {
        if (connectHandler == null) {
            throw new IllegalArgumentException("Handler can't be null.");
        }
        try {
            this.doConnect(extChannel, performRetry, protocol, timeout, null);
        } catch (WPTException ex) {
            connectHandler.connectFail(ex.getType());
            return;
        }
        connectHandler.connectSuccess(this.client);
    }

    /**
     * Counts one attempt, then either one success under the final channel or one failure per
     * transport excluded on failover plus one for the last channel, and flushes the holder in
     * every case.
     */
    private synchronized T doConnect(final String extChannel, final boolean performRetry,
                                     final String protocol, final int timeout,
                                     ConnectionOptions connOptions) throws TException {

        // The retry loop adds each channel it fails over from to this set. It serves as the
        // exclusion list and as the failure list for the metrics.
        Set<String> attemptedTransports = new HashSet<String>();
        try {
            if(logMetric) {
                Log.metric(metricEventHolder, "CONNECTION_ATTEMPTS_" + serviceIdForMetrics,
                        Log.LogHandler.Metrics.COUNTER, 1);
            }
            final T client = doConnect(extChannel, performRetry, protocol, timeout, connOptions, attemptedTransports);
            if(logMetric) {
                // this.channel here is the channel of the transport that succeeded, set by
                // getTransport.
                Log.metric(metricEventHolder, "CONNECTION_SUCCESS_" + serviceIdForMetrics+ "_" + this.channel,
                        Log.LogHandler.Metrics.COUNTER, 1);
            }
            return client;
        } catch (TException e) {
            if(logMetric) {
                // Example: inet fails with type 2 and is excluded, then cloud fails with a type
                // that cannot fail over. This counts a failure for inet from the set and one for
                // cloud as this.channel.
                if (!attemptedTransports.isEmpty()) {
                    for(String transport : attemptedTransports) {
                        Log.metric(metricEventHolder, "CONNECTION_FAILURE_" + serviceIdForMetrics + "_" + transport,
                                Log.LogHandler.Metrics.COUNTER, 1);
                    }
                }
                Log.metric(metricEventHolder, "CONNECTION_FAILURE_" + serviceIdForMetrics + "_" + this.channel,
                        Log.LogHandler.Metrics.COUNTER, 1);
            }
            throw e;
        } finally {
            if(logMetric) {
                // Runs after both success and failure, so counters and timers are flushed for
                // every attempt.
                Log.metric(metricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0);
            }
        }
    }

    synchronized T doConnect(final String extChannel,
                             final boolean performRetry,
                             final String protocol,
                             final int timeout,
                             ConnectionOptions connOptions, Set<String> attemptedTransports) throws TException {
        // Stored before the early return, so reconnect reuses the timeout and options of the
        // latest call.
        this.reconnectTimeout = timeout;
        this.connectOptions = connOptions;
        // isClosed is false both when the transport is open and when it is null, so the existing
        // client is returned as is in either case.
        if (this.client != null && !isClosed()) {
            return this.client;
        }

        this.protocol = protocol;
        // The same set object as the caller's, so channels added here are visible to the metrics
        // wrapper.
        final Set<String> excludedTransports = attemptedTransports;
        int numAttemptsPerTransport = 0;
        boolean success = false;
        RetryableException carryover = null;
        while (true) {
            Log.debug(TAG, "Connection Attempt #:" + numAttemptsPerTransport +
                    ": Excluded transports :" + excludedTransports);
            try {
                // The limit check is skipped on the first pass and after a failover resets the
                // count.
                if (numAttemptsPerTransport > 0 && carryover != null) {
                    throwIfNoMoreRetryAllowed(performRetry, numAttemptsPerTransport, carryover);
                }
                // Throws type 1013 before any transport is made. 1013 is not a failover type, so
                // it ends the loop.
                serviceAllowsDirectConnectionIfRequested(connOptions);
                this.client = doConnectOnce(extChannel, this.protocol, timeout, connOptions, excludedTransports);
                success = true;
                // Only a successful connect is handed to ConnectionManager for idle tracking.
                ConnectionManager.getInstance().startTracking(this);
                return this.client;
            } catch (RetryableException re) {
                if (re.getUnderlyingException() instanceof WPTException && logMetric) {
                    WPTException wpte = (WPTException) re.getUnderlyingException();
                    Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", wpte.getType(), serviceIdForMetrics, channel),
                            Log.LogHandler.Metrics.COUNTER, 1);
                }
                numAttemptsPerTransport++;
                carryover = re;
                continue;
            } catch (WPTException wpte) {
                if (logMetric) {
                    if (isSocketTimeout(wpte)) {
                        Log.metric(metricEventHolder,
                                String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_",
                                        1007, serviceIdForMetrics, channel),
                                Log.LogHandler.Metrics.COUNTER, 1);
                    } else {
                        Log.metric(metricEventHolder,
                                String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", wpte.getType(), serviceIdForMetrics, channel),
                                Log.LogHandler.Metrics.COUNTER, 1);
                    }
                }
                Log.warning(TAG,
                        "Exception in connection. Exception code :" + wpte.getType() +
                                " :" + wpte.getClass().toString() + " :" + wpte.getMessage());
                // Failover needs three things: no channel fixed by the caller, a type of 2 or
                // 1012, and a channel already chosen. Example: the default channel picks inet,
                // which fails with type 2; inet is excluded and the count reset. If no transport
                // is left, the next pass fails with type 1, which ends the loop.
                if (!hasPreDefinedExternalChannel(extChannel) && canRecoverOnDifferentTransport(wpte) && this.channel != null) {
                    //try to get the connection over a different transport unless the channel has
                    // already been predetermined.
                    Log.info(TAG, "Excluded transport :" + this.channel);
                    if(logMetric) {
                        Log.metric(metricEventHolder, "CONNECTION_FAIL_OVER_" + serviceIdForMetrics + "_" + this.channel,
                                Log.LogHandler.Metrics.COUNTER, 1);
                    }
                    excludedTransports.add(this.channel);
                    numAttemptsPerTransport = 0;
                    continue;
                }
                // Every other WPTException type ends the loop and goes to the caller.
                throw wpte;
            } finally {
                // Each failed pass, retries included, closes the transport and clears the client,
                // so the next pass starts from a fresh transport and client.
                if (!success) {
                    close();
                }
            }
        }

    }

    /**
     * Makes one attempt. The order is transport, then cached client, then open, then client
     * creation. Any failure is turned into a WPTException or RetryableException by the catch
     * block.
     */
    synchronized T doConnectOnce(final String extChannel, final String protocol, final int timeout,
                                 ConnectionOptions connOptions, Set<String> excludeTransports) throws TException, RetryableException {
        Log.debug(TAG, "doConnectOnce, device=" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(this.device) + ", service=" + this.service +
                ", protocol=" + protocol + ", channel=" + extChannel + "; excluded=" + excludeTransports);

        try {
            if (connOptions != null) {
                readTimeout = connOptions.getReadTimeout();
                idleTimeout = connOptions.getIdleTimeout();
                serverReadTimeout = connOptions.getServerReadTimeout();
            }
            // getTransport also sets this.channel, which the metric names below use.
            final ConnectionParams params = getConnectionParams(extChannel, connOptions);
            this.transport = getTransport(params, protocol, timeout, excludeTransports);

            // Type 1 is the type that throwIfNetworkError treats as route unavailable, so it is
            // rethrown with type 1.
            if (transport == null) {
                throw new WPTException(1);
            }

            if (serverReadTimeout != -1 && transport instanceof TWhisperLinkTransport) {
              ((TWhisperLinkTransport) transport).setServerReadTimeout(serverReadTimeout);
            }

            // A client found in the TWpObjectCacheTransport cache is returned without opening the
            // transport and without starting the setup timer.
            if (this.client == null) {
              //Create client only if one was not given before. This can happen for example in case of exceptions like
              // retryable to achieve conversation continuation.
              this.client = getClientFromObjectCachedTransport();
              // A non null client at this point was obtained from the TWpObjectCacheTransport cache.
              if (client != null)
              {
                return this.client;
              }
            }

            // The timer is stopped on success and removed in the catch block, so a failed attempt
            // leaves no timer running.
            if(logMetric) {
                Log.metric(metricEventHolder, "CONNECTION_SETUP_TIME_" + serviceIdForMetrics + "_" + this.channel,
                        Log.LogHandler.Metrics.START_TIMER, 0);
            }
            // The transport must be open before its client protocol or direct connection info is
            // read.
            this.transport.open();
            if (this.transport instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport wpTransport =
                        (TWhisperLinkTransport) transport;
                // if direct application connection is requested, transport point to the
                // newly created transport after calling getDirectApplicationConnectedTransport()
                // if direct application connection is not requested
                // getDirectApplicationConnectedTransport() has no impact transport variable
                if (connOptions != null && connOptions.isDirectAppConnectionRequested()) {
                    wpTransport = (TWhisperLinkTransport) getDirectApplicationConnectedTransport(
                            wpTransport, params, protocol, timeout, excludeTransports);
                }
                if (this.client == null) {
                    this.client = (T) getFactory().getClient(wpTransport.getClientProtocol());
                } else {
                    ((ClientFactory.Client) this.client).
                            setClientProtocol_(this.clientClass, wpTransport.getClientProtocol(),
                                    wpTransport.getClientProtocol());
                }
                // Rebuilt on every connect, so it always belongs to the current transport.
                this.dataChannelClient = createDataChannelClient(wpTransport);
            } else {
                if (this.client == null) {
                    // Transports other than TWhisperLinkTransport get the default protocol chosen
                    // for that transport.
                    this.client = (T) getFactory().getClient(WhisperLinkUtil.getDefaultProtocol(this.transport));
                } else {
                    ((ClientFactory.Client) this.client).
                            setClientProtocol_(this.clientClass, WhisperLinkUtil.getDefaultProtocol(this.transport),
                                    WhisperLinkUtil.getDefaultProtocol(this.transport));
                }
            }
            if(logMetric) {
                Log.metric(metricEventHolder, "CONNECTION_SETUP_TIME_" + serviceIdForMetrics + "_" + this.channel,
                        Log.LogHandler.Metrics.STOP_TIMER, 0);
            }
        } catch (Exception e) {
            Log.debug(TAG, "Exception in connection: " + e.getMessage(), e);
            if(logMetric) {
                Log.metric(metricEventHolder, "CONNECTION_SETUP_TIME_" + serviceIdForMetrics + "_" + this.channel,
                        Log.LogHandler.Metrics.REMOVE_TIMER, 0);
            }
            throwIfNetworkError(e);
            throwUsingResponseCode(this.transport, protocol, e);
            throw new WPTException(-1, "Unknown error: " + e.getClass().toString() +
                    ":" + e.getMessage());
        }

        // Reached only if no client was built.
        if (this.client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        return this.client;
    }

    /**
     * Reconnect to the service.
     * @throws TException
     * TODO: Should the new parameters be passed in from the appropriate connect methods
     */
    public synchronized void reconnect() throws TException {
        // close sets both transport and client to null, so these checks reject a closed
        // connection.
        if (this.transport == null) {
            throw new TException("reconnect without a valid transport");
        }

        if (this.client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        // If the transport is still open, doConnect returns the existing client at once; otherwise
        // it reconnects with the saved options and timeout.
        this.connect(connectOptions, reconnectTimeout);
        ConnectionManager.getInstance().startTracking(this);
    }

    /**
     * Returns null when the transport has no associated protocol.
     */
    private T createDataChannelClient(TWhisperLinkTransport wpTransport) {
        TProtocol dataChannelProtocol = wpTransport.getAssociatedTransportProtocol();
        if (dataChannelProtocol != null) {
            return (T) getFactory().getClient(dataChannelProtocol);
        }

        return null;
    }

    /**
     * Called only while this.client is null. It sets the field as a side effect and returns null
     * for any transport that is not a TWpObjectCacheTransport.
     */
    private T getClientFromObjectCachedTransport() {
        // Retrieve the cached client when connected through TWpObjectCacheTransport.
        if (this.transport instanceof TWpObjectCacheTransport) {
            this.client = (T) TWpObjectCacheTransport.
                    getProcessor(((TWpObjectCacheTransport) this.transport).getService());
            if (this.client == null) {
                Log.warning(TAG, "Unable to get client for TWpObjectCacheTransport: " +
                        ((TWpObjectCacheTransport) this.transport).getService());
                if(logMetric) {
                    Log.metric(metricEventHolder,
                            String.format("%s%s_%s", Log.CLIENT_TWPOCTRANSPORT_ERROR, serviceIdForMetrics, this.channel),
                            Log.LogHandler.Metrics.COUNTER, 1);
                }
            }
        }

        return this.client;
    }

    /**
     * Any channel the caller excludes is skipped by the transport manager. The chosen channel's id
     * is stored in this.channel before the transport is returned.
     */
    private TTransport getTransport(final ConnectionParams params,
                                    final String protocol,
                                    final int timeout, final Set<String> excludeTransports)
            throws TTransportException {
        final TTransportManager.TTransportExtended
                transportData = this.getTTransportManager().
                getTransportWithChannel(params.getDevice(), params.getService(),
                        params.getChannel(), protocol, timeout, params.getOptions(),
                        excludeTransports, TTransportManager.ApiLevel.API_LEVEL2);
        this.channel = transportData.commID;
        return transportData.transport;
    }

    synchronized ConnectionParams getConnectionParams(final String extChannel,
                                                      final ConnectionOptions connOptions) {
        return new ConnectionParams(this.device, this.service, extChannel, connOptions);
    }

    /**
     * Package-private indirection over the shared TTransportManager instance.
     */
    TTransportManager getTTransportManager() {
        return TTransportManager.getTransportManager();
    }

    /**
     * Maps an exception to a WPTException type, or returns if none applies. A type 1 WPTException
     * gives 1. Unreachable codes in the message give 2. Any TTransportException gives 1006 or 1011
     * for a local device, or 1012 for NOT_OPEN or TIMED_OUT on a remote device. The message is
     * tested before the exception type, so a local TTransportException containing ECONNREFUSED
     * becomes 2, not 1011.
     */
    void throwIfNetworkError(final Exception ex) throws WPTException {
        if (isRouteUnavailable(ex)) {
            throw new WPTException(1, ex);
        } else if (isDeviceUnreachable(ex)) {
            throw new WPTException(2, ex);
        } else if (isSocketExceptionForLocalConnection(ex)) {
            if (isCallbackUnreachableForLocalConnection(ex)) {
                throw new WPTException(1006, ex);
            } else {
                throw new WPTException(1011, ex);
            }
        } else if (isSocketExceptionForRemoteConnection(ex)) {
            throw new WPTException(1012, ex);
        }
    }

    /**
     * Does nothing for transports other than TWhisperLinkTransport. Without a response code it
     * rethrows through throwWPTException. Otherwise the code's WPTException is thrown, wrapped in
     * a RetryableException when a retry is possible.
     */
    void throwUsingResponseCode(final TTransport transport, final String protocol,
                                final Exception ex)
            throws RetryableException, TTransportException {
        if (transport instanceof TWhisperLinkTransport) {
            final TWhisperLinkTransport wpTransport =
                    (TWhisperLinkTransport) transport;
            final int responseCode = getResponseCode(wpTransport);
            if (responseCode == -1) {
                throwWPTException(ex);
            }
            final WPTException wptException =
                    TWhisperLinkTransport.getWPTExceptionByErrorCode(responseCode);
            final boolean performRetry =
                    isRetryNeededAndSleepIfBusy(wpTransport, protocol, responseCode);
            Log.debug(TAG, "Error code obtained from response=" + responseCode + ", performRetry=" + performRetry);
            if (performRetry) {
                throw new RetryableException("Connection retry is possible", wptException);
            }
            throw wptException;
        }
    }

    /**
     * A WPTException with a nonzero type is rethrown unchanged; anything else, type 0 included, is
     * wrapped with type -1.
     */
    void throwWPTException(final Exception ex) throws WPTException {
        if (ex instanceof WPTException &&
                ((WPTException) ex).getType() != 0) {
            throw (WPTException) ex;
        }
        throw new WPTException(-1, ex);
    }

    /**
     * A null or empty message is never a timeout.
     */
    boolean isSocketTimeout(final Exception ex){
        final String errorMsg = ex.getMessage();
        return !StringUtil.isEmpty(errorMsg) && errorMsg.contains(SOCKET_TIMEOUT_EXCEPTION);
    }

    /**
     * Returns -1 when the transport cannot give a code; callers treat -1 as no response.
     */
    int getResponseCode(final TWhisperLinkTransport transport) {
        int responseCode = -1;
        try {
            responseCode = transport.getResponseCode();
            Log.debug(TAG, "Error code obtained from response :" + responseCode);
        } catch (TTransportException tte) {
            Log.debug(TAG, "ErrorType: " + tte.getType() + " " +  tte);
        }
        if (responseCode == -1) {
            Log.error(TAG, "Could not get response code for connection failure to :" + this.service +
                    ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
        }
        return responseCode;
    }

    private boolean isRouteUnavailable(final Exception ex) throws WPTException {
        if (ex instanceof WPTException && ((WPTException) ex).getType() == 1) {
            Log.warning(TAG, "No route to service :" + this.service +
                    ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
            return true;
        }
        return false;
    }

    /**
     * The metric name holds the matched code, so ETIMEDOUT and EHOSTUNREACH are counted apart.
     */
    private boolean isDeviceUnreachable(final Exception ex) throws WPTException {
        final String errorMsg = ex.getMessage();
        if (errorMsg != null) {
            for (final String deviceUnreachable : DEVICE_UNREACHABLE_ERROR_CODES) {
                if (errorMsg.contains(deviceUnreachable)) {
                    Log.warning(TAG, "Could not reach service." + this.service +
                            "On device :" + WhisperLinkUtil.getFormattedDeviceUuid(this.device)
                            + ". Error code :" + deviceUnreachable);
                    Log.debug(TAG, "Message :" + errorMsg);
                    if(logMetric) {
                        Log.metric(metricEventHolder, String.format("%s%s_%s_%s", "CLIENT_WPTE_ERROR_CODE_", deviceUnreachable,
                                serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any TTransportException counts for a local device, whatever its type.
     */
    boolean isSocketExceptionForLocalConnection(final Exception ex) {
        return (this.device == null || WhisperLinkUtil.isLocalDevice(this.device)) &&
                ex instanceof TTransportException;
    }

    /**
     * For a remote device, only NOT_OPEN and TIMED_OUT qualify; other transport errors fall
     * through to the response-code check.
     */
    boolean isSocketExceptionForRemoteConnection(final Exception ex) {
        if ((this.device != null && !WhisperLinkUtil.isLocalDevice(this.device)) &&
                ex instanceof TTransportException) {
            final TTransportException tte = (TTransportException) ex;
            return tte.getType() == TTransportException.NOT_OPEN
                    || tte.getType() == TTransportException.TIMED_OUT;
        }
        return false;
    }

    /**
     * Needs all three: a callback service, a local device and a message containing "Connection
     * refused".
     */
    boolean isCallbackUnreachableForLocalConnection(final Exception ex) {
        if (ex instanceof TTransportException) {
            final String errorMsg = ex.getMessage();
            return (WhisperLinkUtil.isCallback(this.service) &&
                    (this.device == null || WhisperLinkUtil.isLocalDevice(this.device)) &&
                    errorMsg != null && errorMsg.contains(SOCKET_CONNECTION_REFUSED));
        }
        return false;
    }

    /**
     * Decides from the HTTP-style response code whether the retry loop should try again.
     * Unauthorized revokes the device's tokens and retries, but only for a remote device. Not
     * implemented switches this.protocol to another supported protocol. No caller device exchanges
     * services with the remote device and retries if that succeeds. Any other code gives false.
     */
    synchronized boolean isRetryNeededAndSleepIfBusy(final TWhisperLinkTransport transport,
                                                     final String protocol,
                                                     final int responseCode)
            throws TTransportException {
        boolean performRetry = false;
        switch (responseCode) {
            case TWhisperLinkTransport.HTTP_UNAUTHORIZED:
                Log.info(TAG, "Unable to authenticate with other device, " +
                        "clearing tokens and retrying (once).");
                if (this.device != null) {
                    revokeAuthenticationToken(this.device);
                    performRetry = true;
                }
                return performRetry;

            case TWhisperLinkTransport.HTTP_NOT_IMPLEMENTED:
                // Reads the list of protocols the server supports from the response headers.
                final String headers = transport.getResponse(
                        TWhisperLinkTransport.HTTP_HEADER_SUPPORTED_PROTOCOLS);
                Log.info(TAG, "supported headers :" + headers);
                final String newProtocol = getNextSupportedProtocol(headers);
                if (!StringUtil.isEmpty(newProtocol)) {
                    Log.info(TAG, "Specified protocol " + protocol + " is not supported, " +
                            "attempting connection again with new protocol: " + newProtocol);
                    this.protocol = newProtocol;
                    performRetry = true;
                }
                return performRetry;

            case TWhisperLinkTransport.HTTP_NO_CALLER_DEVICE:
                if (this.device != null) {
                    Log.info(TAG,
                            "Service requires symmetric discovery but the local device is unknown " +
                                    "on destination device");
                    final boolean success = ConnectionUtil.exchangeServices(this.device, getChannel());
                    if (success) {
                        performRetry = true;
                    }
                }
                break;
            default:
                break;
        }
        // Reached for the no-caller-device case and for any code not listed.
        Log.debug(TAG, "Error code is not recognized, code=" + responseCode);
        return performRetry;
    }

    boolean isProtocolSupported(final String protocol) {
        return WhisperLinkUtil.isProtocolSupported(protocol);
    }

    /**
     * Does nothing when the platform lacks SecureTransportFeature.
     */
    void revokeAuthenticationToken(final Device device) throws TTransportException {
        if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            SecureTransportFeature secXport =
                    PlatformManager.getPlatformManager().
                            getFeature(SecureTransportFeature.class);
            secXport.revokeAuthTokensFor(device.getUuid());
        }
    }

    /**
     * Can be called more than once. It always clears the clients and stops tracking; channel and
     * protocol are kept.
     */
    public synchronized void close() {
        if (this.transport != null) {
            this.transport.close();
            this.transport = null;
        }
        this.client = null;
        this.dataChannelClient = null;
        ConnectionManager.getInstance().stopTracking(this);
    }

    public synchronized boolean hasIdleTimeout() {
        // Null options count as having a timeout; only an idle timeout of -1 turns auto close off.
        return connectOptions == null || connectOptions.getIdleTimeout() != NO_IDLE_TIMEOUT;
    }

    /**
     * Only the read timeout is passed on, applied to the current transport and channel.
     */
    public void updateConnectionOptions(ConnectionOptions options){
        getTTransportManager().updateTransportConnectionOptions(
                transport,
                channel,
                new TransportOptions.Builder()
                        .readTimeout(options.getReadTimeout())
                        .build()
        );
    }

    /**
     * To check if idle time has exceeded to auto-close the connection.
     * if inUse return immediately, if the idle time has exceed, close this connection.
     */
    public synchronized void checkAndAutoClose() {
        Log.debug(TAG, "checkAndAutoClose checking connection, "
                + "current time:" + System.currentTimeMillis() + "; lastUsedTime:" + lastUsedTime
                + "; idleTimeout:" + idleTimeout);
        if (!hasIdleTimeout()) {
            return;
        }
        // Example: with idleTimeout 30000 and lastUsedTime 1000, the connection closes at the
        // first check after time 31000 while not in use. If no options were ever given,
        // idleTimeout keeps its initial 0.
        if (!isInUse && System.currentTimeMillis() > lastUsedTime + idleTimeout) {
            close();
        }
    }

    public synchronized boolean isClosed() {
        // A null transport counts as not closed.
        return transport != null && !transport.isOpen();
    }

    public synchronized T getClient() {
        return this.client;
    }

    public synchronized T getDataChannelClient() {
        return this.dataChannelClient;
    }

    /**
     * Throws for any other transport class, including a null transport.
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        if (this.transport instanceof TWhisperLinkTransport) {
            return (TWhisperLinkTransport) this.transport;
        } else {
            throw new IllegalArgumentException(
                    "Invalid tranport class in getWhisperLinkTransport");
        }
    }

    public synchronized String getChannel() {
        return this.channel;
    }

    public synchronized Device getDevice() {
        // A local device is stored as null, so this device is returned for it.
        return this.device == null ? WhisperLinkUtil.getLocalDevice(true) : this.device.deepCopy();
    }

    synchronized void setDevice(Device device) {
        this.device = device;
    }

    synchronized void setTransport(TTransport transport) {
        this.transport = transport;
    }

    synchronized TServiceClientFactory<? extends TServiceClient> getFactory() {
        return this.factory;
    }

    public EndpointSerializer getEndpointSerializer() {
        return this.endpointSerializer;
    }

    /**
     * Takes the first trimmed entry that is supported locally and differs from the current
     * protocol. Example: with "a, b", the current protocol a and both supported, the result is b.
     * An empty header gives null, and then no retry.
     */
    private String getNextSupportedProtocol(final String supportedHeaders) {
        if (StringUtil.isEmpty(supportedHeaders)) {
            return null;
        }
        final String[] supportedProtocols = supportedHeaders.split(",");
        for (String localProtocol : supportedProtocols) {
            localProtocol = localProtocol.trim();
            if (isProtocolSupported(localProtocol) &&
                    !localProtocol.equals(this.protocol)) {
                return localProtocol;
            }
        }
        return null;
    }

    private boolean hasPreDefinedExternalChannel(final String extChannel) {
        // A non-empty channel means the caller fixed it, so the retry loop does not fail over.
        return !StringUtil.isEmpty(extChannel);
    }

    boolean canRecoverOnDifferentTransport(final WPTException ex) {
        // These are the types throwIfNetworkError gives for an unreachable device (2) and for a
        // remote NOT_OPEN or TIMED_OUT (1012).
        return (ex.getType() == 2) ||
                (ex.getType() == 1012);
    }

    private void throwIfNoMoreRetryAllowed(final boolean shouldRetry,
                                           final int numAttemptsPerTransport,
                                           final RetryableException ex)
            throws WPTException {
        Log.info(TAG, "Attempts per channel :" + numAttemptsPerTransport +
                ": channel :" + this.channel + ": should Retry :" + shouldRetry);
        // Stops the loop when retry is off or the limit is reached, wrapping the underlying
        // exception with type -1.
        if (!shouldRetry || numAttemptsPerTransport >= MAX_ATTEMPTS_PER_TRANSPORT) {
            throw new WPTException(-1, ex.getUnderlyingException());
        }
    }

    /**
     * The idle clock restarts only when the value changes from true to false; a repeated false or
     * a change to true leaves lastUsedTime as it is.
     */
    public synchronized void setInUse(boolean val) {
        boolean originalVal = isInUse;
        isInUse = val;
        if (originalVal && !val) {
            lastUsedTime = System.currentTimeMillis();
        }
    }

    public synchronized void handleSystemTimeChange() {
        // Sets the idle start to the new current time, so a clock jump is not counted as idle
        // time.
        lastUsedTime = System.currentTimeMillis();
    }

    private void serviceAllowsDirectConnectionIfRequested(ConnectionOptions connectionOptions)
            throws WPTException {
        // Checked before each attempt, so a service without the direct-connection flag fails with
        // 1013 and no transport is made.
        if (connectionOptions != null && connectionOptions.isDirectAppConnectionRequested()) {
            if (!WhisperLinkUtil.serviceAllowsDirectConnection(service.getFlags())) {
                throw new WPTException(1013,
                        "Service does not allow direct connection: " + service.getSid());
            } else {
                Log.debug(TAG, "Direct application connection requested and allowed");
            }
        }
    }

    private TTransport getDirectApplicationConnectedTransport(TTransport connectedTransport,
                                    final ConnectionParams params, final String protocol,
                                    final int timeout, final Set<String> excludeTransports)
            throws TTransportException {
        // Only the inet channel can carry direct connection info; any other channel fails with
        // 1013.
        if (!isChannelSupportedForDirectAppConnection(this.channel)) {
            throw new WPTException(1013,
                    "Direct application for connection for channel: " + this.channel
                            + " not supported");
        }
        // close connection now as it is only used to communicate direct connection information
        connectedTransport.close();
        // The info is read after close, so the transport object must still hold it once closed.
        String directConnectionInfo =
                ((TWhisperLinkTransport) connectedTransport).getDirectAppConnectionInfo();
        if (directConnectionInfo == null) {
            throw new WPTException(1013,
                    "Failed to get direct connection information from server, " +
                            "check server logs");
        } else {
            Log.info(TAG, "Direct application connection info: " + directConnectionInfo);
            TExternalCommunicationChannelFactory externalChannelFactory = null;
            // URI.create throws IllegalArgumentException on a malformed string; the catch in
            // doConnectOnce maps that to a WPTException. The scheme names the external channel to
            // use.
            URI uri = URI.create(directConnectionInfo);
            String externalChannelName = uri.getScheme();
            externalChannelFactory = PlatformManager.getPlatformManager()
                    .getExternalChannel(externalChannelName);
            if (externalChannelFactory == null) {
                throw new WPTException(1013,
                        "Failed to obtain communication channel factory for: " + uri.getScheme());
            }
            Route connRoute;
            try {
                Log.debug(TAG, "Parsing direct connection information for channel: "
                        + this.channel);
                connRoute = externalChannelFactory.parseRoute(directConnectionInfo);
                Log.debug(TAG, "Direct application connection route: " + connRoute.toString());
            } catch (TTransportException exception) {
                throw new WPTException(1013,
                        "Failed to parse direct connection info");
            }
            if (connRoute != null) {
                // Options are non-null here because this path runs only when direct connection was
                // requested in them.
                final ConnectionOptions oldConnectionOptions = params.getOptions();
                ConnectionOptions.Builder builder = new ConnectionOptions.Builder();
                builder.dataChannel(oldConnectionOptions.isDataChannelRequested());
                // Direct connection is turned off in the new options, so the second transport does
                // not ask for direct info again.
                builder.directAppConnection(false);
                builder.communicationChannels(oldConnectionOptions.getCommunicationChannels());
                builder.readTimeout(oldConnectionOptions.getReadTimeout());
                builder.idleTimeout(oldConnectionOptions.getIdleTimeout());
                builder.directConnectionRoute(connRoute);
                ConnectionOptions newConnectionOptions = builder.build();
                ConnectionParams newParams = getConnectionParams(externalChannelName,
                        newConnectionOptions);
                // getTransport sets this.channel to the external channel's id, so later metrics
                // and failover use that channel.
                this.transport =
                        getTransport(newParams, protocol, timeout, excludeTransports);
                if (this.transport == null) {
                    throw new WPTException(1,
                            "No route for direct application connection");
                } else {
                    this.transport.open();
                    return this.transport;
                }
            } else {
                throw new WPTException(1013,
                        "Failed to get route for direct connection info: " + directConnectionInfo);
            }
        }
    }

    private boolean isChannelSupportedForDirectAppConnection(String channel) {
        if ("inet".equals(channel)) {
            return true;
        }
        return false;
    }

    /**
     * Bundles device, service, channel and options for one getTransport call; device and channel
     * may be null, where a null device means the local one.
     */
    static final class ConnectionParams {
        private final Device device;
        private final Description service;
        private final String channel;
        private final ConnectionOptions options;

        public ConnectionParams(final @Nullable Device device,
                                final @NotNull Description service,
                                final @Nullable String channel,
                                final @Nullable ConnectionOptions options) {
            this.device = device;
            this.service = service;
            this.channel = channel;
            this.options = options;
        }

        public Device getDevice() {
            return this.device;
        }

        public Description getService() {
            return this.service;
        }

        public String getChannel() {
            return this.channel;
        }

        public ConnectionOptions getOptions() {
            return this.options;
        }

    }
}
