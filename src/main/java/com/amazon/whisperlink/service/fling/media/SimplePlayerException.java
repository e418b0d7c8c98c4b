/*
 * Holds a player failure as a Thrift struct with an optional error kind and an optional message,
 * where a null field is the only unset state. read fills the fields from a protocol stream, and
 * write emits only the non-null fields and then a stop marker. So an instance written and then
 * read into a fresh object compares equal to the one written. equals and hashCode both go through
 * the isSet checks, which keeps them consistent with each other.
 */
package com.amazon.whisperlink.service.fling.media;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Declared exception of SimplePlayer: error (field 1, i32) and message (field 2, string).
 * It travels in the result struct of a call and is rethrown by the client.
 */
public class SimplePlayerException extends TException {

    /**
     * write emits these names and ids, but read picks fields by id and wire type only, so the ids
     * here must match the case labels in read.
     */
    private static final TStruct STRUCT_DESC = new TStruct("SimplePlayerException");
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.I32, (short)1);
    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short)2);

    /**
     * Both fields are public and may be null. Assigning null directly has the same effect as the
     * unset methods.
     */
    public SimplePlayerError error;
    public String message;

    public SimplePlayerException() {
    }

    /**
     * Either argument may be null, which leaves that field unset.
     */
    public SimplePlayerException(
            final SimplePlayerError error,
            final String message) {
        this();
        this.error = error;
        this.message = message;
    }

    /**
     * Deep copy: the copy shares no mutable state with other.
     */
    public SimplePlayerException(final SimplePlayerException other) {
        // Enum constants are immutable singletons, so sharing one is a copy.
        this.error = other.error;
        this.message = other.message;
    }

    public SimplePlayerException deepCopy() {
        return new SimplePlayerException(this);
    }

    public SimplePlayerError getError() {
        return this.error;
    }

    public void setError(final SimplePlayerError error) {
        this.error = error;
    }

    public void unsetError() {
        this.error = null;
    }

    /** Returns true if field error has been assigned a value. */
    public boolean isSetError() {
        return this.error != null;
    }

    /**
     * Passing true changes nothing, because a field counts as set only while it holds a non-null
     * value; only false clears it.
     */
    public void setErrorIsSet(final boolean value) {
        if (!value) {
            this.error = null;
        }
    }

    /**
     * The message field, which may be null; Throwable's own detail message is not used.
     */
    @Override
    public String getMessage() {
        // Nothing is passed to the Throwable constructor, so changing the message field changes
        // what this returns.
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void unsetMessage() {
        this.message = null;
    }

    /** Returns true if field message has been assigned a value. */
    public boolean isSetMessage() {
        return this.message != null;
    }

    public void setMessageIsSet(final boolean value) {
        if (!value) {
            this.message = null;
        }
    }

    /**
     * Null and any other type compare unequal; otherwise the typed overload below decides.
     */
    @Override
    public boolean equals(final Object that) {
        if (that instanceof SimplePlayerException) {
            return this.equals((SimplePlayerException) that);
        }
        return false;
    }

    /**
     * Value comparison over all fields, including whether each field is set.
     */
    public boolean equals(final SimplePlayerException that) {
        if (that == null) {
            return false;
        }
        if (this == that) {
            return true;
        }

        final boolean this_present_error = this.isSetError();
        final boolean that_present_error = that.isSetError();
        if (this_present_error || that_present_error) {
            if (!(this_present_error && that_present_error)) {
                return false;
            }
            // Reference comparison suffices because every value is one of the constants, including
            // those returned by findByValue in read.
            if (this.error != that.error) {
                return false;
            }
        }

        final boolean this_present_message = this.isSetMessage();
        final boolean that_present_message = that.isSetMessage();
        if (this_present_message || that_present_message) {
            if (!(this_present_message && that_present_message)) {
                return false;
            }
            // message is non-null on both sides here because both were found set, and the
            // comparison is exact and case-sensitive.
            if (!this.message.equals(that.message)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mixes a set or unset marker for each field before its value, so unset and set fields hash
     * differently. Example: error ILLEGAL_STATE with no message gives 1 → 31+131071=131102 →
     * 131102*31+2=4064164 → 4064164*31+524287=126513371.
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode = 31 * hashCode + (isSetError() ? 131071 : 524287);
        if (isSetError()) {
            hashCode = 31 * hashCode + this.error.getValue();
        }
        hashCode = 31 * hashCode + (isSetMessage() ? 131071 : 524287);
        if (isSetMessage()) {
            hashCode = 31 * hashCode + this.message.hashCode();
        }
        return hashCode;
    }

    /**
     * Fields are assigned only when they appear in the stream, so reading into an object that
     * already holds values keeps any field the stream leaves out.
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
                case 1: // ERROR
                    // An unknown value reads as null.
                    if (field.type == TType.I32) {
                        // The stored null counts as unset, so a later write leaves the field out.
                        this.error = SimplePlayerError.findByValue(iprot.readI32());
                    } else {
                        // A field 1 with the wrong wire type is consumed and ignored, and error
                        // keeps its earlier value.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // MESSAGE
                    if (field.type == TType.STRING) {
                        this.message = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids are skipped rather than rejected, so extra fields from a peer do
                    // not stop parsing.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        validate();
    }

    public void write(final TProtocol oprot) throws TException {
        // Validation runs before writeStructBegin, so a failing check emits no partial struct.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // Leaving null fields out is how a reader tells unset from set.
        if (isSetError()) {
            oprot.writeFieldBegin(ERROR_FIELD_DESC);
            oprot.writeI32(this.error.getValue());
            oprot.writeFieldEnd();
        }
        if (isSetMessage()) {
            oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
            oprot.writeString(this.message);
            oprot.writeFieldEnd();
        }
        // The stop field ends the loop in read; without it the reader would treat the data that
        // follows as more fields.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * No field is required, so there is nothing to check.
     */
    public void validate() throws TException {
    }

    /**
     * Shows error as its integer value, for example error:2 for ILLEGAL_STATE, and message as raw
     * text or null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SimplePlayerException(");
        boolean first = true;

        sb.append("error:");
        if (this.error == null) {
            sb.append("null");
        } else {
            sb.append(this.error.getValue());
        }
        first = false;
        // first is already false here, so the separator is always written between the two fields.
        if (!first) {
            sb.append(", ");
        }
        sb.append("message:");
        if (this.message == null) {
            sb.append("null");
        } else {
            sb.append(this.message);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }
}
