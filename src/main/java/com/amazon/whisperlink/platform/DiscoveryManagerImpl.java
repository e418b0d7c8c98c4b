/*
 * Connects app discovery listeners to the core endpoint-discovery service. addListener turns a
 * Filter into a string map, records it per listener and asynchronously registers it with core.
 * Core then calls back through ServiceDiscoveryCB, hosted on a WPServer callback handler, into
 * servicesUpdate and refreshComplete, which reach every listener whose stored filter map equals
 * the callback's map. Timed-search filters are tracked in refreshList and listenerStateMap, both
 * guarded by the refreshList monitor, so a timed listener gets refreshComplete once and no further
 * updates until refresh is called. Endpoints of services needing authenticated encryption are kept
 * only when AuthDaemonInternal holds key data for their device.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.impl.DeviceInfoImpl;
import com.amazon.whisperlink.impl.ExtendedInfoImpl;
import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.security.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.WPNotReadyException;
import com.amazon.whisperplay.discovery.DeviceInfo;
import com.amazon.whisperplay.discovery.DiscoveryManager;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.FilterKey;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.thrift.TException;

public class DiscoveryManagerImpl implements DiscoveryManager {
    private static final String TAG = "DiscoveryManagerImpl";

    /**
     * Identifies the core service with sid "amzn.endpoint". getDiscoveryConnection opens each
     * EndpointDiscovery connection with it, so every filter add, remove and refresh goes to this
     * service.
     */
    private static Description ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION =
            new Description("amzn.endpoint", null,
                    3, 0, 0,
                    (short) 1);

    /**
     * Cached after the first successful registrar lookup. It stays null while no local service
     * with sid "amzn.auth.in" is found, so every later call retries the lookup.
     */
    private Description mAuthDaemonInternalDescription = null;

    /**
     * Thread count given to createDefaultServer for the callback server that receives core's
     * discovery callbacks.
     */
    private static final int DEFAULT_MAX_THREADS = 10;
    /**
     * Upper bound on start attempts in startCallbackHandler. After this many failures the handler
     * is left stopped and no error reaches the caller.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Maps each listener to its converted filter. Several listeners may hold equal maps, and
     * reverseLookUp finds them by value. Compound check-and-update steps lock on this map itself,
     * separately from the refreshList lock.
     */
    private ConcurrentMap<DiscoveryListener, Map<String, String>> listenerToFilterMap =
            new ConcurrentHashMap<DiscoveryListener, Map<String, String>>();

    private final WhisperPlayImpl whisperPlayImpl;
    private WPServer callbackHandler;
    private ServiceDiscoveryCB serviceDiscoveryCB;

    /**
     * Holds one entry per pending timed refresh. The same listener can appear more than once, once
     * from addListener and once from each refresh.
     */
    @Concurrency.GuardedBy("refreshList")
    private List<RefreshListener> refreshList = new ArrayList<RefreshListener>();
    /**
     * Holds the ListenerState of each live listener. Every read and write goes under the
     * refreshList lock, so the state stays consistent with refreshList.
     */
    @Concurrency.GuardedBy("refreshList")
    private ConcurrentMap<DiscoveryListener, ListenerState> listenerStateMap =
            new ConcurrentHashMap<DiscoveryManager.DiscoveryListener, DiscoveryManagerImpl.ListenerState>();


    DiscoveryManagerImpl(WhisperPlayImpl wpImpl) {
        whisperPlayImpl = wpImpl;
    }

    /**
     * If WhisperPlay is already ready, the existing handler is kept and readiness is signalled at
     * once. Otherwise a new handler is built and started, and this method does not call
     * onServiceDiscoveryReady itself.
     */
    synchronized void onPlatformReady() {

        Log.debug(TAG, "onPlatformReady");
        if(whisperPlayImpl.isReady()) {
            // keep using the existing callback handler
            Log.debug(TAG, "onPlatformReady: wp was ready");
            whisperPlayImpl.onServiceDiscoveryReady();
            return;
        }

        Log.debug(TAG, "onPlatformReady: create and start up callback handler");
        // To receive callbacks the callback handler must be created and started.
        createCallbackHandler();
        startCallbackHandler();
    }

    /**
     * Drops all local listener bookkeeping without asking core to remove any filter, unlike
     * shutDown. The two locks are taken one after the other, never nested.
     */
    synchronized void onPlatformNotReady() {

        Log.debug(TAG, "onPlatformNotReady");
        if (callbackHandler!=null) {
            callbackHandler.dispose();
        }
        synchronized(refreshList) {
            listenerStateMap.clear();
            refreshList.clear();
        }
        synchronized (listenerToFilterMap) {
            listenerToFilterMap.clear();
        }

    }

    /**
     * Forwards the callback server's start notice so WhisperPlayImpl can mark service discovery
     * ready.
     */
    protected void onCBStart() {
        whisperPlayImpl.onServiceDiscoveryReady();
    }

    /**
     * Removes all discovery listeners and stops the callback handler.
     */
    synchronized void shutDown() {
        // Listeners are removed first because that removal sends serviceDiscoveryCB's registered
        // callback to core to identify which filters to drop.
        removeAllDiscoveryListeners();
        stopCallbackHandler();
    }

    /**
     * Creates the callback handler server.
     */
    private synchronized void createCallbackHandler() {
        // The processor is created once and reused across platform-ready cycles, while a new
        // server wrapping it is built on every call.
        if (serviceDiscoveryCB == null) {
            serviceDiscoveryCB = new ServiceDiscoveryCB(this);
        }
        callbackHandler = WhisperLinkUtil.createDefaultServer("DiscoveryManagerImpl", new WPProcessor[] {serviceDiscoveryCB},
                DEFAULT_MAX_THREADS);
    }

    /**
     * Start serving callbackHandler
     */
    private synchronized void startCallbackHandler() {
        int numAttempts = 0;
        boolean success = false;

        // An already-serving handler is left untouched. Otherwise each failed start stops the
        // server before retrying. For example, three TExceptions give attempts 0, 1 and 2, then
        // the loop ends silently.
        if (!callbackHandler.isServing()) {
            while(numAttempts < MAX_ATTEMPTS && !success) {
                try {
                    callbackHandler.start();
                    success = true;
                } catch (TException e) {
                    Log.error(TAG, "startCallbackHandler() failed attempt=" + numAttempts , e);
                    // if server fails to start then clean up
                    callbackHandler.stop();
                    numAttempts++;
                }
            }
        }
    }

    /**
     * Stop serving callbackHandler
     */
    private synchronized void stopCallbackHandler() {
        // The null check covers shutDown running before any handler was created.
        if (callbackHandler!=null) {
            callbackHandler.stop();
        }
    }


    /**
     * Clears the timed-refresh state first. Then, under the map lock, it removes each listener's
     * filter from core synchronously over one shared connection, whereas removeListener posts its
     * removal asynchronously.
     */
    private void removeAllDiscoveryListeners() {
        synchronized(refreshList) {
            listenerStateMap.clear();
            refreshList.clear();
        }

        synchronized (listenerToFilterMap) {
            if (listenerToFilterMap.isEmpty()) {
                return;
            }

            Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = null;
            try {
                connection = getDiscoveryConnection();

                // Sends one removal per listener, so a filter shared by two listeners is sent
                // twice. A failure for one listener is logged and the loop goes on.
                for (DiscoveryListener listener : listenerToFilterMap.keySet()) {
                    try {
                        connection.getClient().removeServiceFilter(
                                listenerToFilterMap.get(listener), serviceDiscoveryCB.getRegisteredCallback());
                        Log.debug(TAG, String.format("removeAllDiscoveryListeners: removed listener %s, callback:%s"
                                , listener, serviceDiscoveryCB.getRegisteredCallback()));
                    } catch (TException e) {
                        //we'll log and continue removing other listeners.
                        Log.error(TAG, "Exception when removing service filter:", e);
                    }
                }
            } catch (TException e) {
                Log.error(TAG, "Exception when getting registrar connection:", e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
            // Runs whether or not core accepted the removals, so local state is always emptied
            // even when the connection could not be opened.
            listenerToFilterMap.clear();
        }
    }

    //==================================================== whisperplay.discoveryManager

    @Override
    public List<DeviceInfo> getDeviceInfos() {
        // Works synchronously on the caller's thread. Each device missing a serial costs a
        // separate AuthDaemonInternal connection. If that lookup fails, the device is still
        // returned with its serial unset.
        List<DeviceInfo> result = new ArrayList<DeviceInfo>();
        List<DeviceServices> deviceServicesList = getDevicesAndAllExplorerRoutes();

        for (DeviceServices deviceServices : deviceServicesList) {
            DeviceInfoImpl deviceInfo = new DeviceInfoImpl(deviceServices);

            // Lets visit core to see if it has a device serial number it can give us.
            if (StringUtil.isEmpty(deviceInfo.getTCommDeviceSerial())) {
                Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> authConnect = null;
                try {
                    authConnect = getAuthDaemonInternalConnection();
                    AuthDaemonInternal.Iface authClient = authConnect.connect();
                    deviceInfo.setTCommDeviceSerial(
                            authClient.getDeviceSerialNumberWithoutForceUpdateFor(
                                    deviceServices.getDevice().getUuid())
                            );
                } catch (TException te) {
                    Log.error(TAG, "Failure when communicating with AuthDaemonInternal service in core", te);
                } finally {
                    if(authConnect != null) {
                        authConnect.close();
                    }
                }
            }

            result.add(deviceInfo);
        }

        return result;
    }


    /**
     * Returns an empty list when the registrar call fails, so callers cannot tell a failure from a
     * network with no devices.
     */
    private List<DeviceServices> getDevicesAndAllExplorerRoutes() {
        Connection<Registrar.Iface, Registrar.Client> regConn = null;

        try {
            regConn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = regConn.connect();
            return registrar.getDevicesAndAllExplorerRoutes();
        } catch (TException e) {
            Log.error(TAG, "Cannot obtain devices from Registrar", e);
        } finally {
            if(regConn != null) {
                regConn.close();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public void addListener(@NotNull DiscoveryListener listener, @NotNull Filter filter) throws WPNotReadyException {
        // The readiness check comes first, so a null listener on a platform that is not ready
        // yields WPNotReadyException rather than IllegalArgumentException.
        whisperPlayImpl.checkWPReady();

        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null.");
        }

        if(listenerToFilterMap.containsKey(listener)) {
            throw new IllegalArgumentException("Listener is already added.");
        }

        Map<String, String> convertedFilter = getConvertedFilter(filter);

        // A timed search starts as REFRESH_STARTED and gets a refreshList entry, so core's first
        // refreshComplete for its filter ends it. A continuous filter gets no entry.
        ListenerState state = getListenerState(convertedFilter);

        synchronized(refreshList) {
            listenerStateMap.put(listener, state);
            if(ListenerState.REFRESH_CONTINUOUSLY != state) {
                refreshList.add(new RefreshListener(convertedFilter, listener));
            }
        }

        synchronized (listenerToFilterMap) {
            listenerToFilterMap.putIfAbsent(listener, convertedFilter);
            Log.debug(TAG, String.format("added listener %s for %s", listener, convertedFilter));

            // calling core to add the filter
            addOrRemoveServiceFilterAsync(convertedFilter, true);
        }
    }

    /**
     * FilterMatcher decides whether the converted filter describes a fixed-duration search;
     * anything else is treated as continuous.
     */
    private ListenerState getListenerState(
            Map<String, String> convertedFilter) {
        FilterMatcher filterMatcher = new FilterMatcher(convertedFilter);
        return filterMatcher.isTimedSearch() ? ListenerState.REFRESH_STARTED : ListenerState.REFRESH_CONTINUOUSLY;
    }

    @Override
    public void removeListener(@NotNull DiscoveryListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        synchronized(refreshList) {
            Iterator<RefreshListener> iter = refreshList.iterator();
            while (iter.hasNext()) {
                if (iter.next().listener == listener) {
                    iter.remove();
                }
            }
            listenerStateMap.remove(listener);
        }

        try {
            synchronized (listenerToFilterMap) {

                Map<String, String> convertedFilter = listenerToFilterMap.remove(listener);
                Log.debug(TAG, String.format("removed listener %s for %s", listener, convertedFilter));

                // Core is told only when no remaining listener holds an equal map. For example,
                // with A and B both on {k=v}, removing A sends nothing and removing B then sends
                // the removal. An unknown listener yields null, so nothing is sent.
                if (convertedFilter != null && reverseLookUp(convertedFilter).isEmpty()) {
                    // remove the filter - only if there are no additional listeners for the same filter
                    // calling core to remove the filter
                    addOrRemoveServiceFilterAsync(convertedFilter, false);
                }
            }
        } catch (final Exception e) {
            Log.error(TAG, "Error removing discovery listener", e);
        }
    }

    @Override
    public void refresh(@NotNull final DiscoveryListener listener) throws WPNotReadyException {
        whisperPlayImpl.checkWPReady();

        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        // Read without the map lock; ConcurrentHashMap makes the single get safe, but a concurrent
        // removeListener may land just after it.
        final Map<String, String> convertedFilter = listenerToFilterMap.get(listener);

        if (convertedFilter == null) {
            Log.warning(TAG, String.format("There is no filter set for listener %s", listener));
            return;
        }

        // Proceeds only when the listener's state is REFRESH_COMPLETE or absent. A running timed
        // search and continuous filters are skipped without error.
        if(!canRefreshListener(listener)) {
            return;
        }

        // The core call runs on a WhisperLink worker thread, so refresh returns before core has
        // answered.
        ThreadUtils.postToWPThread(TAG + "_refresh", new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, String.format("refresh listener %s, with filter %s", listener, convertedFilter));
                Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = null;
                // The listener waits for the refresh before core is asked, because core sends the
                // refreshed snapshot before it answers; it is set back if core refuses.
                RefreshListener refreshListener = new RefreshListener(convertedFilter, listener);
                synchronized(refreshList) {
                    refreshList.add(refreshListener);
                    listenerStateMap.put(listener, ListenerState.REFRESH_STARTED);
                }
                // Stays false both when the call throws and when core answers false, so either
                // case restores the listener's state.
                boolean refreshed = false;
                try {
                    connection = getDiscoveryConnection();
                    // refresh call to core
                    refreshed = connection.getClient().refresh(convertedFilter, serviceDiscoveryCB.getRegisteredCallback());
                } catch (TException e) {
                    Log.error(TAG, "Exception when adding service filter:", e);
                } finally {
                    if (!refreshed) {
                        synchronized(refreshList) {
                            // RefreshListener does not override equals, so remove drops exactly
                            // the instance added above. replace changes the state only if it is
                            // still REFRESH_STARTED, which leaves a completion that already
                            // arrived, or a removal, in place.
                            refreshList.remove(refreshListener);
                            listenerStateMap.replace(listener, ListenerState.REFRESH_STARTED, ListenerState.REFRESH_COMPLETE);
                        }
                    }
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /**
     * These three diff helpers only delegate to ServiceEndpointDiff and use no instance state, so
     * they work before the platform is ready.
     */
    @Override
    public List<ServiceEndpoint> addedEndpoints(List<ServiceEndpoint> oldSnapshot,
                                                List<ServiceEndpoint> newSnapshot) {
        return ServiceEndpointDiff.addedEndpoints(oldSnapshot, newSnapshot);
    }

    @Override
    public List<ServiceEndpoint> removedEndpoints(List<ServiceEndpoint> oldSnapshot,
                                                  List<ServiceEndpoint> newSnapshot) {
        return ServiceEndpointDiff.removedEndpoints(oldSnapshot, newSnapshot);
    }

    @Override
    public List<ServiceEndpoint> changedEndpoints(List<ServiceEndpoint> oldSnapshot,
                                                  List<ServiceEndpoint> newSnapshot, String... extendedInfoKeys) {
        return ServiceEndpointDiff.changedEndpoints(oldSnapshot, newSnapshot, extendedInfoKeys);
    }

    /**
     * The state is read under the lock, but the decision is made after releasing it, so it
     * reflects a snapshot.
     */
    private boolean canRefreshListener(DiscoveryListener listener) {

        ListenerState state;
        synchronized(refreshList) {
            state = listenerStateMap.get(listener);
        }

        if (ListenerState.REFRESH_STARTED == state) {
            Log.warning(TAG, String.format("Refresh is ongoing, skipping refresh", listener));
            return false;
        }

        if(ListenerState.REFRESH_CONTINUOUSLY == state) {
            Log.debug(TAG, String.format("This is an ongoing filter, skipping refresh",listener));
            return false;
        }
        return true;
    }


    //==================================================== callback handlers

    protected void refreshComplete(Map<String, String> convertedFilter) throws TException {
        // Picks entries whose filter map is equal and whose listener is still REFRESH_STARTED,
        // marks them REFRESH_COMPLETE and unlinks them. For example, if A (timed) and B
        // (continuous) share a filter, only A is notified. Entries whose listener is in another
        // state stay in the list.
        List<DiscoveryListener> refreshCompleteListeners = new ArrayList<DiscoveryListener>();

        //DiscoveryListener.refreshComplete can take time,
        //so collect the listeners of this filter and drop them from the refresh list before notifying them.

        synchronized(refreshList) {
            Iterator<RefreshListener> iter = refreshList.iterator();
            while(iter.hasNext()) {
                RefreshListener refreshListener = iter.next();

                if (refreshListener.convertedFilter.equals(convertedFilter) &&
                        ListenerState.REFRESH_STARTED == listenerStateMap.get(refreshListener.listener)) {
                    listenerStateMap.put(refreshListener.listener, ListenerState.REFRESH_COMPLETE);
                    refreshCompleteListeners.add(refreshListener.listener);
                    iter.remove();
                }
            }
        }

        // Listeners are notified after the lock is released, so a listener may call removeListener
        // or refresh from inside refreshComplete without blocking on it.
        for(DiscoveryListener listener : refreshCompleteListeners) {
            listener.refreshComplete();
        }
    }

    /**
     * Use {@link ThreadUtils} to add/remove service filter. The action will
     * be executed asynchronously with the threads managed by the
     * {@link ThreadUtils#postToWPThread(String, Runnable)},
     * thus the {@link DiscoveryManagerImpl#addOrRemoveServiceFilterAsync(Map, boolean)} will
     * not block.
     *
     * @param convertedFilter
     *            The filter to add/remove.
     * @param add
     *            If true adds the filter, else removes.
     */
    private void addOrRemoveServiceFilterAsync(final Map<String, String> convertedFilter, final boolean add) {
        // A null filter posts nothing.
        if (convertedFilter == null) {
            return;
        }
        // Each posted task opens, uses and closes its own discovery connection. A failed add or
        // remove is only logged, and the listener maps keep their changes.
        ThreadUtils.postToWPThread(TAG + "_svcFilt", new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, String.format("addOrRemoveServiceFilterAsync: %s", convertedFilter));
                Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = null;
                try {
                    connection = getDiscoveryConnection();
                    if (add) {
                        Log.info(TAG, String.format("sdk addFilter for %s", convertedFilter));
                        connection.getClient().addServiceFilter(convertedFilter, serviceDiscoveryCB.getRegisteredCallback());
                    } else {
                        Log.info(TAG, String.format("sdk removeFilter for %s", convertedFilter));
                        connection.getClient().removeServiceFilter(convertedFilter, serviceDiscoveryCB.getRegisteredCallback());
                    }
                } catch (TException e) {
                    Log.error(TAG, "Exception when adding service filter:", e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /**
     * The map is keyed by each FilterKey's name, with its values turned to one string by that key.
     * Callbacks are routed by equality of this map, so Filters yielding the same names and strings
     * share one registration in core. An empty filter yields an empty map.
     */
    private Map<String, String> getConvertedFilter(@NotNull Filter filter) {
        Map<String, String> convertedFilter = new HashMap<String, String>();
        for (Map.Entry<FilterKey, Iterable> entry : filter.getFilterMap().entrySet()) {
            convertedFilter.put(entry.getKey().getName(), entry.getKey().valueToString(entry.getValue()));
        }
        Log.debug(TAG, String.format("getConvertedFilter returning: %s", convertedFilter));
        return convertedFilter;
    }

    /**
     * Compares whole maps with equals and returns a new list, empty when no listener matches. It
     * takes no lock, so it relies on the ConcurrentHashMap iterator, which never throws on
     * concurrent change but may miss it.
     */
    private List<DiscoveryListener> reverseLookUp(Map<String, String> filter) {
        List<DiscoveryListener> listenerList = new ArrayList<DiscoveryListener>();
        for (Map.Entry<DiscoveryListener, Map<String, String>> entry : listenerToFilterMap.entrySet()) {
            if (entry.getValue().equals(filter)) {
                listenerList.add(entry.getKey());
            }
        }
        Log.debug(TAG, String.format("reverseLookUp returning: %s",listenerList));
        return listenerList;
    }

    /**
     * Called for core's service updates. Every listener whose filter matches gets the update
     * unless its timed search has completed. A listener with no state entry still receives
     * updates.
     */
    protected void servicesUpdate(Map<String, String> convertedFilter, List<ServiceEndpointData> serviceEndpointList)
            throws TException {
        List<DiscoveryListener> listenerList = reverseLookUp(convertedFilter);
        if (listenerList == null || listenerList.isEmpty()) {
            // Cannot find the listener for the filter.
            Log.warning(TAG, String.format("servicesUpdated do not find the discovery listener for the corresponding filter: %s",
                        convertedFilter));
            return;
        }

        for (DiscoveryListener listener : listenerList) {
            if(ListenerState.REFRESH_COMPLETE == listenerStateMap.get(listener)) {
                //if the filter has only refresh once, do not update.
                Log.debug(TAG, String.format("Skipped servicesUpdate for refresh complete listener: %s",listener));
            } else {
                // The snapshot is rebuilt for every listener, so each gets its own list and the
                // AuthDaemonInternal lookups repeat per listener.
                updateListener(listener, getServiceEndpointsSnapshot(serviceEndpointList));
            }
        }
    }

    private void updateListener(@NotNull DiscoveryListener listener, @NotNull List<ServiceEndpoint> serviceEndpointsSnapshot) {
        listener.servicesAvailable(serviceEndpointsSnapshot);
    }

    /**
     * Services not needing authenticated encryption pass straight through. For the others, an
     * AuthDaemonInternal connection is opened per endpoint, and the endpoint is dropped when the
     * device has no key data or when any call throws. The remaining endpoints are still processed.
     */
    private List<ServiceEndpoint> getServiceEndpointsSnapshot(
            @NotNull List<ServiceEndpointData> serviceEndpointList) {

        List<ServiceEndpoint> serviceEndpointsSnapshot = new ArrayList<ServiceEndpoint>();

        for (ServiceEndpointData serviceEndpointData : serviceEndpointList) {
            if(WhisperLinkUtil.serviceRequiresAuthenticatedEncryption(serviceEndpointData.getServiceDescription())) {
                // do lookup from AuthDaemonInternal
                Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> authConnect = null;
                AuthDaemonInternal.Iface authClient = null;
                try {
                    authConnect = getAuthDaemonInternalConnection();
                    authClient = authConnect.connect();
                    if (authClient.getKeyDataFor(serviceEndpointData.getDevice().getUuid()).isEmpty()) {
                        Log.warning(TAG, String.format("Ignoring service %s hosted on %s because no certificate",
                                serviceEndpointData.getServiceDescription().sid,
                                WhisperLinkUtil.getFormattedDeviceUuid(serviceEndpointData.getDevice())));
                    } else {
                        // It passes the requirement. Lets host the ServiceEndpointData
                        if (WhisperLinkUtil.getTcommDeviceSerial(serviceEndpointData.getDevice()) != null) {
                            serviceEndpointsSnapshot.add(createServiceEndpointFromServiceEndpointData(serviceEndpointData));
                        } else {
                            // There is no device serial. Lets visit core to get the value and an additional field
                            Map<String, String> cachedData =  new HashMap<String, String>();
                            cachedData.put("tcommDeviceSerial",
                                    authClient.getDeviceSerialNumberFor(serviceEndpointData.getDevice().getUuid()));

                            cachedData.put("deviceAmazonType",
                                    authClient.getDeviceTypeFor(serviceEndpointData.getDevice().getUuid()));

                            // Add to serviceEndpointsSnapshot
                            serviceEndpointsSnapshot.add(createServiceEndpointFromServiceEndpointDataWithExtendedInfo(
                                    serviceEndpointData, cachedData));
                        }
                    }
                } catch (TException te) {
                    Log.error(TAG, "Failure when communicating with AuthDaemonInternal service in core", te);
                } finally {
                    if(authConnect != null) {
                        authConnect.close();
                    }
                }
            } else {
                serviceEndpointsSnapshot.add(createServiceEndpointFromServiceEndpointData(serviceEndpointData));
            }
        }
        return serviceEndpointsSnapshot;
    }

    /**
     * Returns an unconnected Connection to the local device; callers must call connect and later
     * close it. A TException is thrown when the description cannot be found.
     */
    Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> getAuthDaemonInternalConnection() throws TException {
        if(mAuthDaemonInternalDescription == null) {
            mAuthDaemonInternalDescription = getAuthDaemonInternalDescription();
        }

        if(mAuthDaemonInternalDescription != null) {
            return new Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client>(
                    WhisperLinkUtil.getLocalDevice(false), mAuthDaemonInternalDescription,
                    new AuthDaemonInternal.Client.Factory());
        }
        throw new TException("Unable to get AuthDaemonInternal description from registrar.");
    }

    /**
     * Returns the first service registered on the local device with sid "amzn.auth.in", or null if
     * there is none or the list is null. Registrar failures are rethrown with the cause attached.
     */
    private Description getAuthDaemonInternalDescription() throws TException {
        Connection<Registrar.Iface, Registrar.Client> rConn = null;

        try {
            rConn = WhisperLinkUtil.getRegistrarConnection();

            Registrar.Iface registrar = rConn.getClient();
            List<Description> descriptionList = registrar.getServicesByDevice(WhisperLinkUtil.getLocalDevice(false));

            if(descriptionList != null) {
                for(Description description : descriptionList) {
                    if("amzn.auth.in".equals(description.getSid())) {
                        return description;
                    }
                }
            }
        } catch (TException e) {
            throw new TException("Failed to connect to registrar to get AuthDaemonInternal description.", e);
        } finally {
            if(rConn != null) {
                rConn.close();
            }
        }
        return null;
    }

    /**
     * Mutates and returns the given builder, skipping null or empty keys and null values. For
     * example, {tcommDeviceSerial=null, deviceAmazonType=x} adds only deviceAmazonType.
     */
    private ServiceEndpointImpl.Builder addServiceEndpointExtendedInfo(
            @NotNull ServiceEndpointImpl.Builder endpointBuilder, Map<String, String> extendedInfo) {

        if(extendedInfo == null) {
            return endpointBuilder;
        }

        for (String extendedInfoKey : extendedInfo.keySet()) {
            if (extendedInfoKey == null || extendedInfoKey.isEmpty()) {
                continue;
            }
            String extendedInfoValue = extendedInfo.get(extendedInfoKey);
            if (extendedInfoValue != null) {
                endpointBuilder.extendedInfo(extendedInfoKey, extendedInfoValue);
            }
        }
        return endpointBuilder;
    }

    private ServiceEndpoint createServiceEndpointFromServiceEndpointData(ServiceEndpointData serviceEndpointData) {
        return createServiceEndpointFromServiceEndpointDataWithExtendedInfo(serviceEndpointData, null);
    }

    /**
     * Channel ids are always attached. IPv4Address is added only when both the channel list and
     * the device's routes contain "inet". The caller's extra info is applied last.
     */
    private ServiceEndpoint createServiceEndpointFromServiceEndpointDataWithExtendedInfo(
            ServiceEndpointData serviceEndpointData, Map<String, String> extendedInfo ) {
        ServiceEndpointImpl.Builder endpointBuilder = new ServiceEndpointImpl.Builder();
        endpointBuilder.fromDevice(serviceEndpointData.getDevice());
        endpointBuilder.fromDescription(serviceEndpointData.getServiceDescription());
        List<String> channelIds = serviceEndpointData.getChannelIds();
        endpointBuilder.extendedInfo(ExtendedInfoImpl.DISCOVERED_CHANNEL_IDS, channelIds);
        // Add an inet address
        if (channelIds.contains("inet")) {
            Map<String,Route> routes = serviceEndpointData.getDevice().getRoutes();
            if (routes.containsKey("inet")) {
                endpointBuilder.extendedInfo("IPv4Address", routes.get("inet").getIpv4());
            }
        }

        addServiceEndpointExtendedInfo(endpointBuilder, extendedInfo);

        return endpointBuilder.build();
    }

    /**
     * Opens a new connection on every call and connects it before returning. Each caller closes it
     * in a finally block.
     */
    Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> getDiscoveryConnection() throws TException {
        Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = new Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client>(ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION, new EndpointDiscovery.Client.Factory());
        connection.connect();
        return connection;
    }

    /**
     * addListener sets REFRESH_STARTED or REFRESH_CONTINUOUSLY. refreshComplete moves STARTED to
     * COMPLETE, refresh moves it back to STARTED, and a failed refresh call reverts it to
     * COMPLETE. servicesUpdate suppresses only REFRESH_COMPLETE.
     */
    enum ListenerState {
        //this indicates that this is a fixed timed search
        REFRESH_STARTED,

        //this indicates that this was a fixed timed search, but it completed
        REFRESH_COMPLETE,

        //this indicates that this is not a fixed timed search
        REFRESH_CONTINUOUSLY
    }
    /**
     * Pairs a listener with the filter map it is waiting on. Without an equals override, list
     * removal compares by identity, so each refresh can add and remove its own instance
     * independently.
     */
    private static class RefreshListener {
        Map<String, String> convertedFilter;
        DiscoveryListener listener;

        public RefreshListener(Map<String, String> convertedFilter,
                DiscoveryListener listener) {
            super();
            this.convertedFilter = convertedFilter;
            this.listener = listener;
        }
    }
}
