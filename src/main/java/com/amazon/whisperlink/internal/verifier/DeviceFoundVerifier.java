/*
 * Tracks which discovered devices still need a connectivity check on each of their channels.
 * Devices become uuid and channel pairs in a queue, and the dispatcher thread created in start
 * takes them one at a time. needVerify consults a per-pair record, so each pair is probed on first
 * sight and again only once its record calls for a recheck. Records are created by needVerify,
 * removed by the dispatcher's workers on failure, and aged out by purgeOldDevices. clear and
 * clear(channel) wipe the queue and records, either entirely or for one channel.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceFoundVerifier implements DeviceStateVerifier {
    private static final String TAG = "DeviceFoundVerifier";
    private static final long EXECUTOR_STOP_TIMEOUT = TimeUnit.SECONDS.toMillis(2);
    private static final long EXECUTOR_TOTAL_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    /**
     * Default recheck interval given to each new record: 30 seconds, in milliseconds.
     */
    private static final long VERIFY_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    private final DeviceLostVerifier deviceLostVerifier;
    @Concurrency.GuardedBy("this")
    private final BlockingQueue<UuidChannelPair> devicesToVerify;
    private final DiscoveryManager discoveryManager;
    @Concurrency.GuardedBy("this")
    private Thread dispatcher;
    private final long verificationInterval;
    @Concurrency.GuardedBy("this")
    private final Map<UuidChannelPair, DeviceFoundVerifierRecord> verifierRecordMap;
    private final TaskExecutor verifyExecutor;

    public DeviceFoundVerifier(DiscoveryManager discoveryManager, DeviceLostVerifier deviceLostVerifier) {
        this(discoveryManager, deviceLostVerifier, VERIFY_INTERVAL);
    }

    DeviceFoundVerifier(DiscoveryManager discoveryManager, DeviceLostVerifier deviceLostVerifier, long verifyInterval) {
        this.devicesToVerify = new LinkedBlockingQueue<>();
        this.verifierRecordMap = new ConcurrentHashMap<>();
        this.verificationInterval = verifyInterval;
        this.discoveryManager = discoveryManager;
        this.deviceLostVerifier = deviceLostVerifier;
        this.verifyExecutor = new TaskExecutor("DeviceFoundVerifier");
    }

    @Override
    public synchronized void start() {
        // The executor is initialized before the dispatcher starts because the dispatcher submits
        // work only when isInitialized is true.
        this.verifyExecutor.initialize(6);
        this.dispatcher = new DeviceFoundTaskDispatcher(this, this.deviceLostVerifier, this.verifyExecutor, this.discoveryManager);
        this.dispatcher.start();
    }

    @Override
    public synchronized void stop() {
        // Interrupting wakes the dispatcher's blocking take, so it gets null and exits. The join
        // waits at most 5 s before the executor is shut down.
        if (this.dispatcher != null) {
            this.dispatcher.interrupt();
            try {
                this.dispatcher.join(EXECUTOR_TOTAL_TIMEOUT);
            } catch (InterruptedException e) {
                Log.warning(TAG, "Interrupted while waiting for dispatcher to quit");
                // Restores the interrupt status for the caller; the executor is still shut down
                // below.
                Thread.currentThread().interrupt();
            }
        }
        this.verifyExecutor.shutDown(EXECUTOR_STOP_TIMEOUT, EXECUTOR_TOTAL_TIMEOUT);
    }

    @Override
    public synchronized void clear() {
        this.devicesToVerify.clear();
        this.verifierRecordMap.clear();
    }

    @Override
    public synchronized void clear(String channel) {
        clearDevicesToVerifyByChannel(channel);
        clearVerifierRecordMapByChannel(channel);
    }

    public synchronized void setDevicesToVerify(List<Device> devices) {
        if (devices != null) {
            // Converting to a set first collapses duplicate pairs. The queue is then replaced, not
            // appended to, and a null list leaves it untouched.
            Set<UuidChannelPair> uuidChannels = convertToUuidChannelPairs(devices);
            this.devicesToVerify.clear();
            this.devicesToVerify.addAll(uuidChannels);
        }
    }

    /**
     * Drops every record whose recheck is due, so the next time that pair is dequeued needVerify
     * finds no record, creates a fresh one and returns true.
     */
    public synchronized void purgeOldDevices() {
        Iterator<Map.Entry<UuidChannelPair, DeviceFoundVerifierRecord>> iterator = this.verifierRecordMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().needRecheck()) {
                iterator.remove();
            }
        }
    }

    /**
     * Not synchronized: take blocks until a pair is queued, and holding this object's monitor
     * meanwhile would block setDevicesToVerify and the other synchronized methods.
     */
    public UuidChannelPair acquireNextDevice() {
        try {
            return this.devicesToVerify.take();
        } catch (InterruptedException ie) {
            Log.debug(TAG, "Interrupted while waiting for next task");
            return null;
        }
    }

    /**
     * A pair with no record gets one and is verified. A pair whose record is due is verified but
     * keeps that record; it is replaced only after purgeOldDevices or a failed probe removes it.
     */
    public synchronized boolean needVerify(UuidChannelPair uuidChannelPair) {
        DeviceFoundVerifierRecord record = this.verifierRecordMap.get(uuidChannelPair);
        if (record == null) {
            addRecord(uuidChannelPair);
            return true;
        } else if (record.needRecheck()) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void removeRecord(String uuid, String channel) {
        this.verifierRecordMap.remove(new UuidChannelPair(uuid, channel));
    }

    int getSize() {
        return this.devicesToVerify.size();
    }

    int getRecordSize() {
        return this.verifierRecordMap.size();
    }

    /**
     * Package-private and not synchronized itself; needVerify calls it while holding the lock.
     */
    void addRecord(UuidChannelPair uuidChannelPair) {
        this.verifierRecordMap.put(uuidChannelPair, new DeviceFoundVerifierRecord(this.verificationInterval));
    }

    private void clearVerifierRecordMapByChannel(String channel) {
        Iterator<Map.Entry<UuidChannelPair, DeviceFoundVerifierRecord>> iter = this.verifierRecordMap.entrySet().iterator();
        while (iter.hasNext()) {
            UuidChannelPair uuidChannelPair = iter.next().getKey();
            if (channel.equals(uuidChannelPair.getChannel())) {
                iter.remove();
            }
        }
    }

    private void clearDevicesToVerifyByChannel(String channel) {
        // Removal through the iterator drops one channel's pairs from the queue while the
        // remaining pairs keep their order.
        Iterator<UuidChannelPair> iter = this.devicesToVerify.iterator();
        while (iter.hasNext()) {
            if (channel.equals(iter.next().getChannel())) {
                iter.remove();
            }
        }
    }

    /**
     * Local devices and devices without routes yield nothing; every other route key except wfd
     * becomes one pair. Example: a device U with inet, cloud and wfd routes gives (U, inet) and
     * (U, cloud).
     */
    private Set<UuidChannelPair> convertToUuidChannelPairs(List<Device> devices) {
        Set<UuidChannelPair> uuidChannels = new HashSet<>();
        for (Device device : devices) {
            if (!(WhisperLinkUtil.isLocalDevice(device) || device.getRoutesSize() == 0)) {
                for (String channel : device.getRoutes().keySet()) {
                    if (isApplicableChannel(channel)) {
                        uuidChannels.add(new UuidChannelPair(device.getUuid(), channel));
                    }
                }
            }
        }
        return uuidChannels;
    }

    private boolean isApplicableChannel(String channel) {
        return !"wfd".equals(channel);
    }
}
