/*
 * Pairs a device with a service description and a list of channel id strings, and encodes and
 * decodes that triple through any Thrift TProtocol. A field counts as set exactly when it is
 * non-null, and that one rule drives the copy constructor, equals, hashCode and write, which
 * leaves unset fields out. read fills whatever field ids arrive and then calls validate; write
 * also calls validate before emitting anything, and validate checks nothing here. deepCopy is the
 * copy constructor in method form, and toString prints all three fields, null or not.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * One discovered service endpoint: the device, the service description and the ids of the
 * channels the service can be reached on.
 */
public final class ServiceEndpointData implements Serializable {

    /**
     * Name handed to writeStructBegin; the read loop below ignores names and dispatches on the
     * numeric field id alone.
     */
    private static final TStruct STRUCT_DESC = new TStruct("ServiceEndpointData");
    /**
     * Ids 1, 2 and 3 here must stay equal to the case labels in read, or a written field comes
     * back skipped and unset.
     */
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", TType.STRUCT, (short)2);
    /**
     * Declared as LIST; write adds the element type STRING and the element count in the list
     * header.
     */
    private static final TField CHANNEL_IDS_FIELD_DESC = new TField("channelIds", TType.LIST, (short)3);

    /**
     * Public fields with no separate set flags: assigning null, directly or through a setter, is
     * the only way a field becomes unset.
     */
    public Device device;
    public Description serviceDescription;
    public List<String> channelIds;

    public ServiceEndpointData() {
    }

    /**
     * Keeps the given references as they are, so the caller's list and this struct share one
     * object and later edits through either are seen by both.
     */
    public ServiceEndpointData(
            final Device device,
            final Description serviceDescription,
            final List<String> channelIds) {
        this();
        this.device = device;
        this.serviceDescription = serviceDescription;
        this.channelIds = channelIds;
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public ServiceEndpointData(final ServiceEndpointData other) {
        if (other.isSetDevice()) {
            // Nested structs go through their own copy constructors; a field that is null in other
            // stays null here.
            this.device = new Device(other.device);
        }
        if (other.isSetServiceDescription()) {
            this.serviceDescription = new Description(other.serviceDescription);
        }
        if (other.isSetChannelIds()) {
            // A fresh list sized to match; the strings themselves are shared, which cannot leak
            // changes because String is immutable. A null element is copied as null.
            final List<String> __this__channelIds = new ArrayList<String>(other.channelIds.size());
            for (final String other_element : other.channelIds) {
                __this__channelIds.add(other_element);
            }
            this.channelIds = __this__channelIds;
        }
    }

    /**
     * Same result as calling the copy constructor with this.
     */
    public ServiceEndpointData deepCopy() {
        return new ServiceEndpointData(this);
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

    public Description getServiceDescription() {
        return this.serviceDescription;
    }

    public void setServiceDescription(final Description serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    /** Returns true if field serviceDescription is set (has been assigned a value) and false otherwise */
    public boolean isSetServiceDescription() {
        return this.serviceDescription != null;
    }

    public List<String> getChannelIds() {
        return this.channelIds;
    }

    public void setChannelIds(final List<String> channelIds) {
        this.channelIds = channelIds;
    }

    /** Returns true if field channelIds is set (has been assigned a value) and false otherwise */
    public boolean isSetChannelIds() {
        return this.channelIds != null;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        // Only another ServiceEndpointData can be equal; any other type gives false without
        // comparing fields.
        if (that instanceof ServiceEndpointData) {
            return this.equals((ServiceEndpointData)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final ServiceEndpointData that) {
        if (that == null) {
            return false;
        }

        // Example: this.device is set and that.device is null, so the outer test passes, the inner
        // test fails and the method returns false before device.equals is ever called.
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

        final boolean this_present_serviceDescription = this.isSetServiceDescription();
        final boolean that_present_serviceDescription = that.isSetServiceDescription();
        if (this_present_serviceDescription || that_present_serviceDescription) {
            if (!(this_present_serviceDescription && that_present_serviceDescription)) {
                return false;
            }
            if (!this.serviceDescription.equals(that.serviceDescription)) {
                return false;
            }
        }

        final boolean this_present_channelIds = this.isSetChannelIds();
        final boolean that_present_channelIds = that.isSetChannelIds();
        if (this_present_channelIds || that_present_channelIds) {
            if (!(this_present_channelIds && that_present_channelIds)) {
                return false;
            }
            // List.equals compares element by element in order, so ["a", "b"] and ["b", "a"] are
            // not equal even though they hold the same ids.
            if (!this.channelIds.equals(that.channelIds)) {
                return false;
            }
        }

        // Reached only when each of the three fields is either unset on both sides or set and
        // equal on both.
        return true;
    }

    /**
     * Built from the same fields and presence flags as equals, so equal structs hash alike and a
     * copy read off the wire finds its original in a HashMap or HashSet.
     */
    @Override
    public int hashCode() {
        // Example: with only channelIds set to ["x"], the list becomes [false, false, true, ["x"]]
        // and its List.hashCode is the result; the presence booleans keep an unset field from
        // hashing like a set one.
        final List<Object> list = new ArrayList<Object>();

        final boolean present_device = isSetDevice();
        list.add(present_device);
        if (present_device) {
            list.add(device);
        }

        final boolean present_serviceDescription = isSetServiceDescription();
        list.add(present_serviceDescription);
        if (present_serviceDescription) {
            list.add(serviceDescription);
        }

        final boolean present_channelIds = isSetChannelIds();
        list.add(present_channelIds);
        if (present_channelIds) {
            list.add(channelIds);
        }

        return list.hashCode();
    }

    /**
     * Fields may arrive in any order and are read until STOP. Unknown ids, and known ids with an
     * unexpected type, are skipped and leave the field as it was.
     */
    public void read(final TProtocol iprot) throws TException {
        // read does not clear fields first, so when an instance is reused, any id missing from the
        // input keeps its earlier value.
        iprot.readStructBegin();
        while (true)
        {
            final TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1: // DEVICE
                    if (field.type == TType.STRUCT) {
                        // A new Device is built for each occurrence of id 1, so if the id repeats,
                        // the last one read wins.
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // SERVICE_DESCRIPTION
                    if (field.type == TType.STRUCT) {
                        this.serviceDescription = new Description();
                        this.serviceDescription.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // CHANNEL_IDS
                    if (field.type == TType.LIST) {
                        {
                            // The count comes from the list header and each element is taken with
                            // readString; any previous channelIds list is replaced, not appended
                            // to.
                            final TList _list0 = iprot.readListBegin();
                            this.channelIds = new ArrayList<String>(_list0.size);
                            for (int _i0 = 0; _i0 < _list0.size; ++_i0)
                            {
                                final String _elem0;
                                _elem0 = iprot.readString();
                                this.channelIds.add(_elem0);
                            }
                            iprot.readListEnd();
                        }
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // readFieldEnd closes every field, skipped ones included, so the protocol stays in
            // step before the next readFieldBegin.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // validate runs only after the whole struct, STOP included, has been consumed.
        validate();
    }

    /**
     * Null fields are not written, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        // Checking before writeStructBegin means a validate that threw would leave nothing partly
        // written.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetDevice()) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetServiceDescription()) {
            oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
            this.serviceDescription.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetChannelIds()) {
            oprot.writeFieldBegin(CHANNEL_IDS_FIELD_DESC);
            {
                // The header records the size at this moment; the loop then writes exactly that
                // many strings in list order.
                oprot.writeListBegin(new TList(TType.STRING, this.channelIds.size()));
                for (final String _iter0 : this.channelIds)
                {
                    oprot.writeString(_iter0);
                }
                oprot.writeListEnd();
            }
            oprot.writeFieldEnd();
        }
        // STOP is what ends the reader's loop; without it the reader would take the following
        // bytes as another field header.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Example output with only channelIds set to an ArrayList of "a" and "b":
        // ServiceEndpointData(device:null, serviceDescription:null, channelIds:[a, b]).
        final StringBuilder sb = new StringBuilder("ServiceEndpointData(");
        boolean first = true;

        sb.append("device:");
        if (this.device == null) {
            sb.append("null");
        } else {
            sb.append(this.device);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("serviceDescription:");
        if (this.serviceDescription == null) {
            sb.append("null");
        } else {
            sb.append(this.serviceDescription);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("channelIds:");
        if (this.channelIds == null) {
            sb.append("null");
        } else {
            sb.append(this.channelIds);
        }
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
