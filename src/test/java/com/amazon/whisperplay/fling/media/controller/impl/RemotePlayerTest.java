/*
 * Starts one receiver process for the whole class. Before each test it starts a fresh
 * DiscoveryController and waits for that receiver's player. Each test then calls the
 * RemoteMediaPlayer and reads each Future within 20 seconds. The receiver's ExamplePlayer keeps
 * its state between tests, so every test begins with setMediaSource, which sets the state and
 * resets position to 0. Errors are checked by the exact class of the ExecutionException's cause.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperplay.fling.example.Receiver;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 8 and 9: a controller app controls the example's player hosted by a receiver app on
 * another device (its own process), and hears of its status changes.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {

    /**
     * Shared by all tests: started once in startReceiver and closed in stopReceiver.
     */
    private static RemoteDevice receiver;
    private static String receiverUuid;

    private DiscoveryController controller;
    private RemoteMediaPlayer player;

    @BeforeClass
    public static void startReceiver() throws Exception {
        receiver = RemoteDevice.start(Receiver.class);
        // The uuid from "ready <uuid>" tells which discovered player belongs to this receiver.
        receiverUuid = receiver.await("ready", 60).split(" ")[1];
    }

    @AfterClass
    public static void stopReceiver() throws Exception {
        receiver.close();
    }

    @Before
    public void findPlayer() throws Exception {
        final BlockingQueue<RemoteMediaPlayer> found = new LinkedBlockingQueue<RemoteMediaPlayer>();
        controller = new DiscoveryController(Loopback.connect());
        controller.start(new DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(RemoteMediaPlayer p) {
                if (receiverUuid.equals(p.getUniqueIdentifier())) {
                    found.add(p);
                }
            }

            @Override
            public void playerLost(RemoteMediaPlayer p) {
            }

            @Override
            public void discoveryFailure() {
            }
        });
        // Takes the first match within 30 seconds; null means none was found, and the assertion
        // below then fails.
        player = found.poll(30, TimeUnit.SECONDS);
        assertTrue("player found", player != null);
    }

    @After
    public void stopController() {
        // Stopping the controller after each test means findPlayer discovers the player anew for
        // the next test.
        controller.stop();
    }

    @Test
    public void callsReachTheReceiversPlayerAndResultsAndErrorsComeBack() throws Exception {
        // setMediaSource returns no value, so its Future yields null; with autoPlay false the
        // player is left in ReadyToPlay.
        assertNull(get(player.setMediaSource("media://clip", "{\"title\":\"clip\"}", false, false)));
        assertEquals(MediaState.ReadyToPlay, get(player.getStatus()).getState());
        get(player.play());
        get(player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 30000));
        get(player.seek(CustomMediaPlayer.PlayerSeekMode.Relative, -5000));
        // An absolute seek to 30000 and then a relative seek of -5000 give 25000.
        assertEquals(Long.valueOf(25000), get(player.getPosition()));
        get(player.setVolume(0.25));
        assertEquals(Double.valueOf(0.25), get(player.getVolume()));
        assertEquals("media://clip", get(player.getMediaInfo()).getSource());
        get(player.pause());
        MediaPlayerStatus status = get(player.getStatus());
        assertEquals(MediaState.Paused, status.getState());
        assertEquals(0.25, status.getVolume(), 0);

        // The player's own refusals come back as the same kind of error.
        assertFailsWith(IllegalArgumentException.class, player.setVolume(2.0));
        // The player is already Paused and pause requires Playing, so the receiver's player throws
        // IllegalStateException, and the same class comes back here.
        assertFailsWith(IllegalStateException.class, player.pause());
    }

    @Test
    public void statusChangesReachTheListenerUntilItIsRemoved() throws Exception {
        final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        CustomMediaPlayer.StatusListener listener = new CustomMediaPlayer.StatusListener() {
            @Override
            public void onStatusChange(MediaPlayerStatus status, long position) {
                // Records state@position, such as Playing@42000, so that order and values compare
                // as strings.
                changes.add(status.getState() + "@" + position);
            }
        };
        get(player.addStatusListener(listener));
        get(player.addStatusListener(listener));
        get(player.setMediaSource("media://clip", null, true, false));
        assertEquals("Playing@0", changes.poll(10, TimeUnit.SECONDS));
        get(player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 42000));
        // The listener was added twice, yet each change must arrive once: a second Playing@0 would
        // be polled here in place of Playing@42000.
        assertEquals("Playing@42000", changes.poll(10, TimeUnit.SECONDS));

        get(player.removeStatusListener(listener));
        get(player.pause());
        // Reading the status confirms the pause took effect before the 2-second wait for a
        // callback that must not come.
        assertEquals(MediaState.Paused, get(player.getStatus()).getState());
        assertNull("no callback after removeStatusListener", changes.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void aListenerThatRemovesItselfLeavesTheOthersTheUpdate() throws Exception {
        final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        CustomMediaPlayer.StatusListener leaving = new CustomMediaPlayer.StatusListener() {
            @Override
            public void onStatusChange(MediaPlayerStatus status, long position) {
                // Removes itself from inside its own callback without waiting on the returned
                // Future.
                player.removeStatusListener(this);
            }
        };
        CustomMediaPlayer.StatusListener staying = new CustomMediaPlayer.StatusListener() {
            @Override
            public void onStatusChange(MediaPlayerStatus status, long position) {
                changes.add(status.getState() + "@" + position);
            }
        };
        get(player.addStatusListener(leaving));
        get(player.addStatusListener(staying));
        get(player.setMediaSource("media://clip", null, true, false));
        // staying was added after leaving, so this shows delivery goes on past a listener that
        // removed itself during the update.
        assertEquals("Playing@0", changes.poll(10, TimeUnit.SECONDS));
        get(player.removeStatusListener(staying));
    }

    private static <T> T get(Future<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    private static void assertFailsWith(Class<? extends Exception> expected, Future<?> future) throws Exception {
        try {
            get(future);
            fail("expected " + expected.getSimpleName());
        } catch (ExecutionException e) {
            assertEquals(expected, e.getCause().getClass());
        }
    }
}
