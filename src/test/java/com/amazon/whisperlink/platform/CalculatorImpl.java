/*
 * Serves Calculator on the host: divide rejects a zero divisor with the declared DivideByZero, and
 * whoCalls reports the caller that the HostingManager names for the current call.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.hosting.ClientInfo;
import com.amazon.whisperplay.hosting.HostingManager;

/**
 * The host's implementation of {@link Calculator}.
 */
public class CalculatorImpl implements Calculator {
    private final HostingManager hostingManager;

    public CalculatorImpl(HostingManager hostingManager) {
        this.hostingManager = hostingManager;
    }

    @Override
    public int divide(int dividend, int divisor) throws DivideByZero {
        if (divisor == 0) {
            throw new DivideByZero("divide " + dividend + " by zero");
        }
        return dividend / divisor;
    }

    @Override
    public String whoCalls() {
        ClientInfo info = hostingManager.getClientInfo();
        // Formats the result as "<uuid> <channel>", the form the tests compare against, and
        // returns null when no client info is available.
        return info == null ? null : info.getUuid() + " " + info.getChannel();
    }
}
