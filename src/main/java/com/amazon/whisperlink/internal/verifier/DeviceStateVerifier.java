package com.amazon.whisperlink.internal.verifier;

/**
 * A verifier that checks, in the background, whether devices are still (or again) reachable.
 */
public interface DeviceStateVerifier {

    void start();

    void stop();

    /**
     * Forgets every pending check.
     */
    void clear();

    /**
     * Forgets the pending checks on one channel.
     */
    void clear(String channel);
}
