package com.amazon.whisperplay.fling.example;

import android.content.Context;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.receiver.impl.FlingReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's receiver role: hosts an {@link ExamplePlayer} with {@link FlingReceiver} and says
 * "ready &lt;uuid&gt;" once the player service is registered. It serves until it reads "quit" (or
 * is ended with Ctrl-C); "stop" stops hosting the player and says "stopped". The app keeps the
 * platform bound until it ends, so a stopped player goes away while its device stays.
 */
@RunWith(RobolectricTestRunner.class)
public class Receiver {

    private static final String PLAYER_SID = "amzn.thin.pl";

    @Test
    public void run() throws Exception {
        Context context = Loopback.connect();
        WhisperLinkPlatform.bind(context, APP);
        FlingReceiver.start(context, new ExamplePlayer());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stopReceiver();
            }
        }));
        waitForPlayerService();
        RemoteDevice.say("ready " + WhisperLinkUtil.getLocalDeviceUUID());
        System.out.println("receiver: serving player " + PLAYER_SID + " on device "
                + WhisperLinkUtil.getLocalDevice(false).getFriendlyName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (true) {
            line = in.readLine();
            if (line == null) {
                // No commands can come (e.g. started in the background): serve until ended.
                Thread.currentThread().join();
            } else if (line.trim().equals("stop")) {
                stopReceiver();
                RemoteDevice.say("stopped");
            } else if (line.trim().equals("quit")) {
                break;
            }
        }
        stopReceiver();
        WhisperLinkPlatform.unbind(APP);
    }

    private static final WhisperLinkPlatformListener APP = new ConnectedListener();

    private static boolean stopped;

    private static synchronized void stopReceiver() {
        if (!stopped) {
            stopped = true;
            FlingReceiver.stop();
            System.out.println("receiver: stopped");
            try {
                // The player's removal is announced on the platform's own threads.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void waitForPlayerService() throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
                try {
                    for (Description d : conn.connect().getServicesByDevice(WhisperLinkUtil.getLocalDevice(false))) {
                        if (PLAYER_SID.equals(d.getSid())) {
                            return;
                        }
                    }
                } finally {
                    conn.close();
                }
            } catch (Exception e) {
                // the platform is not up yet
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("player service not registered");
    }
}
