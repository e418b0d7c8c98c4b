package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.service.Device;

import java.util.List;

/**
 * Checks that found devices are still reachable (DeviceFoundVerifier) and watches the ones that
 * were found unreachable (DeviceLostVerifier).
 */
public class ConnectivityVerifier {
    private final DeviceLostVerifier deviceLostVerifier;
    private final DeviceFoundVerifier deviceFoundVerifier;

    public ConnectivityVerifier(DiscoveryManager discoveryManager) {
        this.deviceLostVerifier = new DeviceLostVerifier(discoveryManager);
        this.deviceFoundVerifier = new DeviceFoundVerifier(discoveryManager, deviceLostVerifier);
    }

    public void start() {
        deviceLostVerifier.start();
        deviceFoundVerifier.start();
    }

    public void stop() {
        deviceFoundVerifier.stop();
        deviceLostVerifier.stop();
    }

    /**
     * Drops the pending checks on a channel that went down.
     */
    public void clear(String transportId) {
        deviceFoundVerifier.clear(transportId);
        deviceLostVerifier.clear(transportId);
    }

    /**
     * Queues the devices for verification; each (device, channel) is checked at most once per
     * verification interval.
     */
    public void checkConnectivity(List<Device> devices) {
        deviceFoundVerifier.purgeOldDevices();
        deviceFoundVerifier.setDevicesToVerify(devices);
    }
}
