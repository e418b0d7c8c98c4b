package com.amazon.whisperlink.testing;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/** Waits on this device's registrar for another device to be (or no longer be) known. */
public final class KnownDevices {

    private KnownDevices() {
    }

    /**
     * Polls the registrar's known devices that match the filter (null: the registrar's default)
     * until the device is (or is no longer) listed.
     *
     * @return the listed device, or null if it is not listed when the wait ends.
     */
    public static Device await(String uuid, DescriptionFilter filter, boolean listed) throws Exception {
        Device found = null;
        for (int i = 0; i < 80; i++) {
            found = null;
            Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
            try {
                for (Device d : conn.getClient().getKnownDevices(filter)) {
                    if (uuid.equals(d.getUuid())) {
                        found = d;
                    }
                }
            } finally {
                conn.close();
            }
            if ((found != null) == listed) {
                return found;
            }
            Thread.sleep(250);
        }
        return found;
    }
}
