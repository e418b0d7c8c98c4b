/*
 * Hosts a ScriptedPlayer with FlingReceiver and reaches it through a PlayerDeviceImpl built for
 * the local device. Each call therefore crosses both ends of the player service in one process.
 * The test sets the scripted status or failure, makes a call and reads its Future within 20
 * seconds. An error comes back as the cause of the ExecutionException and is compared by exact
 * class. The controller and the receiver are both stopped in the finally block.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.example.ExamplePlayer;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.receiver.impl.FlingReceiver;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules jobs 8 and 9 rest on: a player status crosses ProxyPlayerService and
 * PlayerDeviceImpl unchanged (every state and condition, mute and volume only when set), and the
 * player's exceptions come back as the mapped errors (only those a call names; others as
 * IOException). Receiver and controller share one device here; the calls take the memory channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMappingTest {

    /** The example player, with a status and a failure the test sets. */
    private static class ScriptedPlayer extends ExamplePlayer {
        /**
         * Volatile because the test thread writes these fields while the service's calls may read
         * them on another thread.
         */
        volatile MediaPlayerStatus status;
        volatile RuntimeException failure;

        @Override
        public MediaPlayerStatus getStatus() {
            return status;
        }

        @Override
        public void seek(PlayerSeekMode mode, long positionMs) {
            throw failure;
        }

        @Override
        public synchronized double getVolume() {
            throw failure;
        }
    }

    @Test
    public void statusCrossesUnchangedAndErrorsAreMapped() throws Exception {
        Context context = Loopback.connect();
        ScriptedPlayer scripted = new ScriptedPlayer();
        FlingReceiver.start(context, scripted);
        DiscoveryController controller = new DiscoveryController(context);
        controller.start(new DiscoveryController.IDiscoveryListener() {
            public void playerDiscovered(com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer p) {
            }

            public void playerLost(com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer p) {
            }

            public void discoveryFailure() {
            }
        });
        try {
            // Built for the local device directly, not taken from discovery, once the player
            // service is registered.
            PlayerDeviceImpl player = new PlayerDeviceImpl(localDeviceOnceServed());
            for (MediaState state : MediaState.values()) {
                for (MediaCondition condition : MediaCondition.values()) {
                    // A fresh status has neither mute nor volume set, so the check below shows
                    // that the crossing adds neither.
                    scripted.status = new MediaPlayerStatus(state, condition);
                    MediaPlayerStatus back = get(player.getStatus());
                    assertEquals(state, back.getState());
                    assertEquals(condition, back.getCondition());
                    assertFalse(back.isMuteSet() || back.isVolumeSet());
                }
            }
            // scripted.status is still the last status from the loop, and getStatus returns that
            // same object, so setting mute and volume on it changes what the next call carries.
            scripted.status.setMute(true);
            scripted.status.setVolume(0.75);
            MediaPlayerStatus back = get(player.getStatus());
            assertEquals(true, back.isMute());
            assertEquals(0.75, back.getVolume(), 0);

            scripted.failure = new IllegalArgumentException("bad position");
            assertFailsWith(IllegalArgumentException.class, player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 1));
            scripted.failure = new IllegalStateException("nothing to seek");
            assertFailsWith(IllegalStateException.class, player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 1));
            scripted.failure = new UnsupportedOperationException("broken");
            // UnsupportedOperationException is not one of the mapped kinds, so it comes back as
            // IOException.
            assertFailsWith(IOException.class, player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 1));
            // getVolume names no exception: even IllegalStateException comes back as unknown.
            scripted.failure = new IllegalStateException("no volume");
            assertFailsWith(IOException.class, player.getVolume());
        } finally {
            controller.stop();
            FlingReceiver.stop();
        }
    }

    /** The local device, once the player service is registered with its registrar. */
    private static com.amazon.whisperlink.service.Device localDeviceOnceServed() throws Exception {
        // Up to 200 tries 100 ms apart, about 20 seconds in all; a lookup that throws while the
        // platform is still starting counts as a miss.
        for (int i = 0; i < 200; i++) {
            try {
                if (WhisperLinkUtil.quickDescriptionLookup(new com.amazon.whisperlink.util.SimpleFilter.ServiceIdDeviceFilter(
                        "amzn.thin.pl", WhisperLinkUtil.getLocalDevice(false))) != null) {
                    return WhisperLinkUtil.getLocalDevice(false);
                }
            } catch (Exception e) {
                // not up yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("player service not served");
    }

    private static <T> T get(Future<T> future) throws Exception {
        // A call that never completes fails the test with TimeoutException after 20 seconds
        // instead of hanging it.
        return future.get(20, TimeUnit.SECONDS);
    }

    private static void assertFailsWith(Class<? extends Exception> expected, Future<?> future) throws Exception {
        try {
            get(future);
            // fail throws AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail("expected " + expected.getSimpleName());
        } catch (ExecutionException e) {
            // Exact class match, so a subclass does not count: a NumberFormatException cause would
            // fail a check for IllegalArgumentException.
            assertEquals(expected, e.getCause().getClass());
        }
    }
}
