package com.amazon.whisperlink.platform.listener;

/**
 * Told by the platform when the account of the local device changes.
 */
public interface AccountChangeListener {
    void accountChanged();
}
