/*
 * Server transport that wraps each connection accepted by an underlying server transport in a
 * TWhisperLinkTransport for its channel. It opens that transport before returning it.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.util.Log;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TWhisperLinkServerTransport extends TLayeredServerTransport {

    private static final String TAG = "TWhisperLinkServerTransport";

    protected WhisperLinkConnHandler handler;

    protected boolean alreadyOpen;

    protected boolean canChangeConnectionValues;

    protected String channel;

    /**
     * Uses no connection handler and leaves both alreadyOpen and canChangeConnectionValues false.
     */
    public TWhisperLinkServerTransport(TServerTransport underlying, String channel) {
        this(underlying, null, channel, false);
    }

    public TWhisperLinkServerTransport(TServerTransport underlying, String channel,
            boolean alreadyOpen, boolean canChangeConnectionValues) {
        // The delegated constructor leaves alreadyOpen false, so it is set afterwards.
        this(underlying, null, channel, canChangeConnectionValues);
        this.alreadyOpen = alreadyOpen;
    }

    public TWhisperLinkServerTransport(TServerTransport underlying, WhisperLinkConnHandler handler,
            String channel, boolean canChangeConnectionValues) {
        super(underlying);
        this.handler = handler;
        this.channel = channel;
        this.canChangeConnectionValues = canChangeConnectionValues;
    }

    @Override
    protected TTransport acceptImpl() throws TTransportException {
        Log.debug(TAG, "WL Transport AcceptImpl chan=" + channel);
        try {
            TWhisperLinkTransport tt = new TWhisperLinkTransport(underlying.accept(), handler,
                    channel, canChangeConnectionValues);
            // If opening fails, the new transport is closed and the error is rethrown as a new
            // exception of the same kind; a WPTException keeps its type code.
            try {
                tt.open(alreadyOpen);
                return tt;
            } catch (WPTException e) {
                Log.error(TAG,
                        "Fail to open TWhisperLinkTransport during TWhisperLinkServerTransport accept",
                        e);
                tt.close();
                throw new WPTException(e.getType(), e);
            } catch (TTransportException e) {
                Log.error(TAG,
                        "Fail to open TWhisperLinkTransport during TWhisperLinkServerTransport accept",
                        e);
                tt.close();
                throw new TTransportException(e);
            }
        } catch (WPTException e) {
            throw e;
        } catch (TTransportException e) {
            throw e;
        } catch (Exception e) {
            Log.debug(TAG, "Problem accepting connection", e);
            try {
                underlying.close();
            } catch (Exception ignore) {
                // failures while closing are ignored
            }
            throw new TTransportException(e);
        }
    }

    public String getChannel() {
        return channel;
    }
}
