/*
 * Runs the consumer thread of found-device verification. It blocks on the verifier's queue of uuid
 * and channel pairs, looks up each device, and hands pairs that need checking to the shared
 * executor as worker tasks. A worker probes connectivity on that channel; on failure it drops the
 * pair's verifier record, queues a lost-verification task and reports deviceLost to every explorer
 * of that transport. Success changes nothing, so the record stays and the pair is skipped until
 * its record calls for a recheck.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;

public class DeviceFoundTaskDispatcher extends Thread {
    /**
     * Connectivity timeouts in milliseconds: 15 s for most channels and 20 s for the cloud
     * channel.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    private static final int TCOMM_CONNECTION_TIMEOUT = 20000;
    private static final String TAG = "DeviceFoundTaskDispatcher";
    private final DiscoveryManager discoveryManager;
    private final DeviceFoundVerifier deviceFoundVerifier;
    private final DeviceLostVerifier deviceLostVerifier;
    private final TaskExecutor executor;

    private class WorkerTask extends TaskExecutor.Task {
        private final String channel;
        private final Device device;

        public WorkerTask(Device device, String channel) {
            this.device = device;
            this.channel = channel;
        }

        @Override
        protected void doRun() {
            boolean success = DeviceFoundTaskDispatcher.this.connectToDevice(this.device, this.channel);
            Log.debug(DeviceFoundTaskDispatcher.TAG, "device=" + WhisperLinkUtil.getFormattedDeviceUuid(this.device) + ", channel=" + this.channel + ", success=" + success);
            String uuid = this.device.getUuid();
            if (!success) {
                // Removing the record makes needVerify treat the pair as new the next time it is
                // dequeued.
                DeviceFoundTaskDispatcher.this.deviceFoundVerifier.removeRecord(uuid, this.channel);
                DeviceFoundTaskDispatcher.this.deviceLostVerifier.addNewTask(uuid, this.channel);
                DeviceFoundTaskDispatcher.this.triggerDeviceCallback(this.device, this.channel);
            }
        }
    }

    public DeviceFoundTaskDispatcher(DeviceFoundVerifier deviceFoundVerifier, DeviceLostVerifier deviceLostVerifier, TaskExecutor executor, DiscoveryManager discoveryManager) {
        super(ThreadUtils.getWPGroup(), TAG);
        this.deviceFoundVerifier = deviceFoundVerifier;
        this.deviceLostVerifier = deviceLostVerifier;
        this.executor = executor;
        this.discoveryManager = discoveryManager;
    }

    @Override
    public void run() {
        // acquireNextDevice catches the InterruptedException from take, which clears the interrupt
        // flag, so the null it returns is what ends the loop once the thread is interrupted while
        // waiting.
        while (!Thread.currentThread().isInterrupted()) {
            UuidChannelPair uuidChannel = this.deviceFoundVerifier.acquireNextDevice();
            if (uuidChannel != null) {
                Device device = null;
                String uuid = uuidChannel.getUuid();
                try {
                    // A lookup failure is only logged, and the pair is dropped for this round.
                    device = this.discoveryManager.getDevice(uuid);
                } catch (TException e) {
                    Log.debug(TAG, "Can't get device with uuid, uuid=" + uuid);
                }
                if (device != null) {
                    // needVerify runs before the executor check and stores a record for a new
                    // pair, so a pair dequeued while the executor is not initialized is recorded
                    // but not probed.
                    boolean needVerify = this.deviceFoundVerifier.needVerify(uuidChannel);
                    if (needVerify && this.executor.isInitialized()) {
                        this.executor.execute(new WorkerTask(device, uuidChannel.getChannel()));
                    }
                }
            } else {
                return;
            }
        }
    }

    private void triggerDeviceCallback(Device device, String channel) {
        for (Explorer explorer : this.discoveryManager.getExplorersByTransport(channel)) {
            this.discoveryManager.deviceLost(explorer, device);
        }
    }

    boolean connectToDevice(Device device, String channel) {
        return WhisperLinkUtil.checkConnectivity(device, channel, getConnectionTimeout(channel));
    }

    private int getConnectionTimeout(String channel) {
        return "cloud".equals(channel) ? TCOMM_CONNECTION_TIMEOUT : DEFAULT_CONNECTION_TIMEOUT;
    }
}
