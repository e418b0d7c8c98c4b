/*
 * Sends four listener notifications over Thrift and waits for an empty acknowledgement of each. On
 * the sending side, a Client method packs its arguments into the matching _args struct, writes
 * them as a CALL message under a freshly incremented sequence id, flushes, then reads a REPLY and
 * decodes the matching _result struct, which has no fields. On the receiving side, Processor reads
 * the message header, picks a branch by method name, decodes the _args struct, calls its Iface,
 * and writes the _result struct back as a REPLY under the same sequence id. The method name
 * strings and field ids on both sides must match exactly: the name drives dispatch and the id
 * drives field decoding.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Callback service through which the registrar tells its listeners about services found or lost
 * and about finished discovery and search. A client stub, a server-side dispatcher, and an
 * argument and result struct per method.
 */
public class RegistrarCb {

    /**
     * Implemented by a registrar listener. Every call returns once the listener has run and its
     * empty reply has been read.
     */
    public interface Iface {

        /**
         * A service was found on the device by the explorer.
         */
        public void serviceAdded(Device device, Description service, String explorerId) throws TException;

        /**
         * A service of the device went away; explorerId is null for a service deregistered locally.
         */
        public void serviceRemoved(Device device, Description service, String explorerId) throws TException;

        /**
         * The explorer finished making the local device discoverable.
         */
        public void discoveryComplete(String explorerId) throws TException;

        /**
         * The explorer finished its search.
         */
        public void searchComplete(String explorerId) throws TException;

    }

    /**
     * Blocking stub: each call writes one request, flushes, then reads one reply from iprot_.
     * Calls must not overlap on one instance, because each treats the next message on iprot_ as
     * its own reply. The protocols and the sequence id live in TServiceClient.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Has no state of its own; each getClient call returns a new Client, so every returned
         * client keeps its own sequence counter.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            @Override
            public Client getClient(final TProtocol prot) {
                // A single protocol serves both directions, so requests and replies share one
                // transport.
                return new Client(prot, prot);
            }

            /**
             * iprot is only read from and oprot only written to, so the two may wrap different
             * transports as long as replies arrive on iprot.
             */
            @Override
            public Client getClient(final TProtocol iprot, final TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * The protocols go to TServiceClient, which stores them as iprot_ and oprot_ and owns the
         * seqid_ counter that every call below increments and checks.
         */
        public Client(final TProtocol iprot, final TProtocol oprot) {
            super(iprot, oprot);
        }

        /**
         * Blocks until the listener's reply arrives. Worked case: with seqid_ at 4 the request
         * goes out with id 5, a reply with id 5 is accepted, and a reply with any other id raises
         * BAD_SEQUENCE_ID.
         */
        @Override
        public void serviceAdded(final Device device, final Description service, final String explorerId) throws TException {
            // The id is incremented before anything is written, so a call that fails while writing
            // still uses up its id and the next call sends the one after it.
            oprot_.writeMessageBegin(new TMessage("serviceAdded", TMessageType.CALL, ++seqid_));
            final serviceAdded_args args = new serviceAdded_args(device, service, explorerId);
            // args.write leaves out null members, so a null device, service or explorerId reaches
            // the listener as null rather than failing here.
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // The flush must come before the read: a buffered transport may hold the request back,
            // and the read below would then wait for a reply to a request never sent.
            oprot_.getTransport().flush();

            // An EXCEPTION reply is checked before the sequence id, so a server-side error is
            // thrown even when its id does not match.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                // Decodes the error struct the other side wrote; readMessageEnd follows so the
                // envelope is fully consumed before the exception leaves this method.
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // On a mismatch the reply body is left unread on iprot_, and the exception text names
            // the method.
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "serviceAdded failed: out of sequence response");
            }
            // The result struct has no fields, but reading it still matters: it consumes the body
            // up to its STOP marker and leaves iprot_ at the next message boundary.
            final serviceAdded_result result = new serviceAdded_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A normal return only means the listener finished and the server reported no error.
            return;
        }

        /**
         * Same request and reply sequence as serviceAdded; only the message name and the _args
         * type differ, and the name string must equal the one the Processor matches on.
         */
        @Override
        public void serviceRemoved(final Device device, final Description service, final String explorerId) throws TException {
            oprot_.writeMessageBegin(new TMessage("serviceRemoved", TMessageType.CALL, ++seqid_));
            final serviceRemoved_args args = new serviceRemoved_args(device, service, explorerId);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "serviceRemoved failed: out of sequence response");
            }
            final serviceRemoved_result result = new serviceRemoved_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        /**
         * Carries only explorerId, encoded as field 1 of discoveryComplete_args; the reply
         * handling is identical to serviceAdded.
         */
        @Override
        public void discoveryComplete(final String explorerId) throws TException {
            oprot_.writeMessageBegin(new TMessage("discoveryComplete", TMessageType.CALL, ++seqid_));
            final discoveryComplete_args args = new discoveryComplete_args(explorerId);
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
                // The exception text names this method, so a log line shows which of the four
                // calls received an out-of-sequence reply.
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "discoveryComplete failed: out of sequence response");
            }
            final discoveryComplete_result result = new discoveryComplete_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        /**
         * Same shape as discoveryComplete but under the name searchComplete; on the server the two
         * differ only in which Iface method is invoked.
         */
        @Override
        public void searchComplete(final String explorerId) throws TException {
            oprot_.writeMessageBegin(new TMessage("searchComplete", TMessageType.CALL, ++seqid_));
            final searchComplete_args args = new searchComplete_args(explorerId);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "searchComplete failed: out of sequence response");
            }
            final searchComplete_result result = new searchComplete_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

    }

    /**
     * Each process call handles exactly one incoming message. The listener passed to the
     * constructor is the only state, and every dispatched call goes to it.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        /**
         * Set once by the constructor and read on every dispatch.
         */
        private Iface iface_;

        @Override
        public boolean process(final TProtocol iprot, final TProtocol oprot) throws TException
        {
            // Passing null makes the overload read the message header itself.
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the message header, for example to route by name, passes
         * it as msg so it is not read twice. Returns false only after catching a
         * TProtocolException. Any other exception, including a non-protocol exception from iface_,
         * propagates with no reply written.
         */
        public boolean process(final TProtocol iprot, final TProtocol oprot, TMessage msg) throws TException
        {
            // When no header is supplied it is read here, so the stream must be positioned at the
            // start of a message.
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // Kept so the reply carries the caller's id; the client rejects any reply whose id
            // differs from the one it sent.
            final int seqid = msg.seqid;
            try {
                // Names are matched exactly and case-sensitively; a name such as ServiceAdded
                // falls through to the unknown-method branch.
                if (msg.name.equals("serviceAdded")) {
                    final serviceAdded_args args = new serviceAdded_args();
                    // The whole request, including its message end, is read before the listener
                    // runs, so a malformed request raises TProtocolException without the listener
                    // being called.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    // The result holds no data; it is created before the listener runs but written
                    // only after the listener returns.
                    final serviceAdded_result result = new serviceAdded_result();
                    // A TProtocolException thrown by the listener itself is also caught below and
                    // answered as PROTOCOL_ERROR, the same as a decoding failure.
                    iface_.serviceAdded(args.device, args.service, args.explorerId);
                    // The reply echoes the method name and the request's seqid, which is what the
                    // client checks.
                    oprot.writeMessageBegin(new TMessage("serviceAdded", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushing completes the exchange; the client stays blocked in
                    // readMessageBegin until this reply reaches it.
                    oprot.getTransport().flush();
                } else if (msg.name.equals("serviceRemoved")) {
                    final serviceRemoved_args args = new serviceRemoved_args();
                    // Same read-then-call order as serviceAdded; device, service and explorerId
                    // are passed through unchanged, nulls included.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final serviceRemoved_result result = new serviceRemoved_result();
                    iface_.serviceRemoved(args.device, args.service, args.explorerId);
                    oprot.writeMessageBegin(new TMessage("serviceRemoved", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("discoveryComplete")) {
                    final discoveryComplete_args args = new discoveryComplete_args();
                    // Only field 1, explorerId, is decoded for this method.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final discoveryComplete_result result = new discoveryComplete_result();
                    iface_.discoveryComplete(args.explorerId);
                    oprot.writeMessageBegin(new TMessage("discoveryComplete", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("searchComplete")) {
                    final searchComplete_args args = new searchComplete_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final searchComplete_result result = new searchComplete_result();
                    iface_.searchComplete(args.explorerId);
                    oprot.writeMessageBegin(new TMessage("searchComplete", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // For an unknown method the argument struct is skipped, so the input stays
                    // aligned for the next message. The client gets an UNKNOWN_METHOD exception.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    // Closes the request message, leaving the input at the start of the next one.
                    iprot.readMessageEnd();
                    // The name is quoted in the text: a call named foo produces "Invalid method
                    // name: 'foo'".
                    final TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    // msg.seqid equals seqid, so the client accepts this header and then throws
                    // the decoded exception.
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // True is returned for every known name and also for an unknown one, because in
                // each case the request was consumed and a reply was written.
                return true;
            } catch (TProtocolException e) {
                // The request is answered with a PROTOCOL_ERROR exception under the same seqid.
                iprot.readMessageEnd();
                // The protocol error's message text travels to the client inside the exception
                // struct.
                final TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // False is this method's only signal that the request failed to decode or that the
                // listener raised a protocol error.
                return false;
            }
        }
    }

    /**
     * Arguments of serviceAdded: device is field 1, a Device struct, service is field 2, a
     * Description struct and explorerId is field 3, a string. A null object field is not written and
     * arrives as null.
     */
    public static final class serviceAdded_args implements Serializable {

        /**
         * Public and mutable; filled either by the constructor on the sending side or by read on
         * the receiving side.
         */
        public Device device;
        public Description service;
        public String explorerId;

        public serviceAdded_args() {
        }

        public serviceAdded_args(
                final Device device,
                final Description service,
                final String explorerId) {
            this.device = device;
            this.service = service;
            this.explorerId = explorerId;
        }

        /**
         * Reads fields in whatever order they arrive, until STOP. A field with a known id but the
         * wrong wire type is skipped, so the member keeps its prior value, which is null on a
         * fresh instance. For example, explorerId sent as an I32 under id 3 is skipped and
         * explorerId stays null.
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
                    case 1: // DEVICE
                        if (field.type == TType.STRUCT) {
                            // A new Device is created for each occurrence, so if id 1 arrived
                            // twice the second would replace the first.
                            this.device = new Device();
                            this.device.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // SERVICE
                        if (field.type == TType.STRUCT) {
                            this.service = new Description();
                            this.service.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // EXPLORER_ID
                        if (field.type == TType.STRING) {
                            this.explorerId = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    // Unknown ids are skipped by their type, which keeps the reader correctly
                    // positioned when the peer sends extra fields.
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // Called after every field, whether decoded or skipped, to close it before the
                // next readFieldBegin.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes the present fields in id order 1, 2, 3 and always ends with STOP, which is what
         * the read loop stops on.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("serviceAdded_args");
            oprot.writeStructBegin(struct);
            // The field header is built even for a null member but is written only when the member
            // is set.
            final TField device_field = new TField("device", TType.STRUCT, (short)1);
            if (this.device != null) {
                oprot.writeFieldBegin(device_field);
                this.device.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField service_field = new TField("service", TType.STRUCT, (short)2);
            if (this.service != null) {
                oprot.writeFieldBegin(service_field);
                this.service.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField explorerId_field = new TField("explorerId", TType.STRING, (short)3);
            if (this.explorerId != null) {
                oprot.writeFieldBegin(explorerId_field);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            // Without this STOP the peer's read loop would run on into whatever follows the
            // struct.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of serviceAdded. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class serviceAdded_result implements Serializable {

        public serviceAdded_result() {
        }

        /**
         * Every field is skipped, whatever its id or type, so a reply that carries fields still
         * leaves the stream at the end of the struct.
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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * The struct name goes only to writeStructBegin; the body written is just the STOP marker.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("serviceAdded_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of serviceRemoved: device is field 1, a Device struct, service is field 2, a
     * Description struct and explorerId is field 3, a string. A null object field is not written and
     * arrives as null.
     */
    public static final class serviceRemoved_args implements Serializable {

        /**
         * Same members and meaning as serviceAdded_args.
         */
        public Device device;
        public Description service;
        public String explorerId;

        public serviceRemoved_args() {
        }

        public serviceRemoved_args(
                final Device device,
                final Description service,
                final String explorerId) {
            this.device = device;
            this.service = service;
            this.explorerId = explorerId;
        }

        /**
         * Same decoding rules as serviceAdded_args.read: ids 1, 2 and 3 with types STRUCT, STRUCT
         * and STRING; anything else is skipped.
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
                    case 1: // DEVICE
                        if (field.type == TType.STRUCT) {
                            this.device = new Device();
                            this.device.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // SERVICE
                        if (field.type == TType.STRUCT) {
                            this.service = new Description();
                            this.service.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // EXPLORER_ID
                        if (field.type == TType.STRING) {
                            this.explorerId = iprot.readString();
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
         * Mirrors serviceAdded_args.write. The ids here must match the cases in read above, or the
         * peer would skip the fields and see nulls.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("serviceRemoved_args");
            oprot.writeStructBegin(struct);
            final TField device_field = new TField("device", TType.STRUCT, (short)1);
            if (this.device != null) {
                oprot.writeFieldBegin(device_field);
                this.device.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField service_field = new TField("service", TType.STRUCT, (short)2);
            if (this.service != null) {
                oprot.writeFieldBegin(service_field);
                this.service.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField explorerId_field = new TField("explorerId", TType.STRING, (short)3);
            if (this.explorerId != null) {
                oprot.writeFieldBegin(explorerId_field);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of serviceRemoved. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class serviceRemoved_result implements Serializable {

        public serviceRemoved_result() {
        }

        /**
         * Skips every field it meets, as the other result readers do.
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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Emits an empty struct, which the client reads back with read above.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("serviceRemoved_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of discoveryComplete: explorerId is field 1, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class discoveryComplete_args implements Serializable {

        /**
         * The only argument. Its id is 1 here, while the same value has id 3 in the structs that
         * also carry a device, because ids are scoped to each struct.
         */
        public String explorerId;

        public discoveryComplete_args() {
        }

        public discoveryComplete_args(
                final String explorerId) {
            this.explorerId = explorerId;
        }

        /**
         * Decodes only id 1 as a string; a STRING under any other id is skipped.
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
                    case 1: // EXPLORER_ID
                        if (field.type == TType.STRING) {
                            this.explorerId = iprot.readString();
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
         * When explorerId is null the struct holds only STOP, and the listener receives null.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("discoveryComplete_args");
            oprot.writeStructBegin(struct);
            final TField explorerId_field = new TField("explorerId", TType.STRING, (short)1);
            if (this.explorerId != null) {
                oprot.writeFieldBegin(explorerId_field);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of discoveryComplete. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class discoveryComplete_result implements Serializable {

        public discoveryComplete_result() {
        }

        /**
         * Same skip-everything reading as the other result structs.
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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * The body is only the STOP marker.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("discoveryComplete_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of searchComplete: explorerId is field 1, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class searchComplete_args implements Serializable {

        /**
         * Same single member and id as discoveryComplete_args; the two structs differ only in
         * their struct name.
         */
        public String explorerId;

        public searchComplete_args() {
        }

        public searchComplete_args(
                final String explorerId) {
            this.explorerId = explorerId;
        }

        /**
         * Decodes id 1 as a string and skips anything else.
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
                    case 1: // EXPLORER_ID
                        if (field.type == TType.STRING) {
                            this.explorerId = iprot.readString();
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
         * Like discoveryComplete_args.write: a null explorerId leaves the struct empty apart from
         * STOP.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("searchComplete_args");
            oprot.writeStructBegin(struct);
            final TField explorerId_field = new TField("explorerId", TType.STRING, (short)1);
            if (this.explorerId != null) {
                oprot.writeFieldBegin(explorerId_field);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of searchComplete. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class searchComplete_result implements Serializable {

        public searchComplete_result() {
        }

        /**
         * Skips every field up to STOP.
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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Empty reply body: just the STOP marker.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("searchComplete_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

}
