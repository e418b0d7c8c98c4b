package com.amazon.whisperplay.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a {@link DiscoveryManager.DiscoveryListener} wants to find: a service id and optional
 * {@link FilterKey}s with their values.
 */
public class Filter {
    @SuppressWarnings("rawtypes")
    private final Map<FilterKey, Iterable> filterMap = new LinkedHashMap<FilterKey, Iterable>();

    /**
     * @param serviceId the id of the service to find.
     */
    public Filter(String serviceId) {
        put(FilterKey.SERVICE_ID, serviceId);
    }

    /**
     * Sets the key to one value, replacing any earlier values.
     *
     * @return this filter.
     */
    public <T> Filter put(FilterKey<T> key, T value) {
        filterMap.put(key, Collections.singletonList(value));
        return this;
    }

    /**
     * Sets the key to the given values (copied, in order), replacing any earlier values.
     *
     * @return this filter.
     */
    public <T> Filter put(FilterKey<T> key, Iterable<? extends T> values) {
        List<T> copy = new ArrayList<T>();
        for (T value : values) {
            copy.add(value);
        }
        filterMap.put(key, copy);
        return this;
    }

    /**
     * @return the keys with their values (read only).
     */
    @SuppressWarnings("rawtypes")
    public Map<FilterKey, Iterable> getFilterMap() {
        return Collections.unmodifiableMap(filterMap);
    }

    @Override
    public String toString() {
        return "Filter" + filterMap;
    }
}
