package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * What the two ends of a connection know of each other: both devices, the hash of the source
 * device's services and the version of the source's connection info.
 */
public final class ConnectionInfo implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("ConnectionInfo");
    private static final TField SOURCE_FIELD_DESC = new TField("source", TType.STRUCT, (short)1);
    private static final TField DESTINATION_FIELD_DESC = new TField("destination", TType.STRUCT, (short)2);
    private static final TField SOURCE_SERVICES_HASH_FIELD_DESC = new TField("sourceServicesHash", TType.STRING, (short)3);
    private static final TField CONNECTION_INFO_VERSION_FIELD_DESC = new TField("connectionInfoVersion", TType.I32, (short)4);

    public Device source;
    public Device destination;
    public String sourceServicesHash;
    public int connectionInfoVersion;

    private static final int __CONNECTIONINFOVERSION_ISSET_ID = 0;
    /**
     * One slot per primitive field, since a primitive holding 0 or false cannot show whether it
     * was assigned.
     */
    private boolean[] __isset_vector = new boolean[1];

    public ConnectionInfo() {
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public ConnectionInfo(final ConnectionInfo other) {
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetSource()) {
            this.source = new Device(other.source);
        }
        if (other.isSetDestination()) {
            this.destination = new Device(other.destination);
        }
        if (other.isSetSourceServicesHash()) {
            this.sourceServicesHash = other.sourceServicesHash;
        }
        this.connectionInfoVersion = other.connectionInfoVersion;
    }

    public ConnectionInfo deepCopy() {
        return new ConnectionInfo(this);
    }

    public Device getSource() {
        return this.source;
    }

    public void setSource(final Device source) {
        this.source = source;
    }

    /** Returns true if field source is set (has been assigned a value) and false otherwise */
    public boolean isSetSource() {
        return this.source != null;
    }

    public Device getDestination() {
        return this.destination;
    }

    public void setDestination(final Device destination) {
        this.destination = destination;
    }

    /** Returns true if field destination is set (has been assigned a value) and false otherwise */
    public boolean isSetDestination() {
        return this.destination != null;
    }

    public String getSourceServicesHash() {
        return this.sourceServicesHash;
    }

    public void setSourceServicesHash(final String sourceServicesHash) {
        this.sourceServicesHash = sourceServicesHash;
    }

    /** Returns true if field sourceServicesHash is set (has been assigned a value) and false otherwise */
    public boolean isSetSourceServicesHash() {
        return this.sourceServicesHash != null;
    }

    public int getConnectionInfoVersion() {
        return this.connectionInfoVersion;
    }

    public void setConnectionInfoVersion(final int connectionInfoVersion) {
        this.connectionInfoVersion = connectionInfoVersion;
        this.__isset_vector[__CONNECTIONINFOVERSION_ISSET_ID] = true;
    }

    /** Returns true if field connectionInfoVersion is set (has been assigned a value) and false otherwise */
    public boolean isSetConnectionInfoVersion() {
        return this.__isset_vector[__CONNECTIONINFOVERSION_ISSET_ID];
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof ConnectionInfo) {
            return this.equals((ConnectionInfo)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final ConnectionInfo that) {
        if (that == null) {
            return false;
        }

        final boolean this_present_source = this.isSetSource();
        final boolean that_present_source = that.isSetSource();
        if (this_present_source || that_present_source) {
            if (!(this_present_source && that_present_source)) {
                return false;
            }
            if (!this.source.equals(that.source)) {
                return false;
            }
        }

        final boolean this_present_destination = this.isSetDestination();
        final boolean that_present_destination = that.isSetDestination();
        if (this_present_destination || that_present_destination) {
            if (!(this_present_destination && that_present_destination)) {
                return false;
            }
            if (!this.destination.equals(that.destination)) {
                return false;
            }
        }

        final boolean this_present_sourceServicesHash = this.isSetSourceServicesHash();
        final boolean that_present_sourceServicesHash = that.isSetSourceServicesHash();
        if (this_present_sourceServicesHash || that_present_sourceServicesHash) {
            if (!(this_present_sourceServicesHash && that_present_sourceServicesHash)) {
                return false;
            }
            if (!this.sourceServicesHash.equals(that.sourceServicesHash)) {
                return false;
            }
        }

        final boolean this_present_connectionInfoVersion = true;
        final boolean that_present_connectionInfoVersion = true;
        if (this_present_connectionInfoVersion || that_present_connectionInfoVersion) {
            if (!(this_present_connectionInfoVersion && that_present_connectionInfoVersion)) {
                return false;
            }
            if (this.connectionInfoVersion != that.connectionInfoVersion) {
                return false;
            }
        }

        return true;
    }

    /**
     * Built from the same fields and presence flags as equals, so equal structs hash alike and a
     * copy read off the wire finds its original in a HashMap or HashSet.
     */
    @Override
    public int hashCode() {
        final List<Object> list = new ArrayList<Object>();

        final boolean present_source = isSetSource();
        list.add(present_source);
        if (present_source) {
            list.add(source);
        }

        final boolean present_destination = isSetDestination();
        list.add(present_destination);
        if (present_destination) {
            list.add(destination);
        }

        final boolean present_sourceServicesHash = isSetSourceServicesHash();
        list.add(present_sourceServicesHash);
        if (present_sourceServicesHash) {
            list.add(sourceServicesHash);
        }

        final boolean present_connectionInfoVersion = true;
        list.add(present_connectionInfoVersion);
        if (present_connectionInfoVersion) {
            list.add(connectionInfoVersion);
        }

        return list.hashCode();
    }

    /**
     * Fields may arrive in any order and are read until STOP. Unknown ids, and known ids with an
     * unexpected type, are skipped and leave the field as it was.
     */
    public void read(final TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true)
        {
            final TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1: // SOURCE
                    if (field.type == TType.STRUCT) {
                        this.source = new Device();
                        this.source.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // DESTINATION
                    if (field.type == TType.STRUCT) {
                        this.destination = new Device();
                        this.destination.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // SOURCE_SERVICES_HASH
                    if (field.type == TType.STRING) {
                        this.sourceServicesHash = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // CONNECTION_INFO_VERSION
                    if (field.type == TType.I32) {
                        this.connectionInfoVersion = iprot.readI32();
                        this.__isset_vector[__CONNECTIONINFOVERSION_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        validate();
    }

    /**
     * Null fields are not written, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetSource()) {
            oprot.writeFieldBegin(SOURCE_FIELD_DESC);
            this.source.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetDestination()) {
            oprot.writeFieldBegin(DESTINATION_FIELD_DESC);
            this.destination.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetSourceServicesHash()) {
            oprot.writeFieldBegin(SOURCE_SERVICES_HASH_FIELD_DESC);
            oprot.writeString(this.sourceServicesHash);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(CONNECTION_INFO_VERSION_FIELD_DESC);
        oprot.writeI32(this.connectionInfoVersion);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConnectionInfo(");
        boolean first = true;

        sb.append("source:");
        if (this.source == null) {
            sb.append("null");
        } else {
            sb.append(this.source);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("destination:");
        if (this.destination == null) {
            sb.append("null");
        } else {
            sb.append(this.destination);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("sourceServicesHash:");
        if (this.sourceServicesHash == null) {
            sb.append("null");
        } else {
            sb.append(this.sourceServicesHash);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("connectionInfoVersion:");
        sb.append(this.connectionInfoVersion);
        first = false;
        sb.append(")");
        return sb.toString();
    }

    /**
     * No field is required, so there is nothing to check.
     */
    public void validate() throws TException {
    }
}
