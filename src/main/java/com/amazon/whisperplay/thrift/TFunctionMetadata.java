package com.amazon.whisperplay.thrift;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Thrift call metadata of a service interface method. The host (TProcessorImpl) and the clients
 * made by ClientFactory both read it, so they agree on the wire form of each call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TFunctionMetadata {
    /**
     * Thrift field ids of the arguments, in parameter order.
     */
    short[] ids();

    /**
     * Thrift field ids of the result struct for the declared exceptions, in the order of
     * {@link java.lang.reflect.Method#getExceptionTypes()}.
     */
    short[] exceptionIds();

    /**
     * A oneway call is sent as ONEWAY and gets no reply.
     */
    boolean oneway() default false;
}
