/*
 * Keeps four connectivity flags for one moment and answers, for a transport id, whether the
 * network that transport needs is up. Callers fill it through the setters. The copy constructor
 * gives a separate snapshot: all fields are primitives, so later changes to either object do not
 * reach the other.
 */
package com.amazon.whisperlink.util;

/**
 * The connectivity state of the device at one moment, handed to the platform on network events.
 * Every state starts false.
 */
public class NetworkStateSnapshot {

    private static final String CHANNEL_INET = "inet";
    private static final String CHANNEL_CLOUD = "cloud";
    private static final String CHANNEL_BT = "bt";

    private boolean wifiOrEthernetConnected;
    private boolean wifiOrEthernetOrMobileConnected;
    private boolean bluetoothConnected;
    /**
     * isNetworkConnected does not read this flag, so a "cloud" check can return true over mobile
     * even while this is false.
     */
    private boolean mobileConnectionAllowed;

    public NetworkStateSnapshot() {
    }

    /**
     * other must not be null, or the constructor throws NullPointerException.
     */
    public NetworkStateSnapshot(NetworkStateSnapshot other) {
        this.wifiOrEthernetConnected = other.wifiOrEthernetConnected;
        this.wifiOrEthernetOrMobileConnected = other.wifiOrEthernetOrMobileConnected;
        this.bluetoothConnected = other.bluetoothConnected;
        this.mobileConnectionAllowed = other.mobileConnectionAllowed;
    }

    public boolean isWifiOrEthernetConnected() {
        return wifiOrEthernetConnected;
    }

    public void setWifiOrEthernetConnected(boolean wifiOrEthernetConnected) {
        this.wifiOrEthernetConnected = wifiOrEthernetConnected;
    }

    public boolean isWifiOrEthernetOrMobileConnected() {
        return wifiOrEthernetOrMobileConnected;
    }

    public void setWifiOrEthernetOrMobileConnected(boolean wifiOrEthernetOrMobileConnected) {
        this.wifiOrEthernetOrMobileConnected = wifiOrEthernetOrMobileConnected;
    }

    /**
     * There is no getter, so this flag is read only through isNetworkConnected("bt") and toString.
     */
    public void setBluetoothConnected(boolean bluetoothConnected) {
        this.bluetoothConnected = bluetoothConnected;
    }

    public boolean isMobileConnectionAllowed() {
        return mobileConnectionAllowed;
    }

    public void setMobileConnectionAllowed(boolean mobileConnectionAllowed) {
        this.mobileConnectionAllowed = mobileConnectionAllowed;
    }

    /**
     * Whether the network a channel needs is up: "inet" needs Wi-Fi or Ethernet, "cloud" any data
     * network (mobile included), "bt" Bluetooth. Other channels do not depend on these networks.
     */
    public boolean isNetworkConnected(String transportId) {
        // The ids are matched exactly and case-sensitively: "INET" or null matches none of them
        // and reaches the final return.
        if (CHANNEL_INET.equals(transportId)) {
            return wifiOrEthernetConnected;
        } else if (CHANNEL_CLOUD.equals(transportId)) {
            return wifiOrEthernetOrMobileConnected;
        } else if (CHANNEL_BT.equals(transportId)) {
            return bluetoothConnected;
        }
        // Unknown ids report connected whatever the flags hold, e.g. "wifi" with every flag false
        // gives true.
        return true;
    }

    @Override
    public String toString() {
        return "NetworkStateSnapshot [wifiOrEthernetConnected=" + wifiOrEthernetConnected
                + ", wifiOrEthernetOrMobileConnected=" + wifiOrEthernetOrMobileConnected
                + ", bluetoothConnected=" + bluetoothConnected
                + ", mobileConnectionAllowed=" + mobileConnectionAllowed + "]";
    }
}
