/*
 * Runs generated Thrift Client and Processor pairs against each other with no sockets. Each
 * service implementation is a dynamic proxy made by handler. loopback returns a protocol whose
 * writes collect in a request buffer and whose flush runs the processor on the calling thread,
 * filling a reply buffer the client then reads. One test checks that a returned double and a
 * declared exception cross over. The other checks that a Device with routes, extended info and
 * optional fields, plus a list of Descriptions, arrives intact, with unset optional fields still
 * unset.
 */
package com.amazon.whisperlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * A generated Client calls the generated Processor of the same service over Thrift's in-memory
 * transport, as a remote caller reaches a hosted service.
 */
public class GeneratedServiceCallTest {

    @Test
    public void simplePlayerCallReturnsResultAndDeclaredException() throws Exception {
        // getVolume returns 0.25; every other method throws the declared exception, which the
        // processor must send back as a result for the client to rethrow.
        SimplePlayer.Iface player = handler(SimplePlayer.Iface.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("getVolume")) {
                    return 0.25;
                }
                throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, "no media");
            }
        });
        // The same protocol is the client's input and output; loopback keeps the two directions
        // apart in separate buffers.
        TProtocol prot = loopback(new SimplePlayer.Processor<SimplePlayer.Iface>(player));
        SimplePlayer.Client client = new SimplePlayer.Client(prot, prot);

        // A delta of 0.0 is fine here: 0.25 is exact in binary and the binary protocol sends a
        // double as its full 64 bits.
        assertEquals(0.25, client.getVolume(), 0.0);
        try {
            // Goes to the throwing branch; the client must rebuild the exception with its error
            // code and message.
            client.play();
            fail("play must throw the handler's SimplePlayerException");
        } catch (SimplePlayerException e) {
            assertSame(SimplePlayerError.ILLEGAL_STATE, e.getError());
            assertEquals("no media", e.getMessage());
        }
    }

    @Test
    public void deviceManagerCallCarriesDeviceAndDescriptionsIntact() throws Exception {
        // A one-element array carries the arguments out, since the anonymous handler can only
        // capture final locals.
        final Object[][] received = new Object[1][];
        DeviceManager.Iface manager = handler(DeviceManager.Iface.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only remoteServicesFound is expected; any other call fails inside the handler.
                assertEquals("remoteServicesFound", method.getName());
                received[0] = args;
                // remoteServicesFound returns nothing, so the proxy returns null.
                return null;
            }
        });
        TProtocol prot = loopback(new DeviceManager.Processor<DeviceManager.Iface>(manager));
        DeviceManager.Client client = new DeviceManager.Client(prot, prot);

        Device device = new Device("Living room", "uuid-1", 4);
        Route inet = new Route();
        inet.setIpv4("127.0.0.1");
        // The secure port is left unset so the receiving side can check isSetSecurePort is still
        // false.
        inet.setUnsecurePort(4321);
        device.putToRoutes("inet", inet);
        Route cloud = new Route();
        // This route has a URI only, to check that its unset port also comes back unset.
        cloud.setUri("wp://uuid-1");
        device.putToRoutes("cloud", cloud);
        ExtendedInfo exInfo = new ExtendedInfo();
        exInfo.manufacturer = "Acme";
        device.setExInfo(exInfo);
        device.setExtProtocolVersion(2);
        Description full = new Description("amzn.media.player", "Player", 1, 0, 0, (short) 3);
        full.appData = "app";
        // A Description with only a sid checks that a mostly default struct survives the trip.
        Description bare = new Description();
        bare.sid = "amzn.other";
        List<Description> services = Arrays.asList(full, bare);

        // When this returns the handler has already run, because flush processes the request on
        // this thread.
        client.remoteServicesFound(device, services, "mdns");

        Device got = (Device) received[0][0];
        assertEquals(device, got);
        Route gotInet = got.getRoutes().get("inet");
        assertEquals("127.0.0.1", gotInet.getIpv4());
        assertTrue(gotInet.isSetUnsecurePort());
        assertEquals(4321, gotInet.getUnsecurePort());
        assertFalse(gotInet.isSetSecurePort());
        assertEquals("wp://uuid-1", got.getRoutes().get("cloud").getUri());
        assertFalse(got.getRoutes().get("cloud").isSetUnsecurePort());
        assertEquals("Acme", got.getExInfo().manufacturer);
        assertTrue(got.isSetExtProtocolVersion());
        assertEquals(services, received[0][1]);
        assertEquals("mdns", received[0][2]);
    }

    @SuppressWarnings("unchecked")
    private static <T> T handler(Class<T> iface, InvocationHandler h) {
        // The proxy implements only iface and sends every call to h.
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, h);
    }

    /**
     * Client protocol over a pair of memory buffers: a flushed request is handed to the processor,
     * and the client reads the processor's reply.
     */
    private static TProtocol loopback(final TProcessor processor) {
        // 256 is only the initial size of the buffers.
        final TMemoryBuffer requests = new TMemoryBuffer(256);
        final TMemoryBuffer replies = new TMemoryBuffer(256);
        return new TBinaryProtocol(new TTransport() {
            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public void open() {
            }

            @Override
            public void close() {
            }

            @Override
            public int read(byte[] buf, int off, int len) throws TTransportException {
                // The client reads replies only after its flush has run the processor, so the
                // reply is already there.
                return replies.read(buf, off, len);
            }

            @Override
            public void write(byte[] buf, int off, int len) throws TTransportException {
                requests.write(buf, off, len);
            }

            @Override
            public void flush() throws TTransportException {
                try {
                    // The processor reads the buffered request and writes its answer before flush
                    // returns.
                    processor.process(new TBinaryProtocol(requests), new TBinaryProtocol(replies));
                } catch (TException e) {
                    // Wrapped because flush may only throw TTransportException.
                    throw new TTransportException(e);
                }
            }
        });
    }
}
