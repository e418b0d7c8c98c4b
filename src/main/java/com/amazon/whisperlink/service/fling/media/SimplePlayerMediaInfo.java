/*
 * Holds the three optional strings that describe a remote player's media and moves them over a
 * Thrift protocol. A null field is the unset state: write leaves it out, read leaves it untouched
 * when the stream omits it, and equals and hashCode treat set and unset as different values. read
 * walks the stream field by field until the stop marker and dispatches on field id and wire type,
 * skipping anything else. The copy constructor and deepCopy share string references, which is
 * enough because Java strings cannot change.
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
 * The media a remote player holds: source (field 1), metadata (field 2) and extra (field 3)
 * strings. A null field is not written and reads back as null.
 */
public class SimplePlayerMediaInfo implements Serializable {

    /**
     * The ids 1, 2 and 3 must match the case labels in read; the names are only emitted and are
     * never matched on input.
     */
    private static final TStruct STRUCT_DESC = new TStruct("SimplePlayerMediaInfo");
    private static final TField SOURCE_FIELD_DESC = new TField("source", TType.STRING, (short)1);
    private static final TField METADATA_FIELD_DESC = new TField("metadata", TType.STRING, (short)2);
    private static final TField EXTRA_FIELD_DESC = new TField("extra", TType.STRING, (short)3);

    /**
     * Public and nullable. Setting one to null directly is the same as calling its unset method.
     */
    public String source;
    public String metadata;
    public String extra;

    public SimplePlayerMediaInfo() {
    }

    /**
     * Any argument may be null, which leaves that field unset; an empty string counts as set.
     */
    public SimplePlayerMediaInfo(
            final String source,
            final String metadata,
            final String extra) {
        this();
        this.source = source;
        this.metadata = metadata;
        this.extra = extra;
    }

    /**
     * Deep copy: the copy shares no mutable state with other.
     */
    public SimplePlayerMediaInfo(final SimplePlayerMediaInfo other) {
        this.source = other.source;
        this.metadata = other.metadata;
        this.extra = other.extra;
    }

    public SimplePlayerMediaInfo deepCopy() {
        return new SimplePlayerMediaInfo(this);
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void unsetSource() {
        this.source = null;
    }

    /** Returns true if field source has been assigned a value. */
    public boolean isSetSource() {
        return this.source != null;
    }

    /**
     * Only false has an effect. True cannot mark a null field as set, because a field is set
     * exactly when it is non-null.
     */
    public void setSourceIsSet(final boolean value) {
        if (!value) {
            this.source = null;
        }
    }

    public String getMetadata() {
        return this.metadata;
    }

    public void setMetadata(final String metadata) {
        this.metadata = metadata;
    }

    public void unsetMetadata() {
        this.metadata = null;
    }

    /** Returns true if field metadata has been assigned a value. */
    public boolean isSetMetadata() {
        return this.metadata != null;
    }

    public void setMetadataIsSet(final boolean value) {
        if (!value) {
            this.metadata = null;
        }
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }

    public void unsetExtra() {
        this.extra = null;
    }

    /** Returns true if field extra has been assigned a value. */
    public boolean isSetExtra() {
        return this.extra != null;
    }

    public void setExtraIsSet(final boolean value) {
        if (!value) {
            this.extra = null;
        }
    }

    /**
     * Null and objects of any other type are unequal; otherwise the typed overload decides.
     */
    @Override
    public boolean equals(final Object that) {
        if (that instanceof SimplePlayerMediaInfo) {
            return this.equals((SimplePlayerMediaInfo) that);
        }
        return false;
    }

    /**
     * Value comparison over all fields, including whether each field is set.
     */
    public boolean equals(final SimplePlayerMediaInfo that) {
        if (that == null) {
            return false;
        }
        if (this == that) {
            return true;
        }

        final boolean this_present_source = this.isSetSource();
        final boolean that_present_source = that.isSetSource();
        if (this_present_source || that_present_source) {
            if (!(this_present_source && that_present_source)) {
                return false;
            }
            // Both strings are non-null here because the presence check passed, and the comparison
            // is exact and case-sensitive.
            if (!this.source.equals(that.source)) {
                return false;
            }
        }

        final boolean this_present_metadata = this.isSetMetadata();
        final boolean that_present_metadata = that.isSetMetadata();
        if (this_present_metadata || that_present_metadata) {
            if (!(this_present_metadata && that_present_metadata)) {
                return false;
            }
            if (!this.metadata.equals(that.metadata)) {
                return false;
            }
        }

        final boolean this_present_extra = this.isSetExtra();
        final boolean that_present_extra = that.isSetExtra();
        if (this_present_extra || that_present_extra) {
            if (!(this_present_extra && that_present_extra)) {
                return false;
            }
            if (!this.extra.equals(that.extra)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each field adds a set or unset marker and then, if set, its string hash. With all three
     * unset: 1 → 31+524287=524318 → 524318*31+524287=16778145 → 16778145*31+524287=520646782.
     * Longer inputs wrap around silently, as int arithmetic does.
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode = 31 * hashCode + (isSetSource() ? 131071 : 524287);
        if (isSetSource()) {
            hashCode = 31 * hashCode + this.source.hashCode();
        }
        hashCode = 31 * hashCode + (isSetMetadata() ? 131071 : 524287);
        if (isSetMetadata()) {
            hashCode = 31 * hashCode + this.metadata.hashCode();
        }
        hashCode = 31 * hashCode + (isSetExtra() ? 131071 : 524287);
        if (isSetExtra()) {
            hashCode = 31 * hashCode + this.extra.hashCode();
        }
        return hashCode;
    }

    /**
     * Reads a struct begin, loops over fields until STOP while consuming each field's end marker,
     * then calls validate. Fields absent from the stream keep their prior values, so an instance
     * reused for reading can mix old and new data.
     */
    public void read(final TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true)
        {
            final TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A field is taken only when both id and wire type match. An id with the wrong type,
            // say field 2 sent as I32, is skipped, and metadata keeps its earlier value.
            switch (field.id)
            {
                case 1: // SOURCE
                    if (field.type == TType.STRING) {
                        this.source = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // METADATA
                    if (field.type == TType.STRING) {
                        this.metadata = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // EXTRA
                    if (field.type == TType.STRING) {
                        this.extra = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Unknown ids are skipped rather than rejected, so extra fields from a peer do not
                // stop parsing.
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
     * Writes the fields in id order 1, 2, 3, each only if non-null; an empty string is non-null
     * and so is written.
     */
    public void write(final TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (isSetSource()) {
            oprot.writeFieldBegin(SOURCE_FIELD_DESC);
            oprot.writeString(this.source);
            oprot.writeFieldEnd();
        }
        if (isSetMetadata()) {
            oprot.writeFieldBegin(METADATA_FIELD_DESC);
            oprot.writeString(this.metadata);
            oprot.writeFieldEnd();
        }
        if (isSetExtra()) {
            oprot.writeFieldBegin(EXTRA_FIELD_DESC);
            oprot.writeString(this.extra);
            oprot.writeFieldEnd();
        }
        // This stop field is what ends the loop in read on the receiving side.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * No field is required, so there is nothing to check.
     */
    public void validate() throws TException {
    }

    /**
     * Prints every field by name, including null ones, in the form SimplePlayerMediaInfo(source:a,
     * metadata:null, extra:b).
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SimplePlayerMediaInfo(");
        boolean first = true;

        sb.append("source:");
        if (this.source == null) {
            sb.append("null");
        } else {
            sb.append(this.source);
        }
        first = false;
        // first is always false at this point, so the separator is added unconditionally.
        if (!first) {
            sb.append(", ");
        }
        sb.append("metadata:");
        if (this.metadata == null) {
            sb.append("null");
        } else {
            sb.append(this.metadata);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("extra:");
        if (this.extra == null) {
            sb.append("null");
        } else {
            sb.append(this.extra);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }
}
