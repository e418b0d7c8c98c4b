/*
 * Converts ServiceEndpointImpl values to and from a Thrift struct on a caller-supplied protocol.
 * writeEndpoint emits fields 1 to 8 in id order, leaving out null strings, and ends with a stop
 * field. readEndpoint loops over fields until that stop, sends each one whose id and type match
 * into a ServiceEndpointImpl.Builder, and skips the rest, so fields may come in any order. Both
 * directions use the same TField constants, so changing an id or type affects both.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperplay.ServiceEndpoint;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Writes and reads {@link ServiceEndpointImpl} values as the struct
 * <pre>
 *   1: string uuid, 2: string serviceId, 3: string serviceName, 4: i32 accessLevel,
 *   5: i32 security, 6: i32 flags, 7: i16 version, 8: map&lt;string,string&gt; extendedInfo
 * </pre>
 * Null strings are left out.
 */
public class ServiceEndpointImplSerializer implements EndpointSerializer {
    private static final TStruct STRUCT_DESC = new TStruct("ServiceEndpoint");
    /**
     * The field ids and types are the wire contract: a reader only accepts a field when both its
     * id and its type match these.
     */
    private static final TField UUID_FIELD = new TField("uuid", TType.STRING, (short) 1);
    private static final TField SERVICE_ID_FIELD = new TField("serviceId", TType.STRING, (short) 2);
    private static final TField SERVICE_NAME_FIELD = new TField("serviceName", TType.STRING, (short) 3);
    private static final TField ACCESS_LEVEL_FIELD = new TField("accessLevel", TType.I32, (short) 4);
    private static final TField SECURITY_FIELD = new TField("security", TType.I32, (short) 5);
    private static final TField FLAGS_FIELD = new TField("flags", TType.I32, (short) 6);
    private static final TField VERSION_FIELD = new TField("version", TType.I16, (short) 7);
    private static final TField EXTENDED_INFO_FIELD = new TField("extendedInfo", TType.MAP, (short) 8);

    public ServiceEndpointImplSerializer() {
    }

    @Override
    public void writeEndpoint(TProtocol oprot, ServiceEndpoint endpoint) throws TException {
        // Only ServiceEndpointImpl exposes the access level, security, flags, version and
        // getExtendedInfoMap read below; any other endpoint fails with INVALID_DATA instead of a
        // ClassCastException.
        if (!(endpoint instanceof ServiceEndpointImpl)) {
            throw new TProtocolException(TProtocolException.INVALID_DATA,
                    "Cannot write endpoint of " + endpoint.getClass().getName());
        }
        ServiceEndpointImpl impl = (ServiceEndpointImpl) endpoint;
        oprot.writeStructBegin(STRUCT_DESC);
        writeString(oprot, UUID_FIELD, impl.getUuid());
        writeString(oprot, SERVICE_ID_FIELD, impl.getServiceId());
        writeString(oprot, SERVICE_NAME_FIELD, impl.getServiceName());
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD);
        oprot.writeI32(impl.getAccessLevel());
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SECURITY_FIELD);
        oprot.writeI32(impl.getSecurity());
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FLAGS_FIELD);
        oprot.writeI32(impl.getFlags());
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(VERSION_FIELD);
        oprot.writeI16(impl.getVersion());
        oprot.writeFieldEnd();
        // The map comes from the constructor's copy of the builder's map, so it is never null; the
        // field is written even when the map is empty, with size 0.
        Map<String, String> extendedInfo = impl.getExtendedInfoMap();
        oprot.writeFieldBegin(EXTENDED_INFO_FIELD);
        oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, extendedInfo.size()));
        for (Map.Entry<String, String> entry : extendedInfo.entrySet()) {
            oprot.writeString(entry.getKey());
            oprot.writeString(entry.getValue());
        }
        oprot.writeMapEnd();
        oprot.writeFieldEnd();
        // The stop field is what ends the read loop in readEndpoint; without it a reader would
        // take the next bytes as another field header.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    private static void writeString(TProtocol oprot, TField field, String value) throws TException {
        // Leaving out a null string makes it round-trip: the reader never calls the builder
        // setter, so that builder field stays null.
        if (value != null) {
            oprot.writeFieldBegin(field);
            oprot.writeString(value);
            oprot.writeFieldEnd();
        }
    }

    @Override
    public ServiceEndpoint readEndpoint(TProtocol iprot) throws TException {
        ServiceEndpointImpl.Builder builder = new ServiceEndpointImpl.Builder();
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // A STOP field has no id or value to read, so the loop ends before the field is
            // dispatched.
            if (field.type == TType.STOP) {
                break;
            }
            // Both id and type must match; a known id with an unexpected type falls through to
            // skip, which keeps the stream aligned.
            if (field.id == UUID_FIELD.id && field.type == TType.STRING) {
                builder.uuid(iprot.readString());
            } else if (field.id == SERVICE_ID_FIELD.id && field.type == TType.STRING) {
                builder.serviceId(iprot.readString());
            } else if (field.id == SERVICE_NAME_FIELD.id && field.type == TType.STRING) {
                builder.serviceName(iprot.readString());
            } else if (field.id == ACCESS_LEVEL_FIELD.id && field.type == TType.I32) {
                builder.accessLevel(iprot.readI32());
            } else if (field.id == SECURITY_FIELD.id && field.type == TType.I32) {
                builder.security(iprot.readI32());
            } else if (field.id == FLAGS_FIELD.id && field.type == TType.I32) {
                builder.flags(iprot.readI32());
            } else if (field.id == VERSION_FIELD.id && field.type == TType.I16) {
                builder.version(iprot.readI16());
            } else if (field.id == EXTENDED_INFO_FIELD.id && field.type == TType.MAP) {
                TMap map = iprot.readMapBegin();
                // Entries are read as key-then-value pairs; a repeated key overwrites the earlier
                // value in the builder, so the last one wins.
                for (int i = 0; i < map.size; i++) {
                    String key = iprot.readString();
                    String value = iprot.readString();
                    builder.extendedInfo(key, value);
                }
                iprot.readMapEnd();
            } else {
                // skip consumes the whole value of an unknown or mistyped field, whatever its
                // type, so the next readFieldBegin starts at a field header.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        // Absent fields keep builder defaults: a struct holding only field 1 "abc" yields uuid
        // "abc", null serviceId and name, zero numbers, empty extended info.
        return builder.build();
    }
}
