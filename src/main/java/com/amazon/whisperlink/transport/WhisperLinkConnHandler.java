package com.amazon.whisperlink.transport;

/**
 * Decides whether the server side accepts an incoming WhisperLink connection.
 */
public interface WhisperLinkConnHandler {

    /**
     * @return an HTTP status code; {@link TWhisperLinkTransport#HTTP_OK} accepts the connection,
     *         anything else refuses it
     */
    int handleRequest(String serviceId, String deviceUuid, String friendlyName, String deviceType);
}
