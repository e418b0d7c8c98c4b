/*
 * Carries one two-way call, onStatusChanged, over Thrift. On the sending side, Client writes a
 * CALL message holding an onStatusChanged_args struct, flushes it, then blocks reading the reply
 * and checks its sequence id. On the receiving side, Processor reads the same args, invokes the
 * Iface handler and answers with an empty onStatusChanged_result as a REPLY carrying the request's
 * sequence id. Both sides must use the same field ids and types for the args, because each side
 * skips fields it cannot match. A reply is matched only against the latest id, since seqid_ is a
 * single counter per client.
 */
package com.amazon.whisperlink.service.fling.media;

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
 * Callback service a player calls to report status changes to a controller. A client stub, a
 * server-side dispatcher and the argument and result structs of its one call.
 */
public class SimplePlayerStatusCb {

    /**
     * Implemented by the controller side.
     */
    public interface Iface {

        /**
         * deviceUuid names the player's device; positionMs is the playback position then.
         * Two-way, so a player sending several changes in a row delivers them in order.
         */
        public void onStatusChanged(String deviceUuid, SimplePlayerStatus status, long positionMs) throws TException;

    }

    public static class Client extends TServiceClient implements Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            @Override
            public Client getClient(final TProtocol prot) {
                // A single protocol serves both directions.
                return new Client(prot, prot);
            }
            @Override
            public Client getClient(final TProtocol iprot, final TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * iprot_, oprot_ and seqid_ are TServiceClient's; seqid_ is incremented before each
         * request, so the first call carries 1.
         */
        public Client(final TProtocol iprot, final TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public void onStatusChanged(final String deviceUuid, final SimplePlayerStatus status, final long positionMs) throws TException {
            // The pre-increment both advances the counter and stamps this request, so the check
            // after the reply compares against the id just sent.
            oprot_.writeMessageBegin(new TMessage("onStatusChanged", TMessageType.CALL, ++seqid_));
            final onStatusChanged_args args = new onStatusChanged_args(deviceUuid, status, positionMs);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // The flush must come before reading: otherwise the request could stay buffered in the
            // transport while readMessageBegin waits for a reply.
            oprot_.getTransport().flush();

            final TMessage __tmp_msg = iprot_.readMessageBegin();
            // A failure on the receiving side arrives as an EXCEPTION message whose body is a
            // TApplicationException; it is read and the message end is consumed, so the input
            // stays aligned before it is rethrown.
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // For example, a request sent with seqid 3 that gets a reply tagged 2 throws
            // BAD_SEQUENCE_ID, and the reply body is left unread.
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "onStatusChanged failed: out of sequence response");
            }
            // The result struct has no fields, so reading it only consumes the reply body;
            // reaching the return without an exception is what signals success.
            final onStatusChanged_result result = new onStatusChanged_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

    }

    /**
     * Server-side dispatcher: reads one request, calls the handler and writes its reply.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        /**
         * Set once by the constructor and used for every request this processor handles.
         */
        private Iface iface_;

        @Override
        public boolean process(final TProtocol iprot, final TProtocol oprot) throws TException
        {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the message header passes it as msg. Returns false only
         * after catching a TProtocolException. Any other exception from iface_ propagates with no
         * reply written.
         */
        public boolean process(final TProtocol iprot, final TProtocol oprot, TMessage msg) throws TException
        {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // The id is kept before dispatch so that the reply, or the error reply in the catch,
            // echoes the request's id, which Client compares with its own counter.
            final int seqid = msg.seqid;
            try {
                if (msg.name.equals("onStatusChanged")) {
                    final onStatusChanged_args args = new onStatusChanged_args();
                    // Arguments are read and the message end is consumed before the handler runs,
                    // so a malformed body raises TProtocolException and reaches the catch without
                    // the handler being called.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final onStatusChanged_result result = new onStatusChanged_result();
                    iface_.onStatusChanged(args.deviceUuid, args.status, args.positionMs);
                    // The reply is written only after the handler returns, so the sending Client
                    // stays blocked until this flush.
                    oprot.writeMessageBegin(new TMessage("onStatusChanged", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The arguments of an unknown method are skipped so the input stays aligned; the
                    // client gets an UNKNOWN_METHOD exception.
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
                // The request is closed with readMessageEnd, and then a PROTOCOL_ERROR reply
                // tagged with the original seqid is sent; the false return tells the caller this
                // exchange failed.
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
     * Arguments of onStatusChanged: deviceUuid is field 1, status is field 2, positionMs is field
     * 3. A null object field is not written.
     */
    public static final class onStatusChanged_args implements Serializable  {

        public String deviceUuid;
        public SimplePlayerStatus status;
        /**
         * positionMs is a primitive and cannot be null, so whether it holds a value is tracked
         * separately in __isset_vector.
         */
        public long positionMs;
        private static final int __POSITIONMS_ISSET_ID = 0;
        /**
         * Slot 0 is true once positionMs is assigned, either by the three-argument constructor or
         * by read; the no-argument constructor leaves it false.
         */
        private boolean[] __isset_vector = new boolean[1];

        public onStatusChanged_args() {
        }

        public onStatusChanged_args(
                final String deviceUuid,
                final SimplePlayerStatus status,
                final long positionMs) {
            this.deviceUuid = deviceUuid;
            this.status = status;
            this.positionMs = positionMs;
            // This is marked even when positionMs is 0, so write always sends field 3 for args
            // built with this constructor.
            this.__isset_vector[__POSITIONMS_ISSET_ID] = true;
        }

        /**
         * Fields are read until STOP, in any order. Unknown ids, and known ids with the wrong wire
         * type, are skipped, leaving the field as it was; for example, a positionMs sent as I32
         * leaves positionMs at 0 and unmarked.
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
                    case 1: // DEVICEUUID
                        if (field.type == TType.STRING) {
                            this.deviceUuid = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // STATUS
                        if (field.type == TType.STRUCT) {
                            // A new status object is created for each read, so reading into reused
                            // args replaces an earlier status instead of merging into it.
                            this.status = new SimplePlayerStatus();
                            this.status.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // POSITIONMS
                        if (field.type == TType.I64) {
                            this.positionMs = iprot.readI64();
                            this.__isset_vector[__POSITIONMS_ISSET_ID] = true;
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
         * Fields go out in id order 1, 2, 3. A null deviceUuid or status, or an unmarked
         * positionMs, is left out, and the reader then keeps its default of null or 0.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("onStatusChanged_args");
            oprot.writeStructBegin(struct);
            final TField deviceUuid_field = new TField("deviceUuid", TType.STRING, (short)1);
            if (this.deviceUuid != null) {
                oprot.writeFieldBegin(deviceUuid_field);
                oprot.writeString(this.deviceUuid);
                oprot.writeFieldEnd();
            }
            final TField status_field = new TField("status", TType.STRUCT, (short)2);
            if (this.status != null) {
                oprot.writeFieldBegin(status_field);
                this.status.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField positionMs_field = new TField("positionMs", TType.I64, (short)3);
            if (this.__isset_vector[__POSITIONMS_ISSET_ID]) {
                oprot.writeFieldBegin(positionMs_field);
                oprot.writeI64(this.positionMs);
                oprot.writeFieldEnd();
            }
            // The STOP marker ends the field list; the reading loop exits on it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of onStatusChanged: no fields.
     */
    public static final class onStatusChanged_result implements Serializable  {

        public onStatusChanged_result() {
        }

        /**
         * Every field is skipped, so a reply whose result carries fields is still consumed
         * completely and the input stays aligned.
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
         * Only the STOP marker is written, so the reply body is an empty struct.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("onStatusChanged_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
