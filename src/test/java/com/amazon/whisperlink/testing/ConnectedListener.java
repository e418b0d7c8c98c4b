package com.amazon.whisperlink.testing;

import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;

import java.util.concurrent.CountDownLatch;

/** A platform listener, as an app binds one, that counts down when the platform is connected. */
public class ConnectedListener implements WhisperLinkPlatformListener {

    public final CountDownLatch connected = new CountDownLatch(1);

    @Override
    public void onConnected() {
        connected.countDown();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectFailed(int errorCode) {
    }

    @Override
    public void onDisconnectFailed(int errorCode) {
    }
}
