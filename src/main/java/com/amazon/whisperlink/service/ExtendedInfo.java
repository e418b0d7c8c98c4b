/*
 * Holds optional device details in seven nullable public fields and moves them over a Thrift
 * protocol. A field counts as present exactly when it is non-null, and that one rule drives the
 * isSet methods, the copy constructor, equals, hashCode, toString and which fields write puts on
 * the wire. read fills fields by numeric id until the STOP marker and then calls validate. write
 * calls validate first, then emits only the present fields, each under the descriptor constant
 * that fixes its id and wire type.
 */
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
 * Optional details of a device: its class, manufacturer, model, OS version and a dictionary of
 * capabilities.
 */
public final class ExtendedInfo implements Serializable {

    /**
     * Each descriptor pairs a field name with its wire type and id, and write passes it to
     * writeFieldBegin. read matches incoming fields on id and type alone and never looks at the
     * name, so changing an id or a type breaks agreement with peers, while renaming leaves read
     * unaffected.
     */
    private static final TStruct STRUCT_DESC = new TStruct("ExtendedInfo");
    private static final TField DEVICE_CLASS_MAJOR_FIELD_DESC = new TField("deviceClassMajor", TType.STRING, (short)1);
    private static final TField DEVICE_CLASS_MINOR_FIELD_DESC = new TField("deviceClassMinor", TType.STRING, (short)2);
    private static final TField MANUFACTURER_FIELD_DESC = new TField("manufacturer", TType.STRING, (short)3);
    private static final TField MODEL_FIELD_DESC = new TField("model", TType.STRING, (short)4);
    private static final TField OSMAJOR_FIELD_DESC = new TField("OSMajor", TType.STRING, (short)5);
    private static final TField OSMINOR_FIELD_DESC = new TField("OSMinor", TType.STRING, (short)6);
    /**
     * Field 7 is sent as a nested STRUCT. read accepts it only when the incoming type is
     * TType.STRUCT, and Dictionary.read does the rest of the decoding.
     */
    private static final TField CAPABILITIES_FIELD_DESC = new TField("capabilities", TType.STRUCT, (short)7);

    /**
     * The fields are public and may be assigned directly. Presence is tested only by a null check,
     * so assigning null by any path unsets a field and assigning any non-null value sets it.
     */
    public String deviceClassMajor;
    public String deviceClassMinor;
    public String manufacturer;
    public String model;
    public String OSMajor;
    public String OSMinor;
    public Dictionary capabilities;

    /**
     * Leaves every field null. That is the state read starts from when it is called on a fresh
     * instance.
     */
    public ExtendedInfo() {
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public ExtendedInfo(final ExtendedInfo other) {
        // A field is taken only when other has it set, so unset fields stay null in the copy. A
        // null other throws NullPointerException at this first check. Strings are immutable, so
        // sharing the reference is enough for them.
        if (other.isSetDeviceClassMajor()) {
            this.deviceClassMajor = other.deviceClassMajor;
        }
        if (other.isSetDeviceClassMinor()) {
            this.deviceClassMinor = other.deviceClassMinor;
        }
        if (other.isSetManufacturer()) {
            this.manufacturer = other.manufacturer;
        }
        if (other.isSetModel()) {
            this.model = other.model;
        }
        if (other.isSetOSMajor()) {
            this.OSMajor = other.OSMajor;
        }
        if (other.isSetOSMinor()) {
            this.OSMinor = other.OSMinor;
        }
        if (other.isSetCapabilities()) {
            // Capabilities go through Dictionary's copy constructor, so the copy holds its own
            // Dictionary object rather than the one other holds.
            this.capabilities = new Dictionary(other.capabilities);
        }
    }

    /**
     * Delegates to the copy constructor, so it copies exactly what that constructor copies.
     */
    public ExtendedInfo deepCopy() {
        return new ExtendedInfo(this);
    }

    public String getDeviceClassMajor() {
        return this.deviceClassMajor;
    }

    public void setDeviceClassMajor(final String deviceClassMajor) {
        this.deviceClassMajor = deviceClassMajor;
    }

    /** Returns true if field deviceClassMajor is set (has been assigned a value) and false otherwise */
    public boolean isSetDeviceClassMajor() {
        return this.deviceClassMajor != null;
    }

    public String getDeviceClassMinor() {
        return this.deviceClassMinor;
    }

    public void setDeviceClassMinor(final String deviceClassMinor) {
        this.deviceClassMinor = deviceClassMinor;
    }

    /** Returns true if field deviceClassMinor is set (has been assigned a value) and false otherwise */
    public boolean isSetDeviceClassMinor() {
        return this.deviceClassMinor != null;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setManufacturer(final String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /** Returns true if field manufacturer is set (has been assigned a value) and false otherwise */
    public boolean isSetManufacturer() {
        return this.manufacturer != null;
    }

    /**
     * Only false has an effect: it clears the field to null. Presence is the non-null test, so
     * true cannot mark a field present without a value, and setManufacturerIsSet(true) leaves the
     * field as it was.
     */
    public void setManufacturerIsSet(final boolean value) {
        if (!value) {
            this.manufacturer = null;
        }
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    /** Returns true if field model is set (has been assigned a value) and false otherwise */
    public boolean isSetModel() {
        return this.model != null;
    }

    /**
     * Same rule as for manufacturer: false nulls model, and true changes nothing.
     */
    public void setModelIsSet(final boolean value) {
        if (!value) {
            this.model = null;
        }
    }

    public String getOSMajor() {
        return this.OSMajor;
    }

    public void setOSMajor(final String OSMajor) {
        this.OSMajor = OSMajor;
    }

    /** Returns true if field OSMajor is set (has been assigned a value) and false otherwise */
    public boolean isSetOSMajor() {
        return this.OSMajor != null;
    }

    public String getOSMinor() {
        return this.OSMinor;
    }

    public void setOSMinor(final String OSMinor) {
        this.OSMinor = OSMinor;
    }

    /** Returns true if field OSMinor is set (has been assigned a value) and false otherwise */
    public boolean isSetOSMinor() {
        return this.OSMinor != null;
    }

    public Dictionary getCapabilities() {
        return this.capabilities;
    }

    public void setCapabilities(final Dictionary capabilities) {
        this.capabilities = capabilities;
    }

    /** Returns true if field capabilities is set (has been assigned a value) and false otherwise */
    public boolean isSetCapabilities() {
        return this.capabilities != null;
    }

    /**
     * false drops the reference to the Dictionary, and true changes nothing.
     */
    public void setCapabilitiesIsSet(final boolean value) {
        if (!value) {
            this.capabilities = null;
        }
    }

    @Override
    public boolean equals(final Object that) {
        // A null argument is rejected first. Any other type that is not ExtendedInfo falls through
        // to false, and an ExtendedInfo goes to the typed overload.
        if (that == null) {
            return false;
        }
        if (that instanceof ExtendedInfo) {
            return this.equals((ExtendedInfo)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final ExtendedInfo that) {
        if (that == null) {
            return false;
        }

        // Every field follows the same three steps: skip it when neither side has it, return false
        // when only one side has it, and otherwise compare the values.
        final boolean this_present_deviceClassMajor = this.isSetDeviceClassMajor();
        final boolean that_present_deviceClassMajor = that.isSetDeviceClassMajor();
        if (this_present_deviceClassMajor || that_present_deviceClassMajor) {
            if (!(this_present_deviceClassMajor && that_present_deviceClassMajor)) {
                return false;
            }
            if (!this.deviceClassMajor.equals(that.deviceClassMajor)) {
                return false;
            }
        }

        final boolean this_present_deviceClassMinor = this.isSetDeviceClassMinor();
        final boolean that_present_deviceClassMinor = that.isSetDeviceClassMinor();
        if (this_present_deviceClassMinor || that_present_deviceClassMinor) {
            if (!(this_present_deviceClassMinor && that_present_deviceClassMinor)) {
                return false;
            }
            if (!this.deviceClassMinor.equals(that.deviceClassMinor)) {
                return false;
            }
        }

        final boolean this_present_manufacturer = this.isSetManufacturer();
        final boolean that_present_manufacturer = that.isSetManufacturer();
        if (this_present_manufacturer || that_present_manufacturer) {
            if (!(this_present_manufacturer && that_present_manufacturer)) {
                return false;
            }
            if (!this.manufacturer.equals(that.manufacturer)) {
                return false;
            }
        }

        final boolean this_present_model = this.isSetModel();
        final boolean that_present_model = that.isSetModel();
        if (this_present_model || that_present_model) {
            if (!(this_present_model && that_present_model)) {
                return false;
            }
            if (!this.model.equals(that.model)) {
                return false;
            }
        }

        final boolean this_present_OSMajor = this.isSetOSMajor();
        final boolean that_present_OSMajor = that.isSetOSMajor();
        if (this_present_OSMajor || that_present_OSMajor) {
            if (!(this_present_OSMajor && that_present_OSMajor)) {
                return false;
            }
            if (!this.OSMajor.equals(that.OSMajor)) {
                return false;
            }
        }

        // Example: this.OSMinor = "1" and that.OSMinor = null give present flags true and false,
        // so the method returns false here without calling String.equals.
        final boolean this_present_OSMinor = this.isSetOSMinor();
        final boolean that_present_OSMinor = that.isSetOSMinor();
        if (this_present_OSMinor || that_present_OSMinor) {
            if (!(this_present_OSMinor && that_present_OSMinor)) {
                return false;
            }
            if (!this.OSMinor.equals(that.OSMinor)) {
                return false;
            }
        }

        final boolean this_present_capabilities = this.isSetCapabilities();
        final boolean that_present_capabilities = that.isSetCapabilities();
        if (this_present_capabilities || that_present_capabilities) {
            if (!(this_present_capabilities && that_present_capabilities)) {
                return false;
            }
            // Whatever Dictionary.equals decides about the two dictionaries decides this field.
            // Reference identity is not required.
            if (!this.capabilities.equals(that.capabilities)) {
                return false;
            }
        }

        // Reaching here means every field matched on presence and, where present, on value. Two
        // instances with nothing set are therefore equal.
        return true;
    }

    /**
     * Built from the same fields and presence flags as equals, so equal structs hash alike and a
     * copy read off the wire finds its original in a HashMap or HashSet.
     */
    @Override
    public int hashCode() {
        // Example: with only model set, the list is [false, false, false, true, model, false,
        // false, false], eight entries, and List.hashCode folds them in order as 31 times the
        // running hash plus each element's hash. The flags keep field positions apart, so model =
        // "x" and manufacturer = "x" give different lists.
        final List<Object> list = new ArrayList<Object>();

        final boolean present_deviceClassMajor = isSetDeviceClassMajor();
        list.add(present_deviceClassMajor);
        if (present_deviceClassMajor) {
            list.add(deviceClassMajor);
        }

        final boolean present_deviceClassMinor = isSetDeviceClassMinor();
        list.add(present_deviceClassMinor);
        if (present_deviceClassMinor) {
            list.add(deviceClassMinor);
        }

        final boolean present_manufacturer = isSetManufacturer();
        list.add(present_manufacturer);
        if (present_manufacturer) {
            list.add(manufacturer);
        }

        final boolean present_model = isSetModel();
        list.add(present_model);
        if (present_model) {
            list.add(model);
        }

        final boolean present_OSMajor = isSetOSMajor();
        list.add(present_OSMajor);
        if (present_OSMajor) {
            list.add(OSMajor);
        }

        final boolean present_OSMinor = isSetOSMinor();
        list.add(present_OSMinor);
        if (present_OSMinor) {
            list.add(OSMinor);
        }

        final boolean present_capabilities = isSetCapabilities();
        list.add(present_capabilities);
        if (present_capabilities) {
            list.add(capabilities);
        }

        return list.hashCode();
    }

    /**
     * Fields may arrive in any order and are read until STOP. Unknown ids, and known ids with an
     * unexpected type, are skipped and leave the field as it was.
     */
    public void read(final TProtocol iprot) throws TException {
        // Fields absent from the input keep whatever values the instance already had, so read into
        // a fresh instance to get exactly what was sent. A field id that appears twice overwrites
        // the first value, so the last occurrence wins.
        iprot.readStructBegin();
        while (true)
        {
            final TField field = iprot.readFieldBegin();
            // STOP is the only way out of the loop, and write ends every struct with
            // writeFieldStop to provide it.
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1: // DEVICE_CLASS_MAJOR
                    if (field.type == TType.STRING) {
                        this.deviceClassMajor = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // DEVICE_CLASS_MINOR
                    if (field.type == TType.STRING) {
                        this.deviceClassMinor = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // MANUFACTURER
                    if (field.type == TType.STRING) {
                        this.manufacturer = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // MODEL
                    if (field.type == TType.STRING) {
                        this.model = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // OSMAJOR
                    if (field.type == TType.STRING) {
                        this.OSMajor = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // OSMINOR
                    if (field.type == TType.STRING) {
                        this.OSMinor = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7: // CAPABILITIES
                    if (field.type == TType.STRUCT) {
                        // A new Dictionary replaces any existing one before Dictionary.read fills
                        // it, so capabilities from an earlier read are dropped, not merged.
                        this.capabilities = new Dictionary();
                        this.capabilities.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids are skipped according to their wire type. That consumes their
                    // bytes, so the next readFieldBegin starts at the following field header.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // readFieldEnd closes every field, whether it was handled or skipped.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // validate runs only after readStructEnd, so it sees the fully populated object.
        validate();
    }

    /**
     * Null fields are not written, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        // validate runs before writeStructBegin, so an exception from it leaves nothing of this
        // struct on oprot.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetDeviceClassMajor()) {
            oprot.writeFieldBegin(DEVICE_CLASS_MAJOR_FIELD_DESC);
            oprot.writeString(this.deviceClassMajor);
            oprot.writeFieldEnd();
        }
        if (isSetDeviceClassMinor()) {
            oprot.writeFieldBegin(DEVICE_CLASS_MINOR_FIELD_DESC);
            oprot.writeString(this.deviceClassMinor);
            oprot.writeFieldEnd();
        }
        if (isSetManufacturer()) {
            oprot.writeFieldBegin(MANUFACTURER_FIELD_DESC);
            oprot.writeString(this.manufacturer);
            oprot.writeFieldEnd();
        }
        if (isSetModel()) {
            oprot.writeFieldBegin(MODEL_FIELD_DESC);
            oprot.writeString(this.model);
            oprot.writeFieldEnd();
        }
        if (isSetOSMajor()) {
            oprot.writeFieldBegin(OSMAJOR_FIELD_DESC);
            oprot.writeString(this.OSMajor);
            oprot.writeFieldEnd();
        }
        if (isSetOSMinor()) {
            oprot.writeFieldBegin(OSMINOR_FIELD_DESC);
            oprot.writeString(this.OSMinor);
            oprot.writeFieldEnd();
        }
        if (isSetCapabilities()) {
            oprot.writeFieldBegin(CAPABILITIES_FIELD_DESC);
            // Dictionary.write writes its own struct framing inside the field header opened just
            // above.
            this.capabilities.write(oprot);
            oprot.writeFieldEnd();
        }
        // The STOP marker is what ends the loop in read. Without it the reader would take the
        // following bytes for another field header.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Only set fields are listed, with ", " before each one after the first. For example,
        // model "A" and OSMajor "5" give ExtendedInfo(model:A, OSMajor:5), and an instance with
        // nothing set gives ExtendedInfo().
        final StringBuilder sb = new StringBuilder("ExtendedInfo(");
        boolean first = true;

        if (isSetDeviceClassMajor()) {
            sb.append("deviceClassMajor:");
            if (this.deviceClassMajor == null) {
                sb.append("null");
            } else {
                sb.append(this.deviceClassMajor);
            }
            first = false;
        }

        if (isSetDeviceClassMinor()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("deviceClassMinor:");
            if (this.deviceClassMinor == null) {
                sb.append("null");
            } else {
                sb.append(this.deviceClassMinor);
            }
            first = false;
        }

        if (isSetManufacturer()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("manufacturer:");
            if (this.manufacturer == null) {
                sb.append("null");
            } else {
                sb.append(this.manufacturer);
            }
            first = false;
        }

        if (isSetModel()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("model:");
            if (this.model == null) {
                sb.append("null");
            } else {
                sb.append(this.model);
            }
            first = false;
        }

        if (isSetOSMajor()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("OSMajor:");
            if (this.OSMajor == null) {
                sb.append("null");
            } else {
                sb.append(this.OSMajor);
            }
            first = false;
        }

        if (isSetOSMinor()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("OSMinor:");
            if (this.OSMinor == null) {
                sb.append("null");
            } else {
                sb.append(this.OSMinor);
            }
            first = false;
        }

        if (isSetCapabilities()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("capabilities:");
            if (this.capabilities == null) {
                sb.append("null");
            } else {
                // The Dictionary is rendered through its own toString, via
                // StringBuilder.append(Object).
                sb.append(this.capabilities);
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
