package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.util.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * Server of the platform's system services. The services are registered directly with the
 * registrar service of the platform (which is itself one of them), not through a connection to
 * it, and as system services.
 */
public class DefaultSystemServiceServer extends WPServer {
    private static final String SERVER_NAME = "SystemServices";

    private final Map<String, DefaultSystemService> services;
    private final RegistrarService registrar;

    /**
     * @param services   the system services, keyed by sid
     * @param maxThreads preferred number of server threads
     * @param registrar  the registrar the services are registered with
     */
    public DefaultSystemServiceServer(Map<String, DefaultSystemService> services, int maxThreads,
            RegistrarService registrar) {
        super(new WPServer.Args(new ArrayList<WPProcessor>(services.values()))
                .maxWorkerThreads(maxThreads).name(SERVER_NAME));
        this.services = Collections.unmodifiableMap(new HashMap<String, DefaultSystemService>(services));
        this.registrar = registrar;
    }

    /**
     * True if this server hosts the service with the given sid.
     */
    public boolean exists(String sid) {
        return sid != null && services.containsKey(sid);
    }

    /**
     * Returns the hosted service with the given sid, or null.
     */
    public DefaultSystemService getService(String sid) {
        return sid == null ? null : services.get(sid);
    }

    @Override
    protected Connection<Registrar.Iface, Registrar.Client> openRegistarConn() throws TException {
        // The registrar is called directly.
        return null;
    }

    @Override
    protected void closeRegistarConn(Connection<Registrar.Iface, Registrar.Client> conn) {
    }

    @Override
    protected Registrar.Iface getRegistrar(Connection<Registrar.Iface, Registrar.Client> conn) {
        return registrar;
    }

    @Override
    protected void doServiceRegistration(WPService serviceHandler, Registrar.Iface registrar,
            List<String> supportedTransports) throws TException {
        this.registrar.registerSystemService(serviceHandler.getDescription(), supportedTransports);
    }

}
