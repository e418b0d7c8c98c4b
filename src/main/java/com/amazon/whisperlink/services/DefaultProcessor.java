package com.amazon.whisperlink.services;

import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * Processor with default behaviour: no lifecycle work, the platform's default internal channel,
 * no data and no connection timeout.
 */
public abstract class DefaultProcessor implements WPProcessor {

    @Override
    public void initialize() {
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public String getDataPath(String dataKey) {
        return null;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public boolean isDataProvider() {
        return false;
    }
}
