package com.amazon.whisperlink.platform.listener;

/**
 * Told by the platform when the system time is changed.
 */
public interface TimeChangeEventListener {
    void handleSystemTimeChange();
}
