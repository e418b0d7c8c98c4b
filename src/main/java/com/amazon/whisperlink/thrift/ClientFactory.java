package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.thrift.TFunctionMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.loading.MultipleParentClassLoader;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Makes Thrift clients for service interfaces annotated with {@link TFunctionMetadata}, the
 * counterpart of {@link TProcessorImpl} on the host.
 * <p>
 * For each interface a client class is generated once: it extends {@link BaseClient} (a
 * {@link TServiceClient}) and implements the interface, and each interface method sends a
 * message named after the method with the arguments as fields {@code ids()}, then, unless the
 * method is oneway, reads the reply: field 0 is the result, the fields {@code exceptionIds()} are
 * the declared exceptions, which are thrown.
 */
public class ClientFactory {
    private static final String TAG = "ClientFactory";

    /**
     * One generated client class per interface, kept for the life of the process.
     */
    private static final ConcurrentMap<Class<?>, Constructor<? extends BaseClient>> CLIENT_CONSTRUCTORS =
            new ConcurrentHashMap<Class<?>, Constructor<? extends BaseClient>>();

    /**
     * Every interface method of a generated client comes here, with the client as proxy.
     */
    private static final InvocationHandler DISPATCHER = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return ((BaseClient) proxy).invokeRemote(method, args);
        }
    };

    /**
     * Implemented by every client the factory makes: rebinds it to new protocols after a
     * reconnect.
     */
    public interface Client {
        <T> void setClientProtocol_(Class<T> iface, TProtocol in, TProtocol out);
    }

    /**
     * Implemented by every client the factory makes: gives it the connection it runs on. The
     * client marks the connection in use while a call runs and marshals endpoints with the
     * connection's EndpointSerializer.
     */
    public interface Connectable {
        void setConnection(ConnectionV2<?> connection);
    }

    private ClientFactory() {
    }

    /**
     * @return a factory whose clients extend TServiceClient and implement iface,
     * {@link Client} and {@link Connectable}.
     */
    public static <T> TServiceClientFactory<? extends TServiceClient> createClientFactory(Class<T> iface) {
        return new Factory(getClientConstructor(iface));
    }

    private static Constructor<? extends BaseClient> getClientConstructor(Class<?> iface) {
        Constructor<? extends BaseClient> constructor = CLIENT_CONSTRUCTORS.get(iface);
        if (constructor == null) {
            constructor = generateClientClass(iface);
            Constructor<? extends BaseClient> existing = CLIENT_CONSTRUCTORS.putIfAbsent(iface, constructor);
            if (existing != null) {
                constructor = existing;
            }
        }
        return constructor;
    }

    private static Constructor<? extends BaseClient> generateClientClass(Class<?> iface) {
        Log.debug(TAG, "generating client class for " + iface.getName());
        // The class must see both the interface and BaseClient.
        ClassLoader loader = new MultipleParentClassLoader.Builder()
                .appendMostSpecific(iface, BaseClient.class)
                .build();
        Class<? extends BaseClient> clientClass = new ByteBuddy()
                .subclass(BaseClient.class)
                .implement(iface)
                .method(ElementMatchers.isAbstract())
                .intercept(InvocationHandlerAdapter.of(DISPATCHER))
                .make()
                .load(loader, ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
        try {
            return clientClass.getConstructor(TProtocol.class, TProtocol.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Generated client has no constructor", e);
        }
    }

    private static class Factory implements TServiceClientFactory<BaseClient> {
        private final Constructor<? extends BaseClient> constructor;

        Factory(Constructor<? extends BaseClient> constructor) {
            this.constructor = constructor;
        }

        @Override
        public BaseClient getClient(TProtocol prot) {
            return getClient(prot, prot);
        }

        @Override
        public BaseClient getClient(TProtocol iprot, TProtocol oprot) {
            try {
                return constructor.newInstance(iprot, oprot);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create client "
                        + constructor.getDeclaringClass().getName(), e);
            }
        }
    }

    /**
     * Base of the generated clients; does the marshalling of each call. Public only so that
     * generated classes in another class loader can extend it.
     */
    public abstract static class BaseClient extends TServiceClient implements Client, Connectable {
        private volatile ConnectionV2<?> connection;

        protected BaseClient(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public <T> void setClientProtocol_(Class<T> iface, TProtocol in, TProtocol out) {
            this.iprot_ = in;
            this.oprot_ = out;
        }

        @Override
        public void setConnection(ConnectionV2<?> connection) {
            this.connection = connection;
        }

        Object invokeRemote(Method method, Object[] args) throws Throwable {
            ConnectionV2<?> conn = connection;
            if (conn != null) {
                conn.setInUse(true);
            }
            try {
                EndpointSerializer serializer = conn != null ? conn.getEndpointSerializer() : null;
                return call(method, args == null ? new Object[0] : args, serializer);
            } finally {
                if (conn != null) {
                    conn.setInUse(false);
                }
            }
        }

        private Object call(Method method, Object[] args, EndpointSerializer serializer)
                throws Throwable {
            String name = method.getName();
            TFunctionMetadata meta = method.getAnnotation(TFunctionMetadata.class);
            if (meta == null) {
                throw new TException("No TFunctionMetadata on " + method);
            }
            short[] ids = meta.ids();
            Type[] argTypes = method.getGenericParameterTypes();
            if (ids.length < argTypes.length) {
                throw new TException("TFunctionMetadata of " + method + " lacks argument ids");
            }

            oprot_.writeMessageBegin(new TMessage(name,
                    meta.oneway() ? TMessageType.ONEWAY : TMessageType.CALL, ++seqid_));
            oprot_.writeStructBegin(new TStruct(name + "_args"));
            for (int i = 0; i < argTypes.length; i++) {
                MarshalHelper.writeField(oprot_, ids[i], argTypes[i], args[i], "arg" + i, false,
                        serializer);
            }
            oprot_.writeFieldStop();
            oprot_.writeStructEnd();
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            if (meta.oneway()) {
                return null;
            }

            TMessage reply = iprot_.readMessageBegin();
            if (reply.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (reply.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID,
                        name + " failed: out of sequence response");
            }

            // Result struct: field 0 is the result, then the declared exceptions that are Thrift
            // structs (others, such as TException itself, cannot come as a field).
            Class<?>[] exTypes = method.getExceptionTypes();
            short[] exIds = meta.exceptionIds();
            int exCount = Math.min(exTypes.length, exIds.length);
            short[] resultIds = new short[1 + exCount];
            Type[] resultTypes = new Type[1 + exCount];
            resultTypes[0] = method.getGenericReturnType();
            for (int i = 0; i < exCount; i++) {
                resultIds[1 + i] = exIds[i];
                resultTypes[1 + i] = MarshalHelper.isStructClass(exTypes[i]) ? exTypes[i] : null;
            }
            if (MarshalHelper.classToTType(resultTypes[0]) == TType.VOID) {
                resultTypes[0] = null;
            }
            Object[] values = MarshalHelper.readStruct(iprot_, resultIds, resultTypes, serializer);
            iprot_.readMessageEnd();

            for (int i = 1; i < values.length; i++) {
                if (values[i] != null) {
                    throw (Throwable) values[i];
                }
            }
            Class<?> returnType = method.getReturnType();
            if (returnType == void.class) {
                return null;
            }
            // The host writes no result for a null return value, which only an object type can
            // have.
            if (values[0] == null && returnType.isPrimitive()) {
                throw new TApplicationException(TApplicationException.MISSING_RESULT,
                        name + " failed: unknown result");
            }
            return values[0];
        }
    }
}
