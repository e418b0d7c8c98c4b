package com.amazon.whisperplay.fling.media.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A controller app on a system that refuses its broadcast receivers, so its platform can't start.
 * Says "failure" or "discovered".
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedPlatformRole {

    @Test
    public void run() throws Exception {
        Context refusing = new ContextWrapper(Loopback.connect()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new SecurityException("receivers are not allowed");
            }
        };
        new DiscoveryController(refusing).start(new DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(RemoteMediaPlayer player) {
                RemoteDevice.say("discovered");
            }

            @Override
            public void playerLost(RemoteMediaPlayer player) {
            }

            @Override
            public void discoveryFailure() {
                RemoteDevice.say("failure");
            }
        });
        RemoteDevice.nextCommand();
    }
}
