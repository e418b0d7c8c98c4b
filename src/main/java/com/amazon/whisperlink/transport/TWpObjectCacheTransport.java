package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "cache" channel's transport. No bytes travel over it: a service served in this process
 * leaves its implementation object here under its service id (setProcImpl), and a client of that
 * service calls the object directly (getProcessor).
 */
public class TWpObjectCacheTransport extends TTransport {
    private static final String TAG = "TWpObjectCacheTransport";

    private static final ConcurrentHashMap<String, Object> processors =
            new ConcurrentHashMap<String, Object>();

    private final String sid;

    public TWpObjectCacheTransport(String sid) {
        this.sid = sid;
    }

    /**
     * @return the implementation object left for the service, or null when there is none
     */
    public static Object getProcessor(String sid) {
        if (sid == null) {
            return null;
        }
        return processors.get(sid);
    }

    /**
     * Leaves the implementation object of a service served in this process. A null object
     * removes the one left before.
     */
    public static void setProcImpl(String sid, Object impl) {
        if (sid == null) {
            Log.warning(TAG, "No service id for the cached processor");
            return;
        }
        if (impl == null) {
            processors.remove(sid);
            return;
        }
        processors.put(sid, impl);
    }

    public static void removeProcImpl(String sid) {
        if (sid != null) {
            processors.remove(sid);
        }
    }

    /**
     * @return the id of the service this transport reaches
     */
    public String getService() {
        return sid;
    }

    /**
     * Open while the service's implementation object is available.
     */
    @Override
    public boolean isOpen() {
        return getProcessor(sid) != null;
    }

    @Override
    public void open() throws TTransportException {
        if (getProcessor(sid) == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No cached processor for service " + sid);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException(TTransportException.NOT_OPEN,
                "The object cache transport carries no data: " + sid);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException(TTransportException.NOT_OPEN,
                "The object cache transport carries no data: " + sid);
    }
}
