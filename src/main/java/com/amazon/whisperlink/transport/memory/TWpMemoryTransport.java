package com.amazon.whisperlink.transport.memory;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * One end of an in-process connection of the "memory" channel. A client end connects, on open,
 * to the {@link TWpMemoryServerTransport} listening for its service id; the server end is what
 * that server transport accepts.
 */
public class TWpMemoryTransport extends TTransport {

    private final String sid;
    private final int readTimeout;
    private TWpMemoryPipe in;
    private TWpMemoryPipe out;
    private volatile boolean open;

    /**
     * A client end, not yet connected.
     *
     * @param readTimeout milliseconds a read waits for data, 0 for no limit
     */
    public TWpMemoryTransport(String sid, int readTimeout) {
        this.sid = sid;
        this.readTimeout = readTimeout;
    }

    /**
     * A connected end.
     */
    TWpMemoryTransport(String sid, TWpMemoryPipe in, TWpMemoryPipe out, int readTimeout) {
        this(sid, readTimeout);
        this.in = in;
        this.out = out;
        this.open = true;
    }

    /**
     * @return the id of the service this connection is for
     */
    public String getService() {
        return sid;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() throws TTransportException {
        if (open) {
            throw new TTransportException(TTransportException.ALREADY_OPEN,
                    "Memory transport already open: " + sid);
        }
        TWpMemoryServerTransport server = TWpMemoryServerTransport.getListening(sid);
        if (server == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No memory server listening for service " + sid);
        }
        TWpMemoryPipe toServer = new TWpMemoryPipe();
        TWpMemoryPipe toClient = new TWpMemoryPipe();
        server.connect(new TWpMemoryTransport(sid, toServer, toClient, server.getClientTimeout()));
        in = toClient;
        out = toServer;
        open = true;
    }

    @Override
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        out.close();
        in.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (!open) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Memory transport not open: " + sid);
        }
        return in.read(buf, off, len, readTimeout);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (!open) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Memory transport not open: " + sid);
        }
        out.write(buf, off, len);
    }
}
