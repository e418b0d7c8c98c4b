package com.amazon.whisperlink.transport.udp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A datagram transport: what is written up to a flush goes out as one datagram, and reads
 * return the bytes of the datagrams received. Delivery is not guaranteed. A transport made
 * without a peer address sends to whoever sent it the first datagram.
 */
public class TUDPTransport extends TTransport {

    /**
     * The largest payload of a UDP datagram over IPv4.
     */
    private static final int MAX_DATAGRAM_SIZE = 65507;

    private final int readTimeout;
    private SocketAddress peer;
    private DatagramSocket socket;
    private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
    private final byte[] readBuffer = new byte[MAX_DATAGRAM_SIZE];
    private int readPosition;
    private int readLimit;

    /**
     * @param peer        the address to send to, or null to answer the first sender
     * @param readTimeout milliseconds a read waits for a datagram, 0 for no limit
     */
    public TUDPTransport(InetSocketAddress peer, int readTimeout) {
        this.peer = peer;
        this.readTimeout = readTimeout;
    }

    /**
     * Binds a socket on a free port.
     */
    @Override
    public synchronized void open() throws TTransportException {
        if (socket != null) {
            throw new TTransportException(TTransportException.ALREADY_OPEN, "UDP transport already open");
        }
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(readTimeout);
        } catch (SocketException e) {
            socket = null;
            throw new TTransportException(TTransportException.NOT_OPEN, e);
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * The local port, or -1 when not open.
     */
    public synchronized int getLocalPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    public synchronized void setReadTimeout(int timeout) {
        if (socket != null) {
            try {
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                // the socket is closed; reads fail anyway
            }
        }
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        DatagramSocket s = getOpenSocket();
        if (readPosition >= readLimit) {
            receive(s);
        }
        int n = Math.min(len, readLimit - readPosition);
        System.arraycopy(readBuffer, readPosition, buf, off, n);
        readPosition += n;
        return n;
    }

    /**
     * Waits for the next datagram from the peer (from anyone until the peer is known).
     */
    private void receive(DatagramSocket s) throws TTransportException {
        DatagramPacket packet = new DatagramPacket(readBuffer, readBuffer.length);
        try {
            while (true) {
                s.receive(packet);
                synchronized (this) {
                    if (peer == null) {
                        peer = packet.getSocketAddress();
                    }
                    if (peer.equals(packet.getSocketAddress())) {
                        break;
                    }
                }
                packet.setLength(readBuffer.length);
            }
        } catch (SocketTimeoutException e) {
            throw new TTransportException(TTransportException.TIMED_OUT, e);
        } catch (IOException e) {
            throw new TTransportException(TTransportException.END_OF_FILE, e);
        }
        readPosition = 0;
        readLimit = packet.getLength();
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        getOpenSocket();
        synchronized (writeBuffer) {
            writeBuffer.write(buf, off, len);
        }
    }

    /**
     * Sends what was written since the last flush as one datagram.
     */
    @Override
    public void flush() throws TTransportException {
        DatagramSocket s = getOpenSocket();
        byte[] data;
        synchronized (writeBuffer) {
            data = writeBuffer.toByteArray();
            writeBuffer.reset();
        }
        if (data.length == 0) {
            return;
        }
        SocketAddress target;
        synchronized (this) {
            target = peer;
        }
        if (target == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No peer to send to yet");
        }
        try {
            s.send(new DatagramPacket(data, data.length, target));
        } catch (IOException e) {
            throw new TTransportException(TTransportException.UNKNOWN, e);
        }
    }

    private synchronized DatagramSocket getOpenSocket() throws TTransportException {
        if (socket == null || socket.isClosed()) {
            throw new TTransportException(TTransportException.NOT_OPEN, "UDP transport not open");
        }
        return socket;
    }
}
