/*
 * Declares how a transport reports whether it supports authentication and what level a pair of
 * devices has reached. The answer is an AuthResult that pairs a result code with that level.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;

/**
 * Feature implemented by transports that support authentication.
 */
public interface AuthenticationFeature {

    enum AuthResultCode {
        SUCCESS, USER_REJECTED, REQUEST_TIMEOUT, NOT_AUTHORIZED, NO_AUTHORIZATION_RECORD, INVALID_AUTHORIZATION_RECORD, INVALID_NONCE, UNKNOWN_FAILURE, UNKNOWN_DEVICE
    }

    class AuthResult {
        public AuthResultCode result;
        public int currentHighLevel;

        public AuthResult(AuthResultCode result, int currentHighLevel) {
            this.result = result;
            this.currentHighLevel = currentHighLevel;
        }

        /**
         * Two results are equal when both their codes and their levels match. hashCode combines
         * the same two fields, counting a null code as 1, so it stays consistent with equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AuthResult) {
                return ((AuthResult) obj).result == result
                        && ((AuthResult) obj).currentHighLevel == currentHighLevel;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            return prime * ((result == null) ? 1 : result.hashCode()) + currentHighLevel;
        }
    }

    boolean isAuthenticationSupported();

    AuthResult getAuthenticationLevel(String localDeviceId, String remoteDeviceId, int minLevel)
            throws WPTException;
}
