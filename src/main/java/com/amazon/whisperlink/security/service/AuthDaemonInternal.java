/*
 * Defines a Thrift RPC binding for four lookups, each taking one device uuid string and returning
 * one string. On the calling side, Client writes a CALL message with a fresh sequence id and the
 * matching _args struct, flushes, then reads and checks the reply and unpacks the _result struct.
 * On the serving side, Processor reads a message header, picks the handler method by the message
 * name, decodes the same _args struct, calls its Iface, and writes a REPLY with the request's
 * sequence id. Each _args struct carries the uuid in field 1, and each _result struct carries the
 * returned string in field 0. Every reader skips fields whose id or type it does not expect. Every
 * writer leaves out null fields.
 */
package com.amazon.whisperlink.security.service;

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
 * Wire contract for the local authentication daemon, which knows the serial numbers, types and
 * key data of devices by uuid. A client stub, a server-side dispatcher, and an argument and
 * result struct per method.
 */
public class AuthDaemonInternal {

    /**
     * Every method takes a device uuid as field 1 and returns a string as field 0 of its result.
     */
    public interface Iface {

        /**
         * Returns the serial number known for the device, without refreshing it first.
         */
        public String getDeviceSerialNumberWithoutForceUpdateFor(String deviceUuid) throws TException;

        /**
         * Returns the key data (certificate) for the device; empty when there is none.
         */
        public String getKeyDataFor(String deviceUuid) throws TException;

        /**
         * Returns the serial number of the device.
         */
        public String getDeviceSerialNumberFor(String deviceUuid) throws TException;

        /**
         * Returns the device type of the device.
         */
        public String getDeviceTypeFor(String deviceUuid) throws TException;

    }

    /**
     * Blocking stub: each call writes one request, flushes, then reads one reply from iprot_.
     * Calls must not overlap on one instance, because each treats the next message on iprot_ as
     * its own reply. The protocols and the sequence id live in TServiceClient.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Lets generic code that works through TServiceClientFactory build a Client from protocols
         * without calling the constructor directly.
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
             * Use this form when replies are read through a different protocol object than the one
             * requests are written to.
             */
            @Override
            public Client getClient(final TProtocol iprot, final TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * TServiceClient keeps iprot as iprot_ and oprot as oprot_, and every call reads and
         * writes through those two. Neither argument is checked here, so a null protocol fails
         * only at the first call.
         */
        public Client(final TProtocol iprot, final TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public String getDeviceSerialNumberWithoutForceUpdateFor(final String deviceUuid) throws TException {
            // The pre-increment gives this call its own id, and the same value of seqid_ is
            // compared with the reply header below. Because seqid_ starts at zero in a fresh
            // TServiceClient, the first call on a new client sends 1, the next sends 2, and so on.
            oprot_.writeMessageBegin(new TMessage("getDeviceSerialNumberWithoutForceUpdateFor", TMessageType.CALL, ++seqid_));
            // A null deviceUuid is allowed here. The args writer then sends a struct holding only
            // the stop marker, and the server sees deviceUuid as null.
            final getDeviceSerialNumberWithoutForceUpdateFor_args args = new getDeviceSerialNumberWithoutForceUpdateFor_args(deviceUuid);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // The request may sit in a buffered transport until it is flushed. Without the flush,
            // the read below could wait forever for a reply to a request that was never sent.
            oprot_.getTransport().flush();

            // An EXCEPTION reply is checked before the sequence id, so a server-side error is
            // thrown even when its id does not match.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // A reply whose id differs from the id just sent is rejected, so results are never
            // matched to the wrong call. For example, if seqid_ is 5 and the header carries 4,
            // this throws BAD_SEQUENCE_ID before any result field is read.
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceSerialNumberWithoutForceUpdateFor failed: out of sequence response");
            }
            final getDeviceSerialNumberWithoutForceUpdateFor_result result = new getDeviceSerialNumberWithoutForceUpdateFor_result();
            // Fills success only if field 0 arrives with type STRING. A field 0 of any other type
            // is skipped and success stays null, which then leads to MISSING_RESULT below.
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A null return from the handler leaves success off the wire, so it arrives
            // here as MISSING_RESULT.
            if (result.success != null) {
                return result.success;
            }
            // Reached when the reply decoded cleanly but had no usable field 0.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceSerialNumberWithoutForceUpdateFor failed: unknown result");
        }

        @Override
        public String getKeyDataFor(final String deviceUuid) throws TException {
            // The message name written here must match, character for character, the name
            // Processor compares against. A mismatch makes the server answer with UNKNOWN_METHOD.
            oprot_.writeMessageBegin(new TMessage("getKeyDataFor", TMessageType.CALL, ++seqid_));
            final getKeyDataFor_args args = new getKeyDataFor_args(deviceUuid);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // The steps match the other three calls: write the header, the args, the end marker,
            // then flush. Reading the reply must not begin until the flush is done.
            oprot_.getTransport().flush();

            final TMessage __tmp_msg = iprot_.readMessageBegin();
            // As in the other calls, an EXCEPTION reply is decoded as TApplicationException and
            // rethrown, and its end marker is consumed first.
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getKeyDataFor failed: out of sequence response");
            }
            final getKeyDataFor_result result = new getKeyDataFor_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // An empty string counts as a valid result and is returned. Only a missing field 0
            // raises MISSING_RESULT.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getKeyDataFor failed: unknown result");
        }

        @Override
        public String getDeviceSerialNumberFor(final String deviceUuid) throws TException {
            // The call follows the same request and reply steps as
            // getDeviceSerialNumberWithoutForceUpdateFor; only the message name and the structs
            // differ.
            oprot_.writeMessageBegin(new TMessage("getDeviceSerialNumberFor", TMessageType.CALL, ++seqid_));
            final getDeviceSerialNumberFor_args args = new getDeviceSerialNumberFor_args(deviceUuid);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // Each stub method checks the reply id against seqid_ as it stands after its own
            // increment. Two threads sharing this client could advance seqid_ between one call's
            // write and its read.
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceSerialNumberFor failed: out of sequence response");
            }
            final getDeviceSerialNumberFor_result result = new getDeviceSerialNumberFor_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceSerialNumberFor failed: unknown result");
        }

        @Override
        public String getDeviceTypeFor(final String deviceUuid) throws TException {
            // The message name written here must match the string Processor dispatches on.
            oprot_.writeMessageBegin(new TMessage("getDeviceTypeFor", TMessageType.CALL, ++seqid_));
            final getDeviceTypeFor_args args = new getDeviceTypeFor_args(deviceUuid);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceTypeFor failed: out of sequence response");
            }
            // A fresh result object is used for each call, so no value from an earlier reply can
            // leak into this one.
            final getDeviceTypeFor_result result = new getDeviceTypeFor_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceTypeFor failed: unknown result");
        }

    }

    /**
     * Serves requests for any Iface implementation. Each process call handles exactly one message:
     * it reads the request, dispatches by method name, and writes one reply or one exception
     * message.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        /**
         * The handler that receives every decoded call. It is set once by the constructor and used
         * on every request.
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
            // The header is read here only when the caller has not already consumed it. Reading it
            // a second time would treat the first bytes of the argument struct as a message
            // header.
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // The id is copied before the try block so the catch block can still answer under the
            // request's id. Every reply echoes this value, which lets the client's sequence check
            // succeed.
            final int seqid = msg.seqid;
            try {
                // Method names are compared exactly and case-sensitively against the four names
                // the stub writes. Any other name falls through to the UNKNOWN_METHOD branch.
                if (msg.name.equals("getDeviceSerialNumberWithoutForceUpdateFor")) {
                    final getDeviceSerialNumberWithoutForceUpdateFor_args args = new getDeviceSerialNumberWithoutForceUpdateFor_args();
                    args.read(iprot);
                    // The request is read to its end before the handler runs, so the input stream
                    // sits at the next message boundary whatever the handler does.
                    iprot.readMessageEnd();
                    final getDeviceSerialNumberWithoutForceUpdateFor_result result = new getDeviceSerialNumberWithoutForceUpdateFor_result();
                    // The handler gets deviceUuid as decoded, which is null if the client left
                    // field 1 out or sent it with a non-string type.
                    result.success = iface_.getDeviceSerialNumberWithoutForceUpdateFor(args.deviceUuid);
                    // The reply header repeats the method name, uses the REPLY type, and carries
                    // the request's sequence id.
                    oprot.writeMessageBegin(new TMessage("getDeviceSerialNumberWithoutForceUpdateFor", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushing here pushes the reply to the client before process returns, rather
                    // than leaving it in a buffer while the server waits for the next request.
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getKeyDataFor")) {
                    final getKeyDataFor_args args = new getKeyDataFor_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getKeyDataFor_result result = new getKeyDataFor_result();
                    // Whatever the handler returns, including an empty string, goes out unchanged
                    // as field 0.
                    result.success = iface_.getKeyDataFor(args.deviceUuid);
                    oprot.writeMessageBegin(new TMessage("getKeyDataFor", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDeviceSerialNumberFor")) {
                    final getDeviceSerialNumberFor_args args = new getDeviceSerialNumberFor_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDeviceSerialNumberFor_result result = new getDeviceSerialNumberFor_result();
                    // Same decode, call and reply steps as the branches above, with the
                    // getDeviceSerialNumberFor structs.
                    result.success = iface_.getDeviceSerialNumberFor(args.deviceUuid);
                    oprot.writeMessageBegin(new TMessage("getDeviceSerialNumberFor", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDeviceTypeFor")) {
                    final getDeviceTypeFor_args args = new getDeviceTypeFor_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDeviceTypeFor_result result = new getDeviceTypeFor_result();
                    // Same decode, call and reply steps, with the getDeviceTypeFor structs.
                    result.success = iface_.getDeviceTypeFor(args.deviceUuid);
                    oprot.writeMessageBegin(new TMessage("getDeviceTypeFor", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // For an unknown method the argument struct is skipped, so the input stays
                    // aligned for the next message. The client gets an UNKNOWN_METHOD exception.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    final TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    // The exception message echoes the unknown name and the request id, so the
                    // client's stub reads it as a failure of the call it made.
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // True covers both a handled call and an unknown method answered with an
                // exception. In both cases the request was fully consumed.
                return true;
            } catch (TProtocolException e) {
                // The request is answered with a PROTOCOL_ERROR exception under the same seqid.
                iprot.readMessageEnd();
                // The text of the protocol error is passed on to the client as the exception
                // message.
                final TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // False tells the caller that this request could not be decoded, even though an
                // exception reply has already been sent.
                return false;
            }
        }
    }

    /**
     * Arguments of getDeviceSerialNumberWithoutForceUpdateFor: deviceUuid is field 1, a string. A
     * null object field is not written and arrives as null.
     */
    public static final class getDeviceSerialNumberWithoutForceUpdateFor_args implements Serializable {

        /**
         * The uuid of the device being asked about. It stays null until read finds field 1 with
         * type STRING.
         */
        public String deviceUuid;

        public getDeviceSerialNumberWithoutForceUpdateFor_args() {
        }

        /**
         * Used by Client to build the request from the caller's uuid.
         */
        public getDeviceSerialNumberWithoutForceUpdateFor_args(
                final String deviceUuid) {
            this.deviceUuid = deviceUuid;
        }

        public void read(final TProtocol iprot) throws TException {
            iprot.readStructBegin();
            // Fields are read until the STOP marker, in whatever order they arrive. If field 1
            // appears twice, the later value overwrites the earlier one.
            while (true)
            {
                final TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    break;
                }
                switch (field.id)
                {
                    case 1: // DEVICE_UUID
                        if (field.type == TType.STRING) {
                            this.deviceUuid = iprot.readString();
                        } else {
                            // Field 1 with the wrong type is skipped so the stream stays aligned,
                            // and deviceUuid keeps its previous value.
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    default:
                        // Fields with unknown ids are skipped rather than rejected, so extra
                        // fields from a sender with a wider struct still decode.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getDeviceSerialNumberWithoutForceUpdateFor_args");
            oprot.writeStructBegin(struct);
            final TField deviceUuid_field = new TField("deviceUuid", TType.STRING, (short)1);
            // A null uuid is left off the wire instead of being written as an empty string, so a
            // reader can tell a missing uuid from an empty one.
            if (this.deviceUuid != null) {
                oprot.writeFieldBegin(deviceUuid_field);
                oprot.writeString(this.deviceUuid);
                oprot.writeFieldEnd();
            }
            // The STOP marker ends the struct. The read loop depends on it to terminate.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDeviceSerialNumberWithoutForceUpdateFor: success is field 0, a string.
     */
    public static final class getDeviceSerialNumberWithoutForceUpdateFor_result implements Serializable {

        /**
         * The handler's answer. It stays null on the client when field 0 was absent or had the
         * wrong type.
         */
        public String success;

        public getDeviceSerialNumberWithoutForceUpdateFor_result() {
        }

        /**
         * Lets a server-side caller build a result with the answer already set.
         */
        public getDeviceSerialNumberWithoutForceUpdateFor_result(
                final String success) {
            this.success = success;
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
                    // Field id 0 is reserved for the return value, separate from the argument ids
                    // that start at 1.
                    case 0: // SUCCESS
                        if (field.type == TType.STRING) {
                            this.success = iprot.readString();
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
            final TStruct struct = new TStruct("getDeviceSerialNumberWithoutForceUpdateFor_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRING, (short)0);
            // A null success writes an empty struct. The client reports that as a missing result,
            // not as an empty string.
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                oprot.writeString(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getKeyDataFor: deviceUuid is field 1, a string. A null object field is not written
     * and arrives as null.
     */
    public static final class getKeyDataFor_args implements Serializable {

        /**
         * The uuid for a key data request. It is null when the sender omitted it.
         */
        public String deviceUuid;

        public getKeyDataFor_args() {
        }

        public getKeyDataFor_args(
                final String deviceUuid) {
            this.deviceUuid = deviceUuid;
        }

        /**
         * Uses the same field loop as the other args readers: field 1 as a string is kept, and
         * anything else is skipped up to STOP.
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
                    case 1: // DEVICE_UUID
                        if (field.type == TType.STRING) {
                            this.deviceUuid = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    default:
                        // Skipping unknown ids consumes their whole value, including nested
                        // structs or lists, so the next readFieldBegin starts at a field header.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getKeyDataFor_args");
            oprot.writeStructBegin(struct);
            final TField deviceUuid_field = new TField("deviceUuid", TType.STRING, (short)1);
            // The null check decides between writing field 1 and writing an empty struct.
            if (this.deviceUuid != null) {
                oprot.writeFieldBegin(deviceUuid_field);
                oprot.writeString(this.deviceUuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getKeyDataFor: success is field 0, a string.
     */
    public static final class getKeyDataFor_result implements Serializable {

        /**
         * The key data string returned by the handler, carried in field 0 of the reply.
         */
        public String success;

        public getKeyDataFor_result() {
        }

        public getKeyDataFor_result(
                final String success) {
            this.success = success;
        }

        /**
         * Decodes the reply body after Client has checked the message type and id. Only field 0
         * with type STRING sets success.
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
                    case 0: // SUCCESS
                        if (field.type == TType.STRING) {
                            this.success = iprot.readString();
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
            final TStruct struct = new TStruct("getKeyDataFor_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRING, (short)0);
            // Only a non-null success produces field 0. Otherwise the reply holds just the STOP
            // marker.
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                oprot.writeString(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDeviceSerialNumberFor: deviceUuid is field 1, a string. A null object field is
     * not written and arrives as null.
     */
    public static final class getDeviceSerialNumberFor_args implements Serializable {

        /**
         * The uuid argument for getDeviceSerialNumberFor, carried in field 1 like every other args
         * struct here.
         */
        public String deviceUuid;

        public getDeviceSerialNumberFor_args() {
        }

        public getDeviceSerialNumberFor_args(
                final String deviceUuid) {
            this.deviceUuid = deviceUuid;
        }

        /**
         * Reads until STOP. A string field 1 sets deviceUuid, and every other field is skipped
         * whatever its type.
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
                    case 1: // DEVICE_UUID
                        if (field.type == TType.STRING) {
                            this.deviceUuid = iprot.readString();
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
            final TStruct struct = new TStruct("getDeviceSerialNumberFor_args");
            oprot.writeStructBegin(struct);
            final TField deviceUuid_field = new TField("deviceUuid", TType.STRING, (short)1);
            // A null uuid produces a struct with only the STOP marker.
            if (this.deviceUuid != null) {
                oprot.writeFieldBegin(deviceUuid_field);
                oprot.writeString(this.deviceUuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDeviceSerialNumberFor: success is field 0, a string.
     */
    public static final class getDeviceSerialNumberFor_result implements Serializable {

        /**
         * The serial number answer. It is null on the client when the reply did not contain it.
         */
        public String success;

        public getDeviceSerialNumberFor_result() {
        }

        public getDeviceSerialNumberFor_result(
                final String success) {
            this.success = success;
        }

        /**
         * A reply field 0 with a non-string type is skipped, leaving success null.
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
                    case 0: // SUCCESS
                        if (field.type == TType.STRING) {
                            this.success = iprot.readString();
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
            final TStruct struct = new TStruct("getDeviceSerialNumberFor_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRING, (short)0);
            // When success is null, field 0 is left out and the client raises MISSING_RESULT.
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                oprot.writeString(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDeviceTypeFor: deviceUuid is field 1, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class getDeviceTypeFor_args implements Serializable {

        /**
         * The uuid argument for getDeviceTypeFor. It is null when the sender left it out.
         */
        public String deviceUuid;

        public getDeviceTypeFor_args() {
        }

        public getDeviceTypeFor_args(
                final String deviceUuid) {
            this.deviceUuid = deviceUuid;
        }

        /**
         * Same field loop as the other args readers, keyed on field 1.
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
                    case 1: // DEVICE_UUID
                        if (field.type == TType.STRING) {
                            this.deviceUuid = iprot.readString();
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
            final TStruct struct = new TStruct("getDeviceTypeFor_args");
            oprot.writeStructBegin(struct);
            final TField deviceUuid_field = new TField("deviceUuid", TType.STRING, (short)1);
            // A null uuid is left out instead of being sent as an empty value.
            if (this.deviceUuid != null) {
                oprot.writeFieldBegin(deviceUuid_field);
                oprot.writeString(this.deviceUuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDeviceTypeFor: success is field 0, a string.
     */
    public static final class getDeviceTypeFor_result implements Serializable {

        /**
         * The device type answer. It is null when field 0 was missing or had the wrong type.
         */
        public String success;

        public getDeviceTypeFor_result() {
        }

        public getDeviceTypeFor_result(
                final String success) {
            this.success = success;
        }

        /**
         * Same field loop as the other result readers, keyed on field 0.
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
                    case 0: // SUCCESS
                        if (field.type == TType.STRING) {
                            this.success = iprot.readString();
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
            final TStruct struct = new TStruct("getDeviceTypeFor_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRING, (short)0);
            // A null success is left off the wire, and the client reports that as MISSING_RESULT.
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                oprot.writeString(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

}
