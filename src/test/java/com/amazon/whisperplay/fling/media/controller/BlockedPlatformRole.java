/*
 * Runs as a separate test process whose context throws SecurityException on registerReceiver,
 * starts discovery through that context and reports on RemoteDevice what its listener hears. Only
 * after discoveryFailure does it build a player for a device that is not the local one and add a
 * status listener to it. It announces when that call has returned.
 */
package com.amazon.whisperplay.fling.media.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A controller app on a system that refuses its broadcast receivers, so its platform can't start.
 * Says "failure" or "discovered"; after a failure, "returned" once adding a status listener to a
 * player (one of another device) has returned.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedPlatformRole {

    @Test
    public void run() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        Context refusing = new ContextWrapper(Loopback.connect()) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself keeps code that switches to the application context
                // on the refusing context, instead of the wrapped context's own application
                // context.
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
                failed.countDown();
            }
        });
        // If no failure comes within 60 seconds, the listener step is skipped and "returned" is
        // never said.
        if (failed.await(60, TimeUnit.SECONDS)) {
            Device device = new Device();
            device.setUuid("another-device");
            // PlayerDeviceImpl is built by reflection, with setAccessible lifting Java's access
            // checks on its declared constructor; the device only needs a uuid other than the
            // local one.
            Constructor<?> make = Class.forName(
                    "com.amazon.whisperplay.fling.media.controller.impl.PlayerDeviceImpl")
                    .getDeclaredConstructor(Device.class);
            make.setAccessible(true);
            ((RemoteMediaPlayer) make.newInstance(device)).addStatusListener(new CustomMediaPlayer.StatusListener() {
                @Override
                public void onStatusChange(MediaPlayerStatus status, long position) {
                }
            });
            RemoteDevice.say("returned");
        }
        // Waits for the driving test's next command before the role ends.
        RemoteDevice.nextCommand();
    }
}
