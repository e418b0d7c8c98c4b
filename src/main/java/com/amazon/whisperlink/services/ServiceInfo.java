package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * Answers what a service description requires of an incoming connection.
 */
public class ServiceInfo {
    private final Description description;

    public ServiceInfo(Description sd) {
        this.description = sd;
    }

    public String getServiceId() {
        return description.sid;
    }

    /**
     * True when the caller must be a device this device has discovered.
     */
    public boolean requireSymmetricDiscovery() {
        return ThriftEnumBitFieldUtil.contains(description.flags, Flags.REQUIRE_SYMMETRIC_DISCOVERY);
    }

    /**
     * True when the service may only be used from this device.
     */
    public boolean isLocalAccessLevel() {
        return ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.LOCAL);
    }

    /**
     * True when connections from other devices must be encrypted.
     */
    public boolean requireExternalEncryption() {
        return WhisperLinkUtil.connectionRequiresEncryption(description.security);
    }
}
