package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.WPNotReadyException;
import com.amazon.whisperplay.discovery.DiscoveryManager;
import com.amazon.whisperplay.hosting.HostingManager;

/**
 * Entry point of the public hosting and discovery API. {@link #bind(Context, ReadyListener)}
 * binds the platform; once the platform runs and discovery is ready, the app gets the
 * {@link DiscoveryManager} and {@link HostingManager} through its {@link ReadyListener}.
 */
public class WhisperPlayImpl {
    private static final String TAG = "WhisperPlayImpl";

    /**
     * Told when the managers are ready for use, and when they no longer are (the platform stopped
     * or could not start). Called on a platform thread.
     */
    public interface ReadyListener {
        void onReady(DiscoveryManager discoveryManager, HostingManager hostingManager);

        void onNotReady();
    }

    private static class SingletonHolder {
        private static final WhisperPlayImpl INSTANCE = new WhisperPlayImpl();
    }

    private final DiscoveryManagerImpl discoveryManager;
    private final HostingManagerImpl hostingManager;
    private volatile boolean ready = false;
    private volatile ReadyListener readyListener;
    private boolean bound = false;

    private final WhisperLinkPlatformListener platformListener = new WhisperLinkPlatformListener() {
        @Override
        public void onConnected() {
            Log.debug(TAG, "onConnected");
            // Discovery reports back through onServiceDiscoveryReady once its callback runs.
            discoveryManager.onPlatformReady();
        }

        @Override
        public void onDisconnected() {
            Log.debug(TAG, "onDisconnected");
            ready = false;
            discoveryManager.onPlatformNotReady();
            hostingManager.onPlatformNotReady();
            notifyNotReady();
        }

        @Override
        public void onConnectFailed(int errorCode) {
            Log.error(TAG, "Platform could not start, error=" + errorCode);
            ready = false;
            notifyNotReady();
        }

        @Override
        public void onDisconnectFailed(int errorCode) {
            Log.error(TAG, "Platform could not stop, error=" + errorCode);
        }
    };

    private WhisperPlayImpl() {
        discoveryManager = new DiscoveryManagerImpl(this);
        hostingManager = new HostingManagerImpl();
    }

    public static WhisperPlayImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Binds the platform (starting it if needed). The listener's onReady follows when discovery is
     * ready; a later bind replaces the listener.
     *
     * @return the result of {@link WhisperLinkPlatform#bind(Context, WhisperLinkPlatformListener)}.
     * @throws IllegalArgumentException for a null context or listener.
     */
    public synchronized boolean bind(Context context, ReadyListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("ReadyListener cannot be null");
        }
        readyListener = listener;
        bound = WhisperLinkPlatform.bind(context, platformListener);
        return bound;
    }

    /**
     * Removes the discovery listeners, stops the hosted services and unbinds the platform (which
     * stops when no other app is bound). Does nothing when not bound.
     */
    public synchronized void unbind() {
        if (!bound) {
            return;
        }
        Log.debug(TAG, "unbind");
        ready = false;
        discoveryManager.shutDown();
        hostingManager.shutDown();
        bound = false;
        readyListener = null;
        WhisperLinkPlatform.unbind(platformListener);
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    public HostingManager getHostingManager() {
        return hostingManager;
    }

    /**
     * @return true from the time discovery is ready until the platform stops or is unbound.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Discovery is ready (its callback server runs): the managers can be used.
     */
    void onServiceDiscoveryReady() {
        Log.debug(TAG, "onServiceDiscoveryReady");
        ready = true;
        ReadyListener listener = readyListener;
        if (listener != null) {
            listener.onReady(discoveryManager, hostingManager);
        }
    }

    /**
     * @throws WPNotReadyException when the managers are not ready.
     */
    public void checkWPReady() throws WPNotReadyException {
        if (!ready) {
            throw new WPNotReadyException("WhisperPlay is not ready");
        }
    }

    private void notifyNotReady() {
        ReadyListener listener = readyListener;
        if (listener != null) {
            listener.onNotReady();
        }
    }
}
