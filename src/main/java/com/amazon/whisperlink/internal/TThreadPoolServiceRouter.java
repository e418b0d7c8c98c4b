/*
 * Accepts incoming connections on one channel's server transport and bridges each one to a locally
 * registered service or callback. serve() listens and loops on accept, handing each client to a
 * worker thread as a TransportConnection. That connection validates the target's description,
 * starts the service or looks up the callback through the RegistrarService, and opens its internal
 * route. Two TransportBridge tasks on the shared TaskExecutor then copy bytes in each direction,
 * with a third for an associated transport when one is present. stop() sets the shared stopped
 * flag and interrupts the server transport to end the accept loop. start() and
 * setServerTransport() let a stopped router be rearmed before serve() is called again.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.ServiceInfo;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.Log.LogHandler.MetricEventHolder;
import com.amazon.whisperlink.util.Log.LogHandler.Metrics;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TThreadPoolServiceRouter {
    /**
     * The time to wait for the TransportBridgePool to shutdown gracefully before forcing shutdown.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000;
    /**
     * Total time to wait for the TransportBridgePool to shut down.
     */
    private static final long TOTAL_TIMEOUT = 5000;
    /**
     * Number of attempts to connect a connection to its service before giving up.
     */
    static final int MAX_SERVICE_START_ATTEMPTS = 2;

    /**
     * Whether this router serves the secure variant of its channel; validation rejects any service
     * whose external-encryption requirement differs from it.
     */
    private final boolean isSecure;
    /**
     * Source of service descriptions and internal routes, and where unreachable services or
     * callbacks are deregistered.
     */
    private final RegistrarService registrar;
    private final String channel;
    /**
     * Read only after the accept loop exits normally, to decide whether serve() shuts down the
     * bridge pool with the two timeouts above.
     */
    private boolean shutdownExecutor;
    private TaskExecutor transportBridgePool; // Executes the transports.
    /**
     * Replaceable through setServerTransport only while unset or stopped, and interrupted by
     * stopServerTransport to unblock accept().
     */
    private TServerTransport serverTransport_;
    /**
     * Written by stop() and start() from any thread and polled by the accept loop, so it is atomic
     * to make changes visible across threads.
     */
    private final AtomicBoolean stopped_ = new AtomicBoolean();
    /**
     * Upper bound, 30 000 ms, passed to the registrar when waiting for a service to start before
     * routing to it.
     */
    private static long LAUNCHER_WAIT_TIME = TimeUnit.SECONDS.toMillis(30);
    private String TAG = "TThreadPoolServiceRouter";

    public TThreadPoolServiceRouter(TServerTransport transport,
            RegistrarService registrar, boolean isSecure,
            TaskExecutor executor, String channel) {
        // Prefixes every log line with the upper-cased channel, e.g. channel "abc" gives
        // "TThreadPoolServiceRouter: ABC: ", or "null" when no channel is given.
        TAG = String.format("%s: %s: ", TAG,
                channel == null ? "null" : channel.toUpperCase());
        this.isSecure = isSecure;
        this.shutdownExecutor = false;
        this.transportBridgePool = executor;
        this.registrar = registrar;
        serverTransport_ = transport;
        this.channel = channel;
    }

    /**
     * Allows swapping the listening transport only when none is set or the router is stopped. A
     * restart therefore runs stop(), setServerTransport(), start(), then serve().
     */
    public void setServerTransport(TServerTransport transport) {
        if (serverTransport_ == null || stopped_.get()) {
            serverTransport_ = transport;
        } else {
            throw new IllegalStateException("Cannot reset an active server transport for channel :" + channel + ". is secure? :" + isSecure);
        }
    }

    /**
     * Get the channel this TThreadPoolServiceRouter is serving
     * 
     * @return the channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Is this server transport secure
     * 
     * @return true if the server transport is secure
     */
    public boolean isSecure() {
        return isSecure;
    }

    /**
     * Builds the worker thread suffix from the connection id, e.g. id "7" gives "_ConnId=7".
     * Non-WhisperLink clients get "_ConnId=?".
     */
    private static String generateTransportConnectionThreadName(
            TTransport client) {
        String name = "_ConnId=";
        if (client instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport twltClient = (TWhisperLinkTransport) client;

            return name + twltClient.getConnectionIdentifier();
        }

        // For debug purpose only, won't have connection id if it is not instance of TWhisperLinkTransport
        return name + "?";
    }

    /**
     * Per-connection setup run on a worker thread: it validates the request, resolves the target
     * transport with retries, and starts the bridges. On any failure it closes what it opened.
     */
    class TransportConnection implements Runnable {
        private final TTransport client;
        // Set by the caller, which starts the connection setup timer.
        private MetricEventHolder metricEventHolder = null;

        /**
         * The client must be a TWhisperLinkTransport for routing to proceed; any other type fails
         * at the start of run().
         */
        public TransportConnection(TTransport client) {
            this.client = client;
        }

        /**
         * Must be called before run() so the setup timer started by serve() can be stopped or
         * removed and then recorded here.
         */
        public void setMetricEventHolder(MetricEventHolder metricEventHolder) {
            this.metricEventHolder = metricEventHolder;
        }

        @Override
        public void run() {
            // The service or callback transport is closed on failure so that it is not leaked.
            TTransport serviceOrCallback = null;
            // Internal route for the client's associated transport, fetched only for services,
            // never for callbacks.
            TTransport associated = null;
            // Uses the same name that serve() used to start the timer, so STOP_TIMER and
            // REMOVE_TIMER act on that timer.
            String metricName = generateMetricName(client, "SERVER_CONNECTION_SETUP_TIME_");
            try {

                if (!(client instanceof TWhisperLinkTransport)) {
                    throw new TTransportException(
                            "Wrong TTransport returned from server.  Does not implement TWhisperLinkTransport.");
                }
                TWhisperLinkTransport twltClient = (TWhisperLinkTransport) client;

                // Records the caller's device and services hash with the registrar before
                // validation.
                registrar.deviceFoundFromConnection(
                        twltClient.getDeviceFromHeader(),
                        twltClient.getServicesHash());
                String serviceIdentifier = twltClient.getServiceId();
                Log.info(TAG,
                        String.format("Forwarding connection to Service: %s from Device: %s Connection Id: %s Channel: %s Threads: %d",
                                serviceIdentifier, twltClient.getUUID(),
                                twltClient.getConnectionIdentifier(),
                                twltClient.getChannel(),
                                transportBridgePool.getNumThreadsInUse()));
                // Throws with a response code already set if the description is missing or the
                // connection is not allowed.
                Description sd = validateServiceOrCallbackDescription(
                        serviceIdentifier, twltClient);
                boolean success = false;

                // Worked case: a service whose route opens with NOT_OPEN is deregistered and
                // retried once, going 2 to 1 to 0 attempts. A callback sets exitLoop, so it gets a
                // single attempt.
                int serviceStartAttempts = MAX_SERVICE_START_ATTEMPTS;
                boolean exitLoop = false;
                while ((serviceStartAttempts > 0) && !exitLoop) {
                    serviceStartAttempts--;
                    // The flags are re-read from the same description on each pass and passed to
                    // the registrar with the service id when asking for the route.
                    int flags = sd.getFlags();
                    if (WhisperLinkUtil.isCallback(sd)) {
                        serviceOrCallback = handleCallback(twltClient,
                                serviceIdentifier, flags);
                        exitLoop = true;
                    } else {
                        serviceOrCallback = handleService(twltClient,
                                serviceIdentifier, flags);
                        if (twltClient.hasAssociatedTransport()) {
                            associated = registrar.getInternalRoute(
                                    serviceIdentifier, flags);
                        }
                    }
                    try {
                        // Writes the headers and opens the service, then starts the bridges. It
                        // also writes the response to the client before the timer is stopped.
                        executeConnection(twltClient, serviceOrCallback,
                                associated);
                        twltClient.checkAndWrite();
                        Log.metric(metricEventHolder, metricName,
                                Metrics.STOP_TIMER, 0d);
                        success = true;
                        break;

                    } catch (WPTException wpte) {
                        // Counts the failure under a name such as
                        // "ROUTER_WPTE_ERROR_CODE_<type>_<channel>" and discards the setup timer
                        // before mapping the type to a response code.
                        Log.metric(
                                metricEventHolder,
                                String.format("%s%s_%s",
                                        "ROUTER_WPTE_ERROR_CODE_", wpte.getType(), channel),
                                Metrics.COUNTER, 1d);
                        Log.metric(metricEventHolder, metricName,
                                Metrics.REMOVE_TIMER, 0d);
                        // Type 1002 becomes a server-busy response and every other type an
                        // internal error. The exception is then rethrown to the outer catch, which
                        // closes the transports.
                        switch (wpte.getType()) {
                        case 1002:
                            twltClient
                                    .setResponseCode(TWhisperLinkTransport.HTTP_SERVER_BUSY);
                            break;
                        default:
                            twltClient
                                    .setResponseCode(TWhisperLinkTransport.HTTP_INTERNAL_ERROR);
                        }
                        throw (wpte);

                    } catch (TTransportException e) {
                        Log.metric(metricEventHolder, metricName,
                                Metrics.REMOVE_TIMER, 0d);
                        // NOT_OPEN means the resolved route could not be opened. The target is
                        // deregistered and the loop may try again; any other transport error is
                        // fatal at once.
                        if (e.getType() == TTransportException.NOT_OPEN) {
                            Log.info(TAG,
                                    "Unable to connect to service, deregistering: "
                                            + sd);
                            if (WhisperLinkUtil.isCallback(sd)) {
                                Log.metric(
                                        metricEventHolder,
                                        String.format(
                                                "%s%s_%s",
                                                "ROUTER_TTE_ERROR_CODE_",
                                                "CALLBACK_NOT_PRESENT",
                                                channel), Metrics.COUNTER, 1d);
                                // Callbacks are deregistered by sid, while services are
                                // deregistered by their full description.
                                registrar.deregisterCallback(sd.getSid());
                            } else {
                                Log.metric(
                                        metricEventHolder,
                                        String.format(
                                                "%s%s_%s",
                                                "ROUTER_TTE_ERROR_CODE_",
                                                "SERVICE_NOT_PRESENT",
                                                channel), Metrics.COUNTER, 1d);
                                registrar.deregisterService(sd);
                            }
                        } else {
                            Log.metric(metricEventHolder,
                                    String.format(
                                            "%s%s_%s",
                                            "ROUTER_TTE_ERROR_CODE_",
                                            e.getType(), channel), Metrics.COUNTER, 1d);
                            twltClient
                                    .setResponseCode(TWhisperLinkTransport.HTTP_INTERNAL_ERROR);
                            throw e;
                        }
                    }
                }

                // Reached without success only after NOT_OPEN failures, because every other
                // failure throws out of the loop. It then fails the connection with an internal
                // error.
                if (!success
                        && ((serviceStartAttempts == 0) || (exitLoop == true))) {
                    // All attempts failed, the service for this connection could not be reached.
                    twltClient.setResponseCode(TWhisperLinkTransport.HTTP_INTERNAL_ERROR);
                    throw new TTransportException(
                            "Can't connect to the service after retry, sid="
                                    + serviceIdentifier);
                }
            } catch (Exception e) {
                // Catches every failure from validation, routing and bridge startup. It closes the
                // resolved target and the client so neither is left open.
                Log.info(TAG, "Connection received but execution failed", e);
                if (serviceOrCallback != null) {
                    // Close the service transport so we will not leak it.
                    serviceOrCallback.close();
                }
                if (client != null) {
                    // The caller of this method was unable to connect to
                    // the service, thus this transport is not needed any
                    // more and we must close it to avoid leaking it.
                    client.close();
                }
            } finally {
                // Always records the connection's holder, whether the timer was stopped or removed
                // above.
                Log.metric(metricEventHolder, null, Metrics.RECORD, 0d);
            }
        }

        /*
         * Starts the service if needed and returns its internal route from the Registrar.
         */
        private TTransport handleService(TWhisperLinkTransport twltClient,
                String serviceIdentifier, int flags)
                throws TTransportException, InterruptedException {

            // Blocks for up to LAUNCHER_WAIT_TIME until the registrar reports the service started,
            // then asks for its route.
            registrar.startAndWait(serviceIdentifier, LAUNCHER_WAIT_TIME);

            TTransport service = registrar.getInternalRoute(serviceIdentifier,
                    flags);
            // A null route after starting means no running instance. The client gets a not-found
            // code and the attempt fails with a non-NOT_OPEN error, which ends the retries.
            if (service == null) {
                Log.warning(TAG, "Service is null: " + serviceIdentifier);
                twltClient.setResponseCode(TWhisperLinkTransport.HTTP_NOT_FOUND);
                throw new TTransportException(
                        "No running service found for connection, sid="
                                + serviceIdentifier);
            }
            return service;
        }

        /**
         * Callbacks are not started here. A callback without a route is deregistered at once and
         * answered with not-found.
         */
        private TTransport handleCallback(TWhisperLinkTransport twltClient,
                String serviceIdentifier, int flags)
                throws TTransportException {
            TTransport callback = registrar.getInternalRoute(serviceIdentifier,
                    flags);
            if (callback == null) {
                registrar.deregisterCallback(serviceIdentifier);
                twltClient.setResponseCode(TWhisperLinkTransport.HTTP_NOT_FOUND);
                throw new TTransportException(
                        "No running callback found for connection, sid="
                                + serviceIdentifier);
            }
            return callback;
        }

        /**
         * Applies the access checks in order: description present, caller device known when
         * symmetric discovery is required, not local-only, encryption matching this router, and
         * direct connection allowed if requested. The first failure sets its response code and
         * throws.
         */
        private Description validateServiceOrCallbackDescription(
                String serviceIdentifier, TWhisperLinkTransport twltClient)
                throws TException {
            Description sd = registrar
                    .getServiceDescription(serviceIdentifier);
            if (sd == null) {
                twltClient.setResponseCode(TWhisperLinkTransport.HTTP_NOT_FOUND);
                throw new TTransportException(
                        "No runnable service found for sid=" + serviceIdentifier);
            }
            ServiceInfo serviceInfo = new ServiceInfo(sd);
            String callerUuid = twltClient.getUUID();

            // Require symmetric discovery is per service
            boolean requireSymmetricDiscovery = serviceInfo
                    .requireSymmetricDiscovery();
            Log.debug(TAG, "Service: " + serviceInfo.getServiceId()
                    + " requires symmetric discovery="
                    + requireSymmetricDiscovery);
            // Symmetric discovery requires that this side already knows the caller's device by
            // UUID; otherwise the caller gets HTTP_NO_CALLER_DEVICE.
            if (requireSymmetricDiscovery
                    && WhisperLinkUtil.getDevice(callerUuid) == null) {
                twltClient
                        .setResponseCode(TWhisperLinkTransport.HTTP_NO_CALLER_DEVICE);
                throw new TTransportException(
                        "Incoming connection is from unknown device="
                                + callerUuid);
            }

            // Check if service is local access level. If so, do not execute it.
            if (serviceInfo.isLocalAccessLevel()) {
                twltClient.setResponseCode(TWhisperLinkTransport.HTTP_NOT_FOUND);
                throw new TTransportException("Local service "
                        + serviceIdentifier
                        + " can't be executed from remote device!");
            }

            // An exact match is required, so a service that does not require encryption is also
            // rejected on a secure router.
            if (serviceInfo.requireExternalEncryption() != isSecure) {
                twltClient.setResponseCode(TWhisperLinkTransport.HTTP_NOT_FOUND);
                throw new TTransportException(
                        "This service requires a secure connection.");
            }

            // Only checked when the client asked for a direct application connection; the
            // description flags decide whether that is permitted.
            if (twltClient.isDirectAppConnectionRequested() && !WhisperLinkUtil
                    .serviceAllowsDirectConnection(sd.flags)) {
                twltClient.setResponseCode(TWhisperLinkTransport.HTTP_DIRECT_CONNECTION_UNSUPPORTED);
                throw new TTransportException(
                        "Service does not allow direct application connection");
            }
            return sd;
        }

        /**
         * Connects a client and a resolved target. Headers must be written before open() and the
         * response headers after it, and only then are the bridges handed to the pool.
         */
        private void executeConnection(TWhisperLinkTransport client,
                TTransport service, TTransport associatedServiceTransport)
                throws TException {

            // Connection headers from the client are written to a WhisperLink service transport
            // before it is opened; other transport types skip header exchange.
            if (service instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport twltService = (TWhisperLinkTransport) service;
                twltService.writeConnectionHeaders(client);
            }
            service.open();
            if (service instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport twltService = (TWhisperLinkTransport) service;
                // The client's response headers are built from the now-open service transport.
                client.writeResponseHeaders(twltService);
            }

            try {
                /*
                 * A full bridge thread pool is reported to the caller as a WPTException.
                 */
                transportBridgePool.execute("Ext-Svc:" + client.getConnectionIdentifier(),
                        new TransportBridge(client, service,
                                "External->Service Connection Id: "
                                        + client.getConnectionIdentifier()));

                // The second bridge copies service output back to the client, making the pair a
                // full-duplex link over the same two transports.
                transportBridgePool.execute("Svc-Ext:" + client.getConnectionIdentifier(),
                        new TransportBridge(service, client,
                                "Service->External Connection Id: "
                                        + client.getConnectionIdentifier()));

                // Bridge the associated transport, if any, to the service.

                if (associatedServiceTransport != null) {
                    // Only the client-to-service direction is bridged for the associated
                    // transport; the associated route is opened just before.
                    if (client.hasAssociatedTransport()) {
                        associatedServiceTransport.open();
                        transportBridgePool.execute("Assoc-Svc:"
                                        + client.getConnectionIdentifier(),
                                new TransportBridge(client.getAssociatedTransport(),
                                        associatedServiceTransport,
                                        "External(Associated)->Service"));

                    }
                }
            } catch (RejectedExecutionException ree) {
                Log.error(TAG, "Transport bridge thread pool full. Connection Id: " + client.getConnectionIdentifier()
                        + " Cannot execute connection :"
                        + ree.getMessage());
                // Pool saturation is surfaced as WPTException type 1001 so run() counts it and
                // sets a response code like other WPT errors.
                throw new WPTException(1001);
            }
        }

    }

    /**
     * Copies bytes one way from in_ to out_ until the input ends or fails, timing each forwarded
     * chunk. It closes both transports when done.
     */
    private static class TransportBridge implements Runnable {
        private static final String TAG = "TThreadPoolServiceRouter.TransportBridge";
        private final TTransport in_;
        private final TTransport out_;
        private final String ident_;
        private final String metricName;
        private final MetricEventHolder metricEventHolder;

        public TransportBridge(TTransport in, TTransport out, String ident) {
            in_ = in;
            out_ = out;
            ident_ = ident;
            // The metric name is derived from the input side, so each direction is timed under the
            // name of the transport it reads.
            metricName = generateMetricName(in,
                    "SERVER_METHOD_CALL_PROCESSING_TIME_");
            // Each bridge owns its holder, so the two directions of a connection record their
            // timings independently.
            metricEventHolder = Log.createMetricEventHolder();
        }

        @Override
        public void run() {
            Log.debug(TAG, "Starting bridge " + ident_ + ", in=" + in_
                    + ", out_=" + out_);
            // With a null end nothing is copied and nothing is closed.
            if ((in_ != null) && (out_ != null)) {
                try {
                    byte[] buffer = new byte[4096];
                    int leng;
                    // Reads up to 4096 bytes per pass. Each chunk is written and flushed at once,
                    // so partial messages are not held back. A read of zero or less ends the loop.
                    while ((leng = in_.read(buffer, 0, buffer.length)) > 0) {
                        Log.metric(metricEventHolder, metricName,
                                Metrics.START_TIMER, 0d);
                        out_.write(buffer, 0, leng);
                        out_.flush();
                        Log.metric(metricEventHolder, metricName,
                                Metrics.STOP_TIMER, 0d);
                    }

                } catch (TTransportException ttx) {
                    Log.metric(metricEventHolder, metricName,
                            Metrics.REMOVE_TIMER, 0d);
                    // EOF and NOT_OPEN are the normal ways a side closes and are logged at debug;
                    // other transport errors are logged as errors.
                    if (ttx.getType() == TTransportException.END_OF_FILE) {
                        Log.debug(TAG, ident_ + " closed connection. EOF Reached. Message : " + ttx.getMessage());

                    } else if (ttx.getType() == TTransportException.NOT_OPEN) {
                        Log.debug(TAG,
                                ident_ + " closed connection. Socket Not Open. Message : " + ttx.getMessage());
                    } else {
                        Log.error(TAG, "Transport error on " + ident_,
                                ttx);
                    }
                } catch (Exception x) {
                    Log.metric(metricEventHolder, metricName,
                            Metrics.REMOVE_TIMER, 0d);
                    Log.error(TAG,
                            "Error occurred during processing of message in " + ident_ + " message:" + x.getMessage(), x);
                } finally {
                    // Both ends are closed, so the opposite-direction bridge, which shares these
                    // two transports, is also left with closed transports.
                    out_.close();
                    in_.close();
                    Log.metric(metricEventHolder, null, Metrics.RECORD, 0d);
                }
            }
        }
    }

    public boolean isStopped() {
        return stopped_.get();
    }

    /**
     * Runs the accept loop on the calling thread until stop() is called or a fatal transport error
     * is thrown. It must not be called when stopped or without a server transport; in that case it
     * interrupts the transport and throws IllegalStateException.
     */
    public void serve() throws TTransportException {
        if (stopped_.get() || (serverTransport_ == null)) {
            stopServerTransport();
            throw new IllegalStateException(
                    "Fail to serve the thread pool, stopped=" + stopped_.get()
                            + ", serverTransport=" + serverTransport_);
        }
        try {
            Log.info(TAG, "Starting to listen on :" + channel + ": isSecure :" + isSecure);
            // A listen failure interrupts the transport and is rethrown wrapped, so the caller
            // sees why serving never began.
            serverTransport_.listen();
        } catch (TTransportException tte) {
            stopServerTransport();
            throw new TTransportException(
                    "Error occurred during listening", tte);
        }
        // This holder keeps the accept-error counters of this loop. Each accepted connection gets
        // its own holder below, whose setup timer TransportConnection.run stops or removes and
        // records on its worker thread.
        MetricEventHolder metricEventHolder = Log.createMetricEventHolder();
        try {
            while (!stopped_.get()) {
                TTransport client = null;

                try {
                    // Blocks until a client connects or stopServerTransport() interrupts the
                    // transport.
                    client = serverTransport_.accept();
                    Log.info(TAG, "Accepted connection on :" + channel + ": isSecure :" + isSecure + ": client :" + client);
                } catch (WPTException e) {
                    Log.metric(metricEventHolder,
                            String.format("%s%s_%s",
                                    "ROUTER_WPTE_ERROR_CODE_", e.getType(), channel),
                            Metrics.COUNTER, 1d);
                    Log.info(TAG, "Incoming connection exception. Code: " + e.getType() + " in " + channel + ": is secure? " + isSecure);

                    // Remote side closed immediately.
                    if (e.getType() == 699) {
                        Log.debug(TAG,
                                "Remote side closed prematurely. Ignoring exception.");
                    } else {
                        Log.warning(TAG, "Incoming connection failed: ", e);
                    }
                    continue;
                } catch (TTransportException tte) {
                    Log.metric(
                            metricEventHolder,
                            String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_",
                                    tte.getType(), channel), Metrics.COUNTER, 1d);
                    Log.info(TAG, "Incoming connection failed during accept :" + tte.getType(), tte);
                    // Type 6 ends serving by rethrowing, while every other accept error is counted
                    // and skipped.
                    if (tte.getType() == 6) {
                        // This means the thread was interrupted, most probably we
                        // are shutting down.
                        Log.info(TAG, "Server Socket exception. Exiting accept()");
                        throw tte;
                    }
                    continue;
                }

                // Re-checks the flag because stop() may have run while accept() was blocked.
                if (stopped_.get()) {
                    // The router was stopped while accepting; drop the new connection.
                    if (client != null && client.isOpen()) {
                        client.close();
                    }
                    // Returning here leaves before the pool shutdown at the end of serve(). The
                    // finally block still records the loop's holder.
                    return;
                }

                String metricName = null;
                // A fresh holder per connection keeps its setup timer and accept counter apart
                // from the loop's error counters.
                MetricEventHolder connectionMetrics = Log.createMetricEventHolder();
                try {
                    metricName = generateMetricName(client, "SERVER_CONNECTION_SETUP_TIME_");
                    Log.metric(connectionMetrics, metricName, Metrics.START_TIMER, 0d);
                    Log.metric(connectionMetrics, generateMetricName(client, "ROUTER_ACCEPT_"), Metrics.COUNTER,
                            1d);
                    TransportConnection transportConnection = new TransportConnection(client);
                    transportConnection.setMetricEventHolder(connectionMetrics);

                    // Setup runs off the accept thread so a slow service start does not block new
                    // accepts; the thread name carries the connection id.
                    ThreadUtils.runInWorker(TAG + generateTransportConnectionThreadName(client), transportConnection);
                } catch (RejectedExecutionException ree) {
                    // This exception should only be thrown when we are shutting
                    // down.
                    Log.metric(connectionMetrics, metricName, Metrics.REMOVE_TIMER, 0d);
                    // The timer is removed and recorded here because TransportConnection.run never
                    // runs to do it.
                    Log.metric(connectionMetrics, null, Metrics.RECORD, 0d);
                    Log.error(TAG,
                            "Execution Rejected, this should not be possible if shutdowns are called correctly", ree);
                    // We are closing the streams to make sure this error does not lead to a hang on the client side.
                    if (client instanceof TWhisperLinkTransport) {
                        ((TWhisperLinkTransport) client) .setResponseCode(TWhisperLinkTransport.HTTP_WP_CORE_BUSY);
                    }

                    // Closing the client after setting the busy code keeps the remote side from
                    // waiting on a connection nobody will serve.
                    if (client != null && client.isOpen()) {
                        client.close();
                    }
                }

            }
        } catch (Exception e) {
            Log.warning(TAG,
                    "Exception while Serving...", e);
            // Rethrows after logging, so the pool shutdown below is skipped on errors.
            throw e;
        } finally {
            try {
                Log.metric(metricEventHolder, null, Metrics.RECORD, 0d);
            } catch (Exception e) {
                Log.error(TAG, "Metrics bug", e);
            }
        }

        if (shutdownExecutor) {
            transportBridgePool.shutDown(
                    TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
        }
    }

    /**
     * Interrupts a blocked accept() on the current server transport; with no transport it only
     * logs.
     */
    private void stopServerTransport() {
        if (serverTransport_ != null) {
            Log.debug(TAG, "Server socket stopping :" + channel + ": is secure? :" + isSecure);
            serverTransport_.interrupt();
        } else {
            Log.debug(TAG, "Server socket null when stopping :" + channel + ": is secure? :" + isSecure);
        }
    }

    /**
     * Only the call that flips the flag from false to true interrupts the transport, so repeated
     * calls are harmless and just log.
     */
    public void stop() {
        if (stopped_.compareAndSet(false, true)) {
            Log.debug(TAG, "stop(), secure=" + isSecure);
            stopServerTransport();
        } else {
            Log.debug(TAG, "stop(), server socket already closed, secure="
                    + isSecure);
        }
    }

    /**
     * Clears the stopped flag so serve() can run again; it does not touch the server transport.
     */
    public void start() {
        stopped_.compareAndSet(true, false);
    }

    /**
     * True only when the listening transport is a TWhisperLinkServerTransport.
     */
    public boolean hasTWhisperLinkTransport() {
        return serverTransport_ instanceof TWhisperLinkServerTransport;
    }

    /**
     * Returns null for a null client, and the simple class name without the prefix for
     * non-WhisperLink clients. Otherwise it joins prefix, package name of the service id and
     * channel: a package name "P" on channel "C" with prefix "ROUTER_ACCEPT_" gives
     * "ROUTER_ACCEPT_P_C".
     */
    private static String generateMetricName(final TTransport client,
            final String metricsIdentifier) {
        if (client == null) {
            return null;
        } else if (!(client instanceof TWhisperLinkTransport)) {
            return client.getClass().getSimpleName();
        }

        TWhisperLinkTransport twltClient = (TWhisperLinkTransport) client;
        String channel = twltClient.getChannel();
        // It's either service or callback name for which this timer is created
        String serviceOrCallbackName = WhisperLinkUtil
                .extractPackageName(twltClient.getServiceId());

        return String.format("%s%s_%s", metricsIdentifier,
                serviceOrCallbackName, channel);
    }
}
