package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The device callbacks registered with a service, per callback interface. Only the interfaces
 * given at construction accept callbacks. Callbacks are compared by value.
 */
public class DeviceCallbackRegistry {
    private static final String TAG = "DeviceCallbackRegistry";

    private final Map<Class<?>, Set<DeviceCallback>> callbacks = new HashMap<Class<?>, Set<DeviceCallback>>();

    /**
     * @param callbackInterfaces the callback interfaces of the service; may be null for none
     */
    public DeviceCallbackRegistry(Class<?>[] callbackInterfaces) {
        if (callbackInterfaces != null) {
            for (Class<?> callbackInterface : callbackInterfaces) {
                if (callbackInterface != null) {
                    callbacks.put(callbackInterface, new HashSet<DeviceCallback>());
                }
            }
        }
    }

    public synchronized void addDeviceCallback(Class<?> callbackInterface, DeviceCallback cb) {
        if (callbackInterface == null || cb == null) {
            Log.warning(TAG, "Cannot add callback, interface=" + callbackInterface + ", callback=" + cb);
            return;
        }
        Set<DeviceCallback> set = callbacks.get(callbackInterface);
        if (set == null) {
            Log.warning(TAG, "Cannot add callback, interface not supported: " + callbackInterface.getName());
            return;
        }
        set.add(cb);
    }

    public synchronized void removeDeviceCallback(Class<?> callbackInterface, DeviceCallback cb) {
        if (callbackInterface == null || cb == null) {
            return;
        }
        Set<DeviceCallback> set = callbacks.get(callbackInterface);
        if (set != null) {
            set.remove(cb);
        }
    }

    /**
     * Removes every callback whose service id contains the given application id. An empty or
     * null id removes nothing.
     */
    public synchronized void removeDeviceCallbacksByApp(String app) {
        if (StringUtil.isEmpty(app)) {
            return;
        }
        for (Set<DeviceCallback> set : callbacks.values()) {
            for (Iterator<DeviceCallback> it = set.iterator(); it.hasNext();) {
                DeviceCallback cb = it.next();
                if (cb.getCallbackService() != null && cb.getCallbackService().getSid() != null
                        && cb.getCallbackService().getSid().contains(app)) {
                    Log.debug(TAG, "Removing callback of app=" + app + ": " + cb.getCallbackService().getSid());
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns a copy of the callbacks of the interface; empty, never null.
     */
    public synchronized Set<DeviceCallback> getDeviceCallbacks(Class<?> callbackInterface) {
        Set<DeviceCallback> set = callbackInterface == null ? null : callbacks.get(callbackInterface);
        return set == null ? new HashSet<DeviceCallback>() : new HashSet<DeviceCallback>(set);
    }

    public synchronized boolean hasDeviceCallback(Class<?> callbackInterface, DeviceCallback cb) {
        if (callbackInterface == null || cb == null) {
            return false;
        }
        Set<DeviceCallback> set = callbacks.get(callbackInterface);
        return set != null && set.contains(cb);
    }
}
