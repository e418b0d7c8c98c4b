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
 * String key/value entries, such as the capabilities of a device.
 */
public final class Dictionary implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("Dictionary");
    private static final TField ENTRIES_FIELD_DESC = new TField("entries", TType.MAP, (short)1);

    public Map<String, String> entries;

    public Dictionary() {
    }

    /**
     * Deep copy: lists, maps and nested structs of other are copied, not shared.
     */
    public Dictionary(final Dictionary other) {
        if (other.isSetEntries()) {
            final Map<String, String> __this__entries = new HashMap<String, String>();
            for (final Map.Entry<String, String> other_element : other.entries.entrySet()) {
                __this__entries.put(other_element.getKey(), other_element.getValue());
            }
            this.entries = __this__entries;
        }
    }

    public Dictionary deepCopy() {
        return new Dictionary(this);
    }

    public Map<String, String> getEntries() {
        return this.entries;
    }

    public void setEntries(final Map<String, String> entries) {
        this.entries = entries;
    }

    public int getEntriesSize() {
        return (this.entries == null) ? 0 : this.entries.size();
    }

    public void putToEntries(final String key, final String val) {
        if (this.entries == null) {
            this.entries = new HashMap<String, String>();
        }
        this.entries.put(key, val);
    }

    /** Returns true if field entries is set (has been assigned a value) and false otherwise */
    public boolean isSetEntries() {
        return this.entries != null;
    }

    public void setEntriesIsSet(final boolean value) {
        if (!value) {
            this.entries = null;
        }
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof Dictionary) {
            return this.equals((Dictionary)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final Dictionary that) {
        if (that == null) {
            return false;
        }

        final boolean this_present_entries = this.isSetEntries();
        final boolean that_present_entries = that.isSetEntries();
        if (this_present_entries || that_present_entries) {
            if (!(this_present_entries && that_present_entries)) {
                return false;
            }
            if (!this.entries.equals(that.entries)) {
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

        final boolean present_entries = isSetEntries();
        list.add(present_entries);
        if (present_entries) {
            list.add(entries);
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
                case 1: // ENTRIES
                    if (field.type == TType.MAP) {
                        {
                            final TMap _map0 = iprot.readMapBegin();
                            this.entries = new HashMap<String, String>(2*_map0.size);
                            for (int _i0 = 0; _i0 < _map0.size; ++_i0)
                            {
                                final String _key0;
                                final String _val0;
                                _key0 = iprot.readString();
                                _val0 = iprot.readString();
                                this.entries.put(_key0, _val0);
                            }
                            iprot.readMapEnd();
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
        if (isSetEntries()) {
            oprot.writeFieldBegin(ENTRIES_FIELD_DESC);
            {
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.entries.size()));
                for (final Map.Entry<String, String> _iter0 : this.entries.entrySet())
                {
                    oprot.writeString(_iter0.getKey());
                    oprot.writeString(_iter0.getValue());
                }
                oprot.writeMapEnd();
            }
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Dictionary(");
        boolean first = true;

        if (isSetEntries()) {
            sb.append("entries:");
            if (this.entries == null) {
                sb.append("null");
            } else {
                sb.append(this.entries);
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
