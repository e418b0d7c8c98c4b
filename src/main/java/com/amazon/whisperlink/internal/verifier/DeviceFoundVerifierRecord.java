package com.amazon.whisperlink.internal.verifier;

/**
 * When a (uuid, channel) pair was last verified; it is due again once the interval has passed.
 */
public class DeviceFoundVerifierRecord {
    private final long createdAt;
    private final long verificationInterval;

    public DeviceFoundVerifierRecord(long verificationIntervalMs) {
        this.verificationInterval = verificationIntervalMs;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * @return true once the interval has passed since this record was created.
     */
    public boolean needRecheck() {
        return System.currentTimeMillis() - createdAt >= verificationInterval;
    }
}
