package com.amazon.whisperlink.transport;

/**
 * What a communication channel offers; used to pick the channel of an associated data channel.
 */
public class TransportFeatures {

    private final boolean reliable;

    /**
     * @param reliable true when the channel delivers every byte in order, false for best-effort
     *                 delivery (datagrams)
     */
    public TransportFeatures(boolean reliable) {
        this.reliable = reliable;
    }

    public boolean isReliable() {
        return reliable;
    }

    /**
     * A null filter asks for nothing, so every channel satisfies it.
     */
    public boolean satisfiesFilter(TransportFeaturesFilter filter) {
        return filter == null || filter.isReliable() == reliable;
    }

    /**
     * What a connection asks of its data channel.
     */
    public static class TransportFeaturesFilter {

        private final boolean reliable;

        /**
         * @param reliable true to ask for a reliable channel, false for an unreliable (fast,
         *                 best-effort) one
         */
        public TransportFeaturesFilter(boolean reliable) {
            this.reliable = reliable;
        }

        public boolean isReliable() {
            return reliable;
        }

        @Override
        public String toString() {
            return "TransportFeaturesFilter[reliable=" + reliable + "]";
        }
    }
}
