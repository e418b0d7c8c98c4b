package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.thrift.TFunctionMetadata;

import org.apache.thrift.TException;

/**
 * A small service interface hosted and called in the platform tests: its calls carry the Thrift
 * metadata that the host and the generated clients read.
 */
public interface Calculator {
    @TFunctionMetadata(ids = {1, 2}, exceptionIds = {1})
    int divide(int dividend, int divisor) throws DivideByZero, TException;

    /** The uuid and channel of the caller, as the host's HostingManager.getClientInfo names them. */
    @TFunctionMetadata(ids = {}, exceptionIds = {})
    String whoCalls() throws TException;
}
