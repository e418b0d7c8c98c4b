package com.amazon.whisperlink.platform;

/**
 * Storage for the authentication data of the local device.
 */
public interface AuthDataStorageProvider {
}
