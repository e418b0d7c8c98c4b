package com.amazon.whisperlink.thrift.impl;

import com.amazon.whisperplay.ServiceEndpoint;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Writes and reads {@link ServiceEndpoint} values, which are not Thrift types, when
 * MarshalHelper marshals the arguments and results of a service interface. On the wire an
 * endpoint is one struct (TType.STRUCT).
 */
public interface EndpointSerializer {
    /**
     * Writes the endpoint as a complete struct (writeStructBegin ... writeFieldStop,
     * writeStructEnd).
     */
    void writeEndpoint(TProtocol oprot, ServiceEndpoint endpoint) throws TException;

    /**
     * Reads a struct written by {@link #writeEndpoint(TProtocol, ServiceEndpoint)}.
     */
    ServiceEndpoint readEndpoint(TProtocol iprot) throws TException;
}
