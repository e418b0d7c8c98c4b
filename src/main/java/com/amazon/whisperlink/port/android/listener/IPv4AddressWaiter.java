package com.amazon.whisperlink.port.android.listener;

import com.amazon.whisperlink.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.Callable;

/**
 * Waits until an interface that is up (other than loopback) has an IPv4 address, then runs the
 * given callback. Polls every {@value #POLL_INTERVAL_MS} ms; after {@value #MAX_WAIT_MS} ms it
 * runs the callback anyway, since Android already reported the network connected. An interrupt
 * (the wait being cancelled on a network loss) ends it without running the callback.
 */
public class IPv4AddressWaiter implements Callable<Object> {
    private static final String TAG = "IPv4AddressWaiter";
    private static final long POLL_INTERVAL_MS = 250;
    private static final long MAX_WAIT_MS = 10000;

    private final Runnable onAvailable;

    public IPv4AddressWaiter(Runnable onAvailable) {
        this.onAvailable = onAvailable;
    }

    @Override
    public Object call() {
        long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
        while (!hasIPv4Address()) {
            if (System.currentTimeMillis() >= deadline) {
                Log.warning(TAG, "No IPv4 address seen on a network interface after " + MAX_WAIT_MS + " ms, going on");
                break;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Log.debug(TAG, "Interrupted while waiting for an IPv4 address");
                return null;
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        onAvailable.run();
        return null;
    }

    private static boolean hasIPv4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            Log.warning(TAG, "Could not list network interfaces", e);
        }
        return false;
    }
}
