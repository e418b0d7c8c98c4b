/*
 * Keeps, for each discovery filter, the callbacks registered for it and the last list of service
 * endpoints stored for it. addFilter and removeFilter change the callback lists while holding the
 * lock on filterToCallbacksMap, so the steps that create a list, add to it and drop an empty one
 * do not interleave. Readers such as getCallbacks and containsCallback go through the concurrent
 * map without that lock. A filter keeps its entry while it has at least one callback, and
 * removeFilter drops its snapshot once no callback is left.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryFilterRegistry {
    private static final String TAG = "DiscoveryFilterRegistry";

    private ConcurrentMap<FilterMatcher, List<DeviceCallback>> filterToCallbacksMap = new ConcurrentHashMap<FilterMatcher, List<DeviceCallback>>();
    private ConcurrentMap<FilterMatcher, List<ServiceEndpointData>> filterToServiceEndpointSnapshot = new ConcurrentHashMap<FilterMatcher, List<ServiceEndpointData>>();

    /**
     * Returns the live key view of the map, so it reflects filters added or removed after the
     * call.
     */
    Set<FilterMatcher> getFilters() {
        return filterToCallbacksMap.keySet();
    }

    void addFilter(@NotNull final FilterMatcher filter, @NotNull final DeviceCallback callback) {
        Log.info(TAG, String.format("addFilter: %s, %s", filter,
                WhisperLinkUtil.getFormattedDeviceCallback(callback)));
        synchronized (filterToCallbacksMap) {
            List<DeviceCallback> callbackList = filterToCallbacksMap.get(filter);
            if (callbackList == null) {
                Log.debug(TAG, String.format("addFilter: creating new list for %s", filter));
                // A copy-on-write list lets getCallbacks hand out the list itself, and callers can
                // iterate it while other threads add or remove callbacks without a
                // ConcurrentModificationException.
                callbackList = new CopyOnWriteArrayList<DeviceCallback>();
                filterToCallbacksMap.put(filter, callbackList);
            }
            // A callback added twice for the same filter is stored once, so one removeFilter call
            // removes it.
            if (!callbackList.contains(callback)) {
                callbackList.add(callback);
            }
            Log.debug(TAG, String.format("addFilter: %s, adding %s, has %d", filter,
                    WhisperLinkUtil.getFormattedDeviceCallback(callback), callbackList.size()));
        }
    }

    void removeFilter(@NotNull final FilterMatcher filter, @NotNull final DeviceCallback callback) {
        Log.info(TAG, String.format("removeFilter: %s, %s", filter,
                WhisperLinkUtil.getFormattedDeviceCallback(callback)));
        synchronized (filterToCallbacksMap) {
            // Also true when the filter had no list, so a snapshot left for an unknown filter is
            // cleared as well.
            boolean isLastCallback = removeCallback(filter, callback);
            if (isLastCallback) {
                filterToServiceEndpointSnapshot.remove(filter);
            }
        }
    }

    /**
     * Checks whether any registered filter does not require the same account.
     * 
     * @return true if discovered devices require explorer discovery without account restrictions
     */
    public synchronized boolean isSearchAllRequiredByAnyFilter() {
        // Example: with filters A (same account) and B (any account) the result is true once B is
        // reached; with no filters it is false.
        for (FilterMatcher filter : filterToCallbacksMap.keySet()) {
            if (!filter.requiresSameAccount()) {
                return true;
            }
        }
        return false;
    }

    List<DeviceCallback> getCallbacks(@NotNull final FilterMatcher filter) {
        final List<DeviceCallback> callbacks = filterToCallbacksMap.get(filter);
        if (callbacks == null) {
            return Collections.emptyList();
        } else {
            // The stored list itself is returned, not a copy; the empty list returned for an
            // unknown filter cannot be modified.
            return callbacks;
        }
    }

    List<ServiceEndpointData> getSnapshot(@NotNull final FilterMatcher filter) {
        // Null when no snapshot has been stored for this filter or it was cleared.
        return filterToServiceEndpointSnapshot.get(filter);
    }

    void updateSnapshot(@NotNull final FilterMatcher filter,
            @NotNull final List<ServiceEndpointData> snapshot) {
        filterToServiceEndpointSnapshot.put(filter, snapshot);
    }

    void clearSnapshot(@NotNull final FilterMatcher filter) {
        filterToServiceEndpointSnapshot.remove(filter);
    }

    private boolean removeCallback(@NotNull final FilterMatcher filter,
            @NotNull final DeviceCallback callback) {
        synchronized (filterToCallbacksMap) {
            final List<DeviceCallback> callbackList = filterToCallbacksMap.get(filter);
            if (callbackList == null) {
                return true;
            } else {
                callbackList.remove(callback);
                Log.debug(TAG,
                        String.format("removeCallback: %s, removing %s, has %d", filter,
                                WhisperLinkUtil.getFormattedDeviceCallback(callback),
                                callbackList.size()));
                // Dropping the emptied entry keeps getFilters and isSearchAllRequiredByAnyFilter
                // from seeing a filter with no callbacks.
                if (callbackList.isEmpty()) {
                    filterToCallbacksMap.remove(filter);
                    Log.debug(TAG, String.format("removeCallback, removed entry: %s", filter));
                    return true;
                }
            }
        }
        return false;
    }

    boolean containsCallback(@NotNull final DeviceCallback callback) {
        // Checks every filter's list, so a callback registered under several filters is found
        // through any one of them.
        for (List<DeviceCallback> callbackList : filterToCallbacksMap.values()) {
            if (callbackList.contains(callback)) {
                return true;
            }
        }
        return false;
    }
}
