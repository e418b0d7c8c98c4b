/*
 * Holds one network device's description as a Thrift struct and moves it to and from a TProtocol
 * stream. read walks field headers until STOP, dispatching on the field id and checking the wire
 * type before parsing, while write emits fields using the descriptors declared below; both call
 * validate. Object fields count as present when non-null, while the two int fields use the flag
 * array, which the setters and read set and the three-argument constructor sets for deviceType.
 * equals, hashCode, toString, write and the copy constructor all consult these same presence
 * checks, so a value and its flag must be changed together.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * A device on the network: its name, uuid and type, the routes it can be reached on keyed by
 * channel, and optional details.
 */
public final class Device implements Serializable {

    /**
     * The ids 1 to 9 in these descriptors are what write puts on the wire, and they must match the
     * case labels in read, which matches fields by id; the TType given here must also match the
     * type that read checks for that id.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Device");
    private static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short)1);
    private static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short)2);
    private static final TField DEVICE_TYPE_FIELD_DESC = new TField("deviceType", TType.I32, (short)3);
    private static final TField ROUTES_FIELD_DESC = new TField("routes", TType.MAP, (short)4);
    private static final TField EX_INFO_FIELD_DESC = new TField("exInfo", TType.STRUCT, (short)5);
    private static final TField ACCOUNT_HINT_FIELD_DESC = new TField("accountHint", TType.STRING, (short)6);
    private static final TField FAMILY_HINT_FIELD_DESC = new TField("familyHint", TType.STRING, (short)7);
    private static final TField CDS_ID_FIELD_DESC = new TField("cdsId", TType.STRING, (short)8);
    private static final TField EXT_PROTOCOL_VERSION_FIELD_DESC = new TField("extProtocolVersion", TType.I32, (short)9);

    public String friendlyName;
    public String uuid;
    /**
     * Assigning this field directly leaves its flag untouched, but deviceType is written, compared
     * and hashed whether or not its flag is set, so the flag only matters to isSetDeviceType.
     */
    public int deviceType;
    public Map<String, Route> routes;
    public ExtendedInfo exInfo;
    public String accountHint;
    public String familyHint;
    public String cdsId;
    /**
     * Assigning this field directly, rather than through setExtProtocolVersion, leaves its flag
     * false, so write omits it and equals and hashCode ignore it.
     */
    public int extProtocolVersion;

    /**
     * Indexes into the flag array; a further primitive field would need its own index and a larger
     * array.
     */
    private static final int __DEVICETYPE_ISSET_ID = 0;
    private static final int __EXTPROTOCOLVERSION_ISSET_ID = 1;
    /**
     * One slot per primitive field, since a primitive holding 0 or false cannot show whether it
     * was assigned.
     */
    private boolean[] __isset_vector = new boolean[2];

    /**
     * Leaves every object field null and both flags false, which is the state read starts from.
     */
    public Device() {
    }

    public Device(
            final String friendlyName,
            final String uuid,
            final int deviceType) {
        this();
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.deviceType = deviceType;
        // Only deviceType is flagged here; extProtocolVersion stays unset until its setter or read
        // assigns it.
        this.__isset_vector[__DEVICETYPE_ISSET_ID] = true;
    }

    /**
     * Deep copy: the routes map, each Route in it and exInfo are copied, so the copy can be
     * changed without touching other.
     */
    public Device(final Device other) {
        // Flags are copied first so the two int fields below carry over their set or unset state
        // along with the value.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetFriendlyName()) {
            this.friendlyName = other.friendlyName;
        }
        if (other.isSetUuid()) {
            this.uuid = other.uuid;
        }
        // Copied even when unset, since the arraycopy above has already carried the matching flag.
        this.deviceType = other.deviceType;
        if (other.isSetRoutes()) {
            // A fresh map, so puts and removes on the copy do not reach other's map.
            final Map<String, Route> __this__routes = new HashMap<String, Route>();
            for (final Map.Entry<String, Route> other_element : other.routes.entrySet()) {
                final Route other_element_value = other_element.getValue();
                // A key may map to null (a device can hold an unknown route), which stays null.
                __this__routes.put(other_element.getKey(),
                        other_element_value == null ? null : new Route(other_element_value));
            }
            this.routes = __this__routes;
        }
        if (other.isSetExInfo()) {
            // Copied through its own copy constructor instead of sharing the reference.
            this.exInfo = new ExtendedInfo(other.exInfo);
        }
        if (other.isSetAccountHint()) {
            this.accountHint = other.accountHint;
        }
        if (other.isSetFamilyHint()) {
            this.familyHint = other.familyHint;
        }
        if (other.isSetCdsId()) {
            this.cdsId = other.cdsId;
        }
        this.extProtocolVersion = other.extProtocolVersion;
    }

    /**
     * Same result as the copy constructor.
     */
    public Device deepCopy() {
        return new Device(this);
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(final String friendlyName) {
        // Passing null makes the field unset, because presence is a null test; the same holds for
        // every object field setter.
        this.friendlyName = friendlyName;
    }

    /** Returns true if field friendlyName is set (has been assigned a value) and false otherwise */
    public boolean isSetFriendlyName() {
        return this.friendlyName != null;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    /** Returns true if field uuid is set (has been assigned a value) and false otherwise */
    public boolean isSetUuid() {
        return this.uuid != null;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(final int deviceType) {
        this.deviceType = deviceType;
        // The flag is set even when the value is 0, so an explicit 0 counts as present.
        this.__isset_vector[__DEVICETYPE_ISSET_ID] = true;
    }

    /** Returns true if field deviceType is set (has been assigned a value) and false otherwise */
    public boolean isSetDeviceType() {
        return this.__isset_vector[__DEVICETYPE_ISSET_ID];
    }

    public Map<String, Route> getRoutes() {
        return this.routes;
    }

    public void setRoutes(final Map<String, Route> routes) {
        // Stores the given map itself, so later changes the caller makes to it show up in this
        // Device.
        this.routes = routes;
    }

    public int getRoutesSize() {
        // Returns 0 both when routes is null and when it is empty; use isSetRoutes to tell them
        // apart.
        return (this.routes == null) ? 0 : this.routes.size();
    }

    public void putToRoutes(final String key, final Route val) {
        // Creates the map on the first put, which also makes routes present; a null val is stored
        // as given.
        if (this.routes == null) {
            this.routes = new HashMap<String, Route>();
        }
        this.routes.put(key, val);
    }

    /** Returns true if field routes is set (has been assigned a value) and false otherwise */
    public boolean isSetRoutes() {
        return this.routes != null;
    }

    public ExtendedInfo getExInfo() {
        return this.exInfo;
    }

    public void setExInfo(final ExtendedInfo exInfo) {
        this.exInfo = exInfo;
    }

    /** Returns true if field exInfo is set (has been assigned a value) and false otherwise */
    public boolean isSetExInfo() {
        return this.exInfo != null;
    }

    public String getAccountHint() {
        return this.accountHint;
    }

    public void setAccountHint(final String accountHint) {
        this.accountHint = accountHint;
    }

    /** Returns true if field accountHint is set (has been assigned a value) and false otherwise */
    public boolean isSetAccountHint() {
        return this.accountHint != null;
    }

    public String getFamilyHint() {
        return this.familyHint;
    }

    public void setFamilyHint(final String familyHint) {
        this.familyHint = familyHint;
    }

    /** Returns true if field familyHint is set (has been assigned a value) and false otherwise */
    public boolean isSetFamilyHint() {
        return this.familyHint != null;
    }

    public String getCdsId() {
        return this.cdsId;
    }

    public void setCdsId(final String cdsId) {
        this.cdsId = cdsId;
    }

    /** Returns true if field cdsId is set (has been assigned a value) and false otherwise */
    public boolean isSetCdsId() {
        return this.cdsId != null;
    }

    public int getExtProtocolVersion() {
        return this.extProtocolVersion;
    }

    public void setExtProtocolVersion(final int extProtocolVersion) {
        this.extProtocolVersion = extProtocolVersion;
        // As with deviceType, 0 set through here counts as present and will be written.
        this.__isset_vector[__EXTPROTOCOLVERSION_ISSET_ID] = true;
    }

    /** Returns true if field extProtocolVersion is set (has been assigned a value) and false otherwise */
    public boolean isSetExtProtocolVersion() {
        return this.__isset_vector[__EXTPROTOCOLVERSION_ISSET_ID];
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        // instanceof is false for other types, which sends them to the final return false.
        if (that instanceof Device) {
            return this.equals((Device)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final Device that) {
        if (that == null) {
            return false;
        }

        final boolean this_present_friendlyName = this.isSetFriendlyName();
        final boolean that_present_friendlyName = that.isSetFriendlyName();
        if (this_present_friendlyName || that_present_friendlyName) {
            if (!(this_present_friendlyName && that_present_friendlyName)) {
                return false;
            }
            if (!this.friendlyName.equals(that.friendlyName)) {
                return false;
            }
        }

        final boolean this_present_uuid = this.isSetUuid();
        final boolean that_present_uuid = that.isSetUuid();
        if (this_present_uuid || that_present_uuid) {
            if (!(this_present_uuid && that_present_uuid)) {
                return false;
            }
            if (!this.uuid.equals(that.uuid)) {
                return false;
            }
        }

        // deviceType is treated as always present, so its flag plays no part: new Device() and one
        // given setDeviceType(0) are equal on this field.
        final boolean this_present_deviceType = true;
        final boolean that_present_deviceType = true;
        if (this_present_deviceType || that_present_deviceType) {
            if (!(this_present_deviceType && that_present_deviceType)) {
                return false;
            }
            if (this.deviceType != that.deviceType) {
                return false;
            }
        }

        final boolean this_present_routes = this.isSetRoutes();
        final boolean that_present_routes = that.isSetRoutes();
        if (this_present_routes || that_present_routes) {
            if (!(this_present_routes && that_present_routes)) {
                return false;
            }
            // Delegates to Map.equals, which compares the key sets and each value with its equals,
            // regardless of iteration order.
            if (!this.routes.equals(that.routes)) {
                return false;
            }
        }

        final boolean this_present_exInfo = this.isSetExInfo();
        final boolean that_present_exInfo = that.isSetExInfo();
        if (this_present_exInfo || that_present_exInfo) {
            if (!(this_present_exInfo && that_present_exInfo)) {
                return false;
            }
            if (!this.exInfo.equals(that.exInfo)) {
                return false;
            }
        }

        final boolean this_present_accountHint = this.isSetAccountHint();
        final boolean that_present_accountHint = that.isSetAccountHint();
        if (this_present_accountHint || that_present_accountHint) {
            if (!(this_present_accountHint && that_present_accountHint)) {
                return false;
            }
            if (!this.accountHint.equals(that.accountHint)) {
                return false;
            }
        }

        final boolean this_present_familyHint = this.isSetFamilyHint();
        final boolean that_present_familyHint = that.isSetFamilyHint();
        if (this_present_familyHint || that_present_familyHint) {
            if (!(this_present_familyHint && that_present_familyHint)) {
                return false;
            }
            if (!this.familyHint.equals(that.familyHint)) {
                return false;
            }
        }

        final boolean this_present_cdsId = this.isSetCdsId();
        final boolean that_present_cdsId = that.isSetCdsId();
        if (this_present_cdsId || that_present_cdsId) {
            if (!(this_present_cdsId && that_present_cdsId)) {
                return false;
            }
            if (!this.cdsId.equals(that.cdsId)) {
                return false;
            }
        }

        // Here the flag does count: one Device with setExtProtocolVersion(0) and one never set
        // differ, though both hold 0.
        final boolean this_present_extProtocolVersion = this.isSetExtProtocolVersion();
        final boolean that_present_extProtocolVersion = that.isSetExtProtocolVersion();
        if (this_present_extProtocolVersion || that_present_extProtocolVersion) {
            if (!(this_present_extProtocolVersion && that_present_extProtocolVersion)) {
                return false;
            }
            if (this.extProtocolVersion != that.extProtocolVersion) {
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
        // Presence flags go into the list ahead of each value, so a set field and an unset one
        // hash differently. For a Device with only deviceType set to 0, the list is [false, false,
        // true, 0, false, false, false, false, false, false] and List.hashCode combines it as 31 *
        // h + element hash.
        final List<Object> list = new ArrayList<Object>();

        final boolean present_friendlyName = isSetFriendlyName();
        list.add(present_friendlyName);
        if (present_friendlyName) {
            list.add(friendlyName);
        }

        final boolean present_uuid = isSetUuid();
        list.add(present_uuid);
        if (present_uuid) {
            list.add(uuid);
        }

        // Always true, to match equals, which compares deviceType without looking at its flag.
        final boolean present_deviceType = true;
        list.add(present_deviceType);
        if (present_deviceType) {
            list.add(deviceType);
        }

        final boolean present_routes = isSetRoutes();
        list.add(present_routes);
        if (present_routes) {
            // A map's hash is the sum of its entry hashes, so iteration order does not change the
            // result.
            list.add(routes);
        }

        final boolean present_exInfo = isSetExInfo();
        list.add(present_exInfo);
        if (present_exInfo) {
            list.add(exInfo);
        }

        final boolean present_accountHint = isSetAccountHint();
        list.add(present_accountHint);
        if (present_accountHint) {
            list.add(accountHint);
        }

        final boolean present_familyHint = isSetFamilyHint();
        list.add(present_familyHint);
        if (present_familyHint) {
            list.add(familyHint);
        }

        final boolean present_cdsId = isSetCdsId();
        list.add(present_cdsId);
        if (present_cdsId) {
            list.add(cdsId);
        }

        final boolean present_extProtocolVersion = isSetExtProtocolVersion();
        list.add(present_extProtocolVersion);
        if (present_extProtocolVersion) {
            list.add(extProtocolVersion);
        }

        return list.hashCode();
    }

    /**
     * Fields may arrive in any order and are read until STOP. Unknown ids, and known ids with an
     * unexpected type, are skipped and leave the field as it was.
     */
    public void read(final TProtocol iprot) throws TException {
        // Fields missing from the stream keep whatever value this object already had, so reading
        // into a fresh Device is what makes absent fields come out unset.
        iprot.readStructBegin();
        while (true)
        {
            // Each loop reads one field header; a STOP header ends the struct.
            final TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1: // FRIENDLY_NAME
                    if (field.type == TType.STRING) {
                        this.friendlyName = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // UUID
                    if (field.type == TType.STRING) {
                        this.uuid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // DEVICE_TYPE
                    if (field.type == TType.I32) {
                        this.deviceType = iprot.readI32();
                        // The flag is set only when a value is actually read, so a wrong-typed
                        // field that gets skipped leaves the flag as it was.
                        this.__isset_vector[__DEVICETYPE_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // ROUTES
                    if (field.type == TType.MAP) {
                        {
                            final TMap _map0 = iprot.readMapBegin();
                            // A new map replaces any existing routes, so a second routes field in
                            // one stream discards the first rather than merging; the initial
                            // capacity is twice the count, for example 6 for 3 entries.
                            this.routes = new HashMap<String, Route>(2*_map0.size);
                            for (int _i0 = 0; _i0 < _map0.size; ++_i0)
                            {
                                final String _key0;
                                final Route _val0;
                                _key0 = iprot.readString();
                                // Each value is read into a new Route; if a key repeats in the
                                // stream, put keeps the last value.
                                _val0 = new Route();
                                _val0.read(iprot);
                                this.routes.put(_key0, _val0);
                            }
                            iprot.readMapEnd();
                        }
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // EX_INFO
                    if (field.type == TType.STRUCT) {
                        // A new ExtendedInfo is always built, so nothing from a previous exInfo
                        // survives the read.
                        this.exInfo = new ExtendedInfo();
                        this.exInfo.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // ACCOUNT_HINT
                    if (field.type == TType.STRING) {
                        this.accountHint = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7: // FAMILY_HINT
                    if (field.type == TType.STRING) {
                        this.familyHint = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 8: // CDS_ID
                    if (field.type == TType.STRING) {
                        this.cdsId = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 9: // EXT_PROTOCOL_VERSION
                    if (field.type == TType.I32) {
                        this.extProtocolVersion = iprot.readI32();
                        this.__isset_vector[__EXTPROTOCOLVERSION_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids are skipped, so a stream from a sender with extra fields can
                    // still be read.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Called after every field, including skipped ones, to keep the protocol in step.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // Runs after the whole struct is consumed, so a failing check would leave the stream
        // positioned past this struct.
        validate();
    }

    /**
     * Null fields are not written, nor unset optional primitives, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        // Runs before anything is written, so a failing check would write no bytes at all.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetFriendlyName()) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        if (isSetUuid()) {
            oprot.writeFieldBegin(UUID_FIELD_DESC);
            oprot.writeString(this.uuid);
            oprot.writeFieldEnd();
        }
        // Written without checking its flag, so an unset deviceType goes out as 0 and a reader
        // will mark it set.
        oprot.writeFieldBegin(DEVICE_TYPE_FIELD_DESC);
        oprot.writeI32(this.deviceType);
        oprot.writeFieldEnd();
        if (isSetRoutes()) {
            oprot.writeFieldBegin(ROUTES_FIELD_DESC);
            {
                // The header carries the key and value types and a count from routes.size(); the
                // reader loops that many times, so the count must match the entries written below.
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRUCT, this.routes.size()));
                for (final Map.Entry<String, Route> _iter0 : this.routes.entrySet())
                {
                    oprot.writeString(_iter0.getKey());
                    _iter0.getValue().write(oprot);
                }
                oprot.writeMapEnd();
            }
            oprot.writeFieldEnd();
        }
        if (isSetExInfo()) {
            oprot.writeFieldBegin(EX_INFO_FIELD_DESC);
            this.exInfo.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetAccountHint()) {
            oprot.writeFieldBegin(ACCOUNT_HINT_FIELD_DESC);
            oprot.writeString(this.accountHint);
            oprot.writeFieldEnd();
        }
        if (isSetFamilyHint()) {
            oprot.writeFieldBegin(FAMILY_HINT_FIELD_DESC);
            oprot.writeString(this.familyHint);
            oprot.writeFieldEnd();
        }
        if (isSetCdsId()) {
            oprot.writeFieldBegin(CDS_ID_FIELD_DESC);
            oprot.writeString(this.cdsId);
            oprot.writeFieldEnd();
        }
        // Unlike deviceType, this field is written only when its flag is set.
        if (isSetExtProtocolVersion()) {
            oprot.writeFieldBegin(EXT_PROTOCOL_VERSION_FIELD_DESC);
            oprot.writeI32(this.extProtocolVersion);
            oprot.writeFieldEnd();
        }
        // The STOP marker is what ends the loop in read.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Device(");
        // first turns false right after friendlyName, so every later field is preceded by ", ".
        boolean first = true;

        // friendlyName, uuid and deviceType are always printed, with null shown as "null"; new
        // Device("tv", "u1", 2) gives Device(friendlyName:tv, uuid:u1, deviceType:2).
        sb.append("friendlyName:");
        if (this.friendlyName == null) {
            sb.append("null");
        } else {
            sb.append(this.friendlyName);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("uuid:");
        if (this.uuid == null) {
            sb.append("null");
        } else {
            sb.append(this.uuid);
        }
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("deviceType:");
        sb.append(this.deviceType);
        first = false;

        // Later fields appear only when set, so for the object fields the null branches inside
        // never run.
        if (isSetRoutes()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("routes:");
            if (this.routes == null) {
                sb.append("null");
            } else {
                // The map's own toString prints each key and calls each Route's toString.
                sb.append(this.routes);
            }
            first = false;
        }

        if (isSetExInfo()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("exInfo:");
            if (this.exInfo == null) {
                sb.append("null");
            } else {
                sb.append(this.exInfo);
            }
            first = false;
        }

        if (isSetAccountHint()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("accountHint:");
            if (this.accountHint == null) {
                sb.append("null");
            } else {
                sb.append(this.accountHint);
            }
            first = false;
        }

        if (isSetFamilyHint()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("familyHint:");
            if (this.familyHint == null) {
                sb.append("null");
            } else {
                sb.append(this.familyHint);
            }
            first = false;
        }

        if (isSetCdsId()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("cdsId:");
            if (this.cdsId == null) {
                sb.append("null");
            } else {
                sb.append(this.cdsId);
            }
            first = false;
        }

        if (isSetExtProtocolVersion()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("extProtocolVersion:");
            sb.append(this.extProtocolVersion);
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
