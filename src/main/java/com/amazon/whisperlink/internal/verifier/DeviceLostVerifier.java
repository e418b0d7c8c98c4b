/*
 * Runs a chain of delayed rechecks for each (uuid, channel) pair on a single-thread scheduler,
 * with the rechecks left for each pair kept in the shared lostDevices map. addNewTask seeds the
 * count and schedules the first run. Each run reads the count, tests the route, and then either
 * ends the chain or decrements and reschedules. stop and both clear methods empty the map, which
 * ends every chain at its next run. addNewTask ignores pairs until start has created the
 * scheduler.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches (uuid, channel) pairs that failed a connectivity check. Each is re-checked every
 * {@value #RECHECK_INTERVAL_MS} ms, at most {@value #MAX_RECHECKS} times; a device that answers
 * again is reported found again by the explorers of the channel.
 */
public class DeviceLostVerifier implements DeviceStateVerifier {
    private static final String TAG = "DeviceLostVerifier";
    /**
     * With four rechecks, the checks run about 30, 60, 90 and 120 s after the pair is added, plus
     * the time each check takes.
     */
    private static final long RECHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);
    private static final int MAX_RECHECKS = 4;
    private static final int CONNECTION_TIMEOUT = 15000;

    private final DiscoveryManager discoveryManager;
    /** Pending pairs and how many rechecks each has left. */
    private final Map<UuidChannelPair, Integer> lostDevices = new ConcurrentHashMap<UuidChannelPair, Integer>();
    private ScheduledExecutorService scheduler;

    public DeviceLostVerifier(DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    @Override
    public synchronized void start() {
        if (scheduler == null) {
            scheduler = ThreadUtils.newScheduledThreadPool(TAG, 1);
        }
    }

    @Override
    public synchronized void stop() {
        if (scheduler != null) {
            // shutdownNow drops queued rechecks; a recheck already running finds its entry gone
            // once the map is cleared below.
            scheduler.shutdownNow();
            scheduler = null;
        }
        lostDevices.clear();
    }

    @Override
    public void clear() {
        lostDevices.clear();
    }

    @Override
    public void clear(String channel) {
        Iterator<UuidChannelPair> iter = lostDevices.keySet().iterator();
        while (iter.hasNext()) {
            // channel must not be null here.
            if (channel.equals(iter.next().getChannel())) {
                iter.remove();
            }
        }
    }

    /**
     * Starts watching a pair that just failed its connectivity check.
     */
    public synchronized void addNewTask(String uuid, String channel) {
        final UuidChannelPair pair = new UuidChannelPair(uuid, channel);
        // A pair already watched keeps its one chain and its remaining count; adding it again does
        // not restart it.
        if (scheduler == null || lostDevices.containsKey(pair)) {
            return;
        }
        Log.debug(TAG, "watching lost device " + pair);
        lostDevices.put(pair, MAX_RECHECKS);
        schedule(pair);
    }

    private synchronized void schedule(final UuidChannelPair pair) {
        if (scheduler == null) {
            return;
        }
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                recheck(pair);
            }
        }, RECHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void recheck(UuidChannelPair pair) {
        Integer remaining = lostDevices.get(pair);
        // A missing entry means the pair was cleared, stopped or finished, so this run does
        // nothing.
        if (remaining == null) {
            return;
        }
        Device device = discoveryManager.getDisabledDevice(pair.getUuid());
        if (device == null || device.getRoutes() == null || !device.getRoutes().containsKey(pair.getChannel())) {
            Log.debug(TAG, "no route left to recheck " + pair);
            lostDevices.remove(pair);
            return;
        }
        // Runs on the scheduler thread outside any lock and blocks until the check returns,
        // bounded by CONNECTION_TIMEOUT.
        boolean reachable = WhisperLinkUtil.checkConnectivity(device, pair.getChannel(), CONNECTION_TIMEOUT);
        Log.debug(TAG, "recheck " + pair + " reachable=" + reachable);
        if (reachable) {
            lostDevices.remove(pair);
            for (Explorer explorer : discoveryManager.getExplorersByTransport(pair.getChannel())) {
                DiscoveryUtil.notifyDeviceUpdated(device, discoveryManager.getDiscoveryStore(), discoveryManager, explorer, false);
            }
        } else if (remaining <= 1) {
            lostDevices.remove(pair);
        } else if (lostDevices.replace(pair, remaining, remaining - 1)) {
            schedule(pair);
        }
    }
}
