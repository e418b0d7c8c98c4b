package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor;

/**
 * Finds media players on other devices. start binds the platform and reports players as they are
 * found and lost; stop ends discovery.
 */
public class DiscoveryController {

    /** Told of players found and lost, and of a platform that could not start. */
    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    private final Context mContext;

    public DiscoveryController(Context context) {
        mContext = context;
    }

    /** Looks for players of the default player service. */
    public void start(IDiscoveryListener listener) {
        WhisperplayControllerAdaptor.initialize(mContext, listener);
    }

    /** Looks for players that serve the given service id. */
    public void start(String serviceId, IDiscoveryListener listener) {
        WhisperplayControllerAdaptor.initialize(mContext, serviceId, listener);
    }

    public void stop() {
        WhisperplayControllerAdaptor.teardown();
    }
}
