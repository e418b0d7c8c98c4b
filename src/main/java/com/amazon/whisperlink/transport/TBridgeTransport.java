package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Device;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A connection to a bridge service: a local service that works on behalf of another device.
 * Before any call, the client end tells the service which device it is meant for: a Thrift bool
 * (whether a device follows) and then the {@link Device} struct, in the binary protocol.
 * {@link TBridgeServerTransport} reads it on accept. After that the bytes pass through unchanged.
 */
public class TBridgeTransport extends TLayeredTransport {

    private Device device;
    private boolean deviceSent;

    /**
     * The client end, for the given target device (null: the local device).
     */
    public TBridgeTransport(TTransport internalTransport, Device device) {
        this(internalTransport, device, false);
    }

    TBridgeTransport(TTransport internalTransport, Device device, boolean deviceSent) {
        super(internalTransport);
        this.device = device;
        this.deviceSent = deviceSent;
    }

    /**
     * The server end of a connection whose client has just told the device: reads it.
     */
    static TBridgeTransport readFrom(TTransport accepted) throws TTransportException {
        TProtocol protocol = new TBinaryProtocol(accepted);
        Device device = null;
        try {
            if (protocol.readBool()) {
                device = new Device();
                device.read(protocol);
            }
        } catch (TTransportException e) {
            throw e;
        } catch (TException e) {
            throw new TTransportException(e);
        }
        return new TBridgeTransport(accepted, device, true);
    }

    /**
     * The device the connection is meant for, or null for the local device.
     */
    public Device getDevice() {
        return device;
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        if (!delegate.isOpen()) {
            delegate.open();
        }
        if (!deviceSent) {
            TProtocol protocol = new TBinaryProtocol(delegate);
            try {
                protocol.writeBool(device != null);
                if (device != null) {
                    device.write(protocol);
                }
            } catch (TTransportException e) {
                throw e;
            } catch (TException e) {
                throw new TTransportException(e);
            }
            deviceSent = true;
        }
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return delegate.read(buf, off, len);
    }

    @Override
    public int readAll(byte[] buf, int off, int len) throws TTransportException {
        return delegate.readAll(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        delegate.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        delegate.flush();
    }
}
