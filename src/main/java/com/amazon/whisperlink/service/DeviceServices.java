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
 * A device together with the services it offers.
 */
public final class DeviceServices implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("DeviceServices");
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    private static final TField SERVICES_FIELD_DESC = new TField("services", TType.LIST, (short)2);

    public Device device;
    public List<Description> services;

    /**
     * The services list starts empty, not unset: readers of a device with no services (e.g.
     * DiscoveryManager2's merge results) take its size.
     */
    public DeviceServices() {
        this.services = new ArrayList<Description>();
    }

    public DeviceServices(
            final Device device,
            final List<Description> services) {
        this();
        this.device = device;
        this.services = services;
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public DeviceServices(final DeviceServices other) {
        if (other.isSetDevice()) {
            this.device = new Device(other.device);
        }
        if (other.isSetServices()) {
            final List<Description> __this__services = new ArrayList<Description>(other.services.size());
            for (final Description other_element : other.services) {
                __this__services.add(new Description(other_element));
            }
            this.services = __this__services;
        }
    }

    public DeviceServices deepCopy() {
        return new DeviceServices(this);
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

    public List<Description> getServices() {
        return this.services;
    }

    public void setServices(final List<Description> services) {
        this.services = services;
    }

    public int getServicesSize() {
        return (this.services == null) ? 0 : this.services.size();
    }

    public void addToServices(final Description elem) {
        if (this.services == null) {
            this.services = new ArrayList<Description>();
        }
        this.services.add(elem);
    }

    /** Returns true if field services is set (has been assigned a value) and false otherwise */
    public boolean isSetServices() {
        return this.services != null;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof DeviceServices) {
            return this.equals((DeviceServices)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final DeviceServices that) {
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

        final boolean this_present_services = this.isSetServices();
        final boolean that_present_services = that.isSetServices();
        if (this_present_services || that_present_services) {
            if (!(this_present_services && that_present_services)) {
                return false;
            }
            if (!this.services.equals(that.services)) {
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

        final boolean present_services = isSetServices();
        list.add(present_services);
        if (present_services) {
            list.add(services);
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
                case 2: // SERVICES
                    if (field.type == TType.LIST) {
                        {
                            final TList _list0 = iprot.readListBegin();
                            this.services = new ArrayList<Description>(_list0.size);
                            for (int _i0 = 0; _i0 < _list0.size; ++_i0)
                            {
                                final Description _elem0;
                                _elem0 = new Description();
                                _elem0.read(iprot);
                                this.services.add(_elem0);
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
        if (isSetServices()) {
            oprot.writeFieldBegin(SERVICES_FIELD_DESC);
            {
                oprot.writeListBegin(new TList(TType.STRUCT, this.services.size()));
                for (final Description _iter0 : this.services)
                {
                    _iter0.write(oprot);
                }
                oprot.writeListEnd();
            }
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceServices(");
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
        sb.append("services:");
        if (this.services == null) {
            sb.append("null");
        } else {
            sb.append(this.services);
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
