/*
 * Holds one service description as a Thrift struct and moves it to and from the wire through read
 * and write over a TProtocol. The three strings count as set when non-null, while the four
 * primitives keep flags in __isset_vector that the setters, the six-argument constructor and read
 * switch on. equals and hashCode ignore those flags and always compare and hash the primitives, so
 * a default 0 matches an explicit 0. write always emits the four primitives, so after a round trip
 * each primitive reads back as set, whereas null strings are left out and stay null.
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
 * Description of a service: its id (sid), name, access level bits (AccessLevel), security
 * (Security), flags (Flags) and version, plus optional app data.
 */
public final class Description implements Serializable {

    /**
     * Descriptors give write the name, wire type and id of each field; the ids and types here must
     * match the case labels and type checks in read, and changing an id breaks exchange with peers
     * that use the old one.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Description");
    private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)1);
    private static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short)2);
    private static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short)3);
    private static final TField SECURITY_FIELD_DESC = new TField("security", TType.I32, (short)4);
    private static final TField FLAGS_FIELD_DESC = new TField("flags", TType.I32, (short)5);
    /**
     * version is the only 16-bit field, so read accepts it only as I16; a peer sending it as I32
     * has it skipped and version keeps its old value.
     */
    private static final TField VERSION_FIELD_DESC = new TField("version", TType.I16, (short)6);
    private static final TField APP_DATA_FIELD_DESC = new TField("appData", TType.STRING, (short)7);

    public String sid;
    public String friendlyName;
    /**
     * accessLevel holds AccessLevel bits as a plain int; a mask like 3 (HIDDEN | LOCAL) has no
     * single AccessLevel, since findByValue(3) gives null, so test it bit by bit against
     * getValue() of each constant.
     */
    public int accessLevel;
    public int security;
    public int flags;
    public short version;
    public String appData;

    /**
     * Indexes into __isset_vector, one per primitive; a new primitive needs a new index and a
     * larger array, and the copy constructor copies the array by its length.
     */
    private static final int __ACCESSLEVEL_ISSET_ID = 0;
    private static final int __SECURITY_ISSET_ID = 1;
    private static final int __FLAGS_ISSET_ID = 2;
    private static final int __VERSION_ISSET_ID = 3;
    /**
     * One slot per primitive field, since a primitive holding 0 or false cannot show whether it
     * was assigned.
     */
    private boolean[] __isset_vector = new boolean[4];

    public Description() {
    }

    /**
     * Marks all four primitives as set; appData stays null and therefore unset, so write leaves it
     * out.
     */
    public Description(
            final String sid,
            final String friendlyName,
            final int accessLevel,
            final int security,
            final int flags,
            final short version) {
        // The no-argument constructor does nothing; the flag array comes from its field
        // initializer.
        this();
        this.sid = sid;
        this.friendlyName = friendlyName;
        this.accessLevel = accessLevel;
        this.__isset_vector[__ACCESSLEVEL_ISSET_ID] = true;
        this.security = security;
        this.__isset_vector[__SECURITY_ISSET_ID] = true;
        this.flags = flags;
        this.__isset_vector[__FLAGS_ISSET_ID] = true;
        this.version = version;
        this.__isset_vector[__VERSION_ISSET_ID] = true;
    }

    /**
     * Copies every field of other, with its set flags.
     */
    public Description(final Description other) {
        // Copying the flags first makes each isSet answer of the copy match the original, even for
        // a primitive that holds 0 but was never assigned. The strings are shared, which is enough
        // because Java strings are immutable.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetSid()) {
            this.sid = other.sid;
        }
        if (other.isSetFriendlyName()) {
            this.friendlyName = other.friendlyName;
        }
        // Primitives are copied without looking at their flags, since the flags already came
        // across with the arraycopy.
        this.accessLevel = other.accessLevel;
        this.security = other.security;
        this.flags = other.flags;
        this.version = other.version;
        if (other.isSetAppData()) {
            this.appData = other.appData;
        }
    }

    public Description deepCopy() {
        return new Description(this);
    }

    public String getSid() {
        return this.sid;
    }

    /**
     * Passing null clears sid, because its set state is only whether it is non-null; friendlyName
     * and appData behave the same.
     */
    public void setSid(final String sid) {
        this.sid = sid;
    }

    /** Returns true if field sid is set (has been assigned a value) and false otherwise */
    public boolean isSetSid() {
        return this.sid != null;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(final String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** Returns true if field friendlyName is set (has been assigned a value) and false otherwise */
    public boolean isSetFriendlyName() {
        return this.friendlyName != null;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    /**
     * Even a value of 0 marks the field set, and no method of this class clears the flag again.
     */
    public void setAccessLevel(final int accessLevel) {
        this.accessLevel = accessLevel;
        this.__isset_vector[__ACCESSLEVEL_ISSET_ID] = true;
    }

    /** Returns true if field accessLevel is set (has been assigned a value) and false otherwise */
    public boolean isSetAccessLevel() {
        return this.__isset_vector[__ACCESSLEVEL_ISSET_ID];
    }

    public int getSecurity() {
        return this.security;
    }

    public void setSecurity(final int security) {
        this.security = security;
        this.__isset_vector[__SECURITY_ISSET_ID] = true;
    }

    /** Returns true if field security is set (has been assigned a value) and false otherwise */
    public boolean isSetSecurity() {
        return this.__isset_vector[__SECURITY_ISSET_ID];
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
        this.__isset_vector[__FLAGS_ISSET_ID] = true;
    }

    /** Returns true if field flags is set (has been assigned a value) and false otherwise */
    public boolean isSetFlags() {
        return this.__isset_vector[__FLAGS_ISSET_ID];
    }

    public short getVersion() {
        return this.version;
    }

    public void setVersion(final short version) {
        this.version = version;
        this.__isset_vector[__VERSION_ISSET_ID] = true;
    }

    /** Returns true if field version is set (has been assigned a value) and false otherwise */
    public boolean isSetVersion() {
        return this.__isset_vector[__VERSION_ISSET_ID];
    }

    public String getAppData() {
        return this.appData;
    }

    public void setAppData(final String appData) {
        this.appData = appData;
    }

    /** Returns true if field appData is set (has been assigned a value) and false otherwise */
    public boolean isSetAppData() {
        return this.appData != null;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        // The class is final, so instanceof here accepts only a Description and never a subclass.
        if (that instanceof Description) {
            return this.equals((Description)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final Description that) {
        if (that == null) {
            return false;
        }

        final boolean this_present_sid = this.isSetSid();
        final boolean that_present_sid = that.isSetSid();
        if (this_present_sid || that_present_sid) {
            if (!(this_present_sid && that_present_sid)) {
                return false;
            }
            // Both sids are non-null at this point, so calling equals on this.sid cannot throw.
            if (!this.sid.equals(that.sid)) {
                return false;
            }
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

        // The presence values are constant true, so each primitive is compared by value whatever
        // __isset_vector says: an unassigned accessLevel (0) equals one set to 0, and the inner
        // presence check can never fail.
        final boolean this_present_accessLevel = true;
        final boolean that_present_accessLevel = true;
        if (this_present_accessLevel || that_present_accessLevel) {
            if (!(this_present_accessLevel && that_present_accessLevel)) {
                return false;
            }
            if (this.accessLevel != that.accessLevel) {
                return false;
            }
        }

        final boolean this_present_security = true;
        final boolean that_present_security = true;
        if (this_present_security || that_present_security) {
            if (!(this_present_security && that_present_security)) {
                return false;
            }
            if (this.security != that.security) {
                return false;
            }
        }

        final boolean this_present_flags = true;
        final boolean that_present_flags = true;
        if (this_present_flags || that_present_flags) {
            if (!(this_present_flags && that_present_flags)) {
                return false;
            }
            if (this.flags != that.flags) {
                return false;
            }
        }

        final boolean this_present_version = true;
        final boolean that_present_version = true;
        if (this_present_version || that_present_version) {
            if (!(this_present_version && that_present_version)) {
                return false;
            }
            if (this.version != that.version) {
                return false;
            }
        }

        final boolean this_present_appData = this.isSetAppData();
        final boolean that_present_appData = that.isSetAppData();
        if (this_present_appData || that_present_appData) {
            if (!(this_present_appData && that_present_appData)) {
                return false;
            }
            if (!this.appData.equals(that.appData)) {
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
        // Each field adds its presence boolean and then, if present, its value, and List.hashCode
        // combines them in order; for example sid "a" adds true and "a", while a null sid adds
        // only false.
        final List<Object> list = new ArrayList<Object>();

        final boolean present_sid = isSetSid();
        list.add(present_sid);
        if (present_sid) {
            list.add(sid);
        }

        final boolean present_friendlyName = isSetFriendlyName();
        list.add(present_friendlyName);
        if (present_friendlyName) {
            list.add(friendlyName);
        }

        // As in equals, every primitive always contributes its value, which keeps hashCode
        // consistent with equals when only the flags differ.
        final boolean present_accessLevel = true;
        list.add(present_accessLevel);
        if (present_accessLevel) {
            list.add(accessLevel);
        }

        final boolean present_security = true;
        list.add(present_security);
        if (present_security) {
            list.add(security);
        }

        final boolean present_flags = true;
        list.add(present_flags);
        if (present_flags) {
            list.add(flags);
        }

        final boolean present_version = true;
        list.add(present_version);
        if (present_version) {
            list.add(version);
        }

        final boolean present_appData = isSetAppData();
        list.add(present_appData);
        if (present_appData) {
            list.add(appData);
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
                    // Each case checks the wire type before reading; decoding a value of another
                    // type as a string would misread its bytes and misalign the rest of the
                    // stream.
                    if (field.type == TType.STRING) {
                        this.sid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // FRIENDLY_NAME
                    if (field.type == TType.STRING) {
                        this.friendlyName = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // ACCESS_LEVEL
                    if (field.type == TType.I32) {
                        this.accessLevel = iprot.readI32();
                        // Reading a primitive turns on its flag, which is how a received struct
                        // reports the field as set.
                        this.__isset_vector[__ACCESSLEVEL_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // SECURITY
                    if (field.type == TType.I32) {
                        this.security = iprot.readI32();
                        this.__isset_vector[__SECURITY_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // FLAGS
                    if (field.type == TType.I32) {
                        this.flags = iprot.readI32();
                        this.__isset_vector[__FLAGS_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // VERSION
                    if (field.type == TType.I16) {
                        this.version = iprot.readI16();
                        this.__isset_vector[__VERSION_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7: // APP_DATA
                    if (field.type == TType.STRING) {
                        this.appData = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // skip consumes the whole value of an unknown field, nested containers and
                    // structs included, so the next readFieldBegin starts at the following field
                    // header.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // These end calls pair with the begin calls in the same way write pairs its own, so
            // the protocol sees matched field and struct boundaries.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // validate is empty, so any combination of fields is accepted, including a struct that
        // held only STOP.
        validate();
    }

    /**
     * Null fields are not written, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        // Checked before writeStructBegin, so a failing check would leave nothing on the stream.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetSid()) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (isSetFriendlyName()) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        // The four primitives are written without checking their flags; an unassigned one goes out
        // as its default 0 and the reader then marks it set.
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.accessLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SECURITY_FIELD_DESC);
        oprot.writeI32(this.security);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FLAGS_FIELD_DESC);
        oprot.writeI32(this.flags);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(VERSION_FIELD_DESC);
        oprot.writeI16(this.version);
        oprot.writeFieldEnd();
        if (isSetAppData()) {
            oprot.writeFieldBegin(APP_DATA_FIELD_DESC);
            oprot.writeString(this.appData);
            oprot.writeFieldEnd();
        }
        // The STOP marker ends the field list; read keeps looping until it sees this marker.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Every field is printed except appData, which appears only when non-null; a new
        // Description() prints as Description(sid:null, friendlyName:null, accessLevel:0,
        // security:0, flags:0, version:0).
        final StringBuilder sb = new StringBuilder("Description(");
        boolean first = true;

        sb.append("sid:");
        if (this.sid == null) {
            sb.append("null");
        } else {
            sb.append(this.sid);
        }
        // first turns false after the first field, so each later field is preceded by ", ".
        first = false;

        if (!first) {
            sb.append(", ");
        }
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
        sb.append("accessLevel:");
        sb.append(this.accessLevel);
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("security:");
        sb.append(this.security);
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("flags:");
        sb.append(this.flags);
        first = false;

        if (!first) {
            sb.append(", ");
        }
        sb.append("version:");
        sb.append(this.version);
        first = false;

        if (isSetAppData()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("appData:");
            if (this.appData == null) {
                sb.append("null");
            } else {
                sb.append(this.appData);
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
