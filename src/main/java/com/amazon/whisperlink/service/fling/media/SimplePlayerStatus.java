/*
 * Carries a remote player's status between peers as a Thrift struct that is read from and written
 * to a TProtocol. State and condition count as set when they are non-null, while mute and volume,
 * being primitives, track presence in a two-slot flag array that their setters raise and their
 * unset methods clear. read fills fields from whatever ids arrive and skips unknown or mistyped
 * ones; write emits only the set fields, in id order, followed by a stop marker. equals and
 * hashCode both weigh presence as well as value, so they stay consistent with each other and with
 * what write would send.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Status of a remote player: state (field 1) and condition (field 2) as i32 values, and the
 * optional mute (field 3, bool) and volume (field 4, double), which are written only when set.
 */
public class SimplePlayerStatus implements Serializable {

    /**
     * Each descriptor pairs a name, wire type and id; the ids and types must match the cases in
     * read, or a receiver skips the field as unknown.
     */
    private static final TStruct STRUCT_DESC = new TStruct("SimplePlayerStatus");
    private static final TField STATE_FIELD_DESC = new TField("state", TType.I32, (short)1);
    private static final TField CONDITION_FIELD_DESC = new TField("condition", TType.I32, (short)2);
    private static final TField MUTE_FIELD_DESC = new TField("mute", TType.BOOL, (short)3);
    private static final TField VOLUME_FIELD_DESC = new TField("volume", TType.DOUBLE, (short)4);

    public SimplePlayerState state;
    public SimplePlayerCondition condition;
    public boolean mute;
    /**
     * Holds 0.0 until set, and getVolume returns that default even when isSetVolume is false, so
     * callers check the flag first.
     */
    public double volume;

    /**
     * Slot indexes into __isset_vector; a new primitive field needs its own index and a longer
     * array.
     */
    private static final int __MUTE_ISSET_ID = 0;
    private static final int __VOLUME_ISSET_ID = 1;
    /** One slot per primitive field: whether it was assigned (or read from the wire). */
    private boolean[] __isset_vector = new boolean[2];

    public SimplePlayerStatus() {
    }

    /**
     * Only the two enum fields are filled; mute and volume stay unset, so write omits fields 3 and
     * 4 until setMute or setVolume is called.
     */
    public SimplePlayerStatus(
            final SimplePlayerState state,
            final SimplePlayerCondition condition) {
        this();
        this.state = state;
        this.condition = condition;
    }

    /**
     * Deep copy: the copy shares no mutable state with other.
     */
    public SimplePlayerStatus(final SimplePlayerStatus other) {
        // Flags are copied into this object's own array from the field initializer, so later
        // unsets on either object do not affect the other.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        // Enum constants are immutable singletons, so sharing one is a copy.
        this.state = other.state;
        this.condition = other.condition;
        this.mute = other.mute;
        this.volume = other.volume;
    }

    public SimplePlayerStatus deepCopy() {
        return new SimplePlayerStatus(this);
    }

    public SimplePlayerState getState() {
        return this.state;
    }

    public void setState(final SimplePlayerState state) {
        this.state = state;
    }

    /**
     * Presence of state is just non-null, so setState(null) has the same effect.
     */
    public void unsetState() {
        this.state = null;
    }

    /** Returns true if field state has been assigned a value. */
    public boolean isSetState() {
        return this.state != null;
    }

    /**
     * Passing true does nothing: a null state cannot be marked as set.
     */
    public void setStateIsSet(final boolean value) {
        if (!value) {
            this.state = null;
        }
    }

    public SimplePlayerCondition getCondition() {
        return this.condition;
    }

    public void setCondition(final SimplePlayerCondition condition) {
        this.condition = condition;
    }

    public void unsetCondition() {
        this.condition = null;
    }

    /** Returns true if field condition has been assigned a value. */
    public boolean isSetCondition() {
        return this.condition != null;
    }

    public void setConditionIsSet(final boolean value) {
        if (!value) {
            this.condition = null;
        }
    }

    /**
     * Returns false both when unmuted and when unset; isSetMute tells the two apart.
     */
    public boolean isMute() {
        return this.mute;
    }

    public void setMute(final boolean mute) {
        this.mute = mute;
        setMuteIsSet(true);
    }

    /**
     * Clears only the flag; the old value stays in the field and isMute still returns it, but
     * write, equals and hashCode ignore it.
     */
    public void unsetMute() {
        __isset_vector[__MUTE_ISSET_ID] = false;
    }

    /** Returns true if field mute has been assigned a value. */
    public boolean isSetMute() {
        return __isset_vector[__MUTE_ISSET_ID];
    }

    /**
     * Calling this with true, without setMute, marks whatever mute already holds (false by
     * default) as present.
     */
    public void setMuteIsSet(final boolean value) {
        __isset_vector[__MUTE_ISSET_ID] = value;
    }

    public double getVolume() {
        return this.volume;
    }

    public void setVolume(final double volume) {
        this.volume = volume;
        setVolumeIsSet(true);
    }

    public void unsetVolume() {
        __isset_vector[__VOLUME_ISSET_ID] = false;
    }

    /** Returns true if field volume has been assigned a value. */
    public boolean isSetVolume() {
        return __isset_vector[__VOLUME_ISSET_ID];
    }

    public void setVolumeIsSet(final boolean value) {
        __isset_vector[__VOLUME_ISSET_ID] = value;
    }

    @Override
    public boolean equals(final Object that) {
        // null fails instanceof, so equals(null) returns false here.
        if (that instanceof SimplePlayerStatus) {
            return this.equals((SimplePlayerStatus) that);
        }
        return false;
    }

    /**
     * Value comparison over all fields, including whether each field is set.
     */
    public boolean equals(final SimplePlayerStatus that) {
        if (that == null) {
            return false;
        }
        if (this == that) {
            return true;
        }

        final boolean this_present_state = this.isSetState();
        final boolean that_present_state = that.isSetState();
        // If exactly one side has the field they differ; if neither has it the field is skipped. A
        // status with mute unset and one with mute set to false are unequal, though both return
        // false from isMute.
        if (this_present_state || that_present_state) {
            if (!(this_present_state && that_present_state)) {
                return false;
            }
            // Identity comparison works because each state value has exactly one instance.
            if (this.state != that.state) {
                return false;
            }
        }

        final boolean this_present_condition = this.isSetCondition();
        final boolean that_present_condition = that.isSetCondition();
        if (this_present_condition || that_present_condition) {
            if (!(this_present_condition && that_present_condition)) {
                return false;
            }
            if (this.condition != that.condition) {
                return false;
            }
        }

        final boolean this_present_mute = this.isSetMute();
        final boolean that_present_mute = that.isSetMute();
        if (this_present_mute || that_present_mute) {
            if (!(this_present_mute && that_present_mute)) {
                return false;
            }
            if (this.mute != that.mute) {
                return false;
            }
        }

        final boolean this_present_volume = this.isSetVolume();
        final boolean that_present_volume = that.isSetVolume();
        if (this_present_volume || that_present_volume) {
            if (!(this_present_volume && that_present_volume)) {
                return false;
            }
            // Comparing bit patterns makes NaN equal NaN and 0.0 differ from -0.0, matching
            // Double.hashCode below so equal objects hash alike.
            if (Double.doubleToLongBits(this.volume) != Double.doubleToLongBits(that.volume)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // Each field adds a presence marker (131071 set, 524287 unset) and then its value only
        // when set, mirroring equals. Starting from 1 with state PLAYING (3): 31*1+131071 =
        // 131102, then 31*131102+3 = 4064165.
        hashCode = 31 * hashCode + (isSetState() ? 131071 : 524287);
        if (isSetState()) {
            hashCode = 31 * hashCode + this.state.getValue();
        }
        hashCode = 31 * hashCode + (isSetCondition() ? 131071 : 524287);
        if (isSetCondition()) {
            hashCode = 31 * hashCode + this.condition.getValue();
        }
        hashCode = 31 * hashCode + (isSetMute() ? 131071 : 524287);
        if (isSetMute()) {
            // Mute's value reuses the same two constants, true as 131071 and false as 524287.
            hashCode = 31 * hashCode + (this.mute ? 131071 : 524287);
        }
        hashCode = 31 * hashCode + (isSetVolume() ? 131071 : 524287);
        if (isSetVolume()) {
            hashCode = 31 * hashCode + Double.valueOf(this.volume).hashCode();
        }
        return hashCode;
    }

    /**
     * Fields are not cleared first, so reading into a used object keeps earlier values of any
     * field the message lacks.
     */
    public void read(final TProtocol iprot) throws TException {
        iprot.readStructBegin();
        // Fields may arrive in any order; one with a known id but an unexpected wire type is
        // skipped rather than failing, leaving that field unchanged.
        while (true)
        {
            final TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                // Breaking here skips readFieldEnd, since a STOP marker opens no field.
                break;
            }
            switch (field.id)
            {
                case 1: // STATE
                    // An unknown value reads as null.
                    if (field.type == TType.I32) {
                        this.state = SimplePlayerState.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // CONDITION
                    // An unknown value reads as null.
                    if (field.type == TType.I32) {
                        this.condition = SimplePlayerCondition.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // MUTE
                    if (field.type == TType.BOOL) {
                        this.mute = iprot.readBool();
                        // The flag is raised only after the value is read, so a message without
                        // field 3 leaves isSetMute as it was.
                        setMuteIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // VOLUME
                    if (field.type == TType.DOUBLE) {
                        this.volume = iprot.readDouble();
                        setVolumeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids are skipped whole, nested structs included, so newer senders
                    // with extra fields can still be read.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        // validate runs only after the whole struct, including its end, has been consumed.
        validate();
    }

    public void write(final TProtocol oprot) throws TException {
        // Checked before anything is written, so a failure leaves no partial struct on oprot.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // A null enum field is omitted, so a state or condition that read in as null is not sent
        // on again.
        if (isSetState()) {
            oprot.writeFieldBegin(STATE_FIELD_DESC);
            oprot.writeI32(this.state.getValue());
            oprot.writeFieldEnd();
        }
        if (isSetCondition()) {
            oprot.writeFieldBegin(CONDITION_FIELD_DESC);
            oprot.writeI32(this.condition.getValue());
            oprot.writeFieldEnd();
        }
        if (isSetMute()) {
            oprot.writeFieldBegin(MUTE_FIELD_DESC);
            oprot.writeBool(this.mute);
            oprot.writeFieldEnd();
        }
        if (isSetVolume()) {
            oprot.writeFieldBegin(VOLUME_FIELD_DESC);
            oprot.writeDouble(this.volume);
            oprot.writeFieldEnd();
        }
        // The stop marker is what ends the receiver's field loop in read.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * No field is required, so there is nothing to check.
     */
    public void validate() throws TException {
    }

    @Override
    public String toString() {
        // State and condition are always printed, as numeric values rather than names; mute and
        // volume appear only when set, e.g. "SimplePlayerStatus(state:3, condition:null,
        // mute:true)".
        final StringBuilder sb = new StringBuilder("SimplePlayerStatus(");
        boolean first = true;

        sb.append("state:");
        if (this.state == null) {
            sb.append("null");
        } else {
            sb.append(this.state.getValue());
        }
        // first is cleared right after state, so the separator before condition is always written;
        // the flag matters only for the optional fields.
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("condition:");
        if (this.condition == null) {
            sb.append("null");
        } else {
            sb.append(this.condition.getValue());
        }
        first = false;
        if (isSetMute()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("mute:");
            sb.append(this.mute);
            first = false;
        }
        if (isSetVolume()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("volume:");
            sb.append(this.volume);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }
}
