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
 * Address of a callback service: the device that hosts it and the service description, plus
 * the id of the channel it was registered on.
 */
public final class DeviceCallback implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("DeviceCallback");
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    private static final TField CALLBACK_SERVICE_FIELD_DESC = new TField("callbackService", TType.STRUCT, (short)2);
    private static final TField COMM_CHANNEL_ID_FIELD_DESC = new TField("commChannelId", TType.STRING, (short)3);

    public Device device;
    public Description callbackService;
    public String commChannelId;

    public DeviceCallback() {
    }

    public DeviceCallback(
            final Device device,
            final Description callbackService) {
        this();
        this.device = device;
        this.callbackService = callbackService;
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public DeviceCallback(final DeviceCallback other) {
        if (other.isSetDevice()) {
            this.device = new Device(other.device);
        }
        if (other.isSetCallbackService()) {
            this.callbackService = new Description(other.callbackService);
        }
        if (other.isSetCommChannelId()) {
            this.commChannelId = other.commChannelId;
        }
    }

    public DeviceCallback deepCopy() {
        return new DeviceCallback(this);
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

    public Description getCallbackService() {
        return this.callbackService;
    }

    public void setCallbackService(final Description callbackService) {
        this.callbackService = callbackService;
    }

    /** Returns true if field callbackService is set (has been assigned a value) and false otherwise */
    public boolean isSetCallbackService() {
        return this.callbackService != null;
    }

    public String getCommChannelId() {
        return this.commChannelId;
    }

    public void setCommChannelId(final String commChannelId) {
        this.commChannelId = commChannelId;
    }

    /** Returns true if field commChannelId is set (has been assigned a value) and false otherwise */
    public boolean isSetCommChannelId() {
        return this.commChannelId != null;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof DeviceCallback) {
            return this.equals((DeviceCallback)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final DeviceCallback that) {
        if (that == null) {
            return false;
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

        final boolean this_present_callbackService = this.isSetCallbackService();
        final boolean that_present_callbackService = that.isSetCallbackService();
        if (this_present_callbackService || that_present_callbackService) {
            if (!(this_present_callbackService && that_present_callbackService)) {
                return false;
            }
            if (!this.callbackService.equals(that.callbackService)) {
                return false;
            }
        }

        final boolean this_present_commChannelId = this.isSetCommChannelId();
        final boolean that_present_commChannelId = that.isSetCommChannelId();
        if (this_present_commChannelId || that_present_commChannelId) {
            if (!(this_present_commChannelId && that_present_commChannelId)) {
                return false;
            }
            if (!this.commChannelId.equals(that.commChannelId)) {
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

        final boolean present_device = isSetDevice();
        list.add(present_device);
        if (present_device) {
            list.add(device);
        }

        final boolean present_callbackService = isSetCallbackService();
        list.add(present_callbackService);
        if (present_callbackService) {
            list.add(callbackService);
        }

        final boolean present_commChannelId = isSetCommChannelId();
        list.add(present_commChannelId);
        if (present_commChannelId) {
            list.add(commChannelId);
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
                case 1: // DEVICE
                    if (field.type == TType.STRUCT) {
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // CALLBACK_SERVICE
                    if (field.type == TType.STRUCT) {
                        this.callbackService = new Description();
                        this.callbackService.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // COMM_CHANNEL_ID
                    if (field.type == TType.STRING) {
                        this.commChannelId = iprot.readString();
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
        if (isSetDevice()) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetCallbackService()) {
            oprot.writeFieldBegin(CALLBACK_SERVICE_FIELD_DESC);
            this.callbackService.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetCommChannelId()) {
            oprot.writeFieldBegin(COMM_CHANNEL_ID_FIELD_DESC);
            oprot.writeString(this.commChannelId);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceCallback(");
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
        sb.append("callbackService:");
        if (this.callbackService == null) {
            sb.append("null");
        } else {
            sb.append(this.callbackService);
        }
        first = false;

        if (isSetCommChannelId()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("commChannelId:");
            if (this.commChannelId == null) {
                sb.append("null");
            } else {
                sb.append(this.commChannelId);
            }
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
