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
 * Selects service descriptions: by service id, on a device, and optionally by availability.
 * Not final: the filters of util.SimpleFilter extend it.
 */
public class DescriptionFilter implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("DescriptionFilter");
    private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)1);
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)2);
    private static final TField UNAVAILABLE_FIELD_DESC = new TField("unavailable", TType.BOOL, (short)3);

    public String sid;
    public Device device;
    public boolean unavailable;

    private static final int __UNAVAILABLE_ISSET_ID = 0;
    /**
     * One slot per primitive field, since a primitive holding 0 or false cannot show whether it
     * was assigned.
     */
    private boolean[] __isset_vector = new boolean[1];

    public DescriptionFilter() {
    }

    public DescriptionFilter(
            final String sid,
            final Device device) {
        this();
        this.sid = sid;
        this.device = device;
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public DescriptionFilter(final DescriptionFilter other) {
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetSid()) {
            this.sid = other.sid;
        }
        if (other.isSetDevice()) {
            this.device = new Device(other.device);
        }
        this.unavailable = other.unavailable;
    }

    public DescriptionFilter deepCopy() {
        return new DescriptionFilter(this);
    }

    public String getSid() {
        return this.sid;
    }

    public void setSid(final String sid) {
        this.sid = sid;
    }

    /** Returns true if field sid is set (has been assigned a value) and false otherwise */
    public boolean isSetSid() {
        return this.sid != null;
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(final Device device) {
        this.device = device;
    }

    /** Returns true if field device is set (has been assigned a value) and false otherwise */
    public boolean isSetDevice() {
        return this.device != null;
    }

    public boolean isUnavailable() {
        return this.unavailable;
    }

    public void setUnavailable(final boolean unavailable) {
        this.unavailable = unavailable;
        this.__isset_vector[__UNAVAILABLE_ISSET_ID] = true;
    }

    /** Returns true if field unavailable is set (has been assigned a value) and false otherwise */
    public boolean isSetUnavailable() {
        return this.__isset_vector[__UNAVAILABLE_ISSET_ID];
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof DescriptionFilter) {
            return this.equals((DescriptionFilter)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final DescriptionFilter that) {
        if (that == null) {
            return false;
        }

        final boolean this_present_sid = this.isSetSid();
        final boolean that_present_sid = that.isSetSid();
        if (this_present_sid || that_present_sid) {
            if (!(this_present_sid && that_present_sid)) {
                return false;
            }
            if (!this.sid.equals(that.sid)) {
                return false;
            }
        }

        final boolean this_present_device = this.isSetDevice();
        final boolean that_present_device = that.isSetDevice();
        if (this_present_device || that_present_device) {
            if (!(this_present_device && that_present_device)) {
                return false;
            }
            if (!this.device.equals(that.device)) {
                return false;
            }
        }

        final boolean this_present_unavailable = this.isSetUnavailable();
        final boolean that_present_unavailable = that.isSetUnavailable();
        if (this_present_unavailable || that_present_unavailable) {
            if (!(this_present_unavailable && that_present_unavailable)) {
                return false;
            }
            if (this.unavailable != that.unavailable) {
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

        final boolean present_sid = isSetSid();
        list.add(present_sid);
        if (present_sid) {
            list.add(sid);
        }

        final boolean present_device = isSetDevice();
        list.add(present_device);
        if (present_device) {
            list.add(device);
        }

        final boolean present_unavailable = isSetUnavailable();
        list.add(present_unavailable);
        if (present_unavailable) {
            list.add(unavailable);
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
                case 1: // SID
                    if (field.type == TType.STRING) {
                        this.sid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // DEVICE
                    if (field.type == TType.STRUCT) {
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // UNAVAILABLE
                    if (field.type == TType.BOOL) {
                        this.unavailable = iprot.readBool();
                        this.__isset_vector[__UNAVAILABLE_ISSET_ID] = true;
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
     * Null fields are not written, nor unset optional primitives, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetSid()) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (isSetDevice()) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetUnavailable()) {
            oprot.writeFieldBegin(UNAVAILABLE_FIELD_DESC);
            oprot.writeBool(this.unavailable);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DescriptionFilter(");
        boolean first = true;

        sb.append("sid:");
        if (this.sid == null) {
            sb.append("null");
        } else {
            sb.append(this.sid);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("device:");
        if (this.device == null) {
            sb.append("null");
        } else {
            sb.append(this.device);
        }
        first = false;

        if (isSetUnavailable()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("unavailable:");
            sb.append(this.unavailable);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * No field is required, so there is nothing to check.
     */
    public void validate() throws TException {
    }
}
