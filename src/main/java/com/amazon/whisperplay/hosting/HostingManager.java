package com.amazon.whisperplay.hosting;

import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.WPNotReadyException;

import java.util.Map;

/**
 * Hosts services: an implementation of a service interface (whose methods carry
 * {@link com.amazon.whisperplay.thrift.TFunctionMetadata}) is served to other devices and apps.
 */
public interface HostingManager {

    /**
     * Hosts a service that the app declared to the platform under serviceId.
     *
     * @return the endpoint of the service, or null if its server could not start.
     * @throws IllegalArgumentException if no such service is declared.
     */
    <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl)
            throws WPNotReadyException;

    <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl,
            ServiceListener listener) throws WPNotReadyException;

    /**
     * @param serverOptions e.g. "THREADPOOL_SIZE" (a number).
     */
    <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl,
            Map<String, String> serverOptions) throws WPNotReadyException, IllegalArgumentException;

    <T> ServiceEndpoint startService(String serviceId, Class<T> serviceIface, T serviceImpl,
            ServiceListener listener, Map<String, String> serverOptions)
            throws WPNotReadyException, IllegalArgumentException;

    /**
     * Hosts a service as described; a description without a service id is hosted as a callback.
     *
     * @return the endpoint of the service, or null if its server could not start.
     */
    <T> ServiceEndpoint startService(ServiceDescription serviceDescription, Class<T> serviceIface,
            T serviceImpl) throws WPNotReadyException;

    <T> ServiceEndpoint startService(ServiceDescription serviceDescription, Class<T> serviceIface,
            T serviceImpl, ServiceListener listener) throws WPNotReadyException;

    void stopService(ServiceEndpoint endpoint);

    void stopService(String serviceId);

    /**
     * @return the caller of the service call running on this thread, or null outside a call.
     */
    ClientInfo getClientInfo();
}
