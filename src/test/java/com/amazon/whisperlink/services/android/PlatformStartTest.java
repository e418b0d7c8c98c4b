package com.amazon.whisperlink.services.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.whisperlink.testing.Loopback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformStartTest {

    @Test
    public void bindStartsThePlatform() throws Exception {
        Context context = Loopback.connect();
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
            }

            @Override
            public void onDisconnectFailed(int errorCode) {
            }
        };
        assertTrue(WhisperLinkPlatform.bind(context, listener));
        assertTrue(connected.await(20, TimeUnit.SECONDS));
        WhisperLinkPlatform.unbind(listener);
    }
}
