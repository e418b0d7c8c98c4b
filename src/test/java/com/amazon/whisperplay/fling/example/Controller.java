/*
 * Starts discovery on the loopback network and takes the first player reported within 60 s, or
 * fails if none arrives. It then makes a fixed sequence of RemoteMediaPlayer calls and prints each
 * result, failure or timeout instead of asserting on it. Each call's Future is awaited before the
 * next call is made, so the calls are issued one at a time, in program order. Discovery is stopped
 * in finally, including when no player was found.
 */
package com.amazon.whisperplay.fling.example;

import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's controller role: finds a player with {@link DiscoveryController}, sets a media
 * source, plays, pauses, seeks, reads status, position and volume with a status listener
 * registered, prints what comes back, then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class Controller {

    @Test
    public void run() throws Exception {
        // Hands players from the discovery listener to the test method, where poll blocks until
        // one arrives.
        final BlockingQueue<RemoteMediaPlayer> found = new LinkedBlockingQueue<RemoteMediaPlayer>();
        // The registrar tells of a player again whenever the device's services are exchanged
        // anew; the example prints each player once.
        final Set<RemoteMediaPlayer> known = new CopyOnWriteArraySet<RemoteMediaPlayer>();
        DiscoveryController controller = new DiscoveryController(Loopback.connect());
        controller.start(new DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(RemoteMediaPlayer player) {
                // add returns false for a player already in the set, so a repeated report neither
                // prints nor queues it again.
                if (known.add(player)) {
                    print("playerDiscovered " + player);
                    found.add(player);
                }
            }

            @Override
            public void playerLost(RemoteMediaPlayer player) {
                print("playerLost " + player);
            }

            @Override
            public void discoveryFailure() {
                print("discoveryFailure");
            }
        });
        try {
            // Only the first player is used; any later ones stay in the queue.
            RemoteMediaPlayer player = found.poll(60, TimeUnit.SECONDS);
            if (player == null) {
                throw new AssertionError("no player found in 60 s; is the receiver running?");
            }
            CustomMediaPlayer.StatusListener listener = new CustomMediaPlayer.StatusListener() {
                @Override
                public void onStatusChange(MediaPlayerStatus status, long position) {
                    print("status callback: " + status + " at " + position + " ms");
                }
            };
            // The listener is registered before the media calls so that their status callbacks get
            // printed, and it is removed just before stop.
            show("addStatusListener", player.addStatusListener(listener));
            show("setMediaSource", player.setMediaSource("https://example.invalid/big-buck-bunny.mp4",
                    "{\"title\":\"Big Buck Bunny\"}", false, false));
            show("play", player.play());
            show("pause", player.pause());
            show("seek(Absolute, 30000)", player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 30000));
            show("seek(Relative, -5000)", player.seek(CustomMediaPlayer.PlayerSeekMode.Relative, -5000));
            show("getStatus", player.getStatus());
            show("getPosition", player.getPosition());
            show("setVolume(0.8)", player.setVolume(0.8));
            show("getVolume", player.getVolume());
            // The outcome of this call, success or failure, is printed like any other.
            show("setVolume(2.0)", player.setVolume(2.0));
            show("pause", player.pause());
            show("getDuration", player.getDuration());
            show("getMediaInfo", player.getMediaInfo());
            show("removeStatusListener", player.removeStatusListener(listener));
            show("stop", player.stop());
        } finally {
            controller.stop();
            print("stopped");
        }
    }

    /**
     * Waits up to 20 s per call. An ExecutionException prints its cause and a timeout prints a
     * note; neither stops the sequence, but an interrupt propagates.
     */
    private static void show(String call, Future<?> future) throws InterruptedException {
        try {
            Object result = future.get(20, TimeUnit.SECONDS);
            // A MediaPlayerInfo is printed through describe to show its source and metadata; other
            // results use string concatenation, so a null result prints as "null".
            print(call + " -> " + (result instanceof MediaPlayerInfo
                    ? describe((MediaPlayerInfo) result) : result));
        } catch (ExecutionException e) {
            print(call + " -> failed: " + e.getCause());
        } catch (TimeoutException e) {
            print(call + " -> no answer in 20 s");
        }
    }

    private static String describe(MediaPlayerInfo info) {
        return "MediaPlayerInfo(" + info.getSource() + ", " + info.getMetadata() + ")";
    }

    /**
     * The flush makes each line appear at once even when stdout is a pipe.
     */
    private static void print(String line) {
        System.out.println("controller: " + line);
        System.out.flush();
    }
}
