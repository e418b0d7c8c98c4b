package com.amazon.whisperlink.testing;

import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A second device that only runs the platform: it says "ready <uuid>" once bound, and unbinds
 * on "stop" or "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class IdleDeviceRole {

    @Test
    public void run() throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        WhisperLinkPlatformListener listener = new WhisperLinkPlatformListener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnectFailed(int errorCode) {
                RemoteDevice.say("failed " + errorCode);
            }

            @Override
            public void onDisconnectFailed(int errorCode) {
            }
        };
        WhisperLinkPlatform.bind(Loopback.connect(), listener);
        connected.await(30, TimeUnit.SECONDS);
        RemoteDevice.say("ready " + WhisperLinkUtil.getLocalDeviceUUID());
        String command;
        while (!(command = RemoteDevice.nextCommand()).equals("quit") && !command.equals("stop")) {
            RemoteDevice.say("unknown " + command);
        }
        WhisperLinkPlatform.unbind(listener);
        RemoteDevice.say("stopped");
    }
}
