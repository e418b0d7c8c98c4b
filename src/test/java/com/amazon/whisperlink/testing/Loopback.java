package com.amazon.whisperlink.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Makes Android report this machine's loopback address as the device's Wi-Fi network, so that the
 * platform binds its TCP channel and mDNS there and sends nothing anywhere else.
 */
public final class Loopback {

    private Loopback() {
    }

    public static Context connect() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.getProperty("wl.log") != null ? System.out : null;
        setWifi(context, true);
        return context;
    }

    /** Reports the Wi-Fi network as connected (with the loopback address) or as gone. */
    public static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setDefaultNetworkActive(connected);
        if (connected) {
            LinkProperties properties = new LinkProperties();
            properties.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), 8));
            shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        }
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(connected);
    }

    /** Whether something on this machine accepts a TCP connection on the port. */
    public static boolean accepts(int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
