/*
 * Runs controller-side discovery in this process against a role that RemoteDevice starts as
 * another process. The first test matches players by the receiver's device uuid, waits for
 * discovery, has the receiver stop hosting its player, then waits for playerLost. The second test
 * checks that a platform which cannot start reports discoveryFailure.
 */
package com.amazon.whisperplay.fling.media.controller;

import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperplay.fling.example.Receiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: a controller app finds the player that a receiver app (another device, its own process)
 * hosts, and is told when that player goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryControllerTest {

    @Test
    public void findsTheReceiversPlayerAndLosesItWhenItStops() throws Exception {
        try (RemoteDevice receiver = RemoteDevice.start(Receiver.class)) {
            // The receiver says "ready <uuid>", so splitting on spaces leaves the uuid at index 1.
            final String uuid = receiver.await("ready", 60).split(" ")[1];
            final CountDownLatch discovered = new CountDownLatch(1);
            final CountDownLatch lost = new CountDownLatch(1);
            DiscoveryController controller = new DiscoveryController(Loopback.connect());
            controller.start(new DiscoveryController.IDiscoveryListener() {
                @Override
                public void playerDiscovered(RemoteMediaPlayer player) {
                    if (uuid.equals(player.getUniqueIdentifier())) {
                        discovered.countDown();
                    }
                }

                @Override
                public void playerLost(RemoteMediaPlayer player) {
                    // A loss counts only after discovery, so a playerLost seen before the player
                    // was found cannot pass the test.
                    if (uuid.equals(player.getUniqueIdentifier()) && discovered.getCount() == 0) {
                        lost.countDown();
                    }
                }

                @Override
                public void discoveryFailure() {
                }
            });
            try {
                assertTrue("playerDiscovered", discovered.await(30, TimeUnit.SECONDS));
                receiver.send("stop");
                // Awaiting "stopped" means the receiver has already run FlingReceiver.stop before
                // the 30-second wait for playerLost begins.
                receiver.await("stopped", 20);
                assertTrue("playerLost", lost.await(30, TimeUnit.SECONDS));
            } finally {
                // Stops discovery even when an assertion fails; try-with-resources closes the
                // receiver process afterwards.
                controller.stop();
            }
        }
    }

    @Test
    public void platformThatCannotStartGivesDiscoveryFailure() throws Exception {
        try (RemoteDevice app = RemoteDevice.start(BlockedPlatformRole.class)) {
            app.await("failure", 60);
            // A call that waits for the platform does not wait for one that will not come.
            app.await("returned", 20);
        }
    }
}
