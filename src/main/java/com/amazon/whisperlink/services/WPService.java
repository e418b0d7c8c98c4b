package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A processor that is registered with the registrar as a service.
 */
public interface WPService extends WPProcessor {
    /**
     * Registers the service with the registrar on the given internal channels.
     */
    void register(Registrar.Iface registrar, List<String> supportedTransports) throws TException;
}
