/*
 * Carries two boolean-returning calls, servicesUpdate and refreshComplete, over Thrift on both
 * sides of a connection. On the calling side, Client writes a CALL message holding an args struct,
 * flushes, and then blocks reading the reply into a result struct. On the serving side, Processor
 * reads the message header, picks the call by its name, decodes the args, runs an Iface handler
 * and writes a REPLY holding the result struct. Client keeps one piece of shared state, the
 * sequence counter seqid_. Each Client call reads the next incoming message as its own reply, so
 * calls on one Client must not overlap.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Holds only nested types and keeps no state of its own: the Iface contract, the Client stub, the
 * Processor dispatcher and one args and one result struct per call.
 */
public class ServiceDiscoveryCb {

    /**
     * A blocking stub: each method writes its whole request before reading anything, and returns
     * only after the matching reply has been read.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Both overloads only construct a Client; the one-argument form uses the same protocol for
         * reading and writing.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            public Client getClient(TProtocol prot) {
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * Starts at 0 and is raised by each call before sending. After Integer.MAX_VALUE it wraps
         * to a negative value, and the check still passes because the server echoes whatever value
         * it got.
         */
        protected int seqid_;

        /**
         * TServiceClient stores the two protocols as iprot_ and oprot_, which every call below
         * uses.
         */
        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        /**
         * Returns the server's boolean, or throws if the server sent an exception, if the reply's
         * sequence id differs, or if the reply lacks a result. A null filter or list is simply
         * left out of the request by servicesUpdate_args.write.
         */
        public boolean servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> serviceEndpointList) throws TException {
            // The sequence id is pre-incremented, so the first call sends 1, and the reply is
            // checked against this value.
            this.oprot_.writeMessageBegin(new TMessage("servicesUpdate", TMessageType.CALL, ++this.seqid_));
            servicesUpdate_args args = new servicesUpdate_args(filter, serviceEndpointList);
            args.write(this.oprot_);
            this.oprot_.writeMessageEnd();
            // Without the flush, a buffered transport could keep the request locally while the
            // next line blocks waiting for a reply.
            this.oprot_.getTransport().flush();
            TMessage __tmsg = this.iprot_.readMessageBegin();
            // The body of an EXCEPTION reply is decoded and the message end consumed before
            // throwing, so the stream is aligned for the next call.
            if (__tmsg.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (__tmsg.seqid != this.seqid_) {
                // The reply answers some other request.
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "servicesUpdate failed: out of sequence response");
            } else {
                servicesUpdate_result result = new servicesUpdate_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // The flag is set only if the reply carried field 0 as a bool. A false result
                // still counts as set. Without it the call fails with MISSING_RESULT.
                if (result.__isset_vector[0]) {
                    return result.success;
                }
                throw new TApplicationException(TApplicationException.MISSING_RESULT, "servicesUpdate failed: unknown result");
            }
        }

        /**
         * Same exchange as servicesUpdate, but with only the filter as argument.
         */
        public boolean refreshComplete(Map<String, String> filter) throws TException {
            this.oprot_.writeMessageBegin(new TMessage("refreshComplete", TMessageType.CALL, ++this.seqid_));
            refreshComplete_args args = new refreshComplete_args(filter);
            args.write(this.oprot_);
            this.oprot_.writeMessageEnd();
            this.oprot_.getTransport().flush();
            TMessage __tmsg = this.iprot_.readMessageBegin();
            if (__tmsg.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (__tmsg.seqid != this.seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "refreshComplete failed: out of sequence response");
            } else {
                refreshComplete_result result = new refreshComplete_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // __isset_vector is private to refreshComplete_result, yet readable here because
                // both classes are nested in ServiceDiscoveryCb.
                if (result.__isset_vector[0]) {
                    return result.success;
                }
                throw new TApplicationException(TApplicationException.MISSING_RESULT, "refreshComplete failed: unknown result");
            }
        }
    }

    /**
     * Implemented by Client for remote calls and by whatever handler is given to Processor, so
     * callers can use either through the same type.
     */
    public interface Iface {
        boolean refreshComplete(Map<String, String> filter) throws TException;

        boolean servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> serviceEndpointList) throws TException;
    }

    /**
     * Dispatches one incoming message per process call to the handler given at construction,
     * matching the message name exactly.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        /**
         * Passing null makes the three-argument form read the message header itself.
         */
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the message header can pass it as msg. Returns true after
         * a reply or an UNKNOWN_METHOD exception has been sent, and false after a PROTOCOL_ERROR
         * reply.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // Copied before the try so the catch block can answer with the same sequence id.
            int seqid = msg.seqid;
            try {
                if (msg.name.equals("servicesUpdate")) {
                    servicesUpdate_args args = new servicesUpdate_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    servicesUpdate_result result = new servicesUpdate_result();
                    // An exception from the handler other than TProtocolException leaves this
                    // method without any reply being written.
                    result.success = this.iface_.servicesUpdate(args.filter, args.serviceEndpointList);
                    // Without this flag, result.write would omit field 0 and the client would
                    // throw MISSING_RESULT even though the handler ran.
                    result.__isset_vector[0] = true;
                    // Echoing the request's sequence id lets the client's out-of-sequence check
                    // pass.
                    oprot.writeMessageBegin(new TMessage("servicesUpdate", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("refreshComplete")) {
                    refreshComplete_args args = new refreshComplete_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    refreshComplete_result result = new refreshComplete_result();
                    result.success = this.iface_.refreshComplete(args.filter);
                    result.__isset_vector[0] = true;
                    oprot.writeMessageBegin(new TMessage("refreshComplete", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The unknown call's arguments are skipped so the stream reaches the message
                    // end before an UNKNOWN_METHOD exception is sent back. This still returns true.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                return true;
            } catch (TProtocolException e) {
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return false;
            }
        }
    }

    /**
     * Request body for servicesUpdate: field 1 is a string-to-string map and field 2 a list of
     * ServiceEndpointData structs. A null field means the field is absent on the wire.
     */
    public static final class servicesUpdate_args implements Serializable {
        private static final TField FILTER_FIELD_DESC = new TField("filter", TType.MAP, (short) 1);
        private static final TField SERVICE_ENDPOINT_LIST_FIELD_DESC = new TField("serviceEndpointList", TType.LIST, (short) 2);
        public Map<String, String> filter;
        public List<ServiceEndpointData> serviceEndpointList;

        public servicesUpdate_args(Map<String, String> filter, List<ServiceEndpointData> serviceEndpointList) {
            this.filter = filter;
            this.serviceEndpointList = serviceEndpointList;
        }

        public servicesUpdate_args() {
        }

        /**
         * Reads fields in any order until STOP. A field id seen twice is decoded twice, and the
         * later value replaces the earlier one.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                // The STOP marker ends the struct.
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                TMap _map201;
                switch (field.id) {
                    case 1:
                        // A field with the wrong type is skipped, leaving filter unchanged (null
                        // after the no-argument constructor).
                        if (field.type != TType.MAP) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        _map201 = iprot.readMapBegin();
                        // Initial capacity is twice the entry count, so 3 entries ask for 6
                        // (HashMap rounds up to 8, which holds 6 before resizing). If a key
                        // repeats, its last value wins.
                        this.filter = new HashMap(_map201.size * 2);
                        for (int _i204 = 0; _i204 < _map201.size; _i204++) {
                            // Java evaluates arguments left to right, so the first string read is
                            // the key and the second the value, matching the order write uses.
                            this.filter.put(iprot.readString(), iprot.readString());
                        }
                        iprot.readMapEnd();
                        break;
                    case 2:
                        // Each element is a struct decoded by ServiceEndpointData itself.
                        if (field.type != TType.LIST) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        TList _list205 = iprot.readListBegin();
                        // The capacity is the exact element count declared in the list header.
                        this.serviceEndpointList = new ArrayList(_list205.size);
                        for (int _i207 = 0; _i207 < _list205.size; _i207++) {
                            ServiceEndpointData _elem206 = new ServiceEndpointData();
                            _elem206.read(iprot);
                            this.serviceEndpointList.add(_elem206);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        // Unknown field ids are skipped by type, so a sender with extra fields
                        // does not break decoding.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // Called for every field, skipped ones included, so each field begin is paired
                // with an end.
                iprot.readFieldEnd();
            }
        }

        /**
         * Writes only the non-null fields, then the stop marker. Map entries go out in the map's
         * iteration order.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("servicesUpdate_args"));
            if (this.filter != null) {
                oprot.writeFieldBegin(FILTER_FIELD_DESC);
                // The header declares the entry count up front, so the map must not change while
                // it is being written, or the count and the entries that follow will disagree.
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.filter.size()));
                for (Map.Entry<String, String> _iter203 : this.filter.entrySet()) {
                    oprot.writeString(_iter203.getKey());
                    oprot.writeString(_iter203.getValue());
                }
                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }
            if (this.serviceEndpointList != null) {
                oprot.writeFieldBegin(SERVICE_ENDPOINT_LIST_FIELD_DESC);
                oprot.writeListBegin(new TList(TType.STRUCT, this.serviceEndpointList.size()));
                for (ServiceEndpointData _iter208 : this.serviceEndpointList) {
                    _iter208.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            // The stop field is required: readers loop until they see STOP.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply body for servicesUpdate. A primitive boolean cannot be null, so a separate flag
     * records whether success was actually set.
     */
    public static final class servicesUpdate_result implements Serializable {
        /**
         * The result travels as field id 0, a BOOL.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short) 0);
        /**
         * Index of success's flag within __isset_vector, the only slot in the one-element array.
         */
        private static final int __SUCCESS_ISSET_ID = 0;
        private boolean[] __isset_vector;
        public boolean success;

        /**
         * Marks success as set, so write will include it even when the value is false.
         */
        public servicesUpdate_result(boolean success) {
            this.__isset_vector = new boolean[1];
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
        }

        /**
         * Leaves success unset until read finds field 0 with BOOL type.
         */
        public servicesUpdate_result() {
            this.__isset_vector = new boolean[1];
        }

        /**
         * Same STOP-terminated loop as the args readers. A field 0 of the wrong type is skipped
         * and leaves the flag false.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case 0:
                        if (field.type != TType.BOOL) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.success = iprot.readBool();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * An unset result writes an empty struct, which Client reports as MISSING_RESULT.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("servicesUpdate_result"));
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeBool(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for refreshComplete: only the filter map, as field 1, with the same encoding as
     * servicesUpdate_args uses for its filter.
     */
    public static final class refreshComplete_args implements Serializable {
        private static final TField FILTER_FIELD_DESC = new TField("filter", TType.MAP, (short) 1);
        public Map<String, String> filter;

        public refreshComplete_args(Map<String, String> filter) {
            this.filter = filter;
        }

        public refreshComplete_args() {
        }

        /**
         * Decodes like servicesUpdate_args.read: any field other than a MAP-typed field 1 is
         * skipped, and a repeated field 1 replaces the earlier map.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case 1:
                        if (field.type != TType.MAP) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        TMap _map209 = iprot.readMapBegin();
                        // Same sizing as in servicesUpdate_args: twice the declared entry count.
                        this.filter = new HashMap(_map209.size * 2);
                        for (int _i212 = 0; _i212 < _map209.size; _i212++) {
                            this.filter.put(iprot.readString(), iprot.readString());
                        }
                        iprot.readMapEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * A null filter writes a struct holding only the stop marker.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("refreshComplete_args"));
            if (this.filter != null) {
                oprot.writeFieldBegin(FILTER_FIELD_DESC);
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.filter.size()));
                for (Map.Entry<String, String> _iter211 : this.filter.entrySet()) {
                    oprot.writeString(_iter211.getKey());
                    oprot.writeString(_iter211.getValue());
                }
                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply body for refreshComplete, with the same set flag and field 0 BOOL encoding as
     * servicesUpdate_result.
     */
    public static final class refreshComplete_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short) 0);
        private static final int __SUCCESS_ISSET_ID = 0;
        private boolean[] __isset_vector;
        public boolean success;

        public refreshComplete_result(boolean success) {
            this.__isset_vector = new boolean[1];
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
        }

        public refreshComplete_result() {
            this.__isset_vector = new boolean[1];
        }

        /**
         * Sets success and its flag only when field 0 arrives as a BOOL; everything else is
         * skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case 0:
                        if (field.type != TType.BOOL) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.success = iprot.readBool();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Field 0 is written only when flagged, so a reader can tell a false result from a missing
         * one.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("refreshComplete_result"));
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeBool(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
