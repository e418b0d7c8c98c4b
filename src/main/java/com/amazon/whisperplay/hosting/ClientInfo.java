package com.amazon.whisperplay.hosting;

/**
 * The caller of the service call that is running on the current thread.
 */
public interface ClientInfo {
    /**
     * @return the uuid of the calling device.
     */
    String getUuid();

    /**
     * @return the account hint of the calling device, or null.
     */
    String getAccountHint();

    /**
     * @return the id of the calling app.
     */
    String getAppId();

    /**
     * @return the channel of the call: "LOCAL_NETWORK", "cloud" or another channel id.
     */
    String getChannel();
}
