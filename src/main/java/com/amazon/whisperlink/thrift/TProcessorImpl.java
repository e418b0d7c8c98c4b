/*
 * Dispatches incoming Thrift calls to a Java object by reflection. The constructor walks the
 * interface's public methods and fills three maps keyed by method name: the implementing method,
 * its TFunctionMetadata annotation and its declared exceptions. process reads one message and
 * looks up these entries. It reads the arguments using the annotation's field ids and the method's
 * generic parameter types, then invokes the implementation. Unless the call is oneway, it writes a
 * REPLY struct holding the result or a declared exception, and other failures are answered with a
 * TApplicationException message.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.util.Log;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import com.amazon.whisperplay.thrift.TFunctionMetadata;
import org.apache.thrift.protocol.TProtocolException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class TProcessorImpl<T> implements TProcessor {
    private static final String TAG = "TProcessorImpl";
    private T mClientImpl;
    private Class<T> mClientType;
    /**
     * Declared exception classes of each interface method, in declaration order; the same index
     * selects the wire field id from the annotation's exceptionIds.
     */
    private Map<String, Class[]> mExceptionListMap = new HashMap<String, Class[]>();
    private Map<String, Method> mMethodMap = new HashMap<String, Method>();
    private Map<String, TFunctionMetadata> mAnnotMap = new HashMap<String, TFunctionMetadata>();
    private EndpointSerializer mEndpointSerializer;

    public TProcessorImpl(Class<T> iface, T impl, EndpointSerializer endpointSerializer) {
        mClientType = iface;
        mClientImpl = impl;
        mEndpointSerializer = endpointSerializer;
        Method[] methodList = mClientType.getMethods();
        for (Method m : methodList) {
            String methName = m.getName();
            try {
                // Entries are keyed by name only, so interface methods sharing a name occupy one
                // entry. The annotation is stored before the implementation lookup, so a method
                // the implementation lacks keeps an annotation entry but gets no method entry, and
                // calls to it are later answered as UNKNOWN_METHOD.
                mAnnotMap.put(methName, m.getAnnotation(TFunctionMetadata.class));
                Method realMethod = mClientImpl.getClass().getMethod(methName,
                        m.getParameterTypes());
                mMethodMap.put(methName, realMethod);
                mExceptionListMap.put(methName, m.getExceptionTypes());
            } catch (Exception e) {
                Log.error(TAG, "Exception getting methods for service", e);
            }
        }
    }

    @Override
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
        TMessage msg = iprot.readMessageBegin();
        int seqid = msg.seqid;
        Log.debug(TAG, "process called for " + mClientImpl.getClass().getName());
        TFunctionMetadata fnMeta = null;
        boolean isInputRead = false;
        try {
            Method implMethod = mMethodMap.get(msg.name);
            // An unknown name still consumes the argument struct so the input stays aligned for
            // the next message, and the call returns true.
            if (implMethod == null) {
                TProtocolUtil.skip(iprot, TType.STRUCT);
                iprot.readMessageEnd();
                writeAppException(oprot, TApplicationException.UNKNOWN_METHOD, msg.name, seqid,
                        "Invalid method name: '" + msg.name + "'");
                return true;
            }

            fnMeta = mAnnotMap.get(msg.name);
            if (fnMeta == null) {
                Log.error(TAG, "Cannot get annotation on method in ProcessImpl");
                iprot.readMessageEnd();
                writeAppException(oprot, TApplicationException.INTERNAL_ERROR, msg.name, seqid,
                        "Bad Annotation");
                return false;
            }

            // ids()[i] is the wire field id of the i-th parameter; exceptionIds()[i] pairs with
            // exTypes[i].
            short[] fieldIds = fnMeta.ids();
            short[] exceptionIds = fnMeta.exceptionIds();
            Class<?>[] exTypes = mExceptionListMap.get(msg.name);

            Type[] argTypes = implMethod.getGenericParameterTypes();
            Log.debug(TAG, "reading arguments for " + msg.name);
            Object[] args = MarshalHelper.readFields(iprot, fieldIds, argTypes, mEndpointSerializer);
            iprot.readMessageEnd();
            // From here on the catch blocks must not call readMessageEnd a second time.
            isInputRead = true;

            Object result = null;
            Throwable thrown = null;
            int thrownIndex = -1;

            try {
                Log.info(TAG, "calling method " + msg.name + "from class "
                        + mClientImpl.getClass().getName());
                result = implMethod.invoke(mClientImpl, args);
            } catch (InvocationTargetException e) {
                Log.error(TAG, "Exception impl call in ProcessImpl.", e);
                Throwable cause = e.getCause();
                Class<?> exCls = cause.getClass();
                // Matching uses exact class equality, so an instance of a subclass of a declared
                // type is not matched; it is rethrown and ends as INTERNAL_ERROR. Example: with
                // exTypes {A, B}, a thrown B stops the loop at thrownIndex 1.
                for (thrownIndex = 0; thrownIndex < exTypes.length; thrownIndex++) {
                    if (exCls.equals(exTypes[thrownIndex])) {
                        thrown = cause;
                        break;
                    }
                }
                if (thrown == null) {
                    throw cause;
                }
            }

            if (!fnMeta.oneway()) {
                Log.info(TAG, "writing result for " + msg.name);
                // Validation runs before writeMessageBegin, so a failing validate leaves no
                // partial reply; a TProtocolException from it becomes PROTOCOL_ERROR and another
                // TException becomes INTERNAL_ERROR.
                if (result != null
                        && MarshalHelper.classToTType(implMethod.getGenericReturnType()) == TType.STRUCT) {
                    validateStruct(result);
                }
                oprot.writeMessageBegin(new TMessage(implMethod.getName(), TMessageType.REPLY,
                        seqid));
                oprot.writeStructBegin(new TStruct(implMethod.getName() + "_result"));

                // A non-null return value goes in field 0. Otherwise a matched exception goes in
                // field exceptionIds[thrownIndex], which is 2 for exceptionIds {1, 2} and
                // thrownIndex 1. With neither, as for a void method, the struct holds only the
                // stop field.
                if (result != null) {
                    MarshalHelper.writeField(oprot, (short) 0, implMethod.getGenericReturnType(),
                            result, "success", false, mEndpointSerializer);
                } else if (thrown != null) {
                    MarshalHelper.writeField(oprot, exceptionIds[thrownIndex],
                            exTypes[thrownIndex], thrown, "exception", false, mEndpointSerializer);
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else {
                Log.debug(TAG, "no result for one way method " + msg.name);
            }

            return true;
        } catch (TProtocolException e) {
            Log.error(TAG, "Protocol Exception:", e);
            // The input message is finished only if the failure came before argument reading
            // completed. Oneway calls get no error reply, and neither do calls whose metadata was
            // never found.
            if (!isInputRead) {
                iprot.readMessageEnd();
            }
            if (fnMeta != null && !fnMeta.oneway()) {
                writeAppException(oprot, TApplicationException.PROTOCOL_ERROR, msg.name, seqid,
                        e.getMessage());
            }
            return false;
        } catch (Throwable e) {
            Log.error(TAG, "ProcessingImpl Exception:", e);
            if (!isInputRead) {
                iprot.readMessageEnd();
            }
            if (fnMeta != null && !fnMeta.oneway()) {
                writeAppException(oprot, TApplicationException.INTERNAL_ERROR, msg.name, seqid,
                        e.getMessage());
            }
            return false;
        }
    }

    /**
     * Writes a complete EXCEPTION message carrying the request's seqid so the client can match it
     * to its call, then flushes.
     */
    private void writeAppException(TProtocol oprot, int error, java.lang.String messageName,
            int seqid, java.lang.String exceptionMessage) throws TException {
        TApplicationException x = new TApplicationException(error, exceptionMessage);
        oprot.writeMessageBegin(new TMessage(messageName, TMessageType.EXCEPTION, seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
    }

    /**
     * Calls the result's public no-argument validate method if it has one. Only a TException
     * thrown by validate itself propagates; a missing method or a reflection failure is logged and
     * the result is sent unvalidated.
     */
    private void validateStruct(Object result) throws TException {
        try {
            Method validate = result.getClass().getMethod("validate", (Class[]) null);
            if (validate != null) {
                validate.invoke(result, (Object[]) null);
            }
        } catch (SecurityException e) {
            Log.error(TAG, "Exception calling validate.  data unvalidated");
        } catch (NoSuchMethodException e) {
            Log.warning(TAG, "No validate method, data unvalidated");
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "Exception calling validate.  data unvalidated", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "Exception calling validate.  data unvalidated", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TException) {
                throw (TException) cause;
            } else {
                Log.error(TAG, "Exception calling validate.  data unvalidated", e);
            }
        }
    }
}
