/*
 * Runs a multi-threaded Thrift server for a list of WPProcessor services and callbacks. The
 * constructor sizes a TaskExecutor pool from how many internal channels each processor may use.
 * start() or serve() then initializes the processors, registers them with the registrar and
 * submits one ServerTransportRunnable per processor and channel to that pool; each accepts clients
 * in a loop and queues one WorkerProcess per client, which feeds requests to a fresh TProcessor
 * until the client ends or the server stops. For services named in a remote setting, a newer
 * connection from a remote device closes the older one from the same device, and clients asking
 * for a direct application connection get the details of an external server transport, created on
 * demand and cached per service, channel and security level. stop() and dispose() interrupt
 * listeners and workers, shut the pool down and then call onServerStop on each processor;
 * mServerTransportListeners is null before init and after stop.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.platform.listener.AccountChangeListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheServerTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/*
*
* Description: WPServer is a multi threaded server implementation for
* WhisperPlay apps. Connections are accepted one at a time and once
* accepted they are dispatched to a thread of the thread pool,
* whenever a thread is available.
*/
public class WPServer extends TServer implements Executor, AccountChangeListener{
    private static final String TAG = "WPServer";
    /**
     * Processors handed in through Args; the constructor iterates it at once through
     * populateSupportedChannels, so it must not be null, and register, deregister and both
     * findProcessor methods walk it in this same order.
     */
    private final List<WPProcessor> mProcessors;
    /**
     * Listener tasks of the current run: created empty by init, filled by register and
     * retrieveExternalServerTransport, and set to null by stop; retrieveExternalServerTransport,
     * notifyExit and the settings update treat null as a stopped server.
     */
    private List<ServerTransportRunnable> mServerTransportListeners;
    /**
     * Service ids whose transport came back as an object cache transport; created on first use and
     * emptied by cleanObjectCache during stop.
     */
    private List<String> mObjectCacheListeners;

    /**
     * Channel ids each processor may listen on, filled once by the constructor and read by
     * register; a null processor, or one whose channel list threw, gets no entry here.
     */
    private final Map<WPProcessor, List<String>> processorSupportedChannels;

    /**
     * Static, so shared by every WPServer in the process: maps a worker's pool thread to the
     * client it serves, from the start of WorkerProcess.doRun until its finally block, and is read
     * through getClientInfo(Thread).
     */
    private static Map<Thread, TTransport> clientConnectionInfo =
            Collections.synchronizedMap(new HashMap<Thread, TTransport>());
    /**
     * One ConnectionInfo per running worker whose client is a TWhisperLinkTransport; its contents
     * are only printed, by printConnectionInfoList, when the pool rejects a task.
     */
    private List<ConnectionInfo> connectionInfoList = Collections.synchronizedList(new ArrayList<ConnectionInfo>());


    /**
     * Holds the worker's client for the length of WorkerProcess.doRun, so processor code running
     * on that thread can call getCurrentTransport to learn which connection it is serving.
     */
    private static ThreadLocal<TTransport> mThreadTransport = new ThreadLocal<TTransport>();

    /**
     * Service ids under the one-connection-per-remote-device policy; the whole set is replaced
     * rather than changed, and each listener checks its own service id against it in
     * onRemoteSettingsUpdated.
     */
    private Set<String> connectionPolicyOnePerRemoteDeviceServices =
            new HashSet<String>();

    /**
     * Cache of direct-connection listeners keyed by service id, then channel id, then secure or
     * not inside ExternalServerTransports; read and written under the WPServer monitor and cleared
     * by stop and accountChanged.
     */
    private Map<String, Map<String, ExternalServerTransports>> externalServerTransportInfoMap;

    /**
     * Builder-style arguments; super(null) gives TServer no server transport, since listening
     * transports are made per processor and channel in register.
     */
    public static class Args extends AbstractServerArgs<Args> {
        /**
         * Only used in the TaskExecutor name, which becomes "WPServer_Unnamed" when no name is
         * set.
         */
        public String mmName="Unnamed";
        /**
         * Preferred pool size; the constructor raises it to the total channel count plus one when
         * that is larger.
         */
        public int mmMaxWorkerThreads=20;
        public List<WPProcessor> mmHandlers;

        public Args(List<WPProcessor> processors){
            super(null);
            mmHandlers=processors;
        }
        public Args maxWorkerThreads(int n){
            mmMaxWorkerThreads=n;
            return this;
        }
        /**
         * A null name is ignored and the previous name kept.
         */
        public Args name(String name){
            if(name!=null){
                mmName=name;
            }
            return this;
        }
    }

    /**
     * Order matters here: mProcessors and processorSupportedChannels must be set before
     * populateSupportedChannels runs, because it iterates the first and fills the second.
     */
    public WPServer(Args args){
        super(args);
        mProcessors=args.mmHandlers;
        processorSupportedChannels = new HashMap<WPProcessor, List<String>>();
        // The pool gets its name now but its threads only in init, once start or serve is called.
        taskExecutor=new TaskExecutor("WPServer_"+args.mmName);

        int numThreadsToFavour=args.mmMaxWorkerThreads;
        // Example: two processors allowed on three channels each give 6 + 1 = 7; with the default
        // 20 preferred threads the pool gets 20, and with maxWorkerThreads(4) it gets 7.
        int minThreadsRequired=(populateSupportedChannels()+1);
        // Note: all the server transports use same fixed thread count.
        //We cannot adjust per server transport as they are not statically known. For the same reason we
        // favor the number of min threads required to avoid connection rejection up to this number.
        numThreads= (numThreadsToFavour>minThreadsRequired)?numThreadsToFavour:minThreadsRequired;
        if (numThreads <= 0) {
            throw new IllegalArgumentException("Cannot initialize thread pool. "
                    + "Threads calculated :" + this.numThreads + ". "
                    + "Min threads required :" + minThreadsRequired +". "
                    + "Max threads required :" + numThreadsToFavour);
        }
        externalServerTransportInfoMap = new HashMap<>();
        // From construction on, the server receives accountChanged from the platform, even before
        // start.
        PlatformManager.getPlatformManager().registerListener(this);
    }

    /**
     * Initialize the server before starting.
     */
    private void init() {
        // A fresh list is needed on every start or serve because stop sets it to null; register
        // adds to it, so init must run first, and the pool gets its numThreads threads here before
        // any listener is submitted.
        mServerTransportListeners = new ArrayList<ServerTransportRunnable>();
        taskExecutor.initialize(numThreads,null,true);
        if (mProcessors != null) {
            for (WPProcessor proc : mProcessors) {
                proc.initialize();
            }
        }
    }

    /**
     * Returns null on any thread that is not inside WorkerProcess.doRun, since the ThreadLocal is
     * only set there.
     */
    public static TTransport getCurrentTransport() {
        return mThreadTransport.get();
    }

    private final int numThreads;
    private final TaskExecutor taskExecutor;
    /**
     * Volatile because listener and worker loops read it on pool threads without the server lock;
     * stop sets it before interrupting them, so their loops end instead of counting the
     * interruption as a failure.
     */
    private volatile boolean mStopped;
    /**
     * Used by stop when it is given a negative total timeout.
     */
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 20000;  // 20 secs
    /**
     * dispose uses half of this, 1500 ms, as the graceful part and all of it as the hard limit.
     */
    private static final long DEFAULT_DISPOSE_TIMEOUT = 3000;    // 3 secs

    /**
     * Decides whether a processor listens on a channel: DENY and ALLOW are final, while any other
     * permission accepts only the platform's default internal channel, or every channel when the
     * transport manager has no factory for that default. Example: with default "a" available,
     * channels "a" and "b" give only "a"; with "a" unavailable both are used.
     */
    private boolean useDefaultTransport(TInternalCommunicationChannelFactory chan, WPProcessor.TransportPermission perm) {
        if(perm == WPProcessor.TransportPermission.DENY)
            return false;
        if(perm == WPProcessor.TransportPermission.ALLOW)
            return true;
        String defChan = PlatformManager.getPlatformManager().getDefaultInternalChannel();
        TInternalCommunicationChannelFactory pluginFac = TTransportManager.getTransportManager().getInternalChannel(defChan);
        if (pluginFac == null)
            return true;
        return chan.getCommunicationChannelId().equals(defChan);
    }

    /**
     * Records the id so cleanObjectCache can remove its processor implementation from
     * TWpObjectCacheTransport during stop.
     */
    private void addCacheTransport(String service) {
        if (mObjectCacheListeners == null) {
            mObjectCacheListeners = new ArrayList<String>();
        }
        mObjectCacheListeners.add(service);
    }

    private void cleanObjectCache() {
        if (mObjectCacheListeners != null) {
            for (String service : mObjectCacheListeners) {
                TWpObjectCacheTransport.removeProcImpl(service);
            }
            mObjectCacheListeners.clear();
        }
    }
    /**
     * Register the service and start listening to the thread pool.
     */
    public synchronized void start() throws TException {
        // Calling start while already serving does nothing, so repeated calls never register
        // twice.
        if (isServing()) return;
        mStopped = false;
        // Serving is set before register so that the stop() in the catch blocks gets past its
        // isServing guard and undoes what init and register already did.
        setServing(true);
        init();
        try {
            register();
        } catch (RuntimeException re) {
            stop();
            throw re;
        } catch (TException te) {
            stop();
            throw te;
        }
        // Reads the policy setting with a fallback value and registers the listener that reapplies
        // it on later changes, until stop deregisters it.
        String value = PlatformManager.getPlatformManager().getRemoteSettingsMonitor()
                .getValue(RemoteSettingsMonitor.Namespace.AppLocal, "whisperplay.conn_policy_one_per_remote_device",
                        "{\"serviceIds\": [\"amzn.aiv.messaging\"]}", connectionPolicySettingListener);
        // Must run before the listeners are submitted: each listener calls onRemoteSettingsUpdated
        // first thing in doRun and reads the set built here.
        setupConnectionPolicyOnePerRemoteDeviceServices(value);
        for (int i = 0; i < mServerTransportListeners.size(); i++) {
            try {
                this.taskExecutor.execute(mServerTransportListeners.get(i));
            } catch (RejectedExecutionException ree) {
                // Example: a rejected listener for service "s1" counts under
                // "SERVER_START_FAILURE_s1", while a callback's listener counts under the app id
                // instead of its callback id.
                String metricName="SERVER_START_FAILURE_";
                String identifier=mServerTransportListeners.get(i).service;
                if(WhisperLinkUtil.isCallback(identifier)){
                    metricName+=PlatformManager.getPlatform().getAppId();
                }else{
                    metricName+=identifier;
                }
                Log.metric(null,metricName,Log.LogHandler.Metrics.COUNTER,1);
                Log.error(TAG, "Failed to execute server listener. Thread pool full. Error Message :" + ree.getMessage());
                printConnectionInfoList("start(): RejectedExecutionException");
                throw new RuntimeException(
                        "Failed to start listener as the thread pool is full.");
            }
        }
        // Reached only when every listener was submitted; a rejection above skips onServerStart
        // for all processors.
        for (WPProcessor proc : mProcessors)
            proc.onServerStart();
    }

    /**
     * register and deregister reach the registrar only through these three overridable methods, so
     * a subclass can supply its own connection and client.
     */
    protected Connection<Registrar.Iface, Registrar.Client> openRegistarConn()
            throws TException {
        return WhisperLinkUtil.getRegistrarConnection();
    }

    protected void closeRegistarConn(
            Connection<Registrar.Iface, Registrar.Client> conn) {
        conn.close();
    }

    protected Registrar.Iface getRegistrar(
            Connection<Registrar.Iface, Registrar.Client> conn) {
        return conn.getClient();
    }

    /**
     * Keeps, in factory order, the ids of channels useDefaultTransport accepts for this handler;
     * an empty list means the handler listens nowhere and adds nothing to the thread count.
     */
    private ArrayList<String> buildSupportedCommChannelList(WPProcessor handler, TTransportManager mgr, TInternalCommunicationChannelFactory [] internalChannels) {
        ArrayList<String> all = new ArrayList<String>();
        for (TInternalCommunicationChannelFactory chan : internalChannels) {
            if (useDefaultTransport(chan, handler.allowTransport(chan))){
                Log.debug(TAG, "Adding " + chan.getCommunicationChannelId() + " for " + handler.toString());
                all.add(chan.getCommunicationChannelId());
            }
        }
        return all;
    }


    /**
     * The callback prefix is the app id, plus "_" and the handler's own prefix when that is not
     * empty: app id "app" and prefix "cb" give "app_cb". Only the one given transport is
     * registered, and the returned DeviceCallback is handed to the handler, from which register
     * and findProcessor later read the callback service.
     */
    protected void doCallbackRegistration(WPCallback cbHandler,
                                         Registrar.Iface registrar, String supportedTransport) throws TException {
        Description description = cbHandler.getDescription();
        String handlerCbPrefix=cbHandler.getCallbackPrefix();
        String finalCbPrefix=PlatformManager.getPlatformManager().getAppId()+(StringUtil.isEmpty(handlerCbPrefix)?"":"_"+handlerCbPrefix);
        DeviceCallback cb= registrar.registerCallback(finalCbPrefix, supportedTransport,description.accessLevel, description.version,description.security);
        cbHandler.handleCallbackRegistered(cb);
    }

    /**
     * The service itself talks to the registrar and receives every supported channel.
     */
    protected void doServiceRegistration(WPService serviceHandler, Registrar.Iface registrar,
                                         List<String> supportedTransports) throws TException {
        serviceHandler.register(registrar, supportedTransports);
    }

    /**
     * Builds list of supported communication channels for every registered WPProcessor.
     * Also calculates the total number of supported channels.
     * The total returned is used to calculate the number of threads.
     * @return number of supported channels.
     */
    protected final int populateSupportedChannels(){
        TInternalCommunicationChannelFactory [] internalChannels = TTransportManager.getTransportManager().getInternalChannels();
        TTransportManager mgr = TTransportManager.getTransportManager();
        int numSupportedChannels=0;
        // Null processors are skipped and get no map entry.
        for (WPProcessor handler : mProcessors) {
            if (handler == null) {
                Log.warning(TAG, "service/callback is null");
                continue;
            }
            try {
                List<String> supportedChannels = buildSupportedCommChannelList(handler, mgr, internalChannels);
                Log.debug(TAG, "Looking at processor :"+handler+": supported channels :"+supportedChannels);
                numSupportedChannels+=(supportedChannels!=null?supportedChannels.size():0);
                this.processorSupportedChannels.put(handler, supportedChannels);
            } catch (Exception e) {
                Log.error(TAG, "Failed to Register Processor", e);
            }
        }
        Log.debug(TAG, "Total supported channels :"+numSupportedChannels);
        return numSupportedChannels;
    }

    /**
     * Services get their listeners before registering, while callbacks register first because
     * their listener is built from the callback service description that registration returns.
     * When any processor fails, those already registered in this call are deregistered, the
     * connection is closed and a TException is thrown.
     */
    protected final void register() throws TException {
        Connection<Registrar.Iface, Registrar.Client> conn = openRegistarConn();
        Registrar.Iface registrar = getRegistrar(conn);
        List<WPProcessor> registeredServices = new ArrayList<WPProcessor>();


        for (WPProcessor handler : mProcessors) {
            if (handler == null) {
                Log.warning(TAG, "service/callback is null");
                continue;
            }
            try {
                List<String> supportedChannels = this.processorSupportedChannels.get(handler);
                if (handler instanceof WPService) {
                    Log.debug(TAG, "Registering service=" + handler.getDescription().getSid() + " " + this + " " + registrar);
                    createTransportListeners(handler, supportedChannels, handler.getDescription());
                    doServiceRegistration((WPService)handler, registrar, supportedChannels);
                } else {
                    // TODO HACK - using first one, and hoping that it can be
                    // used directly (e.g. is not a direct channel)
                    doCallbackRegistration((WPCallback)handler, registrar, supportedChannels.get(0));
                    Log.debug(TAG, "Registered callback=" + ((WPCallback)handler).getRegisteredCallback().getCallbackService().getSid() + " " + this + " " + registrar);
                    createTransportListeners(handler, supportedChannels, ((WPCallback)handler).getRegisteredCallback().callbackService);
                }

                // Only fully registered processors enter this list, so the rollback below does not
                // deregister the one that failed.
                registeredServices.add(handler);
            } catch (Exception e) {
                Log.error(TAG, "Failed to register " + (handler instanceof WPService ? "service" : "callback"), e);
                for (WPProcessor svc : registeredServices) {
                    if (svc instanceof WPService)
                        doServiceDeregistration((WPService)svc, registrar);
                    else
                        doCallbackDeregistration((WPCallback)svc,
                                registrar);
                }
                closeRegistarConn(conn);
                throw new TException("Failed to register processor", e);
            }
        }
        closeRegistarConn(conn);
    }

    /**
     * A null from createTransportListener, for an object cache transport or a transport that
     * failed to load, adds nothing, so a processor may end up with fewer listeners than channels.
     */
    private void createTransportListeners(WPProcessor handler, List<String> supportedChannels, Description description) {
        for (String ch : supportedChannels) {
            ServerTransportRunnable serverTransportRunnable = createTransportListener(handler, ch, description);
            if (serverTransportRunnable != null) {
                mServerTransportListeners.add(serverTransportRunnable);
            }
        }
    }

    /**
     * Returns a listener for a normal server transport. For an object cache transport it instead
     * registers the processor implementation under the service id and returns null, so no accept
     * loop runs for it; a transport load failure is logged and also returns null.
     */
    private ServerTransportRunnable createTransportListener(WPProcessor handler, String channelString, Description description) {
        try {
            TTransportManager mgr = TTransportManager.getTransportManager();
            TInternalCommunicationChannelFactory channel = mgr.getInternalChannel(channelString);
            TServerTransport serverTrans;

            serverTrans = mgr.getInternalServerTransport(description, channel, handler.getConnectionTimeout());
            if (serverTrans instanceof TWpObjectCacheServerTransport) {
                Log.debug(TAG,"cache transport, sid="+description.sid);
                addCacheTransport(description.sid);
                TWpObjectCacheTransport.setProcImpl(description.sid,handler.getProcessorImpl());
                return null;
            } else {
                Log.debug(TAG,"server transport, sid="+description.sid);
                return new ServerTransportRunnable(serverTrans, description.sid, channelString);
            }
        } catch (TTransportException tte) {
            Log.error(TAG, "Failed to load a transport: " + channelString + " for service: " + (handler.getDescription() == null ? handler.toString() : handler.getDescription().sid));
        }
        return null;
    }

    /**
     * Callbacks that never completed registration have no DeviceCallback or callback service and
     * are skipped without a registrar call.
     */
    protected void doCallbackDeregistration(WPCallback cbHandler,
                                            Registrar.Iface registrar) throws TException {
        DeviceCallback cb = cbHandler.getRegisteredCallback();
        if (cb!=null && cb.getCallbackService() != null) {
            Log.debug(TAG, "Deregistering callback=" + cb.getCallbackService().getSid() + " " + this + " " + registrar);
            registrar.deregisterCallback(cb);
        }
    }

    /**
     * A service without a description is skipped without a registrar call.
     */
    protected void doServiceDeregistration(WPService serviceHandler,
            Registrar.Iface registrar) throws TException {
        Description d = serviceHandler.getDescription();
        if (d != null) {
            Log.debug(TAG, "Deregistering service=" + d.getSid() + " " + this + " " + registrar);
            registrar.deregisterService(d);
        }
    }

    /**
     * Every processor that is not a WPService is handled as a callback; a TException from the
     * registrar ends the loop and reaches stop, which logs it.
     */
    protected final void deregister() throws TException {
        Log.debug(TAG, "Deregistering " + this);
        Connection<Registrar.Iface, Registrar.Client> conn = openRegistarConn();
        Registrar.Iface registrar = getRegistrar(conn);
        for (WPProcessor handler : mProcessors) {

            if (handler instanceof WPService) {
                doServiceDeregistration((WPService)handler, registrar);
            } else {
                doCallbackDeregistration((WPCallback)handler, registrar);
            }
        }
        closeRegistarConn(conn);
    }

    @Override
    public void execute(Runnable runnable) {
        try {
            taskExecutor.execute("execute",runnable);
        } catch (RejectedExecutionException e){
            Log.error(TAG, "Thread pool full.",e);
            throw e;
        }
    }

    @Override
    public void serve() {
        if (isServing())
            return;
        init();
        ServerTransportRunnable lastTransport = null;
        mStopped = false;
        setServing(true);
        try {
            register();
        } catch (TException e) {
            throw new RuntimeException("Failed to register services.", e);
        }
        // Submitting under the server lock keeps stop, notifyExit and
        // retrieveExternalServerTransport from changing the list meanwhile.
        synchronized(this) {
            // All but the last listener go to the thread pool; the last one runs on the calling thread.
            for (int i = 0; i < mServerTransportListeners.size()-1; i++) {
                try {
                    this.taskExecutor.execute(mServerTransportListeners.get(i));
                } catch (RejectedExecutionException ree) {
                    String metricName="SERVER_START_FAILURE_";
                    String identifier=mServerTransportListeners.get(i).service;
                    if(WhisperLinkUtil.isCallback(identifier)){
                        metricName+=PlatformManager.getPlatform().getAppId();
                    }else{
                        metricName+=identifier;
                    }
                    Log.metric(null,metricName,Log.LogHandler.Metrics.COUNTER,1);
                    Log.error(TAG, "Failed to execute server listener. Thread pool full. Error Message :" + ree.getMessage());
                    printConnectionInfoList("serve(): RejectedExecutionException");
                    throw new RuntimeException(
                            "Failed to start listener as the thread pool is full.");
                }
            }
            // With no listeners at all, serve returns right after registration.
            if (mServerTransportListeners.size() > 0){
                lastTransport = mServerTransportListeners.get(mServerTransportListeners.size()-1);
            }
        }
        if (lastTransport != null) {
            Log.debug(TAG, "Running servertransport on main thread.");
            lastTransport.run();
        }
    }


    /**
     * Blocking stop; example: timeout 8000 gives a 4000 ms graceful wait within an 8000 ms hard
     * limit.
     */
    public synchronized void stop(long timeout) {
        stop(timeout / 2, timeout, true); // default forceTimeout is half of the timeout
    }

    @Override
    public synchronized void stop() {
        // Non-blocking: termination is awaited on a worker thread.
        stop(10000, 20000, false); // default forceTimeout of 10s and total timeout of 20s
    }

    /**
     * Deregisters services, unlike dispose.
     */
    public synchronized void stop(long forceTimeout, long timeout, boolean blocking) {
        stop(forceTimeout, timeout, blocking, true);
    }

    /**
     * Steps run in this order: drop the policy setting listener, deregister, clear object cache
     * entries, mark stopped, interrupt each listener (each may hold this lock up to 6666 ms while
     * its loop ends), forget listeners and cached external transports, then shut the pool down.
     * isServing stays true until waitForTermination ends, so with blocking false a start()
     * meanwhile returns early, and mStopped keeps a second stop from repeating the work.
     */
    private synchronized void stop(long forceTimeout, long timeout, boolean blocking, boolean deregisterServices) {
        if (!isServing())
            return;
        if (this.mStopped)
            return;
        PlatformManager.getPlatformManager().getRemoteSettingsMonitor().deregisterListener(RemoteSettingsMonitor.Namespace.AppLocal, "whisperplay.conn_policy_one_per_remote_device", connectionPolicySettingListener);

        if (deregisterServices) {
            try {
                Log.debug(TAG, "stopping WPServer " + this);
                deregister();
            } catch (TException e) {
                Log.warning(TAG, "Failed to deregister services. " + this, e);
            }
        }

        cleanObjectCache();

        this.mStopped = true;
        if (this.mServerTransportListeners != null) {
            for (ServerTransportRunnable transport : this.mServerTransportListeners) {
                try {
                    transport.interrupt();
                } catch (Exception ex) {
                    Log.warning(TAG, "Problem interrupting server transport. " + this, ex);
                }
            }
            this.mServerTransportListeners = null;
        }

        externalServerTransportInfoMap.clear();

        // A negative total means 20 s; a force timeout that is negative or above the total becomes
        // half the total. Example: (30000, 20000) gives 10000 and 20000, and (-1, -1) gives 10000
        // and 20000.
        final long tTO = timeout < 0 ? DEFAULT_SHUTDOWN_TIMEOUT : timeout;
        final long forceTO = (forceTimeout >= 0 && forceTimeout <= tTO) ? forceTimeout : tTO / 2;
        if (blocking)
            waitForTermination(forceTO, tTO);
        else
            ThreadUtils.runInWorker("WPServer_Stop", new Runnable() {
                @Override
                public void run() {
                    waitForTermination(forceTO, tTO);
                }
            });
    }

    /**
     * Stops without deregistering services, with a 1500 ms graceful and 3000 ms hard pool
     * shutdown, and does not wait for it.
     */
    public synchronized void dispose() {
        Log.debug(TAG, "dispose WPServer");
        stop(DEFAULT_DISPOSE_TIMEOUT / 2, DEFAULT_DISPOSE_TIMEOUT, false, false);
    }

    /**
     * Matches the exact runtime class, not subclasses, and returns the first match.
     */
    public WPProcessor findProcessor(Class<?> clz){
        for (WPProcessor handler : mProcessors) {
            if (handler.getClass() == clz)
                return handler;
        }
        return null;
    }

    /**
     * Callbacks match on the sid of their registered callback service, which is null until
     * registration, and services on their description sid; each listener uses this to get a fresh
     * TProcessor per accepted client.
     */
    public WPProcessor findProcessor(String service){
        for (WPProcessor handler : mProcessors) {
            String sid = null;
            if (handler instanceof WPCallback) {
                DeviceCallback cb = ((WPCallback)handler).getRegisteredCallback();
                sid = cb!=null?cb.callbackService.sid:null;
            } else {
                sid = handler.getDescription().sid;
            }
            if (sid!=null && sid.equals(service))
                return handler;
        }
        return null;
    }
    /**
     * Static lookup across all servers; null for a thread not currently running a worker.
     */
    public static TTransport getClientInfo(Thread t) {
        return clientConnectionInfo.get(t);
    }
    /**
     * Hook: a subclass returning true makes notifyExit recreate a listener whose accept loop ended
     * while the server was still running.
     */
    protected boolean restartServicesOnExit() {
        return false;
    }

    /**
     * Runs at the end of each listener's doRun that got past listen(). On a restart, each
     * processor whose description sid equals the listener's service gets a new listener on the
     * same channel, submitted straight to the pool; a stopped server or disabled restart leaves
     * the list untouched.
     */
    private synchronized void notifyExit(ServerTransportRunnable str) {
        Log.debug(TAG, "ServerTransport Exited :" + str.service+". Server stopped? :"+mStopped+". Restart On Exit? :"+restartServicesOnExit());
        if (!this.mStopped && restartServicesOnExit() && this.mServerTransportListeners != null){
            //Restart the service
            mServerTransportListeners.remove(str);
            for (WPProcessor handler : mProcessors) {
                Description d = handler.getDescription();
                if(d!=null && !StringUtil.isEmpty(d.sid) && d.sid.equals(str.service)){
                    ServerTransportRunnable ste = createTransportListener(handler, str.channel, d);
                    // An object cache transport or a failed load gives no listener to restart.
                    if (ste == null) {
                        continue;
                    }
                    mServerTransportListeners.add(ste);
                    Log.debug(TAG, "Attempting a restart of the service since restartOnFailure is set :" + str.service);
                    taskExecutor.execute(ste);
                }
            }
        }
    }

    /**
     * One accept loop for one service on one channel, owning the workers it queues; used both for
     * registered channels and for direct-connection external transports.
     */
    private class ServerTransportRunnable extends TaskExecutor.Task {
        /**
         * The loop ends once failureCount exceeds this, so at the 11th counted failure; the count
         * is never reset by a later successful accept.
         */
        private static final int MAX_RETRIES = 10;

        /**
         * Set to null by doRun's final block under interruptWait; interrupt only waits while it is
         * non-null.
         */
        private TServerTransport serverTrans;
        private final String service;
        private final String channel;
        private final Object interruptWait = new Object();
        private static final int TASKEXECUTE_SLEEP_INTERVAL_MILLIS = 500;
        private static final int TASKEXECUTE_MAX_ATTEMPTS = 5;

        /**
         * Remote device UUID to that device's current worker; non-null only while the
         * one-per-remote-device policy is on, and always read or swapped under workersLock.
         */
        private Map<String, WorkerProcess> workers = null;
        private final Object workersLock = new Object();

        /**
         * Every queued or running worker, so interrupt can close its client; copy-on-write lets
         * interrupt iterate while finishing workers remove themselves.
         */
        private List<WorkerProcess> trackedWorkers = new CopyOnWriteArrayList<>();

        /**
         * executeWithRetries waits on this between attempts and finishing workers notify it, so a
         * retry can start as soon as a pool thread frees up.
         */
        private final Object retryLock = new Object();

        /**
         * Connections from this device never count against the one-per-remote-device policy.
         */
        private final String localUuid = WhisperLinkUtil.getLocalDeviceUUID();

        /**
         * Mirrors whether this service is in connectionPolicyOnePerRemoteDeviceServices; changed
         * only through setConnectionPolicyOnePerRemoteDevice.
         */
        private boolean isOnePerRemoteDevice = false;

        /**
         * Task name example: service "s1" on channel "c1" gives "svr_s1_c1".
         */
        public ServerTransportRunnable(TServerTransport serverTrans, String service, String channel) {
            super("svr_"+service+"_"+channel,null);
            this.serverTrans = serverTrans;
            this.service = service;
            this.channel = channel;
        }

        /**
         * Called once when doRun starts and again whenever the policy set changes.
         */
        public void onRemoteSettingsUpdated() {
            setConnectionPolicyOnePerRemoteDevice(connectionPolicyOnePerRemoteDeviceServices.contains(service));
        }

        @Override
        protected void doRun() {
            Log.debug(TAG, "Running transport listener for: " + service);
            onRemoteSettingsUpdated();
            try {
                serverTrans.listen();
            } catch (TTransportException ttx) {
                Log.error(TAG, "Error occurred during listening.", ttx);
                Log.debug(TAG, "Exiting transport listener: " + service);
                return;
            }

            try {
                if (eventHandler_ != null) {
                    // preServe runs once per listener, not per client.
                    eventHandler_.preServe();
                }
                int failureCount = 0;
                while (!WPServer.this.mStopped) {
                    WorkerProcess worker = null;
                    TProcessor processor;
                    TTransport client = null;
                    boolean failed = false;
                    try {
                        client = serverTrans.accept();
                        // A new TProcessor per client; if findProcessor finds nothing for this
                        // service the call throws and the client is handled as a failure.
                        processor = findProcessor(service).createProcessor();
                        // Done before the worker is queued, so the direct-connection response is
                        // set on the client first; its failure gets a dedicated response code
                        // below.
                        setConnectionInfoIfDirectConnectionRequested(client, service);
                        // A null client or processor queues nothing and does not count as a
                        // failure.
                        if (client != null && processor != null) {
                            worker = new WorkerProcess(service, client, processor);
                            // Tracked before it is queued, so that interrupt() can close its
                            // connection and a worker that ends at once still removes its entry.
                            trackedWorkers.add(worker);
                            // When the new client replaced an older worker from the same device,
                            // that worker is being closed, so a full pool is retried while its
                            // thread frees up instead of rejecting the new client at once.
                            if (!enforceConnectionPolicyOnOpen(worker)) {
                                taskExecutor.execute(worker);
                            } else {
                                executeWithRetries(worker);
                            }
                        }
                    } catch (RejectedExecutionException ree) {
                        //This happens when the thread pool cannot accept anymore tasks
                        Log.error(TAG, "Failed to execute connection, too many connections active. sid=" + service + " Error Message :" + ree.getMessage());
                        // A busy reply; rejections are not counted toward failureCount, so a run
                        // of them never ends the loop.
                        if (client instanceof TWhisperLinkTransport) {
                            ((TWhisperLinkTransport) client).setResponseCode(TWhisperLinkTransport.HTTP_SERVER_BUSY);
                        }
                        failed = true;
                        printConnectionInfoList("doRun(): RejectedExecutionException");
                    } catch (Exception ttx) {
                        if (client instanceof TWhisperLinkTransport) {
                            if (ttx instanceof DirectConnectionResponseException) {
                                ((TWhisperLinkTransport) client).setResponseCode(TWhisperLinkTransport.HTTP_DIRECT_CONNECTION_RESPONSE_ERROR);
                            } else {
                                ((TWhisperLinkTransport) client).setResponseCode(TWhisperLinkTransport.HTTP_INTERNAL_ERROR);
                            }
                        }
                        failed = true;
                        // Exceptions after stop come from the interruption and are not counted.
                        if (!WPServer.this.mStopped) {
                            failureCount++;
                            Log.warning(TAG, "Transport error occurred during acceptance of message. #Failure :" + failureCount, ttx);
                        }
                        // Example: with MAX_RETRIES at 10, the 11th counted failure breaks the
                        // loop and the listener exits.
                        if (failureCount > MAX_RETRIES) {
                            Log.warning(TAG, "Failure :" + failureCount + " exceeded max retries at :" + MAX_RETRIES + ". Stopping server.");
                            break;
                        }
                    } finally {
                        // Only failed clients are closed here; a queued client belongs to its
                        // worker, which closes its transports when done.
                        if (client != null && failed) {
                            client.close();
                        }
                        // A worker of a failed client was never queued, so its device slot and
                        // entry are freed here.
                        if (worker != null && failed) {
                            enforceConnectionPolicyOnClose(worker);
                            trackedWorkers.remove(worker);
                        }
                    }
                }
            } finally {
                // Runs on every exit from the loop, including the break and unexpected exceptions,
                // so interrupt's wait ends as soon as the transport is closed.
                serverTrans.close();
                synchronized (interruptWait) {
                    serverTrans = null;
                    interruptWait.notifyAll();
                }
            }
            Log.debug(TAG, "Exiting transport listener: " + service);
            // notifyExit takes the server lock, so it runs after interruptWait is released.
            notifyExit(this);
        }

        /**
         * Interrupt the server transport and all workers it started.
         */
        @Override
        public void interrupt() {
            synchronized(interruptWait){
                if (serverTrans != null) {
                    serverTrans.interrupt();
                    try {
                        // wait releases interruptWait, letting doRun's final block null
                        // serverTrans and notify; once the limit passes, the workers are closed
                        // anyway.
                        interruptWait.wait(6666); //Wait max of 6666 msec for graceful termination
                    } catch (InterruptedException e) {
                        Log.error(TAG, "Exception when waiting for server transport to interrupt",e);
                    }
                }
                for (WorkerProcess worker : trackedWorkers) {
                    Log.debug(TAG, "" + worker + " is interrupted");
                    worker.interrupt();
                }
            }
        }

        /**
         * Acts only on a change. Enabling starts with an empty map, so workers accepted before
         * then are never replaced; disabling drops the map, which makes the open and close
         * bookkeeping do nothing.
         */
        private void setConnectionPolicyOnePerRemoteDevice(boolean isOnePerRemoteDevice) {
            if (isOnePerRemoteDevice != this.isOnePerRemoteDevice) {
                Log.info(TAG, "STR.setConnectionPolicyOnePerRemoteDevice() enabled=" + isOnePerRemoteDevice + " service Id: " + service);
                this.isOnePerRemoteDevice = isOnePerRemoteDevice;
                synchronized (workersLock) {
                    if (isOnePerRemoteDevice) {
                        workers = new HashMap<>();
                    } else {
                        workers = null;
                    }
                }
            }
        }

        /**
         * Returns the client when the policy is on and the client is a TWhisperLinkTransport from
         * another device, otherwise null; a null client UUID does not equal localUuid, so it also
         * counts as remote.
         */
        private TWhisperLinkTransport isSubjectToConnectionPolicy(WorkerProcess worker) {
            TWhisperLinkTransport res = null;
            if (isOnePerRemoteDevice) {
                TTransport tempClient = worker.getClient();
                if (tempClient instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport client = (TWhisperLinkTransport) tempClient;
                    if (!localUuid.equals(client.getUUID())) {
                        res = client;
                    }
                }
            }
            return res;
        }

        /**
         * @param worker the newly accepted worker
         * @return whether the worker replaced an existing worker for the same remote device. The existing
         * worker is interrupted within this function in that case.
         */
        private boolean enforceConnectionPolicyOnOpen(WorkerProcess worker) {
            TWhisperLinkTransport client = isSubjectToConnectionPolicy(worker);
            if (client != null) {
                WorkerProcess existingWorker = null;

                synchronized (workersLock) {
                    if (workers != null) {
                        // Example: device D already maps to W1; accepting W2 maps D to W2 and
                        // returns W1, which is then closed. Swap and read happen together under
                        // the lock, so two quick connections from D cannot both keep a slot.
                        existingWorker = workers.put(client.getUUID(), worker);
                    }
                }

                if (existingWorker != null) {
                    client = (TWhisperLinkTransport)existingWorker.getClient();

                    Log.metric(null, "ONE_PER_REMOTE_DEVICE_" + service, Log.LogHandler.Metrics.COUNTER, 1);
                    Log.debug(TAG, String.format("CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE Interrupting client: UUID: %s Service Id: %s, Connection Id: %s Channel: %s ",
                            client.getUUID(), service, client.getConnectionIdentifier(), client.getChannel()));
                    existingWorker.interrupt();

                    return true;
                }
            }

            return false;
        }


        /**
         * Removes the device entry only if it still points to this worker, so a replaced W1
         * finishing after W2 started leaves W2's entry in place.
         */
        private void enforceConnectionPolicyOnClose(WorkerProcess worker) {
            TWhisperLinkTransport client = isSubjectToConnectionPolicy(worker);
            if (client != null) {
                synchronized (workersLock) {
                    if (workers != null) {
                        WorkerProcess existingWorker = workers.get(client.getUUID());
                        if (worker == existingWorker) {
                            workers.remove(client.getUUID());
                        }
                    }
                }
            }
        }

        /**
         * Makes up to 5 attempts, waiting up to 500 ms on retryLock after each rejection; a
         * finishing worker wakes it early. Example: 5 rejections take at most about 2.5 s, and the
         * last rejection reaches the caller.
         */
        private void executeWithRetries(WorkerProcess worker) {
            int ntries = 0;

            while (ntries < TASKEXECUTE_MAX_ATTEMPTS){
                try {
                    WPServer.this.taskExecutor.execute(worker);
                    break;
                } catch (RejectedExecutionException e) {
                    synchronized (retryLock) {
                        try {
                            // An InterruptedException is ignored and still uses up an attempt.
                            retryLock.wait(TASKEXECUTE_SLEEP_INTERVAL_MILLIS);
                        } catch (InterruptedException ie) {}

                        ntries++;
                    }
                    if (ntries >= TASKEXECUTE_MAX_ATTEMPTS) {
                        throw e;
                    }
                }
            }
        }

        /**
         * Only needed with the policy on, since executeWithRetries is reached only after
         * enforceConnectionPolicyOnOpen returned true.
         */
        private void notifyConnectionPolicyRetryLoop() {
            if (isOnePerRemoteDevice) {
                synchronized (retryLock) {
                    retryLock.notifyAll();
                }
            }
        }

        /**
         * Serves one accepted client on a pool thread until the processor returns false, the
         * client fails or the server stops.
         */
        private class WorkerProcess extends TaskExecutor.Task {
            private final TTransport client_;
            private final TProcessor processor_;
            /**
             * Makes the header flush in doRun and the close in interrupt exclusive, so a client is
             * not closed halfway through that write.
             */
            private final Object clientLock = new Object();

            private WorkerProcess(String svcName, TTransport client, TProcessor processor) {
                super(svcName,null);
                this.client_ = client;
                this.processor_ = processor;
            }

            @Override
            protected void doRun() {
                // add to the list at beginning
                addConnectionInfo();

                synchronized (clientLock) {
                    if (client_ instanceof TWhisperLinkTransport) {
                        try {
                            if (client_.isOpen()) {
                                //we need to flush the headers to the client side when passive connection is established.
                                ((TWhisperLinkTransport) client_).checkAndWrite();
                            }
                        } catch (TTransportException e) {
                            Log.error(TAG, "Fail to flush the headers back", e);
                        }
                    }
                }

                TTransport inputTransport = null;
                TTransport outputTransport = null;
                TProtocol serverInputProtocol = null;
                TProtocol serverOutputProtocol = null;
                TProtocol processProtocol = null;

                TServerEventHandler eventHandler = null;
                ServerContext connectionContext = null;
                // Published before any request, so processor code and getClientInfo can see the
                // client; both entries are removed in the finally block.
                WPServer.mThreadTransport.set(client_);
                WPServer.clientConnectionInfo.put(Thread.currentThread(), client_);
                try {
                    inputTransport = inputTransportFactory_.getTransport(client_);
                    outputTransport = outputTransportFactory_.getTransport(client_);
                    serverInputProtocol = inputProtocolFactory_.getProtocol(inputTransport);
                    serverOutputProtocol = outputProtocolFactory_.getProtocol(outputTransport);
                    if (client_ instanceof TWhisperLinkTransport) {
                        //directly invoke the thrift server to avoid the additional layer of force
                        //duplicated protocols.
                        processProtocol = ((TWhisperLinkTransport) client_).getClientProtocol();
                    } else {
                        // Other clients are read and written through the input protocol; the
                        // output protocol is only handed to the event handler.
                        processProtocol = serverInputProtocol;
                    }

                    eventHandler = getEventHandler();
                    if (eventHandler != null) {
                        connectionContext = eventHandler.createContext(serverInputProtocol, serverOutputProtocol);
                    }
                    // Each pass lets the event handler see the context, then checks the stop flag,
                    // then handles one call; a false return from process ends the connection.
                    while (true) {
                        if (eventHandler != null) {
                            eventHandler.processContext(connectionContext, inputTransport, outputTransport);
                        }
                        if (WPServer.this.mStopped) {
                            break;
                        }
                        if (!processor_.process(processProtocol, processProtocol)) break;
                    }
                } catch (TTransportException ttx) {
                    if (ttx.getType() == TTransportException.END_OF_FILE || ttx.getType() == 5) {
                        // client has died. This is quite common so nothing is logged
                    } else {
                        Log.warning(TAG, "Client " + client_ + " has died, closing silently.", ttx);
                    }
                } catch (TException tx) {
                    Log.error(TAG, "Thrift error occurred during processing of message.", tx);
                } catch (Exception x) {
                    Log.error(TAG, "Error occurred during processing of message.", x);
                } finally {
                    // Order: free the device slot and tracking entry first, then the thread's
                    // connection records, then the event context and transports; input and output
                    // transports are closed once when they are the same object.
                    enforceConnectionPolicyOnClose(this);
                    trackedWorkers.remove(this);

                    // remove from the list at the end
                    removeConnectionInfo();
                    WPServer.clientConnectionInfo.remove(Thread.currentThread());
                    WPServer.mThreadTransport.remove();
                    if (eventHandler != null) {
                        eventHandler.deleteContext(connectionContext, serverInputProtocol, serverOutputProtocol);
                    }

                    if (inputTransport != null) {
                        inputTransport.close();
                    }

                    if (outputTransport != inputTransport && outputTransport != null) {
                        outputTransport.close();
                    }
                }

                // Wakes executeWithRetries after this worker's cleanup, when its pool thread is
                // about to become free.
                notifyConnectionPolicyRetryLoop();
            }

            /**
             * Closing the client makes a blocked read in doRun fail, which ends the worker;
             * failures to close are only logged.
             */
            @Override
            public void interrupt() {
                synchronized(clientLock) {
                    try {
                        client_.close();
                    } catch (Exception ex) {
                        Log.warning(TAG, "Failed to interrupt connection.", ex);
                    }
                }
            }

            public TTransport getClient() {
                return client_;
            }

            /**
             * Log text; a client that is not a TWhisperLinkTransport gives just "WorkerProcess:".
             */
            private String getClientInfo(boolean isAdding) {
                String connectionInfo = "WorkerProcess:";
                if (client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport client = (TWhisperLinkTransport) client_;
                    String operation = isAdding ? "Starting" : "Closing";
                    connectionInfo = String.format("WorkerProcess: %s UUID: %s Service Id: %s, Connection Id: %s Channel: %s ",
                            operation, client.getUUID(), client.getServiceId(), client.getConnectionIdentifier(), client.getChannel());
                }

                return connectionInfo;
            }

            /**
             * Only TWhisperLinkTransport clients are recorded; removeConnectionInfo builds an
             * equal ConnectionInfo from the same getters to take it out again.
             */
            private void addConnectionInfo() {
                if (client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport client = (TWhisperLinkTransport) client_;
                    connectionInfoList.add(new ConnectionInfo(client.getUUID(), client.getServiceId(), client.getConnectionIdentifier(), client.getChannel()));
                    Log.debug(TAG, getClientInfo(true) + " count=" + connectionInfoList.size());
                }
            }

            private void removeConnectionInfo() {
                if (client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport client = (TWhisperLinkTransport) client_;
                    connectionInfoList.remove(new ConnectionInfo(client.getUUID(), client.getServiceId(), client.getConnectionIdentifier(), client.getChannel()));
                    Log.debug(TAG, getClientInfo(false) + " count=" + connectionInfoList.size());
                }
            }
        }
    }
    /**
     * Method to block and wait for the server to shutdown and clean up.
     * @param timeout - the amount of time to wait for it to gracefully shutdown
     * @param httime - the hard timeout
     */
    private void waitForTermination(long timeout, long httime) {
        // Blocks for the pool shutdown first, so onServerStop runs only after shutDown returns.
        taskExecutor.shutDown(timeout,httime);
        // Serving becomes false only here, under the server lock, and notifyAll wakes any thread
        // waiting on the server; from then on start may run again.
        synchronized(WPServer.this){
            setServing(false);
            WPServer.this.notifyAll();
        }
        Log.debug(TAG, "WPServer stopped, notifying listeners. " + this);
        // Each processor is told even when an earlier one throws.
        for (WPProcessor proc : this.mProcessors){
            try {
                proc.onServerStop();
            } catch(Exception ex){
                Log.warning(TAG, "Processor exception when handling server stop notification. " + this, ex);
            }
        }
    }

    /**
     * Iterating a Collections.synchronizedList needs its own lock held, or a worker adding or
     * removing meanwhile could break the loop.
     */
    private void printConnectionInfoList(String message) {
        synchronized (connectionInfoList) {
            StringBuilder stringBuilder = new StringBuilder("ConnectionInfos: " + message);
            for (ConnectionInfo connectionInfo : connectionInfoList) {
                stringBuilder.append("\n").append(connectionInfo.toString());
            }
            Log.info(TAG, stringBuilder.toString());
        }
    }

    /**
     * Snapshot of one WhisperLink connection for diagnostics; equals compares all four fields
     * null-safely, which removeConnectionInfo relies on.
     */
    private static class ConnectionInfo {

        String uuid;
        String serviceId;
        String connectionId;
        String channel;

        public ConnectionInfo(String uuid, String serviceId, String connectionId, String channel) {
            this.uuid = uuid;
            this.serviceId = serviceId;
            this.connectionId = connectionId;
            this.channel = channel;
        }

        @Override
        public boolean equals(Object otherObject) {
            if (!(otherObject instanceof ConnectionInfo)) {
                return false;
            }
            ConnectionInfo otherConnectionInfo = (ConnectionInfo) otherObject;
            return equals(uuid, otherConnectionInfo.uuid) && equals(serviceId, otherConnectionInfo.serviceId) &&
                    equals(connectionId, otherConnectionInfo.connectionId) && equals(channel, otherConnectionInfo.channel);
        }

        @Override
        public String toString() {
            return String.format("ConnectionInfo: | UUID: %s | Service Id: %s | Connection Id: %s | Channel %s |",
                    uuid, serviceId, connectionId, channel);
        }

        /**
         * Two nulls are equal; one null and one value are not.
         */
        public static boolean equals(Object a, Object b) {
            if (a == b) {
                return true;
            }
            if (a == null || b == null) {
                return false;
            }
            return a.equals(b);
        }
    }

    /**
     * Only a TWhisperLinkTransport client that asked for a direct application connection is
     * touched. The service's security setting picks an encrypted or plain external transport,
     * defaulting to plain when the local description is not found. Any failure in getting the
     * transport or its connection info is rethrown as DirectConnectionResponseException, which
     * doRun answers with its own response code.
     */
    private void setConnectionInfoIfDirectConnectionRequested(TTransport client, String service) throws DirectConnectionResponseException {


        if (!(client instanceof TWhisperLinkTransport)) {
            return;
        }

        TWhisperLinkTransport twltClient = (TWhisperLinkTransport) client;

        boolean isRequested = twltClient.isDirectAppConnectionRequested();

        if (!isRequested) {
            return;
        }

        String channelId = twltClient.getChannel();

        Description serviceDescription = WhisperLinkUtil.quickDescriptionLookup(
                new DescriptionFilter(service, WhisperLinkUtil.getLocalDevice(false)));

        boolean isSecure = false;
        if (serviceDescription != null) {
            isSecure = WhisperLinkUtil.connectionRequiresEncryption(serviceDescription.security);
        }

        TServerTransport externalServerTransport = null;
        String directAppConnectionInfo = null;
        try {
            externalServerTransport = retrieveExternalServerTransport(service, channelId,
                    isSecure);


            TExternalCommunicationChannelFactory externalCommunicationChannelFactory =
                    TTransportManager.getTransportManager().getExternalChannel(channelId);

            // The connection info comes from the transport wrapped inside the
            // TWhisperLinkServerTransport, as reported by the external channel factory for the
            // same channel id.
            directAppConnectionInfo = externalCommunicationChannelFactory.getServerTransportConnInfo(
                    ((TWhisperLinkServerTransport) externalServerTransport).getUnderlying(), isSecure);

        } catch (Exception ex) {
            throw new DirectConnectionResponseException("Failed to get direct connection information", ex);
        }

        Log.info(TAG, "Direct connection info: " + directAppConnectionInfo);
        twltClient.setDirectAppConnectionInfoResponse(directAppConnectionInfo);
    }

    /**
     * Reuses the cached listener for this service, channel and security level, or creates one and
     * starts it on the pool. Holds the server lock, as stop and accountChanged do when they
     * interrupt and forget these listeners; a stopped server creates none.
     */
    private synchronized TServerTransport retrieveExternalServerTransport(String service, String
            channelId, boolean isSecure) throws TTransportException {
        if (mServerTransportListeners == null) {
            throw new TTransportException("Server is stopped");
        }
        TServerTransport externalServerTransport = getCachedExternalServerTransport(service,
                channelId, isSecure);
        if (externalServerTransport != null) {
            return externalServerTransport;
        }

        Log.debug(TAG, "Creating external server transport for direct application connection");

        externalServerTransport = TTransportManager.getTransportManager().
                getExternalServerTransport(channelId, isSecure);

        ServerTransportRunnable serverTransportRunnable =
                new ServerTransportRunnable(externalServerTransport, service, channelId);

        // Cached and added to the list before it is submitted, so stop and accountChanged can
        // reach it even while it is starting.
        cacheExternalServerTransport(externalServerTransport, serverTransportRunnable,
                service, channelId, isSecure);

        mServerTransportListeners.add(serverTransportRunnable);

        // The new listener is the last list element; a rejection from the pool reaches the caller,
        // which wraps it.
        this.taskExecutor.execute(mServerTransportListeners.get(mServerTransportListeners.size() - 1));

        return externalServerTransport;
    }

    /**
     * Two map lookups, then the container for the requested security level; a missing service or
     * channel entry gives null, which makes the caller create a transport.
     */
    private TServerTransport getCachedExternalServerTransport(String service, String
            channelId, boolean isSecure) {
        Map<String, ExternalServerTransports> externalServerTransportMap =
                externalServerTransportInfoMap.get(service);

        if (externalServerTransportMap == null) {
            return null;
        }

        ExternalServerTransports externalServerTransports = externalServerTransportMap.get(channelId);

        if (externalServerTransports == null) {
            return null;
        }

        if (isSecure) {
            return externalServerTransports.getSecureTransportContainer().getExternalServerTransport();
        }

        return externalServerTransports.getUnsecureTransportContainer().getExternalServerTransport();
    }

    /**
     * Creates the service and channel maps on first use and replaces any container already stored
     * for the same security level.
     */
    private void cacheExternalServerTransport(TServerTransport delegateServerTransport,
                                              ServerTransportRunnable serverTransportRunnable,
                                              String service, String channelId, boolean isSecure) {

        Map<String, ExternalServerTransports> externalServerTransportMap =
                externalServerTransportInfoMap.get(service);

        if (externalServerTransportMap == null) {
            externalServerTransportMap = new HashMap<>();
            externalServerTransportInfoMap.put(service, externalServerTransportMap);
        }

        ExternalServerTransports externalServerTransports =
                externalServerTransportMap.get(channelId);

        if (externalServerTransports == null) {
            Log.debug(TAG, "Map for channel :" + channelId + " not already present");
            externalServerTransports = new ExternalServerTransports();
            externalServerTransportMap.put(channelId, externalServerTransports);
        }

        if (isSecure) {
            externalServerTransports.setSecureTransportContainer(
                    new ExternalServerTransportContainer(delegateServerTransport, serverTransportRunnable)
            );
        } else {
            externalServerTransports.setUnsecureTransportContainer(
                    new ExternalServerTransportContainer(delegateServerTransport, serverTransportRunnable)
            );
        }
    }

    @Override
    public synchronized void accountChanged() {
        for (Map.Entry<String, Map<String, ExternalServerTransports>> entryForService :
                externalServerTransportInfoMap.entrySet()) {
            Log.debug(TAG, "Getting external transports for service :" + entryForService.getKey());
            for (Map.Entry<String, ExternalServerTransports> entryForChannel :
                    entryForService.getValue().entrySet()) {
                Log.debug(TAG, "Getting external transports for channel :" + entryForChannel.getKey());
                ExternalServerTransports serverTransportsForChannel = entryForChannel.getValue();
                if (serverTransportsForChannel.getSecureTransportContainer() != null) {
                    Log.debug(TAG, "Stopping secure channel server :" + serverTransportsForChannel.getSecureTransportContainer().getServerTransportRunnable().service);
                    serverTransportsForChannel.getSecureTransportContainer().getServerTransportRunnable().interrupt();
                }
                if (serverTransportsForChannel.getUnsecureTransportContainer() != null) {
                    Log.debug(TAG, "Stopping unsecure channel server :" + serverTransportsForChannel.getUnsecureTransportContainer().getServerTransportRunnable().service);
                    serverTransportsForChannel.getUnsecureTransportContainer().getServerTransportRunnable().interrupt();
                }
            }
        }
        externalServerTransportInfoMap.clear();
    }

    /**
     * Holds at most one listener per security level for one service on one channel; either may be
     * null.
     */
    private static class ExternalServerTransports {

        private ExternalServerTransportContainer unsecureTransport;
        private ExternalServerTransportContainer secureTransport;

        public ExternalServerTransportContainer getSecureTransportContainer() {
            return secureTransport;
        }

        public ExternalServerTransportContainer getUnsecureTransportContainer() {
            return unsecureTransport;
        }

        public void setSecureTransportContainer(ExternalServerTransportContainer secureTransport) {
            this.secureTransport = secureTransport;
        }

        public void setUnsecureTransportContainer(ExternalServerTransportContainer unsecureTransport) {
            this.unsecureTransport = unsecureTransport;
        }

    }

    private static class ExternalServerTransportContainer {

        private final TServerTransport externalServerTransport;
        private final ServerTransportRunnable serverTransportRunnable;

        /**
         * Both values are required, so accountChanged can call interrupt on any stored container's
         * runnable.
         */
        public ExternalServerTransportContainer(TServerTransport transport, ServerTransportRunnable serverTransportRunnable) {
            if (transport == null || serverTransportRunnable == null) {
                throw new IllegalArgumentException("Params cannot be null");
            }
            this.externalServerTransport = transport;
            this.serverTransportRunnable = serverTransportRunnable;
        }

        public TServerTransport getExternalServerTransport() {
            return externalServerTransport;
        }

        public ServerTransportRunnable getServerTransportRunnable() {
            return serverTransportRunnable;
        }
    }

    /**
     * A separate type so doRun can answer direct-connection failures with
     * HTTP_DIRECT_CONNECTION_RESPONSE_ERROR instead of a generic internal error.
     */
    private static class DirectConnectionResponseException extends Exception {
        DirectConnectionResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    /**
     * Registered by start through getValue and removed by stop; each retrieved value goes through
     * the same setup as the initial one.
     */
    private RemoteSettingsMonitor.Listener connectionPolicySettingListener = new RemoteSettingsMonitor.Listener() {
        @Override
        public void onValueRetrieved(RemoteSettingsMonitor.Namespace namespace, String key, String value) {
            setupConnectionPolicyOnePerRemoteDeviceServices(value);
        }
    };

    /**
     * Parses the setting into service ids and acts only when the set differs, replacing the whole
     * set and then, under the server lock, making each current listener recheck its own service.
     * Example: going from {a} to {a, b} turns the policy on for listeners of b only, since a
     * listener of a sees no change.
     */
    private void setupConnectionPolicyOnePerRemoteDeviceServices(String value) {
        Set<String> services = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().parseConnectionPolicyOnePerRemoteDevice(value);
        Log.info(TAG, "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE curr services=" + connectionPolicyOnePerRemoteDeviceServices + " new services=" + services);
        if (!services.equals(this.connectionPolicyOnePerRemoteDeviceServices)) {
            this.connectionPolicyOnePerRemoteDeviceServices = services;
            synchronized(WPServer.this) {
                if (mServerTransportListeners != null) {
                    for (ServerTransportRunnable ste : mServerTransportListeners) {
                        ste.onRemoteSettingsUpdated();
                    }
                }
            }
        }
    }
}
