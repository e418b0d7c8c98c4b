/*
 * Hosts caller-supplied service implementations on the WhisperLink platform. Each startService
 * overload wraps the interface and implementation in an adapter that acts as a WPProcessor, builds
 * a WPServer with a worker-thread count, starts it and records it by service id so it can later be
 * stopped. String-id overloads fetch the declared Description from the registrar, while
 * ServiceDescription overloads build a Description on the spot and choose a callback adapter when
 * the identifier is null. The sidsToServers map is the shared state read by stopService, shutDown
 * and onPlatformNotReady, and getClientInfo reports on the remote caller of the current thread.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.impl.ServiceEndpointImplSerializer;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.thrift.TProcessorImpl;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.WPNotReadyException;
import com.amazon.whisperplay.hosting.ClientInfo;
import com.amazon.whisperplay.hosting.HostingManager;
import com.amazon.whisperplay.hosting.ServiceDescription;
import com.amazon.whisperplay.hosting.ServiceListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class HostingManagerImpl implements HostingManager {
    private static final String TAG = "HostingManagerImpl";

    /**
     * Maps a service id to the WPServer hosting it; entries are added only after a successful
     * start, and starting again under the same id replaces the earlier entry.
     */
    private Map<String, WPServer> sidsToServers = new HashMap<>();

    private static final int DEFAULT_MAX_THREADS = 10;
    /**
     * Used instead of DEFAULT_MAX_THREADS when the hashed sid equals one of the two constants
     * below; a THREADPOOL_SIZE option still overrides it.
     */
    private static final int EGG_THREAD_COUNT = 101;
    // Hashed SIDs of services that get the larger thread pool
    private static final String EGG_CC_SID_PREOTA = "0d5b0f2070f1e8096b93887e5d6518b2a3b604b51f06c7708c2ef25ca81e9a2a";
    private static final String EGG_CC_SID_POSTOTA = "32742ff3ec335b1423c7e88a0c4f05268c97544ab1a1dd39ee7e4e3be82e3b46";

    /**
     * Turns a TException from start into false instead of propagating it, so startServiceInternal
     * can report failure by returning null.
     */
    private boolean startServer(WPServer server) {
        try {
            server.start();
            return true;
        } catch (TException te) {
            Log.error(TAG, "Couldn't start WPServer", te);
            return false;
        }
    }

    /**
     * Pool size precedence is the THREADPOOL_SIZE option, then the sid-hash match (101), then 10;
     * for example, options {THREADPOOL_SIZE=4} give 4 whatever the sid, while null options and a
     * non-matching sid give 10.
     */
    private WPServer buildServer(WPProcessor wpProcessor, Map<String, String> serverOptions) {
        List<WPProcessor> processorList = Collections.singletonList(wpProcessor);
        int threadCount = DEFAULT_MAX_THREADS;

        // For a.c.w.s hosted services, serviceIdentifier will not be null, so use it to determine services,
        // For a.c.w.c.CallbackRegistrar hosting, serviceIdentifier will be null, so just use the default number of threads
        String sId = wpProcessor.getDescription().getSid();
        if (sId != null) {
            String sidHash = WhisperLinkUtil.hash(sId);
            if (EGG_CC_SID_PREOTA.equals(sidHash) || EGG_CC_SID_POSTOTA.equals(sidHash)) {
                threadCount = EGG_THREAD_COUNT;
            }
        }

        // Check service options dictate custom thread pool sizes, otherwise use the value picked above
        if (serverOptions != null && serverOptions.containsKey("THREADPOOL_SIZE")) {
            // Non-numeric text makes parseInt throw NumberFormatException, itself an
            // IllegalArgumentException; zero passes because only negatives are rejected.
            threadCount = Integer.parseInt(serverOptions.get("THREADPOOL_SIZE"));
            if (threadCount < 0) {
                throw new IllegalArgumentException("Negative thread pool size:" + threadCount);
            }
        }

        Log.info(TAG, "buildServer: sid=" + sId + " threadPoolSize=" + threadCount);
        // The sid doubles as the server name and is null on the callback path.
        return new WPServer(new WPServer.Args(processorList).maxWorkerThreads(threadCount).name(sId));
    }

    /**
     * The string-id overloads all funnel into initStartService, passing null for whichever of
     * listener and serverOptions they lack.
     */
    @Override
    public <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl)
            throws WPNotReadyException {
        return initStartService(serviceId, serviceIface, serviceImpl, null, null);
    }

    @Override
    public <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl, ServiceListener listener)
            throws WPNotReadyException {
        return initStartService(serviceId, serviceIface, serviceImpl, listener, null);
    }

    @Override
    public <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl, Map<String, String> serverOptions)
            throws WPNotReadyException, IllegalArgumentException {
        return initStartService(serviceId, serviceIface, serviceImpl, null, serverOptions);
    }

    @Override
    public <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl, ServiceListener listener,
                                            Map<String, String> serverOptions)
            throws WPNotReadyException, IllegalArgumentException {
        return initStartService(serviceId, serviceIface, serviceImpl, listener, serverOptions);
    }


    @Override
    public <T> ServiceEndpoint startService(ServiceDescription serviceDescription, Class<T> serviceIface, T serviceImpl)
            throws WPNotReadyException {

        return startService(serviceDescription, serviceIface, serviceImpl, null);
    }


    /**
     * Builds the Description from the public ServiceDescription instead of asking the registrar,
     * so the service need not be declared beforehand; no server options reach this path, so the
     * pool size depends only on the sid check.
     */
    @Override
    public <T> ServiceEndpoint startService(ServiceDescription serviceDescription, Class<T> serviceIface,
                                            T serviceImpl, ServiceListener listener)
            throws WPNotReadyException {
        WhisperPlayImpl.getInstance().checkWPReady();

        Description dynamicService = new Description();
        String serviceId = serviceDescription.getServiceIdentifier();
        dynamicService.setSid(serviceId);

        //Access Level
        if (serviceDescription.isAdvertised()) {
            dynamicService.setAccessLevel(AccessLevel.ALL.getValue());
        } else {
            dynamicService.setAccessLevel(AccessLevel.HIDDEN.getValue());
        }

        //AppData
        String appData = serviceDescription.getApplicationData();
        if (appData != null) {
            dynamicService.setAppData(appData);
        }
        //Version
        Short version = serviceDescription.getVersion();
        if (version != null) {
            dynamicService.setVersion(version);
        }

        //Security
        dynamicService.setSecurity(serviceDescription.getSecurity().getValue());

        WPProcessorAdapter processorAdapter;

        // With no identifier there is no fixed sid to host under, so the description is hosted as
        // a callback, whose description is replaced in handleCallbackRegistered; otherwise it is
        // hosted as a named service.
        if (serviceId == null) {
            processorAdapter = new CallbackAdapter<>(dynamicService, serviceIface, serviceImpl, listener);
        } else {
            processorAdapter = new ServiceAdapter<>(dynamicService, serviceIface, serviceImpl,listener);
        }
        return startServiceInternal(processorAdapter, null);
    }

    private <T> ServiceEndpoint initStartService(String serviceId, Class<T> serviceIface, T serviceImpl,
                                                 ServiceListener listener, Map<String, String> serverOptions)
            throws WPNotReadyException, IllegalArgumentException {
        WhisperPlayImpl.getInstance().checkWPReady();
        WPProcessorAdapter processorAdapter;

        // This constructor queries the registrar for a declared service with this id and throws
        // IllegalArgumentException if none is found, before any server is built.
        processorAdapter = new ServiceAdapter<>(serviceId, serviceIface, serviceImpl, listener);

        return startServiceInternal(processorAdapter, serverOptions);
    }

    /**
     * @return The ServiceEndpoint, if started correctly, otherwise null
     */
    private ServiceEndpoint startServiceInternal(WPProcessorAdapter processorAdapter, Map<String, String> serverOptions){
        // Build, start, then record: a failed start leaves sidsToServers untouched and yields
        // null. The endpoint is built from the adapter's device and description as they stand
        // after start.
        WPServer hostingServer = buildServer(processorAdapter, serverOptions);
        boolean result = startServer(hostingServer);
        if (result) {
            String serviceId = processorAdapter.getDescription().getSid();
            sidsToServers.put(serviceId, hostingServer);
            Log.info(TAG, "starting service id: " + serviceId);
            ServiceEndpointImpl.Builder endpointBuilder = new ServiceEndpointImpl.Builder();
            endpointBuilder.fromDevice(processorAdapter.getDevice());
            endpointBuilder.fromDescription(processorAdapter.getDescription());

            return endpointBuilder.build();
        }
        Log.info(TAG, "unable to start service id: " + processorAdapter.getDescription().getSid());
        return null;
    }

    @Override
    public void stopService(ServiceEndpoint callbackEndpoint) {
        // A null endpoint is only logged; otherwise stopping is keyed by the endpoint's service
        // id.
        if (callbackEndpoint != null) {
           stopService(callbackEndpoint.getServiceId());
        } else {
            Log.warning(TAG, "tried to stop a null callbackEndpoint");
        }
    }

    @Override
    public void stopService(String serviceId) {
        // An unknown id is only logged, never thrown.
        WPServer server = sidsToServers.get(serviceId);
        if (server != null) {
            server.stop();
        } else {
            Log.warning(TAG, "tried to stop service id " + serviceId + " but couldn't find a matching service!");
        }
    }

    /**
     * Stops each server that is still serving through stopService by key, then empties the map, so
     * later stop calls for these ids just log a warning.
     */
    public void shutDown() {
        for (Map.Entry<String, WPServer> entry : sidsToServers.entrySet()) {
            if (entry.getValue().isServing()) {
                stopService(entry.getKey());
            }
        }
        sidsToServers.clear();
    }

    @Override
    public ClientInfo getClientInfo() {
        // The lookup is keyed by the current thread; a null result takes the logging branch below
        // and returns null.
        Thread myThread = Thread.currentThread();
        TWhisperLinkTransport client = (TWhisperLinkTransport) WPServer.getClientInfo(myThread);
        if (client != null) {
            ClientInfoImpl clientInfo = new ClientInfoImpl();
            clientInfo.setUuid(client.getUUID());
            clientInfo.setAccountHint(client.getAccountHint());
            clientInfo.setAppId(client.getClientAppId());
            String channel = client.getChannel();
            // "inet" is reported as "LOCAL_NETWORK"; every other channel id, "cloud" included,
            // passes through unchanged.
            if (channel.equals("inet")) {
                channel = "LOCAL_NETWORK";
            } else if (channel.equals("cloud")) {
                channel = "cloud";
            }
            clientInfo.setChannel(channel);
            return clientInfo;
        } else {
            // TODO: Could probably do something smarter if called from a
            // thread not created by whisperlink. Also, maybe we should
            // throw a NetworkException here.
            Log.error(TAG, "getClientInfo(): Client is null");

            return null;
        }
    }

    /**
     * Unlike shutDown, disposes of serving servers directly rather than going through stopService,
     * then empties the map.
     */
    void onPlatformNotReady() {
        Log.debug(TAG, "onPlatformNotReady");
        for(WPServer server : sidsToServers.values()) {
            if(server.isServing())
                server.dispose();
        }
        sidsToServers.clear();
    }

    /**
     *  WPProcessorAdapter - provides the base of functionality that service and callback
     *  adapters require for providing to the WPServer.Args constructor. Callbacks and services are
     *  different enough that they're not forced into a common abstraction, thus much of the work here is
     *  spent writing overridden methods that return null (as an example).
     */
    private abstract class WPProcessorAdapter implements WPProcessor {

        /**
         * Subclass constructors fill these four fields; createProcessor and getProcessorImpl
         * return the first two as they are.
         */
        public TProcessor thriftProcessor;
        public Object impl;
        public Description serviceDescription;
        public ServiceListener listener;

        @Override
        public TProcessor createProcessor() {
            return thriftProcessor;
        }

        @Override
        public Object getProcessorImpl() {
            return impl;
        }

        @Override
        public  Description getDescription() {
            // Returns a new Description copied from the stored one, so callers such as buildServer
            // and startServiceInternal cannot alter the adapter's own instance.
            return new Description(serviceDescription);
        }

        @Override
        public final void initialize() {

        }

        @Override
        public void onServerStart() {
            // The listener is optional; both lifecycle hooks do nothing when it is null.
            if (listener != null) {
                listener.serviceStarted();
            }
        }

        @Override
        public void onServerStop() {
            if (listener != null) {
                listener.serviceStopped();
            }
        }

        @Override
        public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
            return TransportPermission.DEFAULT;
        }

        @Override
        public final String getDataPath(String dataKey) {
            return null;
        }

        @Override
        public int getConnectionTimeout() {
            return 0;
        }

        @Override
        public final boolean isDataProvider() {
            return false;
        }

        /**
         * Supplies the device the endpoint is built from: the local device for services, the
         * registered callback's device for callbacks.
         */
        public abstract Device getDevice();
    }

    private class ServiceAdapter<T> extends WPProcessorAdapter implements  WPService {

        /**
         * Field initializers run before the constructor body, so the local device is already set
         * when the constructor passes it to getDescriptionFromRegistrar.
         */
        private Device localDevice = WhisperLinkUtil.getLocalDevice(false);

        public ServiceAdapter(String serviceIdentifier, Class<T> serviceIface, T serviceImpl, ServiceListener listener) {
            serviceDescription = getDescriptionFromRegistrar(serviceIdentifier, localDevice);
            if(serviceDescription == null) {
                throw new IllegalArgumentException(String.format("Could not find service with service id %s", serviceIdentifier));
            }
            thriftProcessor = new TProcessorImpl<>(serviceIface, serviceImpl, new ServiceEndpointImplSerializer());
            impl = serviceImpl;
            this.listener = listener;
        }


        /**
         * Used for ServiceDescription-based starts: keeps the caller-built description as it is,
         * with no registrar lookup.
         */
        public ServiceAdapter(@NotNull Description dynamicService,Class<T> serviceIface, T serviceImpl,
                              ServiceListener listener) {
            this.serviceDescription = dynamicService;
            thriftProcessor = new TProcessorImpl<>(serviceIface, serviceImpl, new ServiceEndpointImplSerializer());
            impl = serviceImpl;
            this.listener = listener;
        }


        @Override
        public void register(Registrar.Iface registrar, List<String> supportedTransports) throws TException {
            // For the string-id constructor this re-registers the description the registrar itself
            // returned.
            registrar.registerService(serviceDescription, supportedTransports);
        }

        @Override
        public Device getDevice() {
            return localDevice;
        }

        /**
         * Opens a registrar connection, scans the local device's services and returns the first
         * with a matching sid; a TException or no match gives null, and the finally block closes
         * the connection whenever one was opened.
         */
        private Description getDescriptionFromRegistrar(String serviceId, Device localDevice) {
            Connection<Registrar.Iface, Registrar.Client> regConn = null;
            try {
                regConn = WhisperLinkUtil.getRegistrarConnection();
                List<Description> descriptions = regConn.getClient().getServicesByDevice(localDevice);
                for (Description description : descriptions) {
                    if (description.getSid().equals(serviceId)) {
                        return description;
                    }
                }
            } catch (TException e){
                Log.error(TAG, "Exception when getting registrar connection:", e);
            }finally {
                if (regConn != null) {
                    regConn.close();
                }
            }
            Log.error(TAG, "Could not find declared service with service id " + serviceId);
            return null;
        }
    }

    private class CallbackAdapter<T> extends WPProcessorAdapter implements WPCallback {

        /**
         * Null until handleCallbackRegistered runs; getDevice and getRegisteredCallback read it.
         */
        public DeviceCallback callbackAddress;



        public CallbackAdapter(Description serviceDescription, Class<T> serviceIface, T serviceImpl,
                               ServiceListener listener) {
            this.serviceDescription = serviceDescription;
            thriftProcessor = new TProcessorImpl<>(serviceIface, serviceImpl, new ServiceEndpointImplSerializer());
            impl = serviceImpl;
            this.listener = listener;
        }


        @Override
        public String getCallbackPrefix() {
            return null;
        }

        @Override
        public void handleCallbackRegistered(DeviceCallback callback) {
            callbackAddress = callback;
            // Replaces the caller-built description with a deep copy of the registered callback's
            // service, so later getDescription calls report the registered one.
            serviceDescription = callbackAddress.getCallbackService().deepCopy();

        }

        @Override
        public DeviceCallback getRegisteredCallback() {
            return callbackAddress;
        }

        @Override
        public Device getDevice() {
            return callbackAddress.getDevice();
        }

    }
}
