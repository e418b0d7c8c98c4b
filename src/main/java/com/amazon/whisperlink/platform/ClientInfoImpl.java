/*
 * Mutable holder for the caller details of one incoming call. Each field stays null until its
 * setter is called, and each getter returns whatever was set last.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.hosting.ClientInfo;

/**
 * Internal implementation of {@link ClientInfo}, filled from the transport of the current call.
 */
public class ClientInfoImpl implements ClientInfo {
    /**
     * No setter checks its value; null and empty strings are stored unchanged.
     */
    private String uuid;
    private String accountHint;
    private String appId;
    private String channel;

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getAccountHint() {
        return accountHint;
    }

    public void setAccountHint(String accountHint) {
        this.accountHint = accountHint;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        // The account hint is left out of this text, which shows only the uuid, app id and
        // channel.
        return "ClientInfo(uuid=" + uuid + ", appId=" + appId + ", channel=" + channel + ")";
    }
}
