/*
 * Builds and runs the core WhisperLink platform. Initialization loads the registrar, endpoint
 * discovery, device manager, initializer-supplied and plugin system services, then explorers, then
 * up to two thread-pool routers per external channel. start runs the plugin servers, the main
 * server and one serve loop per router on the shared external connection pool, and stop takes
 * these down in roughly the reverse order. sleep and wakeUp touch only the channels and routers
 * whose state changes on sleep. The active flag gates start, sleep and wakeUp, and it also ends
 * the router retry loops; initialize must run before the other calls.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DeviceManagerService;
import com.amazon.whisperlink.internal.EndpointDiscoveryService;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ExplorerFactory;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.TThreadPoolServiceRouter;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.PlatformInitializer;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.WPPlatform;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Implementation for core platform manager
 */
public class PlatformCoreManager extends PlatformManager {
    private static final String TAG = "PlatformCoreManager";
    private static final String EXTERNAL_CONN_POOL_EXECUTOR_NAME = "ExternalConnectionPool";
    /**
     * Thread count handed to the main DefaultSystemServiceServer built in loadServices.
     */
    private static final int MAX_SYSTEM_SERVICE_THREADS = 30;
    /**
     * Default size of the external connection pool, which runs both the startRouter serve loops
     * and the work each router is given.
     */
    private static final int MAX_EXTERNAL_CONNECT_THREADS = 100;

    /**
     * Holds the registrar, endpoint discovery, device manager and initializer services;
     * getRegistrar and isServiceInternal look services up here, so both need loadServices to have
     * run.
     */
    private DefaultSystemServiceServer server;
    /**
     * Servers built by plugin factories; they are started before the main server and stopped after
     * routers and discovery.
     */
    private List<DefaultSystemServiceServer> pluginServers = new LinkedList<DefaultSystemServiceServer>();

    /**
     * A single pool shared by every router and by the startRouter tasks that drive their serve
     * loops.
     */
    private TaskExecutor externalConnectionPool;
    /**
     * Only touched from synchronized methods or from private helpers those methods call, so
     * iteration does not race with removeExternalChannel.
     */
    @Concurrency.GuardedBy("this")
    private ArrayList<TThreadPoolServiceRouter> routers;

    /**
     * Keyed by explorer identifier, so a factory explorer with the same id as an initializer
     * explorer replaces it.
     */
    private Map<String, Explorer> explorers;

    // Only try 3 times to create server sockets.
    private static final int MAX_SERVER_TRANSPORT_CREATION_RETRIES = 3;

    // Only try 4 times to serve the thread pool router.
    private static final int MAX_THREAD_POOL_ROUTER_SERVE_RETRIES = 4;
    /**
     * Compared against the build device string from the initializer to choose the pool size.
     */
    private static final String EGG = "77646f5a4f3166637627abe998e7a1470fe72d8b430f067dafa86263f1f23f94";

    /**
     * Volatile because the router serve loops on pool threads read it through isActive while
     * synchronized methods change it.
     */
    private volatile boolean active;
    /**
     * Computed once in sleep and not recomputed on wake, so wakeUp restarts channels and routers
     * using the same decision that stopped them.
     */
    private boolean hasConnectableServiceWhileSleeping;
    /**
     * Set once by doInitialization; updateGlobalActivityAccessLevel reads it without the lock.
     */
    private PlatformCoreInitializer<?> config;

    @Override
    public synchronized <T extends WPPlatform<?>> void doInitialization(PlatformInitializer<T> config) {
        // A ClassCastException is thrown here if the initializer is not a PlatformCoreInitializer.
        this.config = (PlatformCoreInitializer<?>) config;

        externalConnectionPool = new TaskExecutor(EXTERNAL_CONN_POOL_EXECUTOR_NAME);

        // A build device matching EGG gets a larger connection pool.
        if (EGG.equals(this.config.getBuildDevice())) {
            // This branch replaces the default of 100 threads with 300.
            Log.info(TAG, "Creating externalConnectionPool with 300 threads.");
            externalConnectionPool.initialize(300, null, true);
        } else {
            externalConnectionPool.initialize(MAX_EXTERNAL_CONNECT_THREADS, null, true);
        }
        super.doInitialization(config);
        loadServices();
        // Loading the explorers
        explorers = this.config.createExplorers();
        loadFactoryExplorers();

        loadRouters();
    }

    /**
     * Initializes the PlatformCoreManager.
     *
     * @param config
     *            PlatformCoreInitializer that will be used to initialize the
     *            PlatformCoreManager.
     */
    public synchronized static PlatformCoreManager initialize(
            PlatformCoreInitializer<?> config) throws IllegalArgumentException {
        // InvalidParameterException is a subclass of IllegalArgumentException, which matches the
        // declared throws; the static lock makes concurrent calls run one at a time.
        if (mPlatformManager != null) {
            throw new InvalidParameterException("Platform already initialized!!");
        }

        PlatformCoreManager coreManager = new PlatformCoreManager();
        // Published before doInitialization, so code running during initialization that calls
        // getPlatformManager already sees this instance; if initialization throws, the instance
        // stays set and a second initialize call throws.
        mPlatformManager = coreManager;
        coreManager.doInitialization(config);
        return coreManager;
    }

    /**
     * Same as PlatformCoreManager.getPlatformManager().
     */
    public static synchronized PlatformCoreManager getPlatform() {
        // Static synchronized methods lock the class, not the instance, so this does not wait on
        // instance-level locks such as start or stop.
        return getPlatformManager();
    }

    /**
     * Returns the associated PlatformCoreManager. Returns null if the
     * PlatformCoreManager is not initialized.
     */
    public synchronized static PlatformCoreManager getPlatformManager() {
        // Throws ClassCastException if the stored manager is a different PlatformManager subclass.
        return (PlatformCoreManager) mPlatformManager;
    }

    /**
     * Loads factory services
     */
    private void loadPluginServices(RegistrarService registrar) {
        Log.info(TAG, "Loading factory system services:");

        // A null list from the plug-in store is treated as having no factories.
        List<SystemServiceFactory> serviceFactories = config.getPlugInStore().getFactories(
                SystemServiceFactory.class);
        if (serviceFactories != null) {
            for (SystemServiceFactory factory : serviceFactories) {
                try {
                    // Each factory receives the same registrar instance as the main server.
                    DefaultSystemServiceServer server = factory.createServices(registrar);
                    // Monitor them inside the defaultSystemServiceServer
                    // instance.
                    if (server != null) {
                        pluginServers.add(server);
                    }
                } catch (Exception e) {
                    // Each factory has its own try, so one that throws does not skip the rest.
                    Log.warning(TAG, "Failed to load factory services", e);
                }
            }
        }
    }

    /**
     * Loads service objects.
     *
     */
    private void loadServices() {
        Log.info(TAG, "Loading system services:");

        // Keyed by sid, so a later put with the same sid replaces an earlier one; services from
        // the initializer in putAll below can override the three built-in ones.
        Map<String, DefaultSystemService> services = new HashMap<String, DefaultSystemService>();
        // Created first because endpoint discovery and the device manager are both obtained from
        // or built around it.
        RegistrarService registrar = new RegistrarService();
        services.put(registrar.getDescription().getSid(), registrar);
        Log.info(TAG, "Registrar loaded.");

        EndpointDiscoveryService serviceDiscovery = registrar.getEndpointDiscovery();
        services.put(serviceDiscovery.getDescription().getSid(), serviceDiscovery);
        Log.info(TAG, "ServiceDiscovery loaded.");

        DefaultSystemService defService = new DeviceManagerService(
                registrar.getDiscoveryManager());
        services.put(defService.getDescription().sid, defService);
        Log.info(TAG, "DeviceManagerService loaded");

        services.putAll(config.createServices());
        server = new DefaultSystemServiceServer(services, MAX_SYSTEM_SERVICE_THREADS, registrar);

        // Runs after the main server exists so that plugin factories share the registrar already
        // placed in it.
        loadPluginServices(registrar);
    }

    /**
     * Load factory explorers
     */
    private void loadFactoryExplorers() {
        // Adds to the map created in doInitialization, so that map must already be assigned.
        List<ExplorerFactory> explFacList = config.getPlugInStore().getFactories(
                ExplorerFactory.class);
        if (explFacList != null) {
            for (ExplorerFactory factory : explFacList) {
                // A factory that returns null adds no explorers; later factories can still
                // overwrite ids from earlier ones.
                Explorer[] explList = factory.createExplorers();
                if (explList != null) {
                    for (Explorer explorer : explList) {
                        explorers.put(explorer.getExplorerIdentifier(), explorer);
                    }
                }
            }
        }
    }

    /**
     * Loads routers for each communication channel.
     */
    private void loadRouters() {
        Log.info(TAG, "loading routers");

        // Derived from twice the # of transports offered by the agent
        routers = new ArrayList<TThreadPoolServiceRouter>(mExternalChannels.size() * 2);

        // Checked once, so either every channel gets a secure router attempt or none does.
        boolean securitySupported = isFeatureSupported(SecureTransportFeature.class);

        TThreadPoolServiceRouter secureRouter = null;
        TThreadPoolServiceRouter unsecureRouter = null;
        // For each channel, a secure router is tried first (when supported) and then an unsecure
        // one; each router that is built is kept.
        for (TExternalCommunicationChannelFactory f : mExternalChannels.values()) {
            // Creating secure router
            if (securitySupported) {
                secureRouter = createThreadPoolRouterByTransport(f, true);
                if (secureRouter != null) {
                    routers.add(secureRouter);
                }
            }
            // Creating unsecured router
            unsecureRouter = createThreadPoolRouterByTransport(f, false);
            if (unsecureRouter != null) {
                routers.add(unsecureRouter);
            }
            // if we couldn't create the routers we should close the transports
            if (secureRouter == null && unsecureRouter == null && f != null) {
                // A channel that ends with neither router is stopped so that its transports are
                // closed.
                f.stop();
            }
        }
    }

    /**
     * Returns a router wrapping a freshly obtained server transport, or null after logging when no
     * transport could be obtained or any step throws.
     */
    private TThreadPoolServiceRouter createThreadPoolRouterByTransport(
            TExternalCommunicationChannelFactory factory, boolean isSecure) {
        // Read before the try block so that the failure log below can name the channel.
        String channelId = factory.getCommunicationChannelId();
        TThreadPoolServiceRouter router = null;

        try {
            // Makes up to MAX_SERVER_TRANSPORT_CREATION_RETRIES attempts and yields null if all of
            // them fail.
            TServerTransport delegateServerTransport = getDelegateServerTransportWithRetries(factory, isSecure);

            // Creating and starting the ThreadPoolRouter
            RegistrarService registrar = getRegistrar();

            if (delegateServerTransport != null) {
                // Wraps the raw delegate either in the secure WhisperLink transport from the
                // feature or in a plain TWhisperLinkServerTransport.
                TServerTransport trans = createServerTransport(
                        delegateServerTransport, channelId, isSecure);
                router = new TThreadPoolServiceRouter(trans,
                        registrar, isSecure, externalConnectionPool, channelId);
                Log.info(TAG, "Loaded Service router for external transport=" + channelId
                        + ", secure=" + isSecure);

                return router;
            } else {
                Log.error(TAG, "Failed to create ServerTransport");
            }

        } catch (Exception e) {
            if (router != null) {
                router.stop();
            }
        }

        // Reached both when the delegate is null and when any step above throws.
        Log.error(TAG, "Failed to start service router for " + channelId
                + ", secure=" + isSecure);
        return null;
    }

    /**
     * Secure routers come only from loadRouters after the feature was reported supported, or from
     * reinitializing such routers, so the secure branch relies on that feature being present.
     */
    private TWhisperLinkServerTransport createServerTransport(
            TServerTransport delegate, String channelId, boolean secure) throws TTransportException {
        if (secure) {
            SecureTransportFeature feature = getFeature(SecureTransportFeature.class);
            return feature.getSecureWhisperLinkServerTransport(delegate, null, channelId, false, false);
        } else {
            return new TWhisperLinkServerTransport(delegate, channelId);
        }
    }

    @Override
    public synchronized void start() throws Exception {
        // A second start while active does nothing.
        if (active) {
            Log.info(TAG, "Start request ignored; already started.");
            return;
        }

        // Set before the routers are scheduled, because each startRouter loop checks isActive
        // first and would exit at once if this were still false.
        active = true;
        try {
            super.start();
            Log.info(TAG, "Starting system servers...");

            // Plugin servers start before the main server, then the routers.
            if (pluginServers != null) {
                for (DefaultSystemServiceServer server : pluginServers) {
                    server.start();
                }
            }
            server.start();

            Log.debug(TAG, "Start listening on external connections");
            // Returns once the serve loops are queued on the pool; serving happens on pool
            // threads.
            startRouters();
        } catch (Exception e) {
            // A failed start is not a start: the caller's next attempt runs it again.
            active = false;
            throw e;
        }

        Log.info(TAG, "Started.");
    }

    /**
     * Routers on channels that stay up during sleep keep serving; only the others are stopped.
     */
    private void sleepRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            // A channel id with no factory is treated as changing state, so its router is stopped.
            if (channelChangesStateOnSleep(getExternalChannel(router.getChannel()))) {
                Log.debug(TAG, "sleepRouters - stopping: " + router.getChannel() + ": isSecure :" + router.isSecure());
                router.stop();
            }
        }
    }

    /**
     * Stops every router unconditionally, whatever its channel does on sleep.
     */
    private void stopRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            router.stop();
        }
    }

    private void wakeRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            if (channelChangesStateOnSleep(getExternalChannel(router.getChannel()))) {
                Log.debug(TAG, "wakeRouters - starting: " + router.getChannel() + ": isSecure :" + router.isSecure());
                startRouter(router);
            }
        }
    }

    private void startRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            startRouter(router);
        }
    }

    /**
     * Each secure router is stopped, given a new transport and rescheduled; the reinitialize
     * result is not checked, and the serve loop that follows starts with attempt 0, which does no
     * reinitialize of its own.
     */
    public synchronized void reStartSecureRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            if (router.isSecure()) {
                router.stop();
                reinitializeRouter(router);
                startRouter(router);
            }
        }
    }

    /**
     * Runs up to MAX_THREAD_POOL_ROUTER_SERVE_RETRIES attempts on a pool thread. Attempt 0 starts
     * and serves directly; attempts 1 to 3 first give the router a new transport, and a failed
     * reinitialize uses up an attempt without serving. For example, serve fails, then reinitialize
     * fails twice, then serve fails again: the loop ends after 4 attempts.
     */
    private void startRouter(final TThreadPoolServiceRouter router) {
        externalConnectionPool.execute("startRouter",
                new Runnable() {
                    public void run() {
                        int serveAttemptCounter = 0;
                        while (serveAttemptCounter < MAX_THREAD_POOL_ROUTER_SERVE_RETRIES) {
                            // Ends the loop once sleep or stop has cleared active, so a router is
                            // not revived after the platform stops.
                            if (!PlatformCoreManager.this.isActive()) {
                                Log.info(TAG, "Platform is not started, "
                                        + "no need to serve thread pool router anymore");
                                return;
                            }
                            if (serveAttemptCounter != 0) {
                                boolean reIntializeSucceed = PlatformCoreManager.this
                                        .reinitializeRouter(router);
                                Log.info(
                                        TAG,
                                        "Result of re-initializing router :" + reIntializeSucceed
                                                + ", on channel :" + router.getChannel()
                                                + ", isSecure :" + router.isSecure());
                                if (!reIntializeSucceed) {
                                    Log.info(TAG, "Fail to recreate thread pool router, try again");
                                    serveAttemptCounter++;
                                    continue;
                                }
                            }
                            try {
                                router.start();
                                Log.info(TAG, "Started router on channel :" + router.getChannel()
                                        + ", isSecure :"
                                        + router.isSecure() + ". Attempting to serve");
                                // Blocks until the router stops serving or throws a transport
                                // error.
                                router.serve();
                            } catch (TTransportException tte) {
                                Log.warning(TAG, "Thread pool serve failed, retry="
                                        + (serveAttemptCounter) + ", channel="
                                        + router.getChannel() + ", isSecure="
                                        + router.isSecure(), tte);
                            }

                            // Only try to recreate thread pool router automatically when it's stopped abnormally
                            if (router.isStopped()) {
                                Log.info(TAG,
                                        "Thread pool is stopped normally, "
                                                + "don't need to retry anymore");
                                break;
                            }

                            // If router is not stopped, stop it explicitly here to help
                            // platform having a clean state for recreating router.
                            router.stop();

                            // Counts an attempt that served and ended abnormally; a failed
                            // reinitialize is counted above instead.
                            serveAttemptCounter++;
                        }

                    }
                });
    }

    /**
     * Decides whether a channel, and the routers on it, must be stopped on sleep and restarted on
     * wake. It returns false only when a connectable-while-sleeping service was found at the last
     * sleep and the channel is available on sleep; for example, with no such service, every
     * channel returns true and is stopped.
     */
    private boolean channelChangesStateOnSleep(TExternalCommunicationChannelFactory externalChannelFactory) {
        if (externalChannelFactory == null) {
            return true;
        }
        return (!hasConnectableServiceWhileSleeping || !externalChannelFactory.isAvailableOnSleep());
    }

    @Override
    protected void whisperlinkConsumerInit() {}

    @Override
    public void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        // Forwarded to the registrar after the base class handles it; before loadServices the
        // registrar is null and only a warning is logged.
        super.onNetworkEvent(networkStateSnapshot);
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.onNetworkEvent(networkStateSnapshot);
        } else {
            Log.warning(TAG, "Explorer onNetworkEvent change ignored since registrar is null");
        }
    }

    @Override
    public synchronized void sleep() {
        // Sleeping twice is a no-op, and so is sleeping before start.
        if (!active) {
            Log.info(TAG, "Platform not active. Ignoring request to sleep");
            return;
        }

        // When the platform cannot sleep, active stays true and nothing is stopped.
        if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep nor wake up, skip");
            return;
        }

        // Cleared first so that serve loops ended by sleepRouters exit instead of retrying.
        active = false;
        super.sleep();
        // Taken before channels and routers are stopped, because both steps below and the later
        // wake read it through channelChangesStateOnSleep.
        hasConnectableServiceWhileSleeping = hasConnectableServiceWhileSleeping();
        Log.debug(TAG, "Stopping discovery");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            // Discovery is put to sleep before channels and routers are stopped.
            registrar.sleep();
        }
        sleepExternalChannels();
        sleepRouters();
        Log.metric(null, null, Log.LogHandler.Metrics.RECORD, 0.0);
    }

    /**
     * Returns true as soon as any locally registered service has the connectable-while-sleeping
     * flag, and false when none does or the lookup throws.
     */
    private boolean hasConnectableServiceWhileSleeping() {
        try {
            // Uses the registrar without a null check, so it must only be called after
            // loadServices.
            final List<Description> localDescriptions = getRegistrar().getLocalRegisteredServices();
            for (Description description : localDescriptions) {
                if (ThriftEnumBitFieldUtil
                        .contains(description.getFlags(), Flags.CONNECTABLE_WHILE_SLEEPING)) {
                    return true;
                }
            }
        } catch (TException e) {
            Log.warning(TAG, "Cannot get local services. Returning no connectable (while sleeping) service.", e);
            return false;
        }
        return false;
    }

    @Override
    public synchronized void wakeUp() {
        if (active) {
            Log.info(TAG, "Platform active. Ignoring request to wake up");
            return;
        }

        if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep nor wake up, skip");
            return;
        }

        // Set before wakeRouters schedules serve loops, because those loops exit at once if the
        // platform is inactive.
        active = true;
        Log.perf(TAG, "PlatformManager_Wakeup",
                "Perf Logging",
                Log.LogHandler.PerfIndicator.START);
        super.wakeUp();
        // Order: routers get new transports, channels start, discovery resumes, and only then are
        // the serve loops scheduled.
        reinitializeRouters();
        wakeExternalChannels();
        Log.debug(TAG, "Starting discovery");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.wakeUp();
        }
        wakeRouters();
        Log.perf(TAG, "PlatformManager_Wakeup",
                "Perf Logging",
                Log.LogHandler.PerfIndicator.END);
    }

    @Override
    public synchronized void removeExternalChannel(String channel) {
        // A null or empty id is rejected before anything is removed.
        if (StringUtil.isEmpty(channel)) {
            Log.warning(TAG, "Cannot remove empty Channel");
            return;
        }

        super.removeExternalChannel(channel);

        // if an external channel is stopped then we need to stop it's dependent routers
        Iterator<TThreadPoolServiceRouter> routerIter = routers.iterator();
        while (routerIter.hasNext()) {
            TThreadPoolServiceRouter router = routerIter.next();
            if (channel.equals(router.getChannel())) {
                Log.debug(TAG, "removeExternalChannel: Stopping router with secure :"
                        + router.isSecure() + " since the channel :" + channel + " is stopped");
                router.stop();
                // The router is dropped from the list, so later sleep, wake and stop passes no
                // longer touch it.
                routerIter.remove();
            }
        }

        // if an external channel is stopped, we need to stop the explorers dependent on that channel.
        Iterator<Map.Entry<String, Explorer>> explorerIter = explorers.entrySet().iterator();
        while (explorerIter.hasNext()) {
            Map.Entry<String, Explorer> entry = explorerIter.next();
            String transport = entry.getValue().getTransportIdentifier();

            if (channel.equals(transport)) {
                Log.debug(TAG, "Stopping explorer with id :" + entry.getKey()
                        + " since the channel :" + channel + " is stopped");
                entry.getValue().stop(false);
                explorerIter.remove();

            }
        }
    }

    /**
     * Stops only the channels that channelChangesStateOnSleep selects, using the flag sleep has
     * just stored.
     */
    private void sleepExternalChannels() {
        for (TExternalCommunicationChannelFactory f : mExternalChannels.values()) {
            if (channelChangesStateOnSleep(f)) {
                Log.debug(TAG, "sleepExternalChannels - stopping: " + f.getCommunicationChannelId());
                f.stop();
            }
        }
    }

    /**
     * Restarts the same set of channels that sleepExternalChannels stopped, because the flag is
     * unchanged.
     */
    private void wakeExternalChannels() {
        for (TExternalCommunicationChannelFactory f : mExternalChannels.values()) {
            if (channelChangesStateOnSleep(f)) {
                Log.debug(TAG, "wakeExternalChannels - starting: " + f.getCommunicationChannelId());
                f.start();
            }
        }
    }

    /**
     * For each router whose channel changes state on sleep, stops the router and swaps in a
     * freshly built server transport. Unlike reinitializeRouter, it neither starts the channel nor
     * re-announces discovery records, because wakeUp does those steps afterwards.
     */
    private void reinitializeRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            String channel = router.getChannel();
            boolean secure = router.isSecure();

            // Routers without a channel id cannot be matched to a factory and are left alone.
            if (channel == null) {
                continue;
            }

            TExternalCommunicationChannelFactory f =
                    mExternalChannels.get(channel);
            // A router on a channel that stayed up during sleep keeps its existing transport.
            if (!channelChangesStateOnSleep(f)) {
                Log.debug(TAG, "reinitializeRouters - Skipping: " + channel + ":" + f);
                continue;
            }

            Log.debug(TAG,
                    "reinitializeRouters Reinitializing router for channel :" + channel
                            + ": Secure? :" + secure);
            // the channel may be lost, so stop the router and give it
            // a freshly created server transport.
            router.stop();

            // try multiple times because getServerTransport may actually
            // throw an exception
            TServerTransport delegateServerTransport = getDelegateServerTransportWithRetries(f, secure);

            try {
                if (delegateServerTransport != null) {
                    TServerTransport trans = createServerTransport(delegateServerTransport, channel, secure);
                    // The router keeps this transport for the serve loop that wakeRouters
                    // schedules next.
                    router.setServerTransport(trans);
                } else {
                    Log.error(TAG, "Can't get delegate server transport after all retries. The code should never reach here.");
                }
            } catch (TException e) {
                // On failure the router stays stopped with its old transport, and the next serve
                // loop will try to reinitialize it.
                Log.error(TAG, "Could not re-create server transport:" + e.getMessage());
            }
        }
    }

    /**
     * Gives the router a new server transport, restarts the channel factory and re-announces
     * discovery records. It returns true only when all of that succeeds, and false when the router
     * has no WhisperLink transport, the channel has no factory, no delegate transport can be
     * obtained, or wrapping throws.
     */
    private boolean reinitializeRouter(TThreadPoolServiceRouter router) {
        String channel;

        try {
            // The channel id is used only when the router's transport is a WhisperLink transport.
            if (router.hasTWhisperLinkTransport()) {
                channel = router.getChannel();
            } else {
                Log.error(TAG, "The server transport is not a valid TWhisperLinkServerTransport");
                return false;
            }

            TExternalCommunicationChannelFactory f =
                    mExternalChannels.get(channel);
            if (f == null) {
                Log.error(TAG, "Invalid external communication channel factory");
                return false;
            }

            boolean secure = router.isSecure();

            // try multiple times because getServerTransport may actually
            // throw an exception
            TServerTransport delegateServerTransport = getDelegateServerTransportWithRetries(f, secure);
            if (delegateServerTransport != null) {
                TServerTransport trans = createServerTransport(delegateServerTransport, channel, secure);
                router.setServerTransport(trans);
                // The channel factory is started only after the router has its new transport.
                f.start();
                RegistrarService registrar = getRegistrar();
                registrar.reAnnounceDiscoveryRecords(false);
                return true;
            } else {
                Log.error(TAG, "Fail to get a delegate server transport after retries. ");
                return false;
            }

        } catch (TException e) {
            Log.error(TAG, "Could not re-create server transport:" + e.getMessage());
        }

        return false;
    }

    /**
     * Makes up to 3 attempts and returns the first non-null transport; an attempt that throws or
     * returns null both count. For example, a throw, then null, then a socket gives that socket on
     * the third try; three failures give null.
     */
    private TServerTransport getDelegateServerTransportWithRetries(TExternalCommunicationChannelFactory f, boolean secure) {
        TServerTransport delegateServerTransport = null;
        int retries = 0;
        while ((delegateServerTransport == null)
                && (retries < MAX_SERVER_TRANSPORT_CREATION_RETRIES)) {
            try {
                if (secure) {
                    delegateServerTransport = f.getSecureServerTransport();
                    Log.info(TAG, "Created secure transport:" + delegateServerTransport);
                    if (delegateServerTransport instanceof TServerSocket) {
                        Log.debug(
                                TAG,
                                "  A ServerSocket with non-null content?"
                                        + (((TServerSocket) delegateServerTransport)
                                                .getServerSocket() != null));
                    }
                } else {
                    delegateServerTransport = f.getServerTransport();
                }
            } catch (Exception e) {
                Log.warning(TAG,
                        "Exception when creating server transport for channel :"
                                + f.getCommunicationChannelId() + ": is secure? :" + secure
                                + ", retries=" + retries, e);
            } finally {
                // The counter sits in finally so that every attempt counts, whether it threw or
                // returned null, which bounds the loop.
                retries++;
            }
        }
        return delegateServerTransport;
    }

    /**
     * Gets the registered Explorer with the given id.
     */
    public Explorer getExplorer(String explorerId) {
        // Returns null when no explorer is registered under that id.
        return explorers.get(explorerId);
    }

    @Override
    public TInternalCommunicationChannelFactory getInternalChannel(Description description, String id) {
        // Any service served by this process is reached through the "cache" internal channel,
        // whatever id the caller passed.
        if (description != null && isServiceInternal(description.sid)) {
            id = "cache";
        }

        return super.getInternalChannel(description, id);
    }

    /**
     * Checks if the given service id corresponds to an
     * internal service or not.
     *
     * @param sid service id
     * @return true if the service is served locally, false otherwise
     */
    public boolean isServiceInternal(String sid) {
        // Checks the main server first, then each plugin server; a sid found in either counts as
        // internal.
        if (server.exists(sid)) {
            return true;
        }

        for (DefaultSystemServiceServer serv : pluginServers) {
            if (serv.exists(sid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a collection of registered {@link Explorer}s.
     */
    public Collection<Explorer> getExplorers() {
        // Map.values is a live view, so later removals through removeExplorer or
        // removeExternalChannel show up in it.
        return explorers.values();
    }

    /**
     * Removes an Explorer registered with this PlatformManager.
     *
     * @param explorerIdentifier
     *            An explorer identifier used by an Explorer object exposed via
     *            {@link Explorer#getExplorerIdentifier()}.
     */
    public void removeExplorer(String explorerIdentifier) {
        // Stopping happens only when an explorer was actually registered under that id.
        Explorer e = explorers.remove(explorerIdentifier);
        if (e != null) {
            e.stop(false);
        }
    }

    /**
     * Returns the registrar service.
     */
    public synchronized RegistrarService getRegistrar() {
        // Null until loadServices has built the main server.
        if (server != null) {
            return (RegistrarService) server.getService(WhisperLinkUtil
                    .getRegistrarServiceDescription().sid);
        } else {
            return null;
        }
    }

    /**
     * Update the global activity access level for this device.
     * Devices may not support this feature.
     *
     * @param isInPrivateMode
     *              whether the device is in private mode
     */
    public void updateGlobalActivityAccessLevel(final boolean isInPrivateMode) {
        Log.info(TAG, "updateGlobalActivityAccessLevel() level=" + isInPrivateMode);

        // Read into a local once, so the checks and the use below all see the same initializer.
        final PlatformCoreInitializer<?> finalConfig = config;
        if (finalConfig != null) {
            final ActivityPrivacyManager privacyMgr = finalConfig.getActivityPrivacyManager();
            if (privacyMgr != null) {
                // The privacy change runs later on the WP thread, so this method returns before
                // the mode is applied.
                ThreadUtils.postToWPThread("PlatformCoreManager-ActivityAccess", new Runnable() {
                    @Override
                    public void run() {
                        privacyMgr.setIsInPrivateMode(isInPrivateMode);
                    }
                });
            } else {
                Log.info(TAG, "Caller tried to update activity access level but " +
                        "ActivityPrivacyManager is not supported in this implementation.");
            }
        } else {
            Log.info(TAG, "updateGlobalActivityAccessLevel -- can't update because Initializer " +
                    "hasn't been set!");
        }
    }

    @Override
    public synchronized void stop() {
        // Cleared first so that serve loops see the platform as inactive and exit rather than
        // retrying routers that are being stopped.
        active = false;
        Log.debug(TAG, "Stopping routers.");
        // Routers stop accepting external connections before discovery and the system servers go
        // down.
        stopRouters();

        Log.debug(TAG, "Stopping discovery.");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.stopDiscovery();
        }

        super.stop();
        Log.debug(TAG, "Stopping system servers.");

        if (pluginServers != null) {
            for (DefaultSystemServiceServer server : pluginServers) {
                server.stop();
            }
        }
        // The main server, which holds the registrar, is stopped last.
        server.stop();

        Log.debug(TAG, "Stopped.");
    }

    /**
     * Synchronized so the startRouter loops on pool threads read the flag under the same lock that
     * the state-changing methods hold.
     */
    private synchronized boolean isActive() {
        return active;
    }

    @Override
    public String getDefaultInternalChannel() {
        // Reads the initializer directly, so it needs doInitialization to have run.
        return config.getDefaultInternalChannel();
    }
}
