package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Owns the one JmDNS instance of the mDNS explorer. Creating, replacing and closing the instance
 * and (un)registering services are serialized; resolve and list use whatever instance is current
 * and do nothing while there is none.
 */
public class ThreadSafeJmdnsManager {
    private static final String TAG = "ThreadSafeJmdnsManager";
    private static final String DEFAULT_DOMAIN = "local.";

    private volatile JmDNS jmdns;
    private InetAddress address;

    public ThreadSafeJmdnsManager() {
    }

    /**
     * Closes any running instance and creates one bound to the address.
     */
    public synchronized void start(InetAddress address, String hostName) throws IOException {
        stop();
        Log.info(TAG, "Creating JmDNS on " + address.getHostAddress() + " host=" + hostName);
        this.jmdns = JmDNS.create(address, hostName);
        this.address = address;
    }

    /**
     * Withdraws every registered service and closes the instance.
     */
    public synchronized void stop() {
        JmDNS old = jmdns;
        jmdns = null;
        address = null;
        if (old != null) {
            Log.info(TAG, "Closing JmDNS");
            try {
                old.unregisterAllServices();
                old.close();
            } catch (IOException e) {
                Log.warning(TAG, "Error closing JmDNS", e);
            }
        }
    }

    public boolean isRunning() {
        return jmdns != null;
    }

    /**
     * @return the address the running instance is bound to, or null.
     */
    public synchronized InetAddress getAddress() {
        return address;
    }

    public synchronized void registerService(ServiceInfo info) throws IOException {
        JmDNS current = jmdns;
        if (current != null) {
            current.registerService(info);
        }
    }

    public synchronized void unregisterService(ServiceInfo info) {
        JmDNS current = jmdns;
        if (current != null) {
            current.unregisterService(info);
        }
    }

    public synchronized void addServiceListener(String type, ServiceListener listener) {
        JmDNS current = jmdns;
        if (current != null) {
            current.addServiceListener(type, listener);
        }
    }

    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        JmDNS current = jmdns;
        if (current != null) {
            current.removeServiceListener(type, listener);
        }
    }

    /**
     * Asks for the SRV, TXT and address records of an instance; the answer arrives as a
     * serviceResolved event.
     *
     * @param regType the service type, with or without the domain.
     */
    public void resolve(String regType, String name, String registeredDomain) {
        JmDNS current = jmdns;
        if (current == null) {
            Log.warning(TAG, "JmDNS not running, cannot resolve " + name);
            return;
        }
        current.requestServiceInfo(getQualifiedType(regType, registeredDomain), name);
    }

    /**
     * Queries the network for the instances of a type, waiting up to timeout ms.
     *
     * @return the instances found; empty when not running.
     */
    public ServiceInfo[] list(String type, long timeout) {
        JmDNS current = jmdns;
        if (current == null) {
            return new ServiceInfo[0];
        }
        return current.list(type, timeout);
    }

    private static String getQualifiedType(String regType, String domain) {
        String d = domain == null || domain.length() == 0 ? DEFAULT_DOMAIN : domain;
        if (regType.endsWith(d)) {
            return regType;
        }
        return regType.endsWith(".") ? regType + d : regType + "." + d;
    }
}
