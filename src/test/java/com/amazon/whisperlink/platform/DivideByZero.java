/*
 * Carries the declared exception of Calculator as a Thrift struct: write emits field 1 only when a
 * message is set, and read fills the message from field 1 and skips any other field.
 */
package com.amazon.whisperlink.platform;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * A declared exception of {@link Calculator}: a Thrift struct with one string field (the
 * message), as the reflective marshalling reads and writes it.
 */
public class DivideByZero extends TException {
    private String why;

    /**
     * Leaves why null; read can then fill it from the stream.
     */
    public DivideByZero() {
    }

    public DivideByZero(String why) {
        this.why = why;
    }

    public String getWhy() {
        return why;
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("DivideByZero"));
        // A null message writes no field, so the reader finds only STOP and why stays null.
        if (why != null) {
            oprot.writeFieldBegin(new TField("why", TType.STRING, (short) 1));
            oprot.writeString(why);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // STOP marks the end of the struct, matching the writeFieldStop in write.
            if (field.type == TType.STOP) {
                break;
            }
            // The type must match as well as the id; field 1 of any other type is skipped like an
            // unknown field, which keeps the reader aligned on the stream.
            if (field.id == 1 && field.type == TType.STRING) {
                why = iprot.readString();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }
}
