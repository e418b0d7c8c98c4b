/*
 * Tracks remote service filters, each with its registered DeviceCallbacks and the last snapshot of
 * matching service endpoints, and pushes each updated snapshot to those callbacks over connections
 * held by the CallbackConnectionCache. addServiceFilter and refresh start registrar searches,
 * build a snapshot from the DiscoveryManager2 device list and deliver it, while onDiscoveryMerged
 * rebuilds every filter's snapshot from merge results. Timed searches record their explorer ids in
 * refreshExplorerIds and queue a RefreshCallback. That callback gets refreshComplete once
 * searchComplete has removed all its ids or the timeout task completes everything. Where locks
 * nest, the network lock comes first, then filterRegistry, and refreshExplorerIds comes last.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.ServiceDiscoveryCb;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.TransportUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * <p>Implementation of the EndpointDiscovery interface for application
 * to receive callbacks on devices matching a specified filter</p>
 * <p>It also provides an interface for applications to refresh
 * discovery on active transport</p>
 * <p/>
 * <p>
 * Exceptions:
 * </p>
 * <ul>
 * <li>IllegalArgumentException if filter or callback is null</li>
 * </ul>
 *
 * @see EndpointDiscovery
 */
public class EndpointDiscoveryService extends DefaultSystemService implements
        EndpointDiscovery.Iface {
    private final static String TAG = "EndpointDiscoveryService";
    /**
     * Static and shared by every instance; getSystemServiceDescription hands out this same object.
     */
    private static Description ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION = new Description(
            "amzn.endpoint", null, 3, 0, 0, (short) 1);
    /**
     * In milliseconds, so 60000 is one minute; setActiveTransportSearchTimeOut falls back to it
     * for non-positive input.
     */
    private final static int DEFAULT_SEARCH_TIMEOUT = 60000;
    /**
     * Used to start and cancel searches, to verify connectivity, and to reach DiscoveryManager2
     * for the current device list and the network lock.
     */
    private final RegistrarService registrarService;
    /**
     * Owns the connections to remote callbacks: one is added when a filter/callback pair is first
     * registered and removed once no filter refers to that callback.
     */
    private final CallbackConnectionCache callbackConnectionCache;
    /**
     * Maps each FilterMatcher to its callbacks and its last delivered snapshot; the object is also
     * the monitor for the registry, for localDevice and for snapshot rebuilds.
     */
    private DiscoveryFilterRegistry filterRegistry;
    @Concurrency.GuardedBy("refreshExplorerIds")
    private List<String> refreshExplorerIds = new ArrayList<String>();
    @Concurrency.GuardedBy("refreshExplorerIds")
    private List<RefreshCallback> refreshList = new ArrayList<RefreshCallback>();
    /**
     * Reference device for the same-account and same-household checks in matchFilter, which runs
     * while filterRegistry is held.
     */
    private Device localDevice;
    /**
     * At most one timer is live; scheduleSearchComplete cancels the previous one before creating
     * the next.
     */
    private Timer timer = null;
    /**
     * Static, so a timeout set through one instance applies to every instance.
     */
    private static int SEARCH_TIMEOUT = DEFAULT_SEARCH_TIMEOUT;

    /**
     * Client factory handed to the connection cache so it can build ServiceDiscoveryCb clients for
     * registered callbacks.
     */
    private static ServiceDiscoveryCb.Client.Factory ServiceDiscoveryCbClientFactory = new ServiceDiscoveryCb.Client.Factory();

    /**
     * Selects which remote method invokeServiceDiscoveryCallback calls on the callback connection.
     */
    private enum CallbackMethod {
        SERVICE_UPDATE, REFRESH_COMPLETE
    }

    /**
     * Starts with an empty filter registry; localDevice stays null until setLocalDevice is called.
     */
    EndpointDiscoveryService(RegistrarService registrarService,
                             CallbackConnectionCache callbackConnectionCache) {
        this.registrarService = registrarService;
        this.callbackConnectionCache = callbackConnectionCache;
        this.filterRegistry = new DiscoveryFilterRegistry();
    }

    /**
     * Written under filterRegistry because matchFilter reads it only from code paths that already
     * hold that lock.
     */
    protected void setLocalDevice(Device local) {
        synchronized (filterRegistry) {
            localDevice = local;
        }
    }

    @Override
    public TProcessor createProcessor() {
        // Incoming EndpointDiscovery calls are dispatched by this Thrift processor to the methods
        // of this instance.
        return new EndpointDiscovery.Processor<EndpointDiscovery.Iface>(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getProcessorImpl() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Description getSystemServiceDescription() {
        return ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<?>[] getCallbackInterfaces() {
        // Remote callbacks registered here are spoken to through the ServiceDiscoveryCb interface.
        return new Class<?>[]{ServiceDiscoveryCb.class};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addServiceFilter(Map<String, String> filter, DeviceCallback callback) {

        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null.");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null.");
        }

        // Lock on the shared network lock, then on the filterRegistry
        synchronized (registrarService.getDiscoveryManager().getDiscoveryManager2().getNetworkLock()) {
            synchronized (filterRegistry) {
                // Lookups and removals use a freshly built matcher, so they depend on
                // FilterMatcher equality and not on object identity.
                FilterMatcher filterMatcher = new FilterMatcher(filter);

                // A repeated registration of the same pair adds no second connection or registry
                // entry, but still restarts the searches and resends the snapshot below.
                boolean listenerNotExisting = !filterRegistry.getCallbacks(filterMatcher)
                        .contains(callback);
                if (listenerNotExisting) {
                    addCallbackConnection(callback);
                    filterRegistry.addFilter(filterMatcher, callback);
                }

                // The snapshot goes to every callback registered for this filter, not just the new
                // one, so existing listeners also receive a fresh full update.
                turnOnAnyAccountSearch(filterMatcher);
                turnOnTimedSearch(filterMatcher, callback);
                // The snapshot reflects only what DiscoveryManager2 holds now; devices found by
                // the searches just started arrive later through onDiscoveryMerged.
                processSnapshot(filterMatcher, getServiceEndpointSnapshot(filterMatcher));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeServiceFilter(@NotNull Map<String, String> filter, @NotNull DeviceCallback callback) {
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null.");
        }
        // The callback null check happens in the private overload, which is also used for removals
        // triggered by failed callback delivery.
        FilterMatcher filterMatcher = new FilterMatcher(filter);
        removeServiceFilter(filterMatcher, callback);
    }

    /**
     * This is for internal use only. This is to avoid Filter to Map & back to Filter operation to
     * remove a singleton filter.
     */
    private void removeServiceFilter(FilterMatcher filterMatcher, DeviceCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null.");
        }

        // The connection is dropped only when this callback is no longer registered under any
        // filter, so callbacks shared by several filters keep their connection.
        synchronized (filterRegistry) {
            filterRegistry.removeFilter(filterMatcher, callback);
            if (!filterRegistry.containsCallback(callback)) {
                removeCallbackConnection(callback);
            }
        }

        // Pending refresh notifications for the same pair are discarded, so no refreshComplete is
        // sent to a callback that has been removed.
        synchronized (refreshExplorerIds) {
            Iterator<RefreshCallback> iter = refreshList.iterator();
            while (iter.hasNext()) {
                RefreshCallback refreshCallback = iter.next();
                if (refreshCallback.filterMatcher.equals(filterMatcher)
                        && callback.equals(refreshCallback.callback)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean refresh(Map<String, String> filter, DeviceCallback callback) {
        Log.info(TAG, String.format("refresh: %s", filter));
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null.");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null.");
        }

        FilterMatcher filterMatcher = new FilterMatcher(filter);

        // Returns false without any locking for filters that are not timed searches, and likewise
        // below for a pair that was never registered.
        if (!filterMatcher.isTimedSearch()) {
            Log.debug(TAG, "Skip refresh. Not a timed search");
            return false;
        }

        // Lock on the shared network lock, then on the filterRegistry
        synchronized (registrarService.getDiscoveryManager().getDiscoveryManager2().getNetworkLock()) {
            synchronized (filterRegistry) {
                List<DeviceCallback> callbacks = filterRegistry.getCallbacks(filterMatcher);
                if (!callbacks.contains(callback)) {
                    Log.debug(TAG, "Skip refresh. Do not know the filter/callback");
                    return false;
                }
                // The stored snapshot is cleared and then replaced with current registrar data and
                // redelivered; turnOnTimedSearch queues the refreshComplete that ends the refresh.
                filterRegistry.clearSnapshot(filterMatcher);
                turnOnTimedSearch(filterMatcher, callback);

                // Update snapshot & callbacks with whatever is currently in registrar
                List<ServiceEndpointData> snapshot = getServiceEndpointSnapshot(filterMatcher);
                processSnapshot(filterMatcher, snapshot);
            }
        }
        // True means the refresh was started; its completion is reported to the callback later
        // through refreshComplete.
        return true;
    }

    private void addRefreshCallback(FilterMatcher filterMatcher, DeviceCallback callback,
                                    List<String> activeExplorerIds) {
        synchronized (refreshExplorerIds) {
            // RefreshCallback copies the id list, so each pending refresh tracks its explorers on
            // its own.
            refreshList.add(new RefreshCallback(filterMatcher, callback, activeExplorerIds));
        }
    }

    private boolean isSearchAllRequiredByAnyFilter() {
        return filterRegistry.isSearchAllRequiredByAnyFilter();
    }

    /**
     * Starts the passive search when any registered filter requires searching all accounts, not
     * only the given one; a filter that is active-search-only skips this step entirely.
     */
    private void turnOnAnyAccountSearch(FilterMatcher filterMatcher) {
        if (filterMatcher.isActiveSearchOnly()) {
            Log.debug(TAG, String.format("skip passive all account search: %s",
                    filterMatcher));
            return;
        }

        boolean searchAll = isSearchAllRequiredByAnyFilter();
        Log.debug(TAG, String.format("turnOnAnyAccountSearch, any account: %b", searchAll));
        if (searchAll) {
            final boolean finalSearchAll = searchAll;
            // The registrar call runs later on the WP thread, outside the network and registry
            // locks that addServiceFilter holds.
            ThreadUtils.postToWPThread("EndpointDiscoveryService_acctOn", new Runnable() {
                @Override
                public void run() {
                    try {
                        // finalSearchAll is always true at this point, so the last argument is
                        // false; turnOnTimedSearch fills the same slot with requiresSameAccount.
                        registrarService.searchAll(null, null, !finalSearchAll);
                    } catch (TException te) {
                        Log.error(TAG, "Exception in making specific searches", te);
                    }
                }
            });
        }
    }

    /**
     * Set the timeOut for the active transport searches
     *
     * @param timeOut timeout in milliseconds; a non-positive value restores the default
     */
    void setActiveTransportSearchTimeOut(int timeOut) {
        // For example, 0 or -5 sets 60000 ms, while 5000 sets five seconds for every instance.
        if (timeOut > 0) {
            SEARCH_TIMEOUT = timeOut;
        } else {
            SEARCH_TIMEOUT = DEFAULT_SEARCH_TIMEOUT;
        }
    }

    /**
     * Runs when the filter is timed or names active transports. Example: transports mapping to
     * explorer e1 add e1 to refreshExplorerIds and queue RefreshCallback{e1}, then start a search
     * on e1 and schedule the timer. A later searchComplete("e1") empties that callback's list and
     * sends refreshComplete.
     */
    private void turnOnTimedSearch(final FilterMatcher filterMatcher,
                                   final DeviceCallback callback) {
        final boolean isTimedSearch = filterMatcher.isTimedSearch();
        final List<String> activeTransports = filterMatcher.getActiveTransports();
        Log.debug(TAG, String.format("turn on timed search, filter: %s, " +
                        "isTimedSearch %b, activeTransports %s",
                filterMatcher, isTimedSearch, activeTransports));

        if (isTimedSearch || !activeTransports.isEmpty()) {

            // Tell registrar to search again on the WP thread
            final List<String> activeExplorerIds = new ArrayList<String>();
            // The explorer ids come from the filter's transport ids and are gathered on the
            // calling thread, before the task is posted.
            activeExplorerIds.addAll(TransportUtil.getExplorerIdsByTransportIds(activeTransports));
            ThreadUtils.postToWPThread("EndpointDiscoveryService_tmdOn", new Runnable() {
                @Override
                public void run() {
                    try {
                        // The explorer ids and the refresh callback are recorded just before the
                        // search starts, so a search that ended earlier (e.g. the any-account
                        // search) or ends at once cannot consume the ids before the callback waits
                        // for them.
                        synchronized (refreshExplorerIds) {
                            for (String explorerId : activeExplorerIds) {
                                if (!refreshExplorerIds.contains(explorerId)) {
                                    refreshExplorerIds.add(explorerId);
                                }
                            }
                        }
                        addRefreshCallback(filterMatcher, callback, activeExplorerIds);
                        // With no explorer ids, no specific search starts, but the timer is still
                        // scheduled, so the empty RefreshCallback is completed on timeout or by
                        // the next searchComplete.
                        if (!activeExplorerIds.isEmpty()) {
                            Log.debug(TAG, String.format("turn on timed active transport searches, " +
                                    "same account: %b, explorers: %s", filterMatcher.requiresSameAccount(),
                                    activeExplorerIds));
                            registrarService.searchAll(null, activeExplorerIds,
                                    filterMatcher.requiresSameAccount());
                        }
                        scheduleSearchComplete();
                    } catch (TException te) {
                        Log.error(TAG, "Exception in making specific searches", te);
                    }
                }
            });
        }
    }

    /**
     * Each new timed search restarts the full timeout for every pending refresh, because
     * cancelling the old timer also drops its pending task.
     */
    private void scheduleSearchComplete() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer("ServiceDiscoveryTimer");
        // SearchCompleteTask runs once, SEARCH_TIMEOUT milliseconds from now, on the new timer's
        // thread.
        timer.schedule(new SearchCompleteTask(), SEARCH_TIMEOUT);
        Log.debug(TAG, String.format("scheduled search complete, %d", SEARCH_TIMEOUT));
    }

    /**
     * A null explorerId completes every pending refresh. A non-null id is ignored unless it was
     * still pending, so repeated or unknown completions do nothing. Otherwise each RefreshCallback
     * drops that id, and those left with no ids are taken off the list and notified.
     */
    protected void searchComplete(String explorerId) {
        List<RefreshCallback> callbackList = new ArrayList<RefreshCallback>();
        synchronized (refreshExplorerIds) {
            // this is an individual search complete callback
            if (explorerId != null) {
                if (!refreshExplorerIds.remove(explorerId)) {
                    return;
                }
            }
            Log.debug(TAG, String.format("searchComplete with %s, refreshingExplorerIds is now: %s",
                    explorerId, refreshExplorerIds));
            Iterator<RefreshCallback> iter = refreshList.iterator();
            while (iter.hasNext()) {
                RefreshCallback refreshCallback = iter.next();
                if (explorerId == null) {
                    // A refresh queued with no explorer ids is also collected when any single
                    // explorer completes, because only emptiness is checked.
                    refreshCallback.activeExplorerIds.clear();
                } else {
                    refreshCallback.activeExplorerIds.remove(explorerId);
                }
                Log.debug(TAG, String.format("updated activeExplorerIds to %s for filter %s",
                        refreshCallback.activeExplorerIds, refreshCallback.filterMatcher));
                if (refreshCallback.activeExplorerIds.isEmpty()) {
                    callbackList.add(refreshCallback);
                    iter.remove();
                }
            }
        }
        // refreshComplete calls are made only after refreshExplorerIds is released, from the
        // collected list.
        for (RefreshCallback refreshCallback : callbackList) {
            invokeServiceDiscoveryCallback(refreshCallback.callback, refreshCallback.filterMatcher,
                    CallbackMethod.REFRESH_COMPLETE, null);
        }
    }

    /**
     * Removes and returns only the first entry whose device uuid matches, or null if none matches;
     * the immediate return keeps the index loop valid after the removal.
     */
    private static ServiceEndpointData remove(List<ServiceEndpointData> snapshot, String uuid) {
        int count = snapshot.size();
        for (int i = 0; i < count; i++) {
            if (uuid.equals(snapshot.get(i).getDevice().getUuid())) {
                return snapshot.remove(i);
            }
        }
        return null;
    }

    /**
     * For each registered filter, applies the merge results in order to a copy of the stored
     * snapshot. Lost services remove the device, found services add it if it matches, and changed
     * devices or routes re-match it. Callbacks run only when the filter's snapshot changed.
     */
    protected void onDiscoveryMerged(List<DiscoveryManager2.MergeResult> mergeResults) {

        synchronized (filterRegistry) {
            Set<FilterMatcher> filterSet = filterRegistry.getFilters();
            for (FilterMatcher filter : filterSet) {
                List<ServiceEndpointData> newSnapshot = new ArrayList<ServiceEndpointData>();
                newSnapshot.addAll(filterRegistry.getSnapshot(filter));
                List<ServiceEndpointData> lostAndFound = new ArrayList<ServiceEndpointData>();
                boolean changed = false;
                for (DiscoveryManager2.MergeResult result : mergeResults) {
                    // A lost service takes precedence, and continue skips the found and changed
                    // checks for that merge result.
                    if (result.getServicesLost().containsKey(filter.getServiceId())) {
                        // Counts as a change only if the device was actually in the snapshot.
                        changed |= (null != remove(newSnapshot, result.getDeviceServices().getDevice().getUuid()));
                        continue;
                    }
                    Description service = result.getServicesFound().get(filter.getServiceId());
                    if (service != null) {
                        MatchFilterResult matchFilterResult = matchFilter(filter, result.getDeviceServices().getDevice(),
                                result.getRoutesChanged(), false);
                        if (matchFilterResult.matched()) {
                            newSnapshot.add(new ServiceEndpointData(result.getDeviceServices().getDevice(), service,
                                    matchFilterResult.channelListForCallback));
                            changed = true;
                        }
                    } else if (result.isDeviceChanged() || !result.getRoutesChanged().isEmpty()
                            || result.getServicesChanged().containsKey(filter.getServiceId())) {
                        // check if the filtered service exists in the device
                        for (Description d : result.getDeviceServices().getServices()) {
                            if (d.getSid().equals(filter.getServiceId())) {
                                service = d;
                                break;
                            }
                        }
                        if (service != null) {
                            ServiceEndpointData oldData = remove(newSnapshot, result.getDeviceServices().getDevice().getUuid());
                            // Removing the old entry is a change even when the device no longer
                            // matches, so a device that stops matching drops out of the update.
                            changed |= (oldData != null);
                            MatchFilterResult matchFilterResult = matchFilter(filter, result.getDeviceServices().getDevice(),
                                    result.getRoutesChanged(), (oldData != null));
                            if (matchFilterResult.matched()) {
                                changed = true;
                                ServiceEndpointData newData = new ServiceEndpointData(result.getDeviceServices().getDevice(), service,
                                        matchFilterResult.channelListForCallback);
                                // Example: a device in the old snapshot routed on channels a and
                                // b, with routesChanged [a, b], has no unchanged channel, so
                                // callbacks first get a snapshot without it and then one with it.
                                // If only a changed, it is re-added in place.
                                // unchangedMatchingChannels is non-null here because oldData was
                                // passed as wasInOldSnapshot.
                                if (oldData != null
                                        && (matchFilterResult.unchangedMatchingChannels.isEmpty()
                                        || result.getServicesChanged().containsKey(filter.getServiceId()))) {
                                    lostAndFound.add(newData);
                                } else {
                                    newSnapshot.add(newData);
                                }
                            }
                        }
                    }
                }
                if (changed) {
                    if (!lostAndFound.isEmpty()) {
                        List<ServiceEndpointData> lostSnapshot = new ArrayList<ServiceEndpointData>();
                        lostSnapshot.addAll(newSnapshot);
                        // The snapshot without the re-found devices is stored and delivered first,
                        // then overwritten by the full one below.
                        processSnapshot(filter, lostSnapshot);
                        newSnapshot.addAll(lostAndFound);
                    }
                    processSnapshot(filter, newSnapshot);
                }
            }
        }
    }

    /**
     * A default instance means no match; only matchFilter sets the flag and lists, and matched()
     * reads matchingChannels only after the flag passes.
     */
    private static class MatchFilterResult {
        private boolean passesSameAccountAndSameHousehold = false;
        private List<String> channelListForCallback;
        private List<String> matchingChannels;
        private List<String> unchangedMatchingChannels;

        private boolean matched() {
            return passesSameAccountAndSameHousehold && !matchingChannels.isEmpty();
        }
    }

    /**
     * A filter that requires the same household is checked for household only, and any other
     * filter for same account. Example: filter channels [x, y, z] on a device routed on y and z
     * gives matchingChannels [y, z] and a callback list of [y, x, z]. With no filter channels, all
     * device routes match and the callback list stays empty.
     */
    private MatchFilterResult matchFilter(FilterMatcher filter, Device device,
                                          List<String> routesChanged, boolean wasInOldSnapshot) {

        if (filter.requiresSameHousehold()) {
            if (!filter.passesSameHousehold(device, localDevice)) {
                return new MatchFilterResult();
            }
        } else {
            if (!filter.passesSameAccount(device, localDevice)) {
                return new MatchFilterResult();
            }
        }

        List<String> channelListForCallback = filter.getChannelsAsList();
        List<String> matchingChannels;
        if (channelListForCallback.isEmpty()) {
            matchingChannels = new ArrayList<String>(device.getRoutes().keySet());
        } else {
            matchingChannels = new ArrayList<String>(channelListForCallback);
            // The loop walks backwards, so removing by index does not skip the following element.
            for (int idx = matchingChannels.size() - 1; idx >= 0; idx--) {
                if (!device.getRoutes().containsKey(matchingChannels.get(idx))) {
                    matchingChannels.remove(idx);
                }
            }
            // move the first routable channel to the front of the callback channel list
            if (channelListForCallback.size() > 1 && !matchingChannels.isEmpty()) {
                // Removal by object takes out the first occurrence, so the routable channel moves
                // to the front instead of appearing twice.
                channelListForCallback.remove(matchingChannels.get(0));
                channelListForCallback.add(0, matchingChannels.get(0));
            }
        }

        MatchFilterResult result = new MatchFilterResult();
        result.passesSameAccountAndSameHousehold = true;
        result.channelListForCallback = channelListForCallback;
        result.matchingChannels = matchingChannels;
        // The unchanged channel list is built only for devices already in the snapshot;
        // onDiscoveryMerged reads it only in that case.
        if (wasInOldSnapshot) {
            // matching channels whose routes did not change
            result.unchangedMatchingChannels = new ArrayList<String>(matchingChannels);
            for (int idx = result.unchangedMatchingChannels.size() - 1; idx >= 0; idx--) {
                if (routesChanged.contains(result.unchangedMatchingChannels.get(idx))) {
                    result.unchangedMatchingChannels.remove(idx);
                }
            }
        }
        return result;
    }

    /**
     * Stores the snapshot first, then delivers the whole list, not a delta, to every callback of
     * the filter.
     */
    private void processSnapshot(FilterMatcher filterMatcher,
                                 List<ServiceEndpointData> snapshot) {
        updateSnapshot(filterMatcher, snapshot);
        invokeCallbacks(filterMatcher, CallbackMethod.SERVICE_UPDATE, snapshot);
    }

    private void updateSnapshot(FilterMatcher filterMatcher, List<ServiceEndpointData> snapshot) {
        filterRegistry.updateSnapshot(filterMatcher, snapshot);
    }

    private void invokeCallbacks(FilterMatcher filterMatcher, CallbackMethod method,
                                 List<ServiceEndpointData> snapshot) {
        List<DeviceCallback> callbackList = filterRegistry.getCallbacks(filterMatcher);

        // A filter with no callbacks only logs; its snapshot has already been stored by
        // processSnapshot.
        if (callbackList.isEmpty()) {
            Log.warning(TAG, String.format("There is no callback for filter:%s", filterMatcher));
            return;
        }

        Log.debug(TAG, String.format("Listener count for %s is %d", filterMatcher, callbackList.size()));
        for (DeviceCallback callback : callbackList) {
            invokeServiceDiscoveryCallback(callback, filterMatcher, method, snapshot);
        }
    }

    /**
     * The connection cache runs the remote call with the handler below, whose boolean result comes
     * straight from the remote method. A NO_CALLBACK_DATA result removes the pair on the calling
     * thread, which may already hold filterRegistry; Java monitors are reentrant, so that nested
     * lock is fine. A rejected execution is only logged.
     */
    private void invokeServiceDiscoveryCallback(final DeviceCallback callback,
                                                final FilterMatcher filterMatcher, final CallbackMethod method,
                                                final List<ServiceEndpointData> snapshot) {

        // Work on a copy so that refreshing its device info leaves the registered callback untouched
        final DeviceCallback updateCallback = callback.deepCopy();
        WhisperLinkUtil.refreshDeviceInCallback(updateCallback);
        CallbackConnectionCache.InvokeCachedCBResult invokeResult = callbackConnectionCache
                .invokeEDSCachedCallbackForDevice(updateCallback,
                        new Connection.ConnectCompleteHandlerWithReturn<ServiceDiscoveryCb.Iface>() {
                            @Override
                            public boolean connectSuccess(ServiceDiscoveryCb.Iface connection)
                                    throws TException {
                                switch (method) {
                                    case SERVICE_UPDATE:
                                        Log.info(TAG, String.format(
                                                "servicesUpdate: cb=%s filter=%s count=%d",
                                                WhisperLinkUtil.getFormattedDeviceCallback(updateCallback),
                                                filterMatcher, snapshot.size()));
                                        // The callback receives the filter's own map together with
                                        // the full snapshot, so it can tell which of its filters
                                        // is being updated.
                                        return connection.servicesUpdate(filterMatcher.getFilter(), snapshot);

                                    case REFRESH_COMPLETE:
                                        Log.info(TAG, String.format("refreshComplete cb:%s, filter:%s",
                                                WhisperLinkUtil.getFormattedDeviceCallback(updateCallback),
                                                filterMatcher));
                                        return connection.refreshComplete(filterMatcher.getFilter());

                                    default:
                                        // Unreachable for the two current enum values; a new
                                        // CallbackMethod constant needs a case here.
                                        throw new TException("Method is not found: " + method);
                                }
                            }

                            @Override
                            public void connectFail(int exceptionType) throws TException {
                                Log.error(TAG, "Failed to connect to service updated callback: " + exceptionType);
                                // Only exception type 1006 removes the filter/callback pair; other
                                // connection failures are logged and the registration stays.
                                if (exceptionType == 1006) {
                                    // This runs on the callback's cache thread, which holds the
                                    // cached connection's monitor; a removeServiceFilter holding
                                    // filterRegistry may wait on that monitor, so the removal runs
                                    // on a worker. The original callback is passed, not the copy,
                                    // so it matches what the registry stores.
                                    ThreadUtils.runInWorker("EndpointDiscoveryService_RemoveFilter", new Runnable() {
                                        @Override
                                        public void run() {
                                            removeServiceFilter(filterMatcher, callback);
                                        }
                                    });
                                }
                            }
                        });
        if (invokeResult == CallbackConnectionCache.InvokeCachedCBResult.NO_CALLBACK_DATA) {
            // The original callback is removed, since the copy's device info was refreshed and may
            // not equal the registered instance.
            removeServiceFilter(filterMatcher, callback);
        } else if (invokeResult == CallbackConnectionCache.InvokeCachedCBResult.REJECTED_EXCEPTION) {
            Log.warning(TAG, "RejectedExecutionException when invokeCachedCallbackForDevice for " +
                    WhisperLinkUtil.getFormattedDeviceCallback(callback));
        }
    }

    /**
     * A rejected argument is logged and not rethrown, so addServiceFilter still records the filter
     * without a cached connection.
     */
    private void addCallbackConnection(@Nullable DeviceCallback deviceCallback) {
        try {
            callbackConnectionCache.addCallbackConnection(deviceCallback,
                    ServiceDiscoveryCbClientFactory, ServiceDiscoveryCb.class);
        } catch (IllegalArgumentException iae) {
            Log.warning(TAG, "Illegal add listener argument: " +
                    WhisperLinkUtil.getFormattedDeviceCallback(deviceCallback) +
                    " Reason:" + iae.getMessage());
        }
    }

    /**
     * As with adding, a rejected argument is only logged, so the registry removal in the caller
     * still takes effect.
     */
    private void removeCallbackConnection(@Nullable DeviceCallback deviceCallback) {
        try {
            callbackConnectionCache.removeCallbackConnection(deviceCallback);
        } catch (IllegalArgumentException iae) {
            Log.warning(TAG, "Illegal remove listener argument: " +
                    WhisperLinkUtil.getFormattedDeviceCallback(deviceCallback) +
                    " Reason:" + iae.getMessage());
        }
    }

    /**
     * @return the list of ServiceEndpointData that satisfies the serviceFilter.
     */
    private List<ServiceEndpointData> getServiceEndpointSnapshot(FilterMatcher filter) {
        // An empty or null service id yields an empty snapshot with no registrar lookup and no
        // connectivity check.
        String sid = filter.getServiceId();
        if (StringUtil.isEmpty(sid)) {
            return Collections.emptyList();
        }
        return getServicesForFilter(filter, registrarService.getDiscoveryManager()
                .getDiscoveryManager2().getDeviceServices(sid));
    }

    /**
     * <p>Builds the snapshot and asks the registrar to verify connectivity of the matched devices.</p>
     *
     * @param deviceList Devices that have advertised the same service id,
     *                   each having at least 1 service that has the same service id.
     * @return the qualified list of ServiceEndpointData.
     */
    private List<ServiceEndpointData> getServicesForFilter(FilterMatcher filter,
                                                           List<DeviceServices> deviceList) {
        List<ServiceEndpointData> snapshot = new ArrayList<ServiceEndpointData>();
        List<Device> verifyDeviceList = new ArrayList<Device>();

        for (DeviceServices deviceServices : deviceList) {
            Device device = deviceServices.getDevice();
            // Only the first description is used; each DeviceServices entry is expected to carry
            // the filter's service id there.
            Description serviceDescription = deviceServices.getServices().get(0);
            // No routes count as changed and the device is treated as new, so no unchanged-channel
            // list is built.
            MatchFilterResult matchFilterResult = matchFilter(filter, device, Collections.emptyList(), false);
            if (matchFilterResult.matched()) {
                Log.debug(TAG, String.format(
                        "getServicesForFilter: adding: Device: %s, Description: %s, channel: %s",
                        WhisperLinkUtil.getFormattedDeviceUuid(device), serviceDescription,
                        matchFilterResult.channelListForCallback));
                snapshot.add(new ServiceEndpointData(device, serviceDescription,
                        matchFilterResult.channelListForCallback));
                // Each device is verified once even when it appears in several entries; this
                // relies on Device equality.
                addIfAbsent(verifyDeviceList, device);
            } else {
                Log.debug(TAG, "getServicesForFilter: did not pass filter, uuid=" +
                        device.getUuid());
            }
        }

        // Verify connectivity once the snapshot is built
        verifyConnectivity(verifyDeviceList);

        return snapshot;
    }

    /**
     * A registrar failure is logged and swallowed, so the snapshot built by the caller is still
     * delivered.
     */
    private void verifyConnectivity(List<Device> verifyDeviceList) {
        try {
            registrarService.verifyConnectivity(verifyDeviceList);
        } catch (TException te) {
            Log.error(TAG, "Exception in verifying connectivity with registrar", te);
        }
    }

    private void addIfAbsent(List<Device> addToList, Device device) {
        if (!addToList.contains(device)) {
            addToList.add(device);
        }
    }


    /**
     * On timeout, if no explorer ids are pending, every queued refresh is completed. Otherwise the
     * registrar is asked to cancel the pending searches, and the refreshes stay queued until
     * searchComplete removes their ids. A failed cancel clears all ids and completes everything.
     */
    private class SearchCompleteTask extends TimerTask {
        @Override
        public void run() {
            boolean completeAll = false;
            synchronized (refreshExplorerIds) {
                try {
                    Log.debug(TAG, String.format("Complete search for: %s", refreshExplorerIds));
                    if (refreshExplorerIds.isEmpty()) {
                        // No need to cancel, because no specific search was issued.
                        completeAll = true;

                    } else {
                        // A copy is passed, so the registrar never holds the guarded list itself.
                        registrarService.cancelSearch(new ArrayList<String>(refreshExplorerIds));
                    }

                } catch (TException te) {
                    Log.error(TAG, "Exception in canceling searches", te);
                    // Clearing the ids means any later completion for these explorers is ignored
                    // by searchComplete.
                    refreshExplorerIds.clear();
                    completeAll = true;
                }
            }
            // searchComplete runs after this lock is released: its callbacks may take the
            // filterRegistry lock, which other threads take before refreshExplorerIds.
            if (completeAll) {
                searchComplete(null);
            }
        }
    }

    /**
     * Fields are read and changed only while refreshExplorerIds is held; activeExplorerIds shrinks
     * as explorers complete.
     */
    private static class RefreshCallback {
        FilterMatcher filterMatcher;
        DeviceCallback callback;
        List<String> activeExplorerIds = new ArrayList<String>();

        public RefreshCallback(FilterMatcher filterMatcher, DeviceCallback callback,
                               List<String> activeExplorerIds) {
            this.filterMatcher = filterMatcher;
            this.callback = callback;
            // The copy keeps searchComplete's removals from altering the caller's list or the
            // lists of other pending refreshes.
            this.activeExplorerIds.addAll(activeExplorerIds);
        }
    }

}
