/*
 * Acts as the device's registrar: it keeps tables of system, runtime-registered, on-demand
 * startable and DIAL services, routes internal connections to running services, and relays
 * discovery work to DiscoveryManager while passing discovery events on to registered RegistrarCb
 * listeners. Registering a service puts a ConnectionRoute in registeredServices, adds the
 * description to DiscoveryStore, reports local services to DiscoveryManager2 and may queue an
 * announcement in CachedServiceUpdates, which is re-announced later on the WP thread. startAndWait
 * launches a startable service and blocks on its lazy description until registerService for that
 * sid calls notifyAll. onServerStart and onServerStop toggle the started flag that gates
 * re-announcement, and stopping clears routes, pending announcements and callback connections.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.ConnectionInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.ServiceDiscoveryCb;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TLayeredTransport;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Connection.ConnectCompleteHandler;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class RegistrarService extends DefaultSystemService implements Registrar.Iface {
    private static final String TAG = "RegistrarService";
    /**
     * Set once in the static initializer from WhisperLinkUtil and returned by
     * getSystemServiceDescription.
     */
    private static Description WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION;

    /**
     * Template for callback services: HIDDEN access and version 1, all other fields left at their
     * defaults; getCallbackDescription deep-copies it before setting per-callback values.
     */
    private static Description DEVICE_CB_SERVICE_DESCRIPTION;
    /**
     * Matched as a prefix by isAIVService; removal callbacks for matching sids are held back until
     * the device has no route over DAC_SUPPORTED_TRANSPORTS.
     */
    private static final String AIV_SERVICE_NAME = "amzn.aiv";
    /**
     * Filled with "inet" and "cloud" by the static initializer; read only by
     * shallInvokeServiceRemovedCallback.
     */
    private static final Set<String> DAC_SUPPORTED_TRANSPORTS = new HashSet<String>();
    /**
     * Shared RegistrarCb client factory, also used as the lock in getCBId so callback ids stay
     * unique across instances.
     */
    private static RegistrarCb.Client.Factory whisperLinkListenerFactory = new RegistrarCb.Client.Factory();

    /**
     * Next callback id; static, so ids never repeat within the process even if several instances
     * exist, and increments happen only under the factory lock.
     */
    private static volatile long sGlobalCallbackId = 0;
    /**
     * Listener connections keyed by callback interface; built from getCallbackInterfaces and
     * shared with EndpointDiscoveryService.
     */
    private CallbackConnectionCache callbackConnectionCache;
    @NotNull
    private DiscoveryStore discoveryStore;
    /**
     * Pending added and removed services; each add call returns a flag that decides here whether a
     * re-announcement is posted.
     */
    private CachedServiceUpdates announcementCache = new CachedServiceUpdates();
    @NotNull
    Map<String, LazyStartableServiceDescription> startableServices;
    @NotNull
    private Map<String, LazyStartable> startableDialServices;
    @NotNull
    Map<String, Description> systemServices;
    @NotNull
    Map<String, Description> dynamicServices;
    @NotNull
    Map<String, ConnectionRoute> registeredServices;
    @NotNull
    private Set<String> launchingServices;

    /**
     * Guarded by this instance's lock through onServerStart, onServerStop and
     * reAnnounceDiscoveryRecords.
     */
    private boolean started;
    /**
     * ConnectionInfo version; rises by one each time the local device differs from the one seen on
     * the previous getConnectionInfo call.
     */
    private int sequenceNumber;
    private Device lastKnownLocalDevice;
    private DiscoveryManager discoveryManager;
    private EndpointDiscoveryService endpointDiscoveryService;

    // Set up the default descriptions and the DAC supported transports.
    static {
        // Runs once at class load, so both static descriptions exist before any instance can hand
        // them out.
        setUpRegistrarServiceDescription();
        setUpDACSupportedTransports();
    }

    /**
     * Creates every table empty, then wires collaborators in dependency order: the callback cache
     * first, EndpointDiscoveryService, which takes the cache, next, and DiscoveryManager, which
     * takes the endpoint service, last. Concurrent maps let Thrift threads read the tables without
     * holding this instance's lock.
     */
    public RegistrarService() {
        discoveryStore = new DiscoveryStore();
        startableServices = new ConcurrentHashMap<String, LazyStartableServiceDescription>();
        startableDialServices = new ConcurrentHashMap<String, LazyStartable>();
        systemServices = new ConcurrentHashMap<String, Description>();
        dynamicServices = new ConcurrentHashMap<String, Description>();
        registeredServices = new ConcurrentHashMap<String, ConnectionRoute>();
        launchingServices = new HashSet<String>();
        callbackConnectionCache = new CallbackConnectionCache(getCallbackInterfaces());
        endpointDiscoveryService =
                new EndpointDiscoveryService(this, callbackConnectionCache);
        discoveryManager =
                new DiscoveryManager(this, endpointDiscoveryService);
        started = false;
        sequenceNumber = 0;
        lastKnownLocalDevice = null;
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    public EndpointDiscoveryService getEndpointDiscovery() {
        return endpointDiscoveryService;
    }

    @Override
    protected Class<?>[] getCallbackInterfaces() {
        return new Class<?>[]{ RegistrarCb.class, ServiceDiscoveryCb.class };
    }

    @Override
    public synchronized void initialize() {
    }

    @Override
    public synchronized void onServerStart() {
        started = true;
        discoveryManager.start();
    }

    @Override
    public synchronized void onServerStop() {
        Log.info(TAG, "Stopping Register Service");
        started = false;
        registeredServices.clear();
        announcementCache.clear();
        callbackConnectionCache.clear();
    }

    @Override
    public TProcessor createProcessor() {
        return new Registrar.Processor<Registrar.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getSystemServiceDescription() {
        return WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION;
    }

    /**
     * Opens a transport to a registered service. The platform's default internal channel is tried
     * first when the route listed it, then each listed transport in order until the transport
     * manager knows one. Example: transports ["a","b"] with default "b" tries "b", then "a", then
     * "b". Returns null when the sid has no route or no channel yields a transport; otherwise the
     * transport gets a WhisperLink layer unless it is an object-cache transport.
     */
    public TTransport getInternalRoute(String serviceIdentifier, int connectTimeout) throws TTransportException {
        TInternalCommunicationChannelFactory channel = null;
        ConnectionRoute desc = registeredServices.get(serviceIdentifier);
        if (desc == null) {
            Log.error(TAG, "Service Id is not registered :" + serviceIdentifier);
            return null;
        }
        // usesDefaultInternalChannel was computed by searchForDefault when the route was
        // registered.
        if (desc.usesDefaultInternalChannel) {
            String defaultInternalChannel = PlatformManager.getPlatformManager().getDefaultInternalChannel();
            TInternalCommunicationChannelFactory defInternal = TTransportManager.getTransportManager()
                    .getInternalChannel(defaultInternalChannel);
            if (defInternal != null) {
                channel = defInternal;
            }
        }

        // Reached when the default channel was not listed or the transport manager did not know
        // it; the first non-null channel wins.
        if (channel == null) {
            for (String trans : desc.transports) {
                channel = TTransportManager.getTransportManager().getInternalChannel(trans);
                if (channel != null) {
                    break;
                }
            }
        }
        Log.debug(TAG, "Obtained internal channel :" + (channel == null ? null : channel.getCommunicationChannelId()));
        // Get the internal transport.
        TTransport internalTrans = null;
        // This flag picks between the channel's secure and plain transport; the separate
        // external-encryption flag below picks the outer layer.
        boolean requiresEncryption = WhisperLinkUtil.serviceRequiresInternalEncryption(desc.description
                .getSecurity());
        if (channel != null) {
            if (requiresEncryption) {
                internalTrans = channel.getSecureTransport(serviceIdentifier, 0);
            } else {
                internalTrans = channel.getTransport(serviceIdentifier, 0);
            }
        }
        // Object-cache transports are returned without the extra layer.
        if (internalTrans != null && !(internalTrans instanceof TWpObjectCacheTransport)) {
            Log.debug(TAG, "Wrapping internal transport for: " + desc.description);
            boolean requiresExtEncryption = WhisperLinkUtil.connectionRequiresEncryption(desc.description
                    .getSecurity());
            boolean securitySupported = PlatformManager.getPlatformManager().isFeatureSupported(
                    SecureTransportFeature.class);
            // The secure layer needs both the description's encryption requirement and platform
            // support for SecureTransportFeature; otherwise the plain TWhisperLinkTransport wraps
            // the transport.
            if (requiresExtEncryption && securitySupported) {
                SecureTransportFeature acMgr = PlatformManager.getPlatformManager().getFeature(
                        SecureTransportFeature.class);
                internalTrans = acMgr.getSecureWhisperLinkTransport(internalTrans, null, null, null, null, null,
                        null, null, 0, null, null, null);
            } else {
                internalTrans = new TWhisperLinkTransport(internalTrans, null, null, true, null, null, null,
                        null, true);
            }
        }
        return internalTrans;
    }

    /**
     * True when any listed transport name equals the platform's default internal channel; an empty
     * list gives false. Example: ["inet","x"] with default "x" gives true.
     */
    private boolean searchForDefault(List<String> transports) {
        String defaultInternalChannel = PlatformManager.getPlatformManager().getDefaultInternalChannel();
        for (String trans : transports) {
            if (trans.equals(defaultInternalChannel)) {
                return true;
            }
        }
        return false;
    }

    public ConnectionInfo getConnectionInfo(String uuid) throws TException {
        // API level 1 resolves the destination through the DiscoveryStore, so an unknown uuid
        // throws from getDevice.
        return getConnectionInfoInternal(uuid, TTransportManager.ApiLevel.API_LEVEL1);
    }

    public ConnectionInfo getConnectionInfo2(String uuid) throws TException {
        // API level 2 resolves the destination through DiscoveryManager2 and throws when it has no
        // such device.
        return getConnectionInfoInternal(uuid, TTransportManager.ApiLevel.API_LEVEL2);
    }

    /**
     * Builds the reply a peer uses to detect changes: a version, the local device as source, the
     * destination and the local services hash. Example: the first call sees no previous device and
     * sends version 0; later calls with the same device stay at 0, and the first call after the
     * local device changes sends 1.
     */
    private ConnectionInfo getConnectionInfoInternal(String uuid, TTransportManager.ApiLevel apiLevel) throws TException {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        Device currentLocalDevice = WhisperLinkUtil.getLocalDevice(true);
        // Update the local snapshot version and send.
        if (lastKnownLocalDevice != null && !lastKnownLocalDevice.equals(currentLocalDevice)) {
            sequenceNumber++;
        }
        lastKnownLocalDevice = currentLocalDevice;
        connectionInfo.setConnectionInfoVersion(sequenceNumber);
        connectionInfo.setSource(currentLocalDevice);
        Device destination = null;
        switch (apiLevel) {
            case API_LEVEL1:
                destination = getDevice(uuid);
                break;
            case API_LEVEL2:
                destination = getDiscoveryManager().getDiscoveryManager2().getDevice(uuid);
                if (destination == null) {
                    throw new TException("No device in DM2 with uuid=" + uuid);
                }
                break;
        }
        connectionInfo.setDestination(destination);
        // The services hash lets the receiving side see whether the local service list changed
        // since it last looked.
        connectionInfo.setSourceServicesHash(discoveryStore.getLocalSnapshotHash());
        return connectionInfo;
    }

    /**
     * The startable table is consulted first, so a service declared there yields its declared app
     * id even before it has registered a route; otherwise the route's owner is used, and an
     * unknown sid throws.
     */
    public String getAppId(String serviceIdentifier) throws TException {
        LazyStartableServiceDescription lazyDescription = startableServices.get(serviceIdentifier);
        if (lazyDescription != null) {
            return lazyDescription.getApplicationId();
        }

        ConnectionRoute route = this.registeredServices.get(serviceIdentifier);

        if (route != null) {
            return route.applicationIdentifier;
        }

        throw new TException("Unable to get AppId for service: " + serviceIdentifier);
    }

    /**
     * Has two paths. A startable sid must come from its declaring app; the declared description is
     * routed, waiters in startAndWait are woken and that description is returned, with no store
     * update or announcement here since addStartableWPServices already did both. Any other sid
     * becomes a dynamic service routed under the caller's app id, added to the store and queued
     * for announcement.
     */
    public Description registerService(Description serviceDescription, List<String> supportedInternalTransports) throws TException {
        validateServiceDescription(serviceDescription);

        // Handles the app where WP services are defined in whisperplay.xml
        if (isStartableService(serviceDescription)) {
            // Verify that the service is declared in whisperplay.xml
            LazyStartableServiceDescription lazyDescription = startableServices.get(serviceDescription.getSid());
            // getCallerAppId may return null, and a null caller never owns a startable service.
            if (!doesCallerOwnStartableService(lazyDescription)) {
                throw new TException(
                        "Can't register service, caller registering the service is different from the service "
                                + "parsed from whisperplay.xml");
            }

            // Use the description which is in the whisperplay.xml
            Description copyOfDescription = lazyDescription.getDescription();
            // The route must exist before notifyAll, because waiters in startAndWait check
            // registeredServices right after waking.
            registerServiceInternal(supportedInternalTransports, copyOfDescription, lazyDescription.getApplicationId());

            // notifyAll requires holding the monitor, and startAndWait waits on this same lazy
            // description object.
            synchronized (lazyDescription) {
                lazyDescription.notifyAll();
            }

            return copyOfDescription;
        }

        // Truncating first means the stored, announced and returned descriptions all carry the
        // shortened app data.
        truncateAppData(serviceDescription);
        this.dynamicServices.put(serviceDescription.getSid(), serviceDescription);
        registerServiceInternal(supportedInternalTransports, serviceDescription, getCallerAppId());
        // Other devices learn of the service through the store's public services and the
        // re-announced services hash.
        this.addLocalServiceToStore(serviceDescription);
        // A re-announcement is posted only when the cache reports that it should be.
        if (this.announcementCache.addAddedService(serviceDescription)) {
            handleServiceAnnouncement(false);
        }

        return serviceDescription;
    }

    /**
     * Checks run in order: null, system sid, callback sid, then security. The shortcut compares
     * the access level with ==, so only an exact ALL, HIDDEN or LOCAL value with NO_ENCRYPTION
     * passes without the secure transport feature. Example: NO_ENCRYPTION with ALL passes on any
     * platform, while any encrypted service, or an access level combining bits, needs
     * SecureTransportFeature or throws.
     */
    private void validateServiceDescription(@Nullable Description serviceDescription) throws TException {
        if (serviceDescription == null) {
            throw new TException("Cannot register null service description");
        }

        if (isSystemService(serviceDescription)) {
            throw new TException("Cannot register taken system service names. Service name :" + serviceDescription
                    .getSid());
        }

        if (WhisperLinkUtil.isCallback(serviceDescription)) {
            throw new TException("Cannot register service with callback name. Service name :" + serviceDescription
                    .getSid());
        }

        // Unencrypted services with all, hidden or local access are always accepted; anything else
        // needs the secure transport feature.
        if ((serviceDescription.getSecurity() == Security.NO_ENCRYPTION.getValue()
                && (serviceDescription.getAccessLevel() == AccessLevel.ALL.getValue()
                    || serviceDescription.getAccessLevel() == AccessLevel.HIDDEN.getValue()
                    || serviceDescription.getAccessLevel() == AccessLevel.LOCAL.getValue()))
                || PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            return;
        }
        throw new TException("Security not supported, cannot register service requiring Security");
    }

    /**
     * Truncates the app data of the given service description.
     *
     * @param serviceDescription
     */
    private void truncateAppData(@NotNull Description serviceDescription) {
        // Replaces the field on the caller's own object, so the passed-in description is changed
        // in place.
        serviceDescription.appData = WhisperLinkUtil.truncateAppData(serviceDescription.appData, TAG);
    }

    private boolean isSystemService(@NotNull Description serviceDescription) {
        return systemServices.containsKey(serviceDescription.getSid());
    }

    private boolean isStartableService(@NotNull Description serviceDescription) {
        // Membership here decides which path registerService takes.
        return startableServices.containsKey(serviceDescription.getSid());
    }

    private boolean doesCallerOwnStartableService(@NotNull LazyStartableServiceDescription lazyDescription) {
        String callerAppId = getCallerAppId();
        // A null caller app id never matches, so in-app calls without an app id and non-layered
        // transports are refused.
        return callerAppId != null && callerAppId.equals(lazyDescription.getApplicationId());
    }

    /**
     * Returns app Id for application which called registerService()
     *
     * @return callerAppId; may be null.
     */
    @Nullable
    private String getCallerAppId() {
        String callerAppId;

        // Calls over a transport use the peer's app id.
        TTransport currentTransport = WPServer.getCurrentTransport();
        if (currentTransport != null) {
            callerAppId = currentTransport instanceof TLayeredTransport
                    ? ((TLayeredTransport) currentTransport).getPeerAppId() : null;
        } else {
            // It is for in app case.
            callerAppId = PlatformCoreManager.getPlatformManager().getAppId();
        }

        return callerAppId;
    }

    /**
     * A later registration of the same sid replaces the earlier route; the default-channel flag is
     * computed here once from the transport list.
     */
    private void registerServiceInternal(@NotNull List<String> supportedInternalTransports,
             @NotNull Description description, @NotNull String packageIdentifer) {
        Log.info(TAG, String.format("Registering service %s from package %s", description.getSid(), packageIdentifer));

        registeredServices.put(description.getSid(), new ConnectionRoute(description, supportedInternalTransports,
                    searchForDefault(supportedInternalTransports), packageIdentifer));
    }

    /**
     * Posting to the WP thread keeps the caller from blocking on this instance's lock, which
     * reAnnounceDiscoveryRecords takes.
     */
    private void handleServiceAnnouncement(final boolean force) {
        ThreadUtils.postToWPThread("RegistrarService_reAnnounce", new Runnable() {
            @Override
            public void run() {
                reAnnounceDiscoveryRecords(force);
            }
        });
    }

    /**
     * Without a local device or description it only logs. System sids are left alone. Otherwise
     * the launching mark is cleared, a dynamic service is removed from the store and queued for
     * removal announcement, the route is dropped, and if a route existed every RegistrarCb
     * listener gets serviceRemoved with the local device, the route's description and a null
     * explorer id.
     */
    public void deregisterService(Description description) throws TException {
        final Device localDevice = WhisperLinkUtil.getLocalDevice(true);

        if (localDevice == null || description == null) {
            Log.error(TAG, "Invalid service input for registerServiceInternal. localDevice: "
                    + (localDevice == null ? "nullDevice" : localDevice.uuid) + ", description : "
                    + (description == null ? "nullDescription" : description.sid));
            return;
        }

        String sid = description.sid;
        Log.info(TAG, "Trying to deRegister " + sid);
        if (this.systemServices.containsKey(sid)) {
            Log.debug(TAG, "Don't deregister system service=" + sid);
            // System Services cannot be deregistered.
            return;
        }
        // Clearing the mark lets a later startAndWait launch the service again instead of only
        // waiting.
        synchronized (this.launchingServices) {
            this.launchingServices.remove(sid);
        }

        // Only dynamic services leave the store here; startable services stay listed because they
        // can still be launched, and retainStartableWPServices removes them.
        if (this.dynamicServices.remove(sid) != null) {
            this.removeLocalServiceFromStore(sid);
            if (this.announcementCache.addRemovedServices(Collections.singletonList(sid))) {
                handleServiceAnnouncement(false);
            }
        }
        final ConnectionRoute route = registeredServices.remove(sid);
        Log.debug(TAG, "remove service from discovery manager, sid=" + sid);
        // Listeners are told only when a route existed, so deregistering a service that was not
        // running sends nothing.
        if (route != null) {
            ConnectCompleteHandler<RegistrarCb.Iface> connectCompleteHandler = new ConnectCompleteHandler<RegistrarCb.Iface>() {
                @Override
                public void connectFail(int reason) throws TException {
                    Log.error(TAG, "Failed to connect to callback: " + reason);
                }

                @Override
                public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                    iface.serviceRemoved(localDevice, route.description, null);
                }
            };
            invokeCallback(RegistrarCb.class, RegistrarService.whisperLinkListenerFactory, connectCompleteHandler);
        }

    }

    /**
     * Starts one end-to-end discovery perf timer per requested explorer, then runs a
     * connection-checkless search.
     */
    public void search(Description sd, List<String> explorerIds) throws TException {
        for (String explorerId: explorerIds) {
            Log.perf(TAG, "End2EndDiscovery_" + explorerId, "Perf Logging", Log.LogHandler.PerfIndicator.START);
        }
        searchAll(sd, explorerIds, true);
    }

    /**
     * IllegalStateException from the discovery manager is turned into a TException so the failure
     * reaches the Thrift caller.
     */
    public void cancelSearch(List<String> explorerIds) throws TException {
        try {
            discoveryManager.stopSearch(explorerIds);
        } catch (IllegalStateException ise) {
            throw new TException("Fail to cancel search on explorers", ise);
        }
    }

    public List<String> getAvailableExplorers() throws TException {
        return discoveryManager.getAvailableExplorers();
    }

    public void addRegistrarListener(DeviceCallback listener) throws TException {
        this.addListener(RegistrarCb.class, listener);
    }

    public void removeRegistrarListener(DeviceCallback listener) throws TException {
        this.removeListener(RegistrarCb.class, listener);
    }

    @Override
    protected void addListener(@Nullable Class<?> callbackInterface, @Nullable DeviceCallback deviceCallback) {
        try {
            callbackConnectionCache.addCallbackConnection(deviceCallback, RegistrarService.whisperLinkListenerFactory,
                    callbackInterface);
        } catch (IllegalArgumentException iae) {
            Log.warning(TAG, "Illegal add listener argument: " + WhisperLinkUtil.getFormattedDeviceCallback(
                    deviceCallback) + " Reason:" + iae.getMessage());
        }
    }

    @Override
    protected void removeListener(@Nullable Class<?> callbackInterface, @Nullable DeviceCallback deviceCallback) {
        try {
            callbackConnectionCache.removeCallbackConnection(deviceCallback);
        } catch (IllegalArgumentException iae) {
            Log.warning(TAG, "Illegal remove listener argument: " + WhisperLinkUtil.getFormattedDeviceCallback(
                    deviceCallback) + " Reason:" + iae.getMessage());
        }
    }

    @Override
    protected void removeListeners(String appId) {
        Log.info(TAG, "Removing all callbacks for app=" + appId);
        callbackConnectionCache.removeDeviceCallbacksByApp(appId);
    }

    public List<Description> getLocalRegisteredServices() throws TException {
        return this.discoveryStore.getPublicServicesOnLocalDevice();
    }

    /**
     * A null filter becomes a sid filter with a null sid. The second store argument is false only
     * when the filter explicitly sets unavailable to true; an unset or false value gives true.
     */
    public List<Device> getKnownDevices(DescriptionFilter filter) throws TException {
        if (filter == null) {
            filter = new SimpleFilter.ServiceIdFilter(null);
        }
        boolean disabled = filter.isSetUnavailable() && filter.isUnavailable();
        return this.discoveryStore.getDevicesWithExposedService(filter.sid, !disabled);
    }

    public List<DeviceServices> getAllServices() {
        return discoveryStore.getAllExposedDeviceServices();
    }

    public List<DeviceServices> getAllTrackedServices() {
        return discoveryStore.getAllDeviceServices();
    }

    /**
     * Remote devices get only the services the store exposes to them; for the local device every
     * stored service is returned with the dynamic services appended.
     */
    public List<Description> getServicesByDevice(Device device) {
        List<Description> allServices = discoveryStore.getServices(device.getUuid());
        if (!WhisperLinkUtil.isLocalDevice(device)) {
            return DiscoveryStore.getExposedServices(allServices, device);
        }
        allServices.addAll(dynamicServices.values());
        return allServices;
    }

    public void clearDiscoveredCache() throws TException {
        discoveryManager.clearExternalDevices();
    }

    /**
     * One routing entry: the description, the internal transports in preference order, whether the
     * platform default channel is among them, and the owning app id.
     */
    static class ConnectionRoute {
        Description description;
        List<String> transports;
        boolean usesDefaultInternalChannel;
        String applicationIdentifier;
        public ConnectionRoute(Description description, List<String> supportedInternalTransports,
                boolean usesDefaultInternalChannel, String packageIdentifier) {
            this.description = description;
            this.transports = supportedInternalTransports;
            this.usesDefaultInternalChannel = usesDefaultInternalChannel;
            this.applicationIdentifier = packageIdentifier;
        }
    }

    /**
     * True only for a running service whose access level bit field contains LOCAL; a missing route
     * is logged and gives false.
     */
    public boolean isServiceLocal(String serviceIdentifier) {
        final ConnectionRoute route = registeredServices.get(serviceIdentifier);
        if ((route != null) && (route.description != null)) {
            if (ThriftEnumBitFieldUtil.contains(route.description.accessLevel, AccessLevel.LOCAL)) {
                return true;
            }
        } else {
            Log.error(TAG, "Route information null while comparing local access level.");
        }
        return false;
    }

    /**
     * Get the Description for a service only if it is enabled and available for consumption on a local device.
     *
     * @param serviceIdentifier
     * @return Description of the requested service.
     */
    public Description getServiceDescription(String serviceIdentifier) throws TException {
        Description desc = discoveryStore.getEnabledService(WhisperLinkUtil.getLocalDeviceUUID(), serviceIdentifier);
        if (desc == null) {
            desc = new Description();
            desc.sid = "SERVICE_UNKNOWN";
        }
        return desc;
    }

    public void discoverableComplete(final Explorer explorer) {
        // Tells every RegistrarCb listener which explorer finished becoming discoverable.
        ConnectCompleteHandler<RegistrarCb.Iface> connectionCompleteHandler = new ConnectCompleteHandler<RegistrarCb.Iface>() {
            @Override
            public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                iface.discoveryComplete(explorer.getExplorerIdentifier());
            }

            @Override
            public void connectFail(int reason) throws TException {
                Log.error(TAG, "Failed to connect to discoverable complete callback: " + reason);
            }
        };
        invokeCallback(RegistrarCb.class, whisperLinkListenerFactory, connectionCompleteHandler);
    }

    public void searchComplete(final Explorer explorer) {
        // Endpoint discovery is told first, then every RegistrarCb listener gets searchComplete
        // for the explorer.
        endpointDiscoveryService.searchComplete(explorer.getExplorerIdentifier());
        ConnectCompleteHandler<RegistrarCb.Iface> connectionCompleteHandler = new ConnectCompleteHandler<RegistrarCb.Iface>() {
            @Override
            public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                iface.searchComplete(explorer.getExplorerIdentifier());
            }

            @Override
            public void connectFail(int reason) throws TException {
                Log.error(TAG, "Failed to connect to discoverable complete callback: " + reason);
            }
        };

        invokeCallback(RegistrarCb.class, whisperLinkListenerFactory, connectionCompleteHandler);
    }

    /**
     * Logs and returns when the device or description is missing; otherwise every RegistrarCb
     * listener gets serviceAdded with the explorer id.
     */
    private void invokeServiceAddedCallback(final Device d, final Description s, final String e) {
        if (d == null || s == null) {
            Log.error(TAG, "Invalid service input for invokeServiceAddedCallback. localDevice: "
                    + (d == null ? "nullDevice" : d.uuid) + ", description : "
                    + (s == null ? "nullDescription" : s.sid));
            return;
        }

        Log.perf(TAG, "RegistrarCallBack_ServiceAdded", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        invokeCallback(RegistrarCb.class, whisperLinkListenerFactory,
                new ConnectCompleteHandler<RegistrarCb.Iface>() {
                    @Override
                    public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                        iface.serviceAdded(d, s, e);
                    }

                    @Override
                    public void connectFail(int reason) throws TException {
                        Log.error(TAG, "Failed to connect to service added callback: " + reason);
                    }
                });
    }

    /**
     * Unlike the added callback, this goes through invokeCallbackWithReferenceCounting, so
     * listeners may be skipped while the device keeps a qualifying route.
     */
    private void invokeServiceRemovedCallback(final Device device, final Description description,
            final String explorerIdentifier) {
        if (device == null || explorerIdentifier == null) {
            Log.error(
                    TAG,
                    "Invalid service input for invokeServiceRemovedCallback. device: "
                            + (device == null ? "nullDevice" : device.uuid) + ", description : "
                            + (description == null ? "nullDescription" : description.sid));
            return;
        }

        Log.perf(TAG, "RegistrarCallBack_ServiceRemoved", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        ConnectCompleteHandler<RegistrarCb.Iface> completionHandler = new ConnectCompleteHandler<RegistrarCb.Iface>() {
            @Override
            public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                iface.serviceRemoved(device, description, explorerIdentifier);
            }

            @Override
            public void connectFail(int reason) throws TException {
                Log.error(TAG, "Failed to connect to service removed callback: " + reason);
            }
        };

        invokeCallbackWithReferenceCounting(RegistrarCb.class, whisperLinkListenerFactory, completionHandler,
                device.getUuid(), description.getSid());
    }

    public void deviceFoundFromConnection(Device remoteDevice, String servicesHash) {
        // Connection-driven sightings go straight to the discovery manager with the peer's
        // services hash.
        discoveryManager.deviceFoundFromConnection(remoteDevice, servicesHash);
    }

    /**
     * Returns false for every device and has no other effect; deviceLost below likewise does
     * nothing.
     */
    public boolean deviceFound(Explorer e, Device d) {
        return false;
    }

    public void deviceLost(Explorer e, Device d) {
    }

    /**
     * Services above the device's hinted auth level are logged and not reported to listeners.
     */
    public void serviceFound(Explorer e, Description sd, Device d) {
        int authLevel = WhisperLinkUtil.getHintedAuthLevel(d);
        if (WhisperLinkUtil.isServiceWithinAccessLevel(sd, authLevel)) {
            invokeServiceAddedCallback(d, sd, e.getExplorerIdentifier());
        } else {
            Log.debug(TAG, "Service :" + sd + ": from device :" + WhisperLinkUtil.getFormattedDeviceUuid(d)
                    + " to be accessed from this device. Skipping serviceAdded callback");
        }
    }

    /**
     * Names each missing argument in the error log, then returns without notifying anyone.
     */
    public void serviceLost(Explorer e, Description sd, Device d) {
        if (e == null || sd == null || d == null) {
            StringBuffer strBuffer = new StringBuffer();
            if (e == null) {
                strBuffer.append(" Explorer");
            }
            if (sd == null) {
                strBuffer.append(" Description");
            }
            if (d == null) {
                strBuffer.append(" Device");
            }
            Log.error(TAG, "Illegal arguments to serviceLost:" + strBuffer.toString());
            return;
        }
        invokeServiceRemovedCallback(d, sd, e.getExplorerIdentifier());
    }

    /**
     * Returns the value before incrementing, under the shared factory lock. Example: the first
     * call returns 0 and leaves the counter at 1, the next returns 1.
     */
    private long getCBId() {
        long id;
        synchronized (whisperLinkListenerFactory) {
            id = sGlobalCallbackId;
            sGlobalCallbackId++;
        }
        return id;
    }

    @Override
    public void whisperlinkConsumerInit(String id) {
        Log.debug(TAG, "whisperlinkConsumerInit: " + id);
        this.cleanUpCallbacks(id);
        this.removeListeners(id);
    }

    /**
     * Builds a new callback sid, routes it over the single given internal transport under the
     * caller's app id and adds it to the local store. Callbacks are not put in dynamicServices and
     * trigger no announcement. The returned DeviceCallback carries the local device and the
     * internal transport as its channel id.
     */
    public DeviceCallback registerCallback(String callbackPrefix, String internalTransport,
            int accessLevel, short version, int security) throws TException {
        List<String> transports = new ArrayList<String>();
        transports.add(internalTransport);
        final Description callbackDescription = getCallbackDescription(callbackPrefix, accessLevel, version,
                security);

        this.registerServiceInternal(transports, callbackDescription, getCallerAppId());
        this.addLocalServiceToStore(callbackDescription);

        DeviceCallback deviceCallback = new DeviceCallback(WhisperLinkUtil.getLocalDevice(true), callbackDescription);
        deviceCallback.setCommChannelId(internalTransport);

        return deviceCallback;
    }

    /*
     * The callback name is "wlink_cb_", a running callback id and, if given, "_" plus the callback prefix.
     */
    private Description getCallbackDescription(@NotNull String callbackPrefix, int accessLevel, short version, int security) {
        // Working on a deep copy keeps the shared template unchanged. Example: counter 7 and
        // prefix "app" give "wlink_cb_7_app"; an empty prefix gives "wlink_cb_7".
        Description callbackDescription = DEVICE_CB_SERVICE_DESCRIPTION.deepCopy();
        final String callbackId = "wlink_cb_" + getCBId()
                + (StringUtil.isEmpty(callbackPrefix) ? "" : ("_" + callbackPrefix));
        callbackDescription.setSid(callbackId);
        callbackDescription.setAccessLevel(accessLevel);
        callbackDescription.setVersion(version);
        callbackDescription.setSecurity(security);

        return callbackDescription;
    }

    /**
     * Any routed sid containing the app id as a substring is removed, which catches callbacks
     * because their sids end with the prefix. Example: appId "app" matches "wlink_cb_7_app".
     * Removing while iterating is allowed because the map is a ConcurrentHashMap.
     */
    private void cleanUpCallbacks(String appId) {
        String serviceCbId;
        for (Iterator<String> iterator = registeredServices.keySet().iterator(); iterator.hasNext();) {
            serviceCbId = iterator.next();
            if (serviceCbId.contains(appId)) {
                Log.debug(TAG, "Cleaning up callback with id :" + serviceCbId);
                deregisterCallback(serviceCbId);
            }
        }
    }

    /**
     * Drops the route and the store entry; no listener is told and no announcement is queued.
     */
    public void deregisterCallback(String callbackId) {
        this.registeredServices.remove(callbackId);
        this.removeLocalServiceFromStore(callbackId);
    }

    public void deregisterCallback(DeviceCallback cb) throws TException {
        deregisterCallback(cb.callbackService.sid);
    }

    /**
     * Looks the device up in the DiscoveryStore and turns a miss into a TException.
     */
    public Device getDevice(String uuid) throws TException {
        Device device = discoveryStore.getDevice(uuid, true);
        if (device == null) {
            throw new TException("No device found with the input uuid=" + uuid);
        }
        return device;
    }

    public List<DeviceServices> getDevicesAndAllExplorerRoutes() throws TException {
        return discoveryStore.getDevicesAndAllExplorerRoutes();
    }

    /**
     * true starts discoverability for the given timeout and explorers, false stops it;
     * IllegalStateException is turned into a TException.
     */
    public void setDiscoverable(boolean isDiscoverable, int timeout, List<String> explorerIds) throws TException {
        Log.debug(TAG, "set discoverable=" + isDiscoverable + ", explorers=" + new HashSet<String>(explorerIds));
        try {
            if (isDiscoverable) {
                discoveryManager.startDiscoverable(timeout, explorerIds);
            } else {
                discoveryManager.stopDiscoverable(explorerIds);
            }
        } catch (IllegalStateException ise) {
            throw new TException("Fail to change discoverability of the explorers", ise);
        }
    }

    public void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        discoveryManager.onNetworkEvent(networkStateSnapshot);
    }

    public void registerDataExporter(Description dataExporter, List<String> supportedServices) {
        // Exporter bookkeeping lives in the RegistrarStore singleton; this service only forwards
        // the calls.
        RegistrarStore.getRegistrarStore().associateDataExporter(dataExporter, supportedServices);
    }

    public void deregisterDataExporter(Description dataExporter) {
        RegistrarStore.getRegistrarStore().removeDataExporter(dataExporter);
    }

    /**
     * Putting the sid in systemServices makes validateServiceDescription reject app registrations
     * of it and deregisterService ignore it; the route is owned by the platform's app id.
     */
    public void registerSystemService(Description description, List<String> supportedTransports) {
        if (this.announcementCache.addAddedService(description)) {
            Log.error(TAG, "The code should never reach here, please file a bug");
            handleServiceAnnouncement(false);
        }
        this.addLocalServiceToStore(description);
        this.systemServices.put(description.getSid(), description);
        registerServiceInternal(supportedTransports, description, PlatformCoreManager.getPlatformManager().getAppId());
    }

    /**
     * Returns at most one service: the enabled service with the filter's sid on the filter's
     * device, or an empty list if there is none. A filter without a device throws.
     */
    public List<Description> getFilteredServices(DescriptionFilter filter) throws TException {
        Device device = filter.getDevice();
        if (device == null) {
            throw new TException("Device cannot be null");
        }

        ArrayList<Description> list = new ArrayList<Description>(1);
        String uuid = device.getUuid();
        Description service = discoveryStore.getEnabledService(uuid, filter.getSid());
        if (service != null) {
            list.add(service);
        } else {
            Log.debug(TAG, "service can't be found on device=" + uuid + ", sid=" + filter.getSid());
        }
        return list;
    }

    /**
     * DIAL apps are recorded first, then WP services; a re-announcement can follow only when at
     * least one service was new or changed.
     */
    public void addStartableServices(List<? extends LazyStartableServiceDescription> lazyServices,
                                     List<? extends LazyStartable> lazyDialApps) {
        this.addStartableDialServices(lazyDialApps);
        List<Description> services = this.addStartableWPServices(lazyServices);
        Log.debug(TAG, "services added for announcement=" + services.size());
        if (!services.isEmpty()) {
            if (this.announcementCache.addAddedServices(services)) {
                handleServiceAnnouncement(false);
            }
        }
    }

    /**
     * Services that need the restricted access level are accepted only from apps the platform
     * feature recognizes; every other service passes.
     */
    private boolean isValidStartableService(LazyStartableServiceDescription lazyService) {
        if (requireAmazonAccessLevel(lazyService.getDescription())) {
            return isAmazonApplication(lazyService.getApplicationId());
        }

        return true;
    }

    private boolean requireAmazonAccessLevel(@NotNull Description serviceDescription) {
        return ThriftEnumBitFieldUtil.contains(serviceDescription.getAccessLevel(),
                AccessLevel.AMAZON);
    }

    /**
     * Without the access-level feature on the platform no app qualifies.
     */
    private boolean isAmazonApplication(@NotNull String appId) {
        PlatformCoreManager platformCoreMgr = PlatformCoreManager.getPlatformManager();
        AmazonAccessLevel amazonAccessLevel =
                platformCoreMgr.getFeature(AmazonAccessLevel.class);
        if (amazonAccessLevel != null) {
            return amazonAccessLevel.isAmazonApplication(appId);
        }

        return false;
    }

    /**
     * Replaces both startable sets. New or changed services are added, then everything missing
     * from the given lists is removed. Example: current {a,b} updated with [b,c] adds c and
     * removes a. Changes are queued in the announcement cache, but unlike addStartableServices and
     * retainStartableServices this method posts no re-announcement itself.
     */
    public void updateStartableServices(List<? extends LazyStartableServiceDescription> lazyServices,
            List<? extends LazyStartable> lazyDialApps) {
        this.addStartableDialServices(lazyDialApps);
        List<Description> services = this.addStartableWPServices(lazyServices);
        this.announcementCache.addAddedServices(services);

        List<String> startableServiceIds = new ArrayList<String>();
        List<String> startableDialApplicationServiceIds = new LinkedList<String>();

        // Built from the same lists that were just added, so the retain step below never removes a
        // service added in this call.
        for (LazyStartableServiceDescription startableServiceDescription : lazyServices) {
            startableServiceIds.add(startableServiceDescription.getId());
        }

        for (LazyStartable startableDialApplicationServiceDescription : lazyDialApps) {
            startableDialApplicationServiceIds.add(startableDialApplicationServiceDescription.getId());
        }

        retainStartableDialServices(startableDialApplicationServiceIds);
        List<String> removedServiceIds = retainStartableWPServices(startableServiceIds);
        this.announcementCache.addRemovedServices(removedServiceIds);
    }

    /**
     * Removes every startable DIAL app and WP service not named in the lists, then posts a
     * re-announcement when removals were queued and the cache asks for it.
     */
    public void retainStartableServices(List<String> startableServiceIds, List<String> startableDialAppIds) {
        retainStartableDialServices(startableDialAppIds);
        List<String> removedServiceIds = retainStartableWPServices(startableServiceIds);
        Log.debug(TAG, "Adding sid(s) to removal queue=" + removedServiceIds.size());
        if (!removedServiceIds.isEmpty()) {
            if (this.announcementCache.addRemovedServices(removedServiceIds)) {
                handleServiceAnnouncement(false);
            }
        }
    }

    /**
     * Returns only descriptions that are new or changed. A sid whose running route already holds
     * an equal description is skipped; an equal description with no route is added again and
     * announced again. Invalid services are logged and left out.
     */
    private List<Description> addStartableWPServices(List<? extends LazyStartableServiceDescription> lazyServices) {
        List<Description> services = new ArrayList<Description>();
        for (LazyStartableServiceDescription lazyService: lazyServices) {
            Description description = lazyService.getDescription();
            String serviceId = description.getSid();
            if (isValidStartableService(lazyService)) {
                ConnectionRoute old = this.registeredServices.get(serviceId);
                if (old != null && old.description.equals(description)) {
                    Log.debug(TAG, "Re-installing with no change, ignore, sid=" + serviceId);
                    continue;
                }

                Log.info(TAG,
                         String
                                 .format("Adding startable service %s from package %s", serviceId,
                                         lazyService.getApplicationId()));

                this.startableServices.put(serviceId, lazyService);
                this.addLocalServiceToStore(description);
                services.add(description);
            } else {
                Log.warning(TAG,
                        String.format("Ignoring invalid service %s from package %s", serviceId,
                                lazyService.getApplicationId()));
            }
        }
        return services;
    }

    /**
     * Each dropped sid leaves the startable table and the store, is collected for the removal
     * announcement, and is deregistered so its route goes and listeners hear serviceRemoved. A
     * deregistration failure is logged and the loop continues.
     */
    private List<String> retainStartableWPServices(List<String> startableServiceIds) {
        List<String> removedServiceIds = new ArrayList<String>();
        for (Iterator<Entry<String, LazyStartableServiceDescription>> iter = this.startableServices.entrySet()
                .iterator(); iter.hasNext();) {
            Entry<String, LazyStartableServiceDescription> entry = iter.next();
            String serviceId = entry.getKey();
            if (!startableServiceIds.contains(serviceId)) {
                iter.remove();
                this.removeLocalServiceFromStore(serviceId);
                removedServiceIds.add(serviceId);
                try {
                    deregisterService(entry.getValue().getDescription());
                } catch (TException e) {
                    Log.error(TAG, "Fail to deregister the service upon unintallation", e);
                }
            }
        }
        return removedServiceIds;
    }

    /**
     * Null entries are skipped, and an entry with the same id replaces the earlier one.
     */
    private void addStartableDialServices(List<? extends LazyStartable> lazyDialApps) {
        for (LazyStartable lazyService: lazyDialApps) {
            if (lazyService != null) {
                this.startableDialServices.put(lazyService.getId(), lazyService);
            }
        }
    }

    /**
     * Removes every DIAL entry whose id is not in the list; the iterator's remove is supported by
     * the concurrent map.
     */
    private void retainStartableDialServices(List<String> startableDialAppIds) {
        for (Iterator<Entry<String, LazyStartable>> iter = this.startableDialServices.entrySet()
                .iterator(); iter.hasNext();) {
            Entry<String, LazyStartable> entry = iter.next();
            String appId = entry.getKey();
            if (startableDialAppIds.contains(appId) == false) {
                iter.remove();
            }
        }
    }

    /**
     * Every local store change is also reported to DiscoveryManager2 so its view of the local
     * device matches the store.
     */
    private void addLocalServiceToStore(Description description) {
        this.discoveryStore.addOrUpdateService(description, WhisperLinkUtil.getLocalDevice(false));
        reportLocalServices();
    }

    /**
     * Removal uses the local device uuid and reports the updated list straight afterwards.
     */
    private void removeLocalServiceFromStore(String localServiceId) {
        this.discoveryStore.removeService(WhisperLinkUtil.getLocalDeviceUUID(), localServiceId);
        reportLocalServices();
    }

    /**
     * Hands the local device with its public services to DiscoveryManager2, as found by an
     * explorer of each of its routes, so that endpoint discovery reports local services too.
     */
    private void reportLocalServices() {
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        // Nothing is reported before the local device or its routes are known.
        if (localDevice == null || localDevice.getRoutes() == null) {
            return;
        }
        DeviceServices local = new DeviceServices(localDevice, discoveryStore.getPublicServicesOnLocalDevice());
        for (String channel : localDevice.getRoutes().keySet()) {
            for (Explorer explorer : discoveryManager.getExplorersByTransport(channel)) {
                discoveryManager.getDiscoveryManager2().devicesFound(explorer, local);
                // Only the first explorer for each route channel receives the report.
                break;
            }
        }
    }

    /**
     * Launches a startable service and waits until it registers a route, throwing when the timeout
     * runs out. Example: timeout 5000, a wait that wakes after 1200 ms leaves 3800 ms, and the
     * loop repeats until the route appears or the time reaches zero. A timeout of zero or less
     * skips waiting and throws unless the service is already routed.
     */
    public void startAndWait(String serviceIdentifier, long timeout) throws InterruptedException, TTransportException {
        final LazyStartable description = this.startableServices.get(serviceIdentifier);
        boolean isSystemService = this.systemServices.containsKey(serviceIdentifier);
        // Unknown sids return at once; system services and callbacks are not reported as errors
        // because they run without being launched.
        if (description == null) {
            if (!isSystemService && !WhisperLinkUtil.isCallback(serviceIdentifier)) {
                Log.error(TAG, "Expected startAndWait to launch a service, service not found for: " + serviceIdentifier);
            }
            return;
        }

        // A sid that is both startable and a system or callback sid is refused.
        if (isSystemService || WhisperLinkUtil.isCallback(serviceIdentifier)) {
            Log.error(TAG, "Bad SID found attempting to start system service: " + serviceIdentifier);
            return;
        }

        // This monitor serializes callers for the same sid and is the one registerService
        // notifies. wait releases it, so a second caller can enter while the first waits, find the
        // launching mark, and wait too without starting the service again.
        synchronized (description) {
            if (this.registeredServices.containsKey(serviceIdentifier)) {
                Log.debug(TAG, serviceIdentifier + " is already running. Not starting it again.");
                return;
            }
            synchronized (this.launchingServices) {
                if (this.launchingServices.add(serviceIdentifier)) {
                    description.startService();
                } else {
                    Log.debug(TAG, serviceIdentifier + " is already being started. Waiting for it to start.");
                }
            }
            Log.LogHandler.MetricEventHolder metricEventHolder = Log.createMetricEventHolder();

            try {
                long baseTime = System.currentTimeMillis();
                long remainingTimeout = timeout;
                Log.metric(metricEventHolder, "SERVICE_LAUNCH_TIME_" + serviceIdentifier,
                        Log.LogHandler.Metrics.START_TIMER, 0);
                // The loop tolerates spurious wakeups. If the clock moves backward, diff turns
                // negative and pushes the remaining time above timeout, which ends the loop so the
                // check below decides.
                while (remainingTimeout > 0 && remainingTimeout <= timeout && !this.registeredServices.containsKey(serviceIdentifier)) {
                    Log.debug(TAG, "Waiting on service " + serviceIdentifier + " to launch");
                    description.wait(remainingTimeout);
                    long currentTime = System.currentTimeMillis();
                    long diff = currentTime - baseTime;
                    remainingTimeout -= diff;
                    Log.debug(TAG, "diff=" + diff + ", remaining timeout=" + remainingTimeout);
                    baseTime = currentTime;
                }

                // On timeout the launch timer is dropped and a timeout counter is recorded before
                // throwing.
                if (!this.registeredServices.containsKey(serviceIdentifier)) {
                    Log.metric(metricEventHolder, "SERVICE_LAUNCH_TIME_" + serviceIdentifier,
                            Log.LogHandler.Metrics.REMOVE_TIMER, 0);
                    Log.metric(metricEventHolder, "SERVICE_LAUNCH_TIMED_OUT_" + serviceIdentifier,
                            Log.LogHandler.Metrics.COUNTER, 1);
                    Log.error(TAG, serviceIdentifier + " timed out trying to launch.");
                    throw new TTransportException(serviceIdentifier + " timed out trying to launch.");
                }

                Log.metric(metricEventHolder, "SERVICE_LAUNCH_TIME_" + serviceIdentifier,
                        Log.LogHandler.Metrics.STOP_TIMER, 0);
                Log.debug(TAG, serviceIdentifier + " successfully launched, continuing");
            } finally {
                Log.metric(metricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0);

                synchronized (this.launchingServices) {
                    this.launchingServices.remove(serviceIdentifier);
                }
            }
        }
        Log.debug(TAG, "Service " + serviceIdentifier + " has launched, continuing to process connection");
    }

    public DiscoveryStore getDiscoveryStore() {
        return this.discoveryStore;
    }

    public CachedServiceUpdates getCachedServiceUpdates() {
        return this.announcementCache;
    }

    public void sleep() {
        // Stops discovery with true; wakeUp restarts it through startDiscovery.
        discoveryManager.stop(true);
    }

    public void wakeUp() {
        startDiscovery();
    }

    public void startDiscovery() {
        Log.debug(TAG, "start discovery");
        discoveryManager.start();
    }

    public void stopDiscovery() {
        Log.debug(TAG, "stop discovery");
        discoveryManager.stop(false);
    }

    /**
     * A null explorer list means a full search, where an IllegalStateException from one explorer
     * is only logged; for named explorers it becomes a TException.
     */
    public void searchAll(Description sd, List<String> explorerIds, final boolean isConnectionCheckless) throws TException {
        try {
            discoveryManager.startSearch(sd, explorerIds, isConnectionCheckless);
        } catch (IllegalStateException ise) {
            if (explorerIds == null) {
                Log.info(TAG, "Full search on SearchAll that ran into a problem on an individual explorer: " + ise.getMessage());
            } else {
                throw new TException("Search for all devices on explorers failed", ise);
            }
        }
    }

    /**
     * Synchronized with onServerStart and onServerStop, so nothing is announced while the server
     * is stopped.
     */
    public synchronized void reAnnounceDiscoveryRecords(boolean force) {
        Log.debug(TAG, "announce discovery records: started="+started+",force="+force);
        if (this.started) { // don't bother if we're not started...
            discoveryManager.reAnnounceDiscoveryRecords(force);
        }
    }

    /**
     * Verifies the connection with the given devices; failures are only logged.
     *
     * @param devices Devices to be verified
     */
    @Override
    public void verifyConnectivity(List<Device> devices) throws TException {
        // Catching Exception also swallows runtime failures, so the Thrift caller never sees a
        // verification error.
        try {
            discoveryManager.verifyConnectivity(devices);
        } catch (Exception e) {
            Log.error(TAG, "Exception in Connectivity Verifier", e);
        }
    }

    /**
     * Returns a map of all known DIAL app ids to the application id of the startable behind each.
     */
    @NotNull
    public synchronized Map<String, String> getInstalledDialPackages() {
        // A fresh HashMap, so callers can change the result without touching the DIAL table.
        Map<String, String> ret = new HashMap<String, String>();
        for (Entry<String, LazyStartable> entry : startableDialServices.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().getApplicationId());
        }
        return ret;
    }

    /**
     * Returns the startable for the given DIAL app id, or null if the id is empty or unknown.
     */
    @NotNull
    public synchronized LazyStartable getDialStartable(@Nullable String dialAppId) {
        if (StringUtil.isEmpty(dialAppId)) {
            return null;
        }

        return startableDialServices.get(dialAppId);
    }

    /**
     * The callback template leaves sid, security and every other field at their defaults;
     * getCallbackDescription fills them per callback.
     */
    private static void setUpRegistrarServiceDescription() {
        WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION = WhisperLinkUtil.getRegistrarServiceDescription();

        DEVICE_CB_SERVICE_DESCRIPTION = new Description();
        DEVICE_CB_SERVICE_DESCRIPTION.accessLevel = AccessLevel.HIDDEN.getValue();
        DEVICE_CB_SERVICE_DESCRIPTION.version = 1;
    }

    @Override
    protected synchronized <N, T extends TServiceClient> void invokeCallback(
            @NotNull Class<?> callbackInterface,
            @NotNull TServiceClientFactory<T> factory,
            @NotNull ConnectCompleteHandler<N> cch) {

        Set<DeviceCallback> callbacks = callbackConnectionCache.getDeviceCallbacks(callbackInterface);
        Log.debug(TAG, "Invoke callback, number of callbacks=" + callbacks.size());
        for (DeviceCallback cb : callbacks) {
            callbackConnectionCache.invokeCachedCallbackForDevice(cb, cch);
        }
    }

    /**
     * Same fan-out as invokeCallback, except each listener is first checked by
     * shallInvokeServiceRemovedCallback and skipped when the check fails.
     */
    private synchronized <N, T extends TServiceClient> void invokeCallbackWithReferenceCounting(@NotNull Class<?> callbackInterface,
                                                                                                @NotNull TServiceClientFactory<T> factory,
                                                                                                @NotNull ConnectCompleteHandler<N> cch,
                                                                                                String remoteDeviceUuid,
                                                                                                String sid) {
        for (DeviceCallback localCallback : callbackConnectionCache.getDeviceCallbacks(callbackInterface)) {
            if (!shallInvokeServiceRemovedCallback(localCallback, remoteDeviceUuid, sid)) {
                Log.debug(TAG, "Registrar callback skipped, callback=" + WhisperLinkUtil.getFormattedDeviceCallback(localCallback) + " for device :"+remoteDeviceUuid);
                continue;
            }
            callbackConnectionCache.invokeCachedCallbackForDevice(localCallback, cch);
        }
    }


    private static void setUpDACSupportedTransports() {
        DAC_SUPPORTED_TRANSPORTS.add("inet");
        DAC_SUPPORTED_TRANSPORTS.add("cloud");
    }

    /**
     * Sids starting with AIV_SERVICE_NAME trigger removal only once the device has no route over
     * the DAC transports; every other sid always triggers it. Example: a device that still has an
     * "inet" route gives false.
     */
    private boolean shallInvokeServiceRemovedCallback(DeviceCallback callback, String remoteDeviceUuid, String sid) {

        if (isAIVService(sid)) {
            return isDeviceLostOnAllTransports(remoteDeviceUuid, DAC_SUPPORTED_TRANSPORTS);
        }
        return true;
    }
    boolean isAIVService(@NotNull String sid) {
        return sid.startsWith(AIV_SERVICE_NAME);
    }

    /**
     * A failed lookup or an unknown device counts as lost, as does a device with no routes. Any
     * single route whose transport id is in the given set means the device is still reachable.
     */
    boolean isDeviceLostOnAllTransports(String remoteDeviceUuid, Set<String> supportedTransports) {
        Device remoteDevice = null;
        try {
            remoteDevice = discoveryManager.getDevice(remoteDeviceUuid);

        } catch (TException e) {
            Log.warning(TAG, "Exception when attempting to get the latest device and invoke hacked callback :" + e.getMessage());
        }
        if (remoteDevice == null || remoteDevice.getRoutesSize() == 0) {
            return true;
        }
        for (String transportId : remoteDevice.getRoutes().keySet()) {
            if (supportedTransports.contains(transportId)) {
                return false;
            }
        }
        return true;
    }
}
