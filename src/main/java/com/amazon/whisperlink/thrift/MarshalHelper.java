/*
 * Converts between Java values and Thrift wire data by reflecting on declared Java types, so
 * service interfaces need no generated Thrift code. classToTType maps each type to a wire type and
 * drives both directions. writeField and readStruct use it for field headers and to accept or skip
 * incoming fields, and writeValue and readValue switch on it, recursing with the generic element,
 * key and value types for lists, sets and maps. readFields adds primitive defaults on top of
 * readStruct. The class keeps no state; endpoint values need the caller's EndpointSerializer.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperplay.ServiceEndpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TType;

/**
 * Marshals the arguments and results of service interfaces by their Java types, for the host
 * (TProcessorImpl) and for the clients made by ClientFactory.
 * <p>
 * Wire forms: boolean, byte, short, int, long, double (or their boxes) as BOOL, BYTE, I16, I32,
 * I64, DOUBLE; String as STRING; ByteBuffer and byte[] as binary STRING; a TEnum as I32 (its
 * value, read back through the class's static {@code findByValue(int)}); List, Set and Map (with
 * their generic element types) as LIST, SET and MAP; Thrift structs and exceptions (classes with
 * {@code read(TProtocol)} and {@code write(TProtocol)}) as STRUCT; a ServiceEndpoint as a STRUCT
 * written and read by the EndpointSerializer.
 */
public final class MarshalHelper {

    /**
     * Only static helpers; no instances are made.
     */
    private MarshalHelper() {
    }

    /**
     * Reads a struct of fields. The value of field {@code fieldIds[i]} is decoded as
     * {@code types[i]} and returned at position i. Unknown fields and fields of a different wire
     * type are skipped. A missing field gives null, or 0 / false for a primitive type.
     */
    public static Object[] readFields(TProtocol iprot, short[] fieldIds, Type[] types,
            EndpointSerializer serializer) throws TException {
        // Example: fieldIds {1, 2}, types {int.class, String.class}, and only field 2 arrives.
        // readStruct gives {null, "x"}, and this loop turns the first slot into 0. A boxed Integer
        // or a ParameterizedType stays null, because only a Class that reports isPrimitive
        // qualifies.
        Object[] values = readStruct(iprot, fieldIds, types, serializer);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null && types[i] instanceof Class && ((Class<?>) types[i]).isPrimitive()) {
                values[i] = defaultValue((Class<?>) types[i]);
            }
        }
        return values;
    }

    /**
     * Like readFields, but leaves missing fields null. A null entry in types is never read: its
     * field is skipped.
     */
    static Object[] readStruct(TProtocol iprot, short[] fieldIds, Type[] types,
            EndpointSerializer serializer) throws TException {
        // The result is sized by types, not fieldIds, and indexOf is capped at types.length, so
        // extra ids past the last type are treated as unknown.
        Object[] values = new Object[types.length];
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A field is decoded only when its id is listed, its type slot is non-null and its
            // wire type equals the declared one. For example, an I64 field for a declared int is
            // skipped and its slot stays null. A repeated id is read again and the later value
            // wins.
            int index = indexOf(fieldIds, field.id, types.length);
            if (index >= 0 && types[index] != null && field.type == classToTType(types[index])) {
                values[index] = readValue(iprot, types[index], serializer);
            } else {
                // skip consumes the whole value, nested containers included, so the next
                // readFieldBegin starts at a field header.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        return values;
    }

    /**
     * Writes one field: its header (name, classToTType(type), id), the value and the field end.
     *
     * @param required if true a null value is a protocol error; if false a null value writes
     *                 nothing (the field is left unset, as Thrift does for unset fields).
     */
    public static void writeField(TProtocol oprot, short id, Type type, Object value, String name,
            boolean required, EndpointSerializer serializer) throws TException {
        // An optional null writes no header at all, so the reader finds no field: null from
        // readStruct, or a default from readFields.
        if (value == null) {
            if (required) {
                throw new TProtocolException(TProtocolException.INVALID_DATA,
                        "Required field '" + name + "' is null");
            }
            return;
        }
        // classToTType runs before anything is written, so a type with no wire form throws
        // IllegalArgumentException without leaving a half-written field.
        oprot.writeFieldBegin(new TField(name, classToTType(type), id));
        writeValue(oprot, type, value, serializer);
        oprot.writeFieldEnd();
    }

    /**
     * Maps a Java type to its Thrift wire type. void gives VOID.
     *
     * @throws IllegalArgumentException for a type that has no wire form.
     */
    public static byte classToTType(Type type) {
        // The order of the checks decides overlaps. Interfaces are tested with isAssignableFrom,
        // so an ArrayList is LIST and a HashMap is MAP. A class implementing TEnum is I32 even if
        // it also has read/write methods. A ServiceEndpoint is STRUCT through the serializer
        // rather than the struct test.
        Class<?> cls = rawClass(type);
        if (cls == void.class || cls == Void.class) {
            return TType.VOID;
        } else if (cls == boolean.class || cls == Boolean.class) {
            return TType.BOOL;
        } else if (cls == byte.class || cls == Byte.class) {
            return TType.BYTE;
        } else if (cls == short.class || cls == Short.class) {
            return TType.I16;
        } else if (cls == int.class || cls == Integer.class) {
            return TType.I32;
        } else if (cls == long.class || cls == Long.class) {
            return TType.I64;
        } else if (cls == double.class || cls == Double.class) {
            return TType.DOUBLE;
        } else if (cls == String.class || cls == byte[].class || ByteBuffer.class.isAssignableFrom(cls)) {
            return TType.STRING;
        } else if (List.class.isAssignableFrom(cls)) {
            return TType.LIST;
        } else if (Set.class.isAssignableFrom(cls)) {
            return TType.SET;
        } else if (Map.class.isAssignableFrom(cls)) {
            return TType.MAP;
        } else if (TEnum.class.isAssignableFrom(cls)) {
            return TType.I32;
        } else if (ServiceEndpoint.class.isAssignableFrom(cls) || isStructClass(cls)) {
            return TType.STRUCT;
        }
        throw new IllegalArgumentException("No Thrift type for " + type);
    }

    /**
     * True for Thrift structs and exceptions: a TBase, or a class with public
     * {@code read(TProtocol)} and {@code write(TProtocol)} methods.
     */
    static boolean isStructClass(Class<?> cls) {
        // TBase avoids reflection. Otherwise both public methods, inherited ones included, must
        // exist with exactly one TProtocol parameter.
        if (TBase.class.isAssignableFrom(cls)) {
            return true;
        }
        try {
            cls.getMethod("read", TProtocol.class);
            cls.getMethod("write", TProtocol.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static void writeValue(TProtocol oprot, Type type, Object value,
            EndpointSerializer serializer) throws TException {
        // writeField filters top-level nulls, so this is reached for null list or set elements and
        // null map keys or values. Thrift containers cannot carry them.
        if (value == null) {
            throw new TProtocolException(TProtocolException.INVALID_DATA,
                    "Null element in value of type " + type);
        }
        // The raw class is needed only to spot ServiceEndpoint in the STRUCT branch.
        Class<?> cls = rawClass(type);
        switch (classToTType(type)) {
            case TType.BOOL:
                // The value must be the box of the declared type; each cast trusts classToTType's
                // choice.
                oprot.writeBool((Boolean) value);
                break;
            case TType.BYTE:
                oprot.writeByte((Byte) value);
                break;
            case TType.I16:
                oprot.writeI16((Short) value);
                break;
            case TType.I32:
                // Enums and ints share I32; the runtime value picks which form is written.
                if (value instanceof TEnum) {
                    oprot.writeI32(((TEnum) value).getValue());
                } else {
                    oprot.writeI32((Integer) value);
                }
                break;
            case TType.I64:
                oprot.writeI64((Long) value);
                break;
            case TType.DOUBLE:
                oprot.writeDouble((Double) value);
                break;
            case TType.STRING:
                if (value instanceof String) {
                    oprot.writeString((String) value);
                } else if (value instanceof byte[]) {
                    oprot.writeBinary(ByteBuffer.wrap((byte[]) value));
                } else {
                    oprot.writeBinary((ByteBuffer) value);
                }
                break;
            case TType.LIST: {
                // The element type comes from the generic declaration. A raw List makes
                // typeArgument throw IllegalArgumentException.
                Type elemType = typeArgument(type, 0);
                Collection<?> list = (Collection<?>) value;
                // The header count is the collection's size, and the loop writes that many
                // elements.
                oprot.writeListBegin(new TList(classToTType(elemType), list.size()));
                for (Object elem : list) {
                    writeValue(oprot, elemType, elem, serializer);
                }
                oprot.writeListEnd();
                break;
            }
            case TType.SET: {
                Type elemType = typeArgument(type, 0);
                Collection<?> set = (Collection<?>) value;
                oprot.writeSetBegin(new TSet(classToTType(elemType), set.size()));
                for (Object elem : set) {
                    writeValue(oprot, elemType, elem, serializer);
                }
                oprot.writeSetEnd();
                break;
            }
            case TType.MAP: {
                Type keyType = typeArgument(type, 0);
                Type valueType = typeArgument(type, 1);
                Map<?, ?> map = (Map<?, ?>) value;
                // The key and value wire types come from the declared types, not the entries, so
                // an empty map still gets a typed header.
                oprot.writeMapBegin(new TMap(classToTType(keyType), classToTType(valueType), map.size()));
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    writeValue(oprot, keyType, entry.getKey(), serializer);
                    writeValue(oprot, valueType, entry.getValue(), serializer);
                }
                oprot.writeMapEnd();
                break;
            }
            case TType.STRUCT:
                // The declared type, not the value's class, selects the serializer path, and it
                // needs a non-null serializer.
                if (ServiceEndpoint.class.isAssignableFrom(cls)) {
                    checkSerializer(serializer, type);
                    serializer.writeEndpoint(oprot, (ServiceEndpoint) value);
                } else if (value instanceof TBase) {
                    ((TBase<?, ?>) value).write(oprot);
                } else {
                    invokeStructMethod(value, "write", oprot);
                }
                break;
            default:
                throw new TProtocolException(TProtocolException.INVALID_DATA,
                        "Cannot write value of type " + type);
        }
    }

    private static Object readValue(TProtocol iprot, Type type, EndpointSerializer serializer)
            throws TException {
        // Mirrors writeValue branch for branch, so a value written for a declared type reads back
        // as that type.
        Class<?> cls = rawClass(type);
        switch (classToTType(type)) {
            case TType.BOOL:
                return iprot.readBool();
            case TType.BYTE:
                return iprot.readByte();
            case TType.I16:
                return iprot.readI16();
            case TType.I32:
                // An enum type goes through enumFromValue, and a value it cannot match comes back
                // as null. Inside a list that gives a null element.
                if (TEnum.class.isAssignableFrom(cls)) {
                    return enumFromValue(cls, iprot.readI32());
                }
                return iprot.readI32();
            case TType.I64:
                return iprot.readI64();
            case TType.DOUBLE:
                return iprot.readDouble();
            case TType.STRING:
                if (cls == String.class) {
                    return iprot.readString();
                }
                ByteBuffer buffer = iprot.readBinary();
                // For byte[] the remaining bytes are copied out. Any other binary type gets the
                // ByteBuffer as the protocol returned it.
                if (cls == byte[].class) {
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    return bytes;
                }
                return buffer;
            case TType.LIST: {
                Type elemType = typeArgument(type, 0);
                TList tlist = iprot.readListBegin();
                // Capacity comes from the wire count, so the list does not regrow.
                List<Object> list = new ArrayList<Object>(tlist.size);
                for (int i = 0; i < tlist.size; i++) {
                    list.add(readValue(iprot, elemType, serializer));
                }
                iprot.readListEnd();
                return list;
            }
            case TType.SET: {
                Type elemType = typeArgument(type, 0);
                TSet tset = iprot.readSetBegin();
                // Twice the count keeps HashSet under its 0.75 load factor without rehashing.
                // Example: 6 elements ask for 12, which rounds to 16 with threshold 12. Duplicate
                // elements on the wire collapse to one.
                Set<Object> set = new HashSet<Object>(2 * tset.size);
                for (int i = 0; i < tset.size; i++) {
                    set.add(readValue(iprot, elemType, serializer));
                }
                iprot.readSetEnd();
                return set;
            }
            case TType.MAP: {
                Type keyType = typeArgument(type, 0);
                Type valueType = typeArgument(type, 1);
                TMap tmap = iprot.readMapBegin();
                // Same sizing as the set. A key that repeats on the wire keeps the later value.
                Map<Object, Object> map = new HashMap<Object, Object>(2 * tmap.size);
                for (int i = 0; i < tmap.size; i++) {
                    Object key = readValue(iprot, keyType, serializer);
                    Object value = readValue(iprot, valueType, serializer);
                    map.put(key, value);
                }
                iprot.readMapEnd();
                return map;
            }
            case TType.STRUCT:
                if (ServiceEndpoint.class.isAssignableFrom(cls)) {
                    checkSerializer(serializer, type);
                    return serializer.readEndpoint(iprot);
                }
                // Needs a public no-argument constructor; any failure becomes a TException.
                Object struct = newStruct(cls);
                if (struct instanceof TBase) {
                    ((TBase<?, ?>) struct).read(iprot);
                } else {
                    invokeStructMethod(struct, "read", iprot);
                }
                return struct;
            default:
                throw new TProtocolException(TProtocolException.INVALID_DATA,
                        "Cannot read value of type " + type);
        }
    }

    private static void checkSerializer(EndpointSerializer serializer, Type type)
            throws TProtocolException {
        // Turns a missing serializer into a protocol error instead of a NullPointerException.
        if (serializer == null) {
            throw new TProtocolException(TProtocolException.INVALID_DATA,
                    "No endpoint serializer for value of type " + type);
        }
    }

    private static Object newStruct(Class<?> cls) throws TException {
        try {
            return cls.getConstructor().newInstance();
        } catch (Exception e) {
            throw new TException("Cannot create " + cls.getName(), e);
        }
    }

    private static void invokeStructMethod(Object struct, String methodName, TProtocol prot)
            throws TException {
        try {
            // getMethod finds only public methods, matching the isStructClass test.
            Method method = struct.getClass().getMethod(methodName, TProtocol.class);
            method.invoke(struct, prot);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof TException) {
                throw (TException) e.getCause();
            }
            throw new TException(methodName + " failed for " + struct.getClass().getName(), e.getCause());
        } catch (Exception e) {
            // Reflection failures such as a missing or inaccessible method are reported as
            // TException.
            throw new TException("Cannot " + methodName + " " + struct.getClass().getName(), e);
        }
    }

    /**
     * Thrift enums resolve their value through the static findByValue(int) of their class; a
     * Java enum without it is matched on the constants' getValue(). Unknown values give null.
     */
    private static Object enumFromValue(Class<?> cls, int value) throws TException {
        try {
            // The static method is called with a null receiver. Its own exceptions land in the
            // general catch below.
            Method findByValue = cls.getMethod("findByValue", int.class);
            return findByValue.invoke(null, value);
        } catch (NoSuchMethodException e) {
            // The cast holds because readValue calls this only for classes that implement TEnum.
            if (cls.isEnum()) {
                for (Object constant : cls.getEnumConstants()) {
                    if (((TEnum) constant).getValue() == value) {
                        return constant;
                    }
                }
                return null;
            }
            throw new TException("No findByValue(int) in " + cls.getName(), e);
        } catch (Exception e) {
            throw new TException("Cannot read enum " + cls.getName(), e);
        }
    }

    /**
     * A wildcard uses its first upper bound, so the element of List<? extends Foo> is read as Foo.
     * Type variables and generic arrays are rejected.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        throw new IllegalArgumentException("No Thrift type for " + type);
    }

    /**
     * Example: for Map<String, List<Integer>> index 1 gives List<Integer>, and a later call on
     * that gives Integer.
     */
    private static Type typeArgument(Type type, int index) {
        if (type instanceof WildcardType) {
            return typeArgument(((WildcardType) type).getUpperBounds()[0], index);
        }
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        throw new IllegalArgumentException("Element type unknown for raw type " + type);
    }

    private static int indexOf(short[] fieldIds, short id, int count) {
        // The search stops at count, and the first matching position wins when ids repeat.
        for (int i = 0; i < fieldIds.length && i < count; i++) {
            if (fieldIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Covers the six primitives that have a wire type; any other primitive gives null.
     */
    private static Object defaultValue(Class<?> cls) {
        if (cls == boolean.class) {
            return Boolean.FALSE;
        } else if (cls == byte.class) {
            return (byte) 0;
        } else if (cls == short.class) {
            return (short) 0;
        } else if (cls == int.class) {
            return 0;
        } else if (cls == long.class) {
            return 0L;
        } else if (cls == double.class) {
            return 0.0d;
        }
        return null;
    }
}
