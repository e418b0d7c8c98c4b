/*
 * Immutable key that pairs a device uuid with a channel and compares them by value; either part
 * may be null.
 */
package com.amazon.whisperlink.internal.verifier;

/**
 * A device uuid and a channel it is reached on; a value usable as a map key.
 */
public class UuidChannelPair {
    private final String uuid;
    private final String channel;

    public UuidChannelPair(String uuid, String channel) {
        this.uuid = uuid;
        this.channel = channel;
    }

    public String getUuid() {
        return uuid;
    }

    public String getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UuidChannelPair)) {
            return false;
        }
        UuidChannelPair other = (UuidChannelPair) o;
        // Each part matches only an equal string, and null matches only null.
        return (uuid == null ? other.uuid == null : uuid.equals(other.uuid))
                && (channel == null ? other.channel == null : channel.equals(other.channel));
    }

    @Override
    public int hashCode() {
        // Example: uuid "a" (hash 97) and channel "b" (hash 98) give 31 * 97 + 98 = 3105; a null
        // part adds 0.
        return 31 * (uuid == null ? 0 : uuid.hashCode()) + (channel == null ? 0 : channel.hashCode());
    }

    @Override
    public String toString() {
        return "[uuid=" + uuid + ", channel=" + channel + "]";
    }
}
