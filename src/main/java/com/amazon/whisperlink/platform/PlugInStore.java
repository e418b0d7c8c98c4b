package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The factories that activated plug-ins provide, grouped by the factory interface they implement.
 * Several plug-ins may add factories of the same interface.
 */
public class PlugInStore {
    private static final String TAG = "PlugInStore";

    private final Map<Class<?>, List<Object>> factories = new HashMap<Class<?>, List<Object>>();

    public PlugInStore() {
    }

    /**
     * Returns the factories registered for the interface, in the order they were added, or null
     * if there are none.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getFactories(Class<T> type) {
        List<Object> list = factories.get(type);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return Collections.unmodifiableList(new ArrayList<T>((List<T>) list));
    }

    /**
     * Adds the factories of a plug-in. A value is either one factory or a collection of factories
     * of the key interface; values that do not implement their key are skipped.
     */
    public synchronized void addFactories(Map<Class<?>, Object> factoryMap) {
        if (factoryMap == null) {
            return;
        }
        for (Map.Entry<Class<?>, Object> entry : factoryMap.entrySet()) {
            Class<?> type = entry.getKey();
            Object value = entry.getValue();
            if (type == null || value == null) {
                continue;
            }
            if (value instanceof Collection) {
                for (Object factory : (Collection<?>) value) {
                    addFactory(type, factory);
                }
            } else {
                addFactory(type, value);
            }
        }
    }

    private void addFactory(Class<?> type, Object factory) {
        if (!type.isInstance(factory)) {
            Log.warning(TAG, "Skipping factory " + factory + ", not a " + type.getName());
            return;
        }
        List<Object> list = factories.get(type);
        if (list == null) {
            list = new ArrayList<Object>();
            factories.put(type, list);
        }
        list.add(factory);
    }
}
