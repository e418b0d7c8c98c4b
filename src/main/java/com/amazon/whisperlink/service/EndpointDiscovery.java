/*
 * Defines the RPC contract for three Thrift calls (addServiceFilter, removeServiceFilter and
 * refresh) and implements both ends of it. Each call takes a string-to-string filter map and a
 * DeviceCallback. On the calling side, Client writes a CALL message holding the matching *_args
 * struct, flushes, then blocks until it reads the reply and decodes the matching *_result struct.
 * On the serving side, Processor reads the message name, decodes the *_args struct, invokes the
 * Iface it was built with, and writes a REPLY carrying the *_result struct under the same sequence
 * id. The args and result classes fix the field numbering both sides must share: filter 1,
 * callback 2, success 0.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class EndpointDiscovery {

    /**
     * Operations of the service; Client turns each into a request on the wire, and Processor turns
     * each decoded request back into a call on an implementation of this interface.
     */
    public interface Iface {

        public void addServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException;

        public void removeServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException;

        /**
         * The only operation that returns a value; its boolean comes back in field 0 of
         * refresh_result.
         */
        public boolean refresh(Map<String, String> filter, DeviceCallback callback) throws TException;

    }

    /**
     * Blocking client: each method writes one request and then reads exactly one reply on the
     * protocols given to the constructor. Each call must therefore finish reading its reply before
     * the next call increments seqid_, or the sequence check fails.
     */
    public static class Client extends TServiceClient implements Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(final TProtocol prot) {
                // The single-protocol form uses the same protocol object for both directions.
                return new Client(prot, prot);
            }
            @Override
            public Client getClient(final TProtocol iprot, final TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        public Client(final TProtocol iprot, final TProtocol oprot) {
            super(iprot, oprot);
        }

        /**
         * Stamped on every outgoing request; starting from 0, the first call sends sequence id 1,
         * and the reply must carry the value current at that moment.
         */
        protected int seqid_;

        @Override
        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        @Override
        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        @Override
        public void addServiceFilter(final Map<String, String> filter, final DeviceCallback callback) throws TException {
            // The pre-increment gives this request a fresh id, and the check below compares the
            // reply against that same value.
            oprot_.writeMessageBegin(new TMessage("addServiceFilter", TMessageType.CALL, ++seqid_));
            final addServiceFilter_args args = new addServiceFilter_args(filter, callback);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // Flushing pushes the whole request out before the blocking read; with a buffered
            // transport the read would otherwise wait on a request that was never sent.
            oprot_.getTransport().flush();

            final TMessage __tmp_msg = iprot_.readMessageBegin();
            // A failure on the server arrives as an EXCEPTION message. Its body is decoded into a
            // TApplicationException and the message is closed before rethrowing, so the caller
            // sees the remote error type and text.
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // A mismatch means the reply answers a different request, for example seqid 4 arriving
            // while seqid_ is 5.
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "addServiceFilter failed: out of sequence response");
            }
            // The result of a void call has no fields, but it is still read through to STOP so the
            // input stands at the next message boundary.
            final addServiceFilter_result result = new addServiceFilter_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public void removeServiceFilter(final Map<String, String> filter, final DeviceCallback callback) throws TException {
            // Same send, flush, read and check sequence as addServiceFilter, under this method's
            // name.
            oprot_.writeMessageBegin(new TMessage("removeServiceFilter", TMessageType.CALL, ++seqid_));
            final removeServiceFilter_args args = new removeServiceFilter_args(filter, callback);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "removeServiceFilter failed: out of sequence response");
            }
            final removeServiceFilter_result result = new removeServiceFilter_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public boolean refresh(final Map<String, String> filter, final DeviceCallback callback) throws TException {
            // Same exchange as the void calls, except that the decoded result must carry a value.
            oprot_.writeMessageBegin(new TMessage("refresh", TMessageType.CALL, ++seqid_));
            final refresh_args args = new refresh_args(filter, callback);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "refresh failed: out of sequence response");
            }
            final refresh_result result = new refresh_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The set flag, not success itself, tells whether field 0 arrived. A reply without it
            // would otherwise read as false, so it is reported as MISSING_RESULT. The private flag
            // array is reachable here because all these classes are nested in EndpointDiscovery.
            if (result.__isset_vector[0]) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "refresh failed: unknown result");
        }

    }
    /**
     * Server-side dispatcher: compares the incoming message name against the three operations and
     * routes each decoded call to iface_.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        private Iface iface_;

        @Override
        public boolean process(final TProtocol iprot, final TProtocol oprot) throws TException
        {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the message header passes it in; with null, the header is
         * read here first.
         */
        public boolean process(final TProtocol iprot, final TProtocol oprot, TMessage msg) throws TException
        {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // Saved so that every reply, including an error reply, echoes the request's sequence
            // id and passes Client's sequence check.
            final int seqid = msg.seqid;
            try {
                if (msg.name.equals("addServiceFilter")) {
                    final addServiceFilter_args args = new addServiceFilter_args();
                    args.read(iprot);
                    // The arguments are fully read and the incoming message closed before the
                    // implementation runs.
                    iprot.readMessageEnd();
                    // For void operations this result stays empty, so the reply only tells the
                    // client that the call returned.
                    final addServiceFilter_result result = new addServiceFilter_result();
                    iface_.addServiceFilter(args.filter, args.callback);
                    oprot.writeMessageBegin(new TMessage("addServiceFilter", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("removeServiceFilter")) {
                    final removeServiceFilter_args args = new removeServiceFilter_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final removeServiceFilter_result result = new removeServiceFilter_result();
                    iface_.removeServiceFilter(args.filter, args.callback);
                    oprot.writeMessageBegin(new TMessage("removeServiceFilter", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("refresh")) {
                    final refresh_args args = new refresh_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final refresh_result result = new refresh_result();
                    result.success = iface_.refresh(args.filter, args.callback);
                    // Setting the flag is what makes write emit field 0; without it the client
                    // would throw MISSING_RESULT even though refresh returned normally.
                    result.__isset_vector[0] = true;
                    oprot.writeMessageBegin(new TMessage("refresh", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The unknown method's argument struct is skipped unread so the input stays
                    // aligned. An UNKNOWN_METHOD exception then goes back under the request's
                    // sequence id, and the message still counts as handled, returning true.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    final TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                return true;
            } catch (TProtocolException e) {
                iprot.readMessageEnd();
                final TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return false;
            }
        }
    }

    /**
     * Wire form of addServiceFilter's parameters: filter as field 1, a map of string to string,
     * and callback as field 2, a struct. Either may be null, meaning absent on the wire.
     */
    public static final class addServiceFilter_args implements Serializable  {

        public Map<String, String> filter;
        public DeviceCallback callback;

        public addServiceFilter_args() {}

        public addServiceFilter_args(
                final Map<String, String> filter,
                final DeviceCallback callback) {
            this.filter = filter;
            this.callback = callback;
        }

        /**
         * Reads fields in any order until STOP. Unknown ids, and known ids arriving with an
         * unexpected type, are skipped, which leaves the member as it was (null on a fresh
         * instance).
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
                    case 1: // FILTER
                        if (field.type == TType.MAP) {
                            {
                                final TMap mapHeader = iprot.readMapBegin();
                                // Sized at twice the declared count: a header of 3 gives 6, which
                                // HashMap rounds to 8 with a resize threshold of 6, so the 3 puts
                                // never trigger a resize.
                                this.filter = new HashMap<String,String>(2*mapHeader.size);
                                for (int i = 0; i < mapHeader.size; ++i)
                                {
                                    final String key;
                                    final String val;
                                    key = iprot.readString();
                                    val = iprot.readString();
                                    // A key repeated in the stream keeps only its last value, so
                                    // the map can end up smaller than the header's count.
                                    this.filter.put(key, val);
                                }
                                iprot.readMapEnd();
                            }
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // CALLBACK
                        if (field.type == TType.STRUCT) {
                            this.callback = new DeviceCallback();
                            // The nested callback struct is decoded by DeviceCallback itself,
                            // which consumes it up to its own STOP.
                            this.callback.read(iprot);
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
        }

        /**
         * Null members are left out rather than written empty. A null filter therefore arrives as
         * null, while an empty map arrives as a map of size 0.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("addServiceFilter_args");
            oprot.writeStructBegin(struct);
            final TField filter_field = new TField("filter", TType.MAP, (short)1);
            if (this.filter != null) {

                oprot.writeFieldBegin(filter_field);
                {
                    // The header declares string keys, string values and the entry count, which
                    // the reader uses as its loop bound. Entries are written in the map's own
                    // iteration order.
                    oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.filter.size()));
                    for (final Map.Entry<String, String> entry : this.filter.entrySet())
                    {
                        oprot.writeString(entry.getKey());
                        oprot.writeString(entry.getValue());
                    }
                    oprot.writeMapEnd();
                }
                oprot.writeFieldEnd();
            }
            final TField callback_field = new TField("callback", TType.STRUCT, (short)2);
            if (this.callback != null) {

                oprot.writeFieldBegin(callback_field);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply body for the void addServiceFilter: write emits only STOP, and read skips every
     * field it meets.
     */
    public static final class addServiceFilter_result implements Serializable  {

        public addServiceFilter_result() {
        }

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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("addServiceFilter_result");
            oprot.writeStructBegin(struct);

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Same field ids, types and null handling as addServiceFilter_args; only the struct name
     * written differs.
     */
    public static final class removeServiceFilter_args implements Serializable  {

        public Map<String, String> filter;
        public DeviceCallback callback;

        public removeServiceFilter_args() {
        }

        public removeServiceFilter_args(
                final Map<String, String> filter,
                final DeviceCallback callback) {
            this.filter = filter;
            this.callback = callback;
        }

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
                    case 1: // FILTER
                        if (field.type == TType.MAP) {
                            {
                                final TMap mapHeader = iprot.readMapBegin();
                                this.filter = new HashMap<String,String>(2*mapHeader.size);
                                for (int i = 0; i < mapHeader.size; ++i)
                                {
                                    final String key;
                                    final String val;
                                    key = iprot.readString();
                                    val = iprot.readString();
                                    this.filter.put(key, val);
                                }
                                iprot.readMapEnd();
                            }
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // CALLBACK
                        if (field.type == TType.STRUCT) {
                            this.callback = new DeviceCallback();
                            this.callback.read(iprot);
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
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("removeServiceFilter_args");
            oprot.writeStructBegin(struct);
            final TField filter_field = new TField("filter", TType.MAP, (short)1);
            if (this.filter != null) {

                oprot.writeFieldBegin(filter_field);
                {
                    oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.filter.size()));
                    for (final Map.Entry<String, String> entry : this.filter.entrySet())
                    {
                        oprot.writeString(entry.getKey());
                        oprot.writeString(entry.getValue());
                    }
                    oprot.writeMapEnd();
                }
                oprot.writeFieldEnd();
            }
            final TField callback_field = new TField("callback", TType.STRUCT, (short)2);
            if (this.callback != null) {

                oprot.writeFieldBegin(callback_field);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply body for the void removeServiceFilter, handled the same way as
     * addServiceFilter_result.
     */
    public static final class removeServiceFilter_result implements Serializable  {

        public removeServiceFilter_result() {
        }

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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("removeServiceFilter_result");
            oprot.writeStructBegin(struct);

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Same field ids, types and null handling as addServiceFilter_args, under the struct name
     * refresh_args.
     */
    public static final class refresh_args implements Serializable  {

        public Map<String, String> filter;
        public DeviceCallback callback;

        public refresh_args() {
        }

        public refresh_args(
                final Map<String, String> filter,
                final DeviceCallback callback) {
            this.filter = filter;
            this.callback = callback;
        }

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
                    case 1: // FILTER
                        if (field.type == TType.MAP) {
                            {
                                final TMap mapHeader = iprot.readMapBegin();
                                this.filter = new HashMap<String,String>(2*mapHeader.size);
                                for (int i = 0; i < mapHeader.size; ++i)
                                {
                                    final String key;
                                    final String val;
                                    key = iprot.readString();
                                    val = iprot.readString();
                                    this.filter.put(key, val);
                                }
                                iprot.readMapEnd();
                            }
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // CALLBACK
                        if (field.type == TType.STRUCT) {
                            this.callback = new DeviceCallback();
                            this.callback.read(iprot);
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
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("refresh_args");
            oprot.writeStructBegin(struct);
            final TField filter_field = new TField("filter", TType.MAP, (short)1);
            if (this.filter != null) {

                oprot.writeFieldBegin(filter_field);
                {
                    oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.filter.size()));
                    for (final Map.Entry<String, String> entry : this.filter.entrySet())
                    {
                        oprot.writeString(entry.getKey());
                        oprot.writeString(entry.getValue());
                    }
                    oprot.writeMapEnd();
                }
                oprot.writeFieldEnd();
            }
            final TField callback_field = new TField("callback", TType.STRUCT, (short)2);
            if (this.callback != null) {

                oprot.writeFieldBegin(callback_field);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Carries refresh's boolean in field 0, with a separate set flag because a primitive boolean
     * has no null to mark it absent.
     */
    public static final class refresh_result implements Serializable  {

        public boolean success;
        private static final int __SUCCESS_ISSET_ID = 0;
        /**
         * Slot __SUCCESS_ISSET_ID becomes true only through the one-argument constructor or a
         * successful read; the no-argument constructor leaves it false.
         */
        private boolean[] __isset_vector = new boolean[1];

        public refresh_result() {
        }

        public refresh_result(
                final boolean success) {
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
        }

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
                    case 0: // SUCCESS
                        // A field 0 of another type is skipped and leaves the flag false, which
                        // Client then reports as MISSING_RESULT.
                        if (field.type == TType.BOOL) {
                            this.success = iprot.readBool();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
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
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("refresh_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.BOOL, (short)0);
            // While the flag is unset, field 0 is omitted entirely rather than written as false.
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(success_field);
                oprot.writeBool(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

}
