package com.amazon.whisperlink.services.android;

/**
 * Told about the state of the platform an application has bound to.
 */
public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int errorCode);

    void onDisconnectFailed(int errorCode);
}
