package com.amazon.whisperlink.transport;

/**
 * A communication channel ("inet", "memory", ...) that creates transports. Factories are kept in
 * sorted sets, where their natural order, by priority, puts the preferred channel first.
 */
public interface TCommunicationChannelFactory extends Comparable<TCommunicationChannelFactory> {

    /**
     * The channel id, for example "inet" or "memory".
     */
    String getCommunicationChannelId();

    /**
     * Whether the channel is offered for services and connections. A channel that only serves as
     * a helper (for example a data channel) is not.
     */
    boolean isDiscoverable();

    /**
     * Rank of the channel among the others of its kind: lower values come first and are
     * preferred. compareTo orders by this value, so channels of equal priority count as equal.
     */
    int getPriority();
}
