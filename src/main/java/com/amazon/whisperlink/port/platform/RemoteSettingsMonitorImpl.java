/*
 * Keeps a list of listener registrations, each a namespace, key and listener, and when a new
 * remote settings JSON arrives posts each matching registration's value to its listener on the WP
 * thread. getValue reads the current settings through the platform manager and, given a listener,
 * also registers it for later updates. Every access to the registration list shown here
 * synchronizes on the list itself. A separate helper parses a connection policy setting into a set
 * of service ids, falling back to a fixed default set when parsing fails.
 */
package com.amazon.whisperlink.port.platform;

import android.util.JsonReader;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.rcm.RemoteConfiguration;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class RemoteSettingsMonitorImpl implements RemoteSettingsMonitor {
    private static final String TAG = "RemoteSettingsMonitorImpl";
    /**
     * Object identity hash code, since hashCode is not overridden, so log lines from different
     * instances can be told apart.
     */
    private final String prefix = Integer.toString(hashCode()) + " ";
    /**
     * Registrations are unique under ValueRequest.equals; guarded by synchronizing on this list.
     */
    private List<ValueRequest> monitoredRequests = new LinkedList<ValueRequest>();

    @Override
    // Calls the registered listener that was added with registerListener.
    public void onRemoteSettingsUpdated(String jsonString) {
        Log.info(TAG, prefix + "onRemoteSettingsUpdated() start");
        try {
            // Malformed JSON throws here and is logged below with no callbacks sent; an exception
            // later in the loop stops it, after earlier requests were already posted.
            JSONObject json = new JSONObject(jsonString);
            synchronized(monitoredRequests) {
                for(ValueRequest request : monitoredRequests) {
                    // A request whose namespace or key is missing from the update gets no callback;
                    // the other requests still get theirs.
                    JSONObject namespace = json.optJSONObject(request.namespace.name());
                    if (namespace == null || !namespace.has(request.key)) {
                        continue;
                    }
                    final String value = namespace.getString(request.key);
                    // Posting instead of calling keeps listener code off the update thread and out
                    // of the synchronized loop.
                    ThreadUtils.postToWPThread("RemoteSettingsMonitorImpl_OnVal", new Runnable(){
                        @Override
                        public void run() {
                            request.listener.onValueRetrieved(request.namespace, request.key, value);
                        }
                    });
                }
            }
            Log.info(TAG, prefix + "onRemoteSettingsUpdated() end");
        } catch (Exception e) {
            Log.error(TAG, prefix + "onRemoteSettingsUpdated() exception: ", e);
        }
    }

    @Override
    public String getValue(Namespace namespace, String key, String defaultValue, Listener listener) {
        // A null listener makes this a one-off read with no registration.
        if (null != listener) {
            registerListener(namespace, key, listener);
        }
        String jsonString = PlatformManager.getPlatformManager().getRemoteSettings();
        // Reads the current settings on every call; nothing is cached here.
        return RemoteConfiguration.getValue(jsonString, namespace, key, defaultValue);
    }

    @Override
    public void registerListener(Namespace namespace, String key, Listener listener) {
        ValueRequest request = new ValueRequest(namespace, key, listener);
        synchronized(monitoredRequests) {
            // Registering the same listener instance for the same namespace and key twice keeps a
            // single entry and so one callback per update.
            if (!monitoredRequests.contains(request)) {
                monitoredRequests.add(request);
            }
        }
    }

    @Override
    public void deregisterListener(Namespace namespace, String key, Listener listener) {
        ValueRequest request = new ValueRequest(namespace, key, listener);
        synchronized(monitoredRequests) {
            // A new request equal to the stored one removes it; nothing happens when no match
            // exists.
            monitoredRequests.remove(request);
        }
    }

    @Override
    // Given the following json value:
    // dynamicKey="{
    // 	 "serviceIds" :[
    // 		"amzn.communication.android"
    // 	 ]
    // }"
    // this function will return as a set of strings the serviceIds. Currently, only one serviceIds
    // attribute at this level can be parsed.
    public Set<String> parseConnectionPolicyOnePerRemoteDevice(String settingValue) {
        // Accepts only an object whose names are all serviceIds; for {"serviceIds":["a","b"]} the
        // result is {a, b}. A null or empty value returns an empty set, not the default.
        final String JSON_NAME_SERVICES = "serviceIds";

        final Set<String> DEFAULT_CONNECTION_POLICY = new HashSet<String>();
        DEFAULT_CONNECTION_POLICY.add("amzn.aiv.messaging");

        JsonReader jsonReader = null;
        Set<String> services = new HashSet<String>();
        if (!StringUtil.isEmpty(settingValue)) {
            try {
                jsonReader = new JsonReader(new StringReader(settingValue));
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals(JSON_NAME_SERVICES)) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            services.add(jsonReader.nextString());
                        }
                        jsonReader.endArray();
                    } else {
                        // Any other name forces the default set through the catch below.
                        throw new IllegalArgumentException("Unknown JSON name=" + name);
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, prefix + "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE parse error on value=" + settingValue, e);
                // Ids gathered before the failure are discarded; a partly parsed value yields only
                // the single default id.
                return DEFAULT_CONNECTION_POLICY;
            } finally {
                try {
                    if (jsonReader != null) {
                        // A failure while closing is ignored, as the result is already decided.
                        jsonReader.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return services;
    }

    /**
     * Inner class instance identifying one registration, used as the list element compared by
     * contains and remove.
     */
    private class ValueRequest {
        private final Namespace namespace;
        private final String key;
        private final Listener listener;

        public ValueRequest(Namespace namespace, String key, Listener listener) {
            this.namespace = namespace;
            this.key = key;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ValueRequest that = (ValueRequest) o;

            // The listener is matched by reference, the key by value and the namespace by
            // reference.
            if (listener != that.listener) return false;
            if (!key.equals(that.key)) return false;
            if (namespace != that.namespace) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Equal requests share namespace and listener references and equal keys, so their
            // hashes match; a null field would throw here and in equals.
            int result = namespace.hashCode();
            result = 31 * result + key.hashCode();
            result = 31 * result + listener.hashCode();
            return result;
        }
    }
}
