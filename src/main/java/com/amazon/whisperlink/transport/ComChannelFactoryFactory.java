package com.amazon.whisperlink.transport;

/**
 * A plug-in that supplies communication channel factories, internal and external ones together.
 */
public interface ComChannelFactoryFactory {

    /**
     * @return the factories, or null when there are none
     */
    TCommunicationChannelFactory[] createFactories();
}
