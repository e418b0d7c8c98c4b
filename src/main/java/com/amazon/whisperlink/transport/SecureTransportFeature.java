package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Platform feature (supplied by a plug-in) for encrypted and authenticated WhisperLink
 * connections: secure transports, and the access tokens carried in the connection headers.
 */
public interface SecureTransportFeature extends PlatformFeature {

    /**
     * The token a client presents to the remote service, or null when none is needed.
     */
    Object getAuthTokenIfNeeded(Device remoteDevice, Description service, TTransport underlying)
            throws TTransportException;

    /**
     * Complete header lines ("name:value\r\n") that carry the token.
     */
    String getHeadersForToken(Object token);

    /**
     * The token carried by the received headers, or null when there is none.
     */
    Object getAuthTokenFromHeaders(Map<String, String> headers);

    /**
     * Checks the caller's token and returns its access level.
     */
    AuthenticationFeature.AuthResult getAuthResultFromHeaders(TTransport transport, Object token,
            String channel, Map<String, String> headers) throws TException;

    /**
     * A token for a connection between services of this device.
     */
    Object getInternalAuthToken(Description service) throws TTransportException;

    TWhisperLinkServerTransport getSecureWhisperLinkServerTransport(TServerTransport underlying,
            WhisperLinkConnHandler handler, String channel, boolean alreadyOpen,
            boolean canChangeConnectionValues) throws TTransportException;

    TWhisperLinkTransport getSecureWhisperLinkTransport(TTransport underlying,
            String associatedTransportId, Description service, Device localDevice,
            Device remoteDevice, String channel, String protocol, String localServicesHash,
            int connectionInfoVersion, String connectionMetadata, String accountHint,
            String amazonDeviceType) throws TTransportException;

    /**
     * Forgets the tokens held for the device.
     */
    void revokeAuthTokensFor(String deviceUuid) throws TTransportException;
}
