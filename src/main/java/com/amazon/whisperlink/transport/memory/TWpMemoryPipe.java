package com.amazon.whisperlink.transport.memory;

import org.apache.thrift.transport.TTransportException;

/**
 * One direction of an in-process connection: bytes written at one end are read at the other.
 * Writes never block; reads wait for data.
 */
class TWpMemoryPipe {

    private static final int INITIAL_SIZE = 1024;

    private byte[] buffer = new byte[INITIAL_SIZE];
    private int head;
    private int count;
    private boolean closed;

    synchronized void write(byte[] buf, int off, int len) throws TTransportException {
        if (closed) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "The other end of the memory connection is closed");
        }
        if (count + len > buffer.length) {
            byte[] grown = new byte[Math.max(buffer.length * 2, count + len)];
            System.arraycopy(buffer, head, grown, 0, count);
            buffer = grown;
            head = 0;
        } else if (head + count + len > buffer.length) {
            System.arraycopy(buffer, head, buffer, 0, count);
            head = 0;
        }
        System.arraycopy(buf, off, buffer, head + count, len);
        count += len;
        notifyAll();
    }

    /**
     * Waits until some bytes are there and returns up to len of them.
     *
     * @param timeout milliseconds to wait, 0 to wait without limit
     */
    synchronized int read(byte[] buf, int off, int len, int timeout) throws TTransportException {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        while (count == 0) {
            if (closed) {
                throw new TTransportException(TTransportException.END_OF_FILE,
                        "The memory connection is closed");
            }
            long wait = 0;
            if (timeout > 0) {
                wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new TTransportException(TTransportException.TIMED_OUT,
                            "Read timed out on the memory connection");
                }
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TTransportException(e);
            }
        }
        int n = Math.min(len, count);
        System.arraycopy(buffer, head, buf, off, n);
        head += n;
        count -= n;
        if (count == 0) {
            head = 0;
        }
        return n;
    }

    /**
     * Bytes already written can still be read; then reads end. Writes fail at once.
     */
    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
