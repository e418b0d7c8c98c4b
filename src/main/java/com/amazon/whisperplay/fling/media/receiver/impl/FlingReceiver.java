package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;

/**
 * Public start of the receiver: binds the WhisperLink platform and, once it is connected, hosts
 * the app's {@link CustomMediaPlayer} as a {@link ProxyPlayerService} that controllers find and
 * call. One player at a time; all state is static.
 */
public class FlingReceiver {
    private static final String TAG = "FlingReceiver";
    private static final int MAX_SERVER_THREADS = 12;

    /** The service id the controller looks for by default. */
    private static final String AMZN_THIN_PL_SERVICE_ID = "amzn.thin.pl";

    private static final Object mLock = new Object();

    private static Context mContext;
    private static String mServiceId;
    private static CustomMediaPlayer mPlayer;
    private static WPServer mServer;

    private static final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {

        @Override
        public void onConnected() {
            // Starting the server makes registrar calls, so it runs on a worker and the connect
            // callback returns at once.
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    startServer();
                }
            });
        }

        @Override
        public void onDisconnected() {
            Log.i(TAG, "WhisperLinkPlatform disconnected");
        }

        @Override
        public void onConnectFailed(int errorCode) {
            Log.e(TAG, "WhisperLinkPlatform connect failed, error=" + errorCode);
        }

        @Override
        public void onDisconnectFailed(int errorCode) {
            Log.e(TAG, "WhisperLinkPlatform disconnect failed, error=" + errorCode);
        }
    };

    private FlingReceiver() {
    }

    /**
     * Hosts the player under the controller's default service id "amzn.thin.pl".
     */
    public static void start(Context ctx, CustomMediaPlayer player) {
        start(ctx, AMZN_THIN_PL_SERVICE_ID, player);
    }

    /**
     * Hosts the player under the given service id once the platform is connected; controllers
     * must look for the same id.
     */
    public static void start(Context ctx, String serviceId, CustomMediaPlayer player) {
        synchronized (mLock) {
            mContext = ctx;
            mServiceId = serviceId;
            mPlayer = player;
        }
        WhisperLinkPlatform.bind(ctx, mListener);
    }

    /**
     * Stops hosting the player and unbinds the platform.
     */
    public static void stop() {
        synchronized (mLock) {
            mPlayer = null;
            if (mServer != null) {
                mServer.stop();
                mServer = null;
            }
        }
        WhisperLinkPlatform.unbind(mListener);
    }

    /**
     * Creates the service and serves it, unless stop came first or it is already served.
     */
    private static void startServer() {
        synchronized (mLock) {
            if (mPlayer == null || mServer != null) {
                return;
            }
            try {
                ProxyPlayerService service = new ProxyPlayerService(mContext, mServiceId, mPlayer);
                mServer = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {service}, MAX_SERVER_THREADS);
                mServer.start();
                Log.i(TAG, "Player service " + mServiceId + " started");
            } catch (Exception e) {
                Log.e(TAG, "Failed to start player service " + mServiceId, e);
                if (mServer != null) {
                    mServer.stop();
                    mServer = null;
                }
            }
        }
    }
}
