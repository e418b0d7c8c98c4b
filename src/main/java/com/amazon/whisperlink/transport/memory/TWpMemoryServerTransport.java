package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.util.Log;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Accepts the in-process connections of the "memory" channel for one service id. While it
 * listens, clients of that service id connect to it.
 */
public class TWpMemoryServerTransport extends TServerTransport {
    private static final String TAG = "TWpMemoryServerTransport";

    private static final ConcurrentHashMap<String, TWpMemoryServerTransport> listening =
            new ConcurrentHashMap<String, TWpMemoryServerTransport>();

    private final String sid;
    private final int clientTimeout;
    private final LinkedList<TWpMemoryTransport> pending = new LinkedList<TWpMemoryTransport>();
    private boolean isListening;

    /**
     * Listens at once, as a server socket is bound when made, so clients can connect as soon as
     * the service's server has started, before its listener thread runs.
     *
     * @param clientTimeout read timeout in milliseconds of the accepted connections, 0 for none
     */
    public TWpMemoryServerTransport(String sid, int clientTimeout) throws TTransportException {
        this.sid = sid;
        this.clientTimeout = clientTimeout;
        listen();
    }

    static TWpMemoryServerTransport getListening(String sid) {
        return sid == null ? null : listening.get(sid);
    }

    int getClientTimeout() {
        return clientTimeout;
    }

    public String getService() {
        return sid;
    }

    /**
     * Fails if another server transport already listens for the service id; does nothing when this
     * one does.
     */
    @Override
    public synchronized void listen() throws TTransportException {
        if (sid == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No service id to listen for");
        }
        TWpMemoryServerTransport existing = listening.putIfAbsent(sid, this);
        if (existing != null && existing != this) {
            throw new TTransportException(TTransportException.ALREADY_OPEN,
                    "A memory server already listens for service " + sid);
        }
        isListening = true;
        Log.debug(TAG, "Listening for " + sid);
    }

    synchronized void connect(TWpMemoryTransport serverEnd) throws TTransportException {
        if (!isListening) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Memory server not listening for service " + sid);
        }
        pending.addLast(serverEnd);
        notifyAll();
    }

    @Override
    protected synchronized TTransport acceptImpl() throws TTransportException {
        while (pending.isEmpty()) {
            if (!isListening) {
                throw new TTransportException(TTransportException.NOT_OPEN,
                        "Memory server not listening for service " + sid);
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TTransportException(e);
            }
        }
        return pending.removeFirst();
    }

    /**
     * Stops listening; a pending accept fails and connections not yet accepted are closed.
     */
    @Override
    public synchronized void close() {
        isListening = false;
        listening.remove(sid, this);
        for (TWpMemoryTransport t : pending) {
            t.close();
        }
        pending.clear();
        notifyAll();
    }

    /**
     * Like a server socket, an interrupted server transport is closed.
     */
    @Override
    public void interrupt() {
        close();
    }
}
