/*
 * Lets one process drive a media player in another over Thrift: Client turns each Iface call into
 * a CALL message and blocks for the REPLY, while Processor reads that message, runs the matching
 * method on a local handler and writes the REPLY back. Each method has an _args struct for its
 * parameters and a _result struct for its outcome, and both ends must agree on their field ids and
 * types. A result carries success, ex or, for void methods, neither. Errors outside the declared
 * exception travel as EXCEPTION messages holding a TApplicationException, and sequence ids pair
 * each reply with its request.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import com.amazon.whisperlink.service.DeviceCallback;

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
 * Wire contract of the remote media player service: a client stub, a server-side dispatcher, and
 * an argument and result struct per method. In each result, success is field 0 and the declared
 * SimplePlayerException is field 1; argument fields are numbered from 1 in parameter order.
 */
public class SimplePlayer {

    /**
     * Implemented by the receiver. Every call is two-way: it returns once the reply has been read.
     */
    public interface Iface {

        /**
         * The value travels as a DOUBLE in field 0 of getVolume_result.
         */
        public double getVolume() throws SimplePlayerException, TException;

        /**
         * volume is sent as field 1 of setVolume_args; nothing in this class checks its range on
         * either end.
         */
        public void setVolume(double volume) throws SimplePlayerException, TException;

        /**
         * The answer is a BOOL marked present by a flag, so a false answer is told apart from no
         * answer.
         */
        public boolean isMute() throws SimplePlayerException, TException;

        public void setMute(boolean mute) throws SimplePlayerException, TException;

        /**
         * Current playback position in milliseconds.
         */
        public long getPosition() throws SimplePlayerException, TException;

        /**
         * Duration of the media in milliseconds.
         */
        public long getDuration() throws SimplePlayerException, TException;

        /**
         * An object result with no presence flag: a handler that returns null makes the client
         * throw MISSING_RESULT.
         */
        public SimplePlayerStatus getStatus() throws SimplePlayerException, TException;

        /**
         * A null mimeType is not sent at all and reaches the handler as null.
         */
        public boolean isMimeTypeSupported(String mimeType) throws SimplePlayerException, TException;

        public void pause() throws SimplePlayerException, TException;

        public void play() throws SimplePlayerException, TException;

        public void stop() throws SimplePlayerException, TException;

        /**
         * mode goes on the wire as an I32 taken from its getValue(), positionMilliseconds as an
         * I64.
         */
        public void seek(SimplePlayerSeekMode mode, long positionMilliseconds) throws SimplePlayerException, TException;

        /**
         * deviceInfo is a JSON string describing the calling device, for metrics.
         */
        public void setMediaSource(String source, String metadataJson, boolean autoplay, boolean playInBackground, String deviceInfo) throws SimplePlayerException, TException;

        /**
         * styleJson is passed through as a plain string; nothing here parses it.
         */
        public void setPlayerStyle(String styleJson) throws SimplePlayerException, TException;

        /**
         * Registers cb to receive SimplePlayerStatusCb.onStatusChanged calls.
         */
        public void addStatusCallback(DeviceCallback cb) throws SimplePlayerException, TException;

        /**
         * cb travels as a struct, the same way as for addStatusCallback.
         */
        public void removeStatusCallback(DeviceCallback cb) throws SimplePlayerException, TException;

        /**
         * freqMs is sent as an I64; what it controls is up to the handler.
         */
        public void setPositionUpdateInterval(long freqMs) throws SimplePlayerException, TException;

        /**
         * command is an opaque string handed to the handler unchanged.
         */
        public void sendCommand(String command) throws SimplePlayerException, TException;

        /**
         * As with getStatus, a null return reaches the client as MISSING_RESULT.
         */
        public SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException, TException;

    }

    /**
     * Blocking stub: each call writes one request, flushes, then reads one reply from iprot_.
     * Calls must not overlap on one instance, because each treats the next message on iprot_ as
     * its own reply.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Lets generic Thrift code build a Client from protocols without naming this class.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            @Override
            public Client getClient(final TProtocol prot) {
                // A single protocol serves both directions.
                return new Client(prot, prot);
            }
            /**
             * Separate protocols for reading replies and for writing requests.
             */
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
        public double getVolume() throws SimplePlayerException, TException {
            // ++seqid_ runs as the header is built, so the id sent here is the one the reply
            // header is checked against below.
            oprot_.writeMessageBegin(new TMessage("getVolume", TMessageType.CALL, ++seqid_));
            final getVolume_args args = new getVolume_args();
            // getVolume_args has no fields, so the request body is an empty struct.
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // Buffered or framed transports may hold the bytes until flush, and the blocking read
            // below would then wait for a reply to a request that was never sent.
            oprot_.getTransport().flush();

            // Blocks until the next message header arrives on the input protocol.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            // An EXCEPTION message carries a TApplicationException in place of a result, such as
            // the UNKNOWN_METHOD or PROTOCOL_ERROR that Processor writes; readMessageEnd finishes
            // the message before the throw.
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // Example: the third call on this Client sends seqid 3; a reply marked 2 fails here
            // with BAD_SEQUENCE_ID and its body is left unread.
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getVolume failed: out of sequence response");
            }
            final getVolume_result result = new getVolume_result();
            // result.read fills success and its flag, or ex, from whichever field ids the server
            // wrote.
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The flag, not the value, decides: a volume of 0.0 from the handler is still flagged
            // and returned rather than treated as missing. The private flag array is reachable
            // here because both classes are nested in SimplePlayer.
            if (result.__isset_vector[0]) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            // Neither field arrived, for example when the server sent an empty result struct, so
            // there is nothing to return.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getVolume failed: unknown result");
        }

        @Override
        public void setVolume(final double volume) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("setVolume", TMessageType.CALL, ++seqid_));
            // The one-argument constructor sets the volume flag, so the value is written even when
            // it is 0.0.
            final setVolume_args args = new setVolume_args(volume);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setVolume failed: out of sequence response");
            }
            final setVolume_result result = new setVolume_result();
            result.read(iprot_);
            // The reply is consumed to its end before the outcome is decided, so the next call
            // starts on a message boundary.
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            // An empty result struct is the normal success reply for a void method.
            return;
        }

        @Override
        public boolean isMute() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("isMute", TMessageType.CALL, ++seqid_));
            // No parameters, so the request body is just STOP.
            final isMute_args args = new isMute_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "isMute failed: out of sequence response");
            }
            final isMute_result result = new isMute_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A false answer still sets the flag when read, so it is returned here.
            if (result.__isset_vector[0]) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            // Reached only if the reply held neither a BOOL field 0 nor field 1; a field 0 of
            // another type is skipped by result.read and lands here too.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "isMute failed: unknown result");
        }

        @Override
        public void setMute(final boolean mute) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("setMute", TMessageType.CALL, ++seqid_));
            // mute is flagged by the constructor, so false is sent explicitly rather than left
            // out.
            final setMute_args args = new setMute_args(mute);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setMute failed: out of sequence response");
            }
            final setMute_result result = new setMute_result();
            result.read(iprot_);
            // Closing the message before checking ex keeps the input aligned whether the call
            // succeeded or threw.
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public long getPosition() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("getPosition", TMessageType.CALL, ++seqid_));
            // Only the method name and the result type differ from getVolume; the request body is
            // again empty.
            final getPosition_args args = new getPosition_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getPosition failed: out of sequence response");
            }
            final getPosition_result result = new getPosition_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A position of 0 ms is flagged and returned like any other value.
            if (result.__isset_vector[0]) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            // A success field written with a type other than I64 is skipped by result.read,
            // leaving the flag false and ending here.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getPosition failed: unknown result");
        }

        @Override
        public long getDuration() throws SimplePlayerException, TException {
            // The name written here must match a branch in the server's dispatcher, or the reply
            // is an UNKNOWN_METHOD exception.
            oprot_.writeMessageBegin(new TMessage("getDuration", TMessageType.CALL, ++seqid_));
            final getDuration_args args = new getDuration_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDuration failed: out of sequence response");
            }
            final getDuration_result result = new getDuration_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The duration is read as an I64 in milliseconds per the interface; no conversion
            // happens on this side.
            if (result.__isset_vector[0]) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDuration failed: unknown result");
        }

        @Override
        public SimplePlayerStatus getStatus() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("getStatus", TMessageType.CALL, ++seqid_));
            final getStatus_args args = new getStatus_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getStatus failed: out of sequence response");
            }
            final getStatus_result result = new getStatus_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // Object results carry no flag, so presence is tested by null: a status struct whose
            // own fields are all unset still counts as present.
            if (result.success != null) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            // Also reached when the handler returned null, because the server then writes neither
            // field.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getStatus failed: unknown result");
        }

        @Override
        public boolean isMimeTypeSupported(final String mimeType) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("isMimeTypeSupported", TMessageType.CALL, ++seqid_));
            // A null mimeType leaves field 1 out of the request, and the server passes null on to
            // its handler.
            final isMimeTypeSupported_args args = new isMimeTypeSupported_args(mimeType);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "isMimeTypeSupported failed: out of sequence response");
            }
            final isMimeTypeSupported_result result = new isMimeTypeSupported_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A false answer ("not supported") is flagged and returned, distinct from a missing
            // reply.
            if (result.__isset_vector[0]) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "isMimeTypeSupported failed: unknown result");
        }

        @Override
        public void pause() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("pause", TMessageType.CALL, ++seqid_));
            final pause_args args = new pause_args();
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            // Blocks like the value-returning methods even though nothing comes back; the reply is
            // still needed to learn whether ex was set.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "pause failed: out of sequence response");
            }
            final pause_result result = new pause_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void play() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("play", TMessageType.CALL, ++seqid_));
            // Only the method name and the args and result classes differ from pause.
            final play_args args = new play_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "play failed: out of sequence response");
            }
            final play_result result = new play_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void stop() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("stop", TMessageType.CALL, ++seqid_));
            final stop_args args = new stop_args();
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            // Waiting for the reply means stop has been handled on the far side, or has failed
            // there, by the time this returns.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "stop failed: out of sequence response");
            }
            final stop_result result = new stop_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void seek(final SimplePlayerSeekMode mode, final long positionMilliseconds) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("seek", TMessageType.CALL, ++seqid_));
            // A null mode is not written and the server then passes null for it;
            // positionMilliseconds is always flagged by this constructor, so 0 is still sent.
            final seek_args args = new seek_args(mode, positionMilliseconds);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "seek failed: out of sequence response");
            }
            final seek_result result = new seek_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void setMediaSource(final String source, final String metadataJson, final boolean autoplay, final boolean playInBackground, final String deviceInfo) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("setMediaSource", TMessageType.CALL, ++seqid_));
            // Both booleans are flagged here, so false values are still sent; each of the three
            // strings is omitted when null.
            final setMediaSource_args args = new setMediaSource_args(source, metadataJson, autoplay, playInBackground, deviceInfo);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setMediaSource failed: out of sequence response");
            }
            final setMediaSource_result result = new setMediaSource_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void setPlayerStyle(final String styleJson) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("setPlayerStyle", TMessageType.CALL, ++seqid_));
            // styleJson is sent as field 1 only when non-null.
            final setPlayerStyle_args args = new setPlayerStyle_args(styleJson);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setPlayerStyle failed: out of sequence response");
            }
            final setPlayerStyle_result result = new setPlayerStyle_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void addStatusCallback(final DeviceCallback cb) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("addStatusCallback", TMessageType.CALL, ++seqid_));
            // cb is serialized with DeviceCallback's own write; the server gets a fresh
            // DeviceCallback decoded from the bytes, not this object.
            final addStatusCallback_args args = new addStatusCallback_args(cb);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "addStatusCallback failed: out of sequence response");
            }
            final addStatusCallback_result result = new addStatusCallback_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void removeStatusCallback(final DeviceCallback cb) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("removeStatusCallback", TMessageType.CALL, ++seqid_));
            // The handler receives a newly decoded DeviceCallback, so it cannot find a registered
            // callback by object identity.
            final removeStatusCallback_args args = new removeStatusCallback_args(cb);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "removeStatusCallback failed: out of sequence response");
            }
            final removeStatusCallback_result result = new removeStatusCallback_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void setPositionUpdateInterval(final long freqMs) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("setPositionUpdateInterval", TMessageType.CALL, ++seqid_));
            // freqMs is flagged by the constructor, so an interval of 0 is sent too.
            final setPositionUpdateInterval_args args = new setPositionUpdateInterval_args(freqMs);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setPositionUpdateInterval failed: out of sequence response");
            }
            final setPositionUpdateInterval_result result = new setPositionUpdateInterval_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public void sendCommand(final String command) throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("sendCommand", TMessageType.CALL, ++seqid_));
            // A null command leaves field 1 out, and the handler then sees null.
            final sendCommand_args args = new sendCommand_args(command);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "sendCommand failed: out of sequence response");
            }
            final sendCommand_result result = new sendCommand_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            return;
        }

        @Override
        public SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException, TException {
            oprot_.writeMessageBegin(new TMessage("getMediaInfo", TMessageType.CALL, ++seqid_));
            final getMediaInfo_args args = new getMediaInfo_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getMediaInfo failed: out of sequence response");
            }
            final getMediaInfo_result result = new getMediaInfo_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // Like getStatus, presence is a null test; an empty media info struct is still
            // returned.
            if (result.success != null) {
                return result.success;
            }
            // The declared exception the handler threw comes back in the result and is rethrown here.
            if (result.ex != null) {
                throw result.ex;
            }
            // Also the outcome when the handler returned null.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getMediaInfo failed: unknown result");
        }

    }

    /**
     * Server-side dispatcher: reads one request, calls the handler and writes its reply.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        /**
         * The handler receives every call this dispatcher decodes; one instance serves all
         * requests processed through this Processor.
         */
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        private Iface iface_;

        @Override
        public boolean process(final TProtocol iprot, final TProtocol oprot) throws TException
        {
            // Passing null makes the overload read the message header itself.
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the message header passes it as msg. Returns false only
         * after catching a TProtocolException. A SimplePlayerException from the handler is sent
         * back in the result struct; any other exception from iface_ propagates with no reply
         * written.
         */
        public boolean process(final TProtocol iprot, final TProtocol oprot, TMessage msg) throws TException
        {
            if (msg == null) {
                // Otherwise the caller has already consumed the header and passed it in, and
                // reading again here would swallow the argument struct.
                msg = iprot.readMessageBegin();
            }
            // Echoed into the REPLY header so the Client's sequence check matches.
            final int seqid = msg.seqid;
            try {
                // Dispatch is by exact, case-sensitive method name, tested in the order below.
                if (msg.name.equals("getVolume")) {
                    final getVolume_args args = new getVolume_args();
                    // Arguments and the message end are consumed before the handler runs, so the
                    // input is positioned at the next message whatever the handler then does.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getVolume_result result = new getVolume_result();
                    try {
                        result.success = iface_.getVolume();
                        // Set only once the handler has returned; if it throws
                        // SimplePlayerException the flag stays false and the reply holds just ex.
                        result.__isset_vector[0] = true;
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    // The REPLY reuses the method name and the request's seqid.
                    oprot.writeMessageBegin(new TMessage("getVolume", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushed per reply so the client's blocking read can complete.
                    oprot.getTransport().flush();
                } else if (msg.name.equals("setVolume")) {
                    final setVolume_args args = new setVolume_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final setVolume_result result = new setVolume_result();
                    try {
                        // If the request left out field 1, args.volume keeps its default 0.0 and
                        // the handler receives that.
                        iface_.setVolume(args.volume);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("setVolume", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("isMute")) {
                    final isMute_args args = new isMute_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final isMute_result result = new isMute_result();
                    try {
                        result.success = iface_.isMute();
                        // Marks a false answer as present so it is written in field 0.
                        result.__isset_vector[0] = true;
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("isMute", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("setMute")) {
                    final setMute_args args = new setMute_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final setMute_result result = new setMute_result();
                    try {
                        // An omitted mute field reaches the handler as false.
                        iface_.setMute(args.mute);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("setMute", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getPosition")) {
                    final getPosition_args args = new getPosition_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getPosition_result result = new getPosition_result();
                    try {
                        result.success = iface_.getPosition();
                        // The flag makes a position of 0 written like any other.
                        result.__isset_vector[0] = true;
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("getPosition", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDuration")) {
                    final getDuration_args args = new getDuration_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDuration_result result = new getDuration_result();
                    try {
                        result.success = iface_.getDuration();
                        // Same pattern as getPosition: the flag goes up only after a normal
                        // return.
                        result.__isset_vector[0] = true;
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("getDuration", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getStatus")) {
                    final getStatus_args args = new getStatus_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getStatus_result result = new getStatus_result();
                    try {
                        // No flag to set for an object result; a null status is simply not
                        // written.
                        result.success = iface_.getStatus();
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("getStatus", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("isMimeTypeSupported")) {
                    final isMimeTypeSupported_args args = new isMimeTypeSupported_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final isMimeTypeSupported_result result = new isMimeTypeSupported_result();
                    try {
                        // mimeType is null when the request left out field 1 or sent it with a
                        // type other than STRING.
                        result.success = iface_.isMimeTypeSupported(args.mimeType);
                        result.__isset_vector[0] = true;
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("isMimeTypeSupported", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("pause")) {
                    final pause_args args = new pause_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final pause_result result = new pause_result();
                    try {
                        // pause takes no arguments; the reply struct is empty unless the handler
                        // threw.
                        iface_.pause();
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("pause", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("play")) {
                    final play_args args = new play_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final play_result result = new play_result();
                    try {
                        // Same shape as pause; an empty reply tells the client play succeeded.
                        iface_.play();
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("play", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("stop")) {
                    final stop_args args = new stop_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final stop_result result = new stop_result();
                    try {
                        // Same shape as pause and play.
                        iface_.stop();
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("stop", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("seek")) {
                    final seek_args args = new seek_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final seek_result result = new seek_result();
                    try {
                        // mode is null if field 1 was missing or not an I32; positionMilliseconds
                        // is 0 if field 2 was missing.
                        iface_.seek(args.mode, args.positionMilliseconds);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("seek", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("setMediaSource")) {
                    final setMediaSource_args args = new setMediaSource_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final setMediaSource_result result = new setMediaSource_result();
                    try {
                        // Missing strings arrive as null and missing booleans as false, so the
                        // handler cannot tell an omitted false from a sent one.
                        iface_.setMediaSource(args.source, args.metadataJson, args.autoplay, args.playInBackground, args.deviceInfo);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("setMediaSource", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("setPlayerStyle")) {
                    final setPlayerStyle_args args = new setPlayerStyle_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final setPlayerStyle_result result = new setPlayerStyle_result();
                    try {
                        // A missing styleJson reaches the handler as null.
                        iface_.setPlayerStyle(args.styleJson);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("setPlayerStyle", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("addStatusCallback")) {
                    final addStatusCallback_args args = new addStatusCallback_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final addStatusCallback_result result = new addStatusCallback_result();
                    try {
                        // args.cb is the DeviceCallback decoded from the request, or null if field
                        // 1 was absent.
                        iface_.addStatusCallback(args.cb);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("addStatusCallback", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("removeStatusCallback")) {
                    final removeStatusCallback_args args = new removeStatusCallback_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final removeStatusCallback_result result = new removeStatusCallback_result();
                    try {
                        // The decoded callback is a new object for every request.
                        iface_.removeStatusCallback(args.cb);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("removeStatusCallback", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("setPositionUpdateInterval")) {
                    final setPositionUpdateInterval_args args = new setPositionUpdateInterval_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final setPositionUpdateInterval_result result = new setPositionUpdateInterval_result();
                    try {
                        // A missing freqMs reaches the handler as 0.
                        iface_.setPositionUpdateInterval(args.freqMs);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("setPositionUpdateInterval", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("sendCommand")) {
                    final sendCommand_args args = new sendCommand_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final sendCommand_result result = new sendCommand_result();
                    try {
                        // command is passed on exactly as decoded.
                        iface_.sendCommand(args.command);
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("sendCommand", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getMediaInfo")) {
                    final getMediaInfo_args args = new getMediaInfo_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getMediaInfo_result result = new getMediaInfo_result();
                    try {
                        // A null return writes an empty reply, which the client reports as
                        // MISSING_RESULT.
                        result.success = iface_.getMediaInfo();
                    } catch (SimplePlayerException ex) {
                        result.ex = ex;
                    }
                    oprot.writeMessageBegin(new TMessage("getMediaInfo", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The arguments of an unknown method are skipped so the input stays aligned; the
                    // client gets an UNKNOWN_METHOD exception.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    // Example: a request named "resume" gets the message Invalid method name:
                    // 'resume'.
                    final TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    // Uses the request's own name and seqid so the client's sequence check passes
                    // and it rethrows this as a TApplicationException.
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // Also true on the unknown-method path, since a reply was still written.
                return true;
            } catch (TProtocolException e) {
                // Closes the request message before answering, as the normal path does.
                iprot.readMessageEnd();
                // The protocol error's message becomes the PROTOCOL_ERROR text the client sees.
                final TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                // seqid was captured before the try, so it is available even when the argument
                // read failed.
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // Returned after the EXCEPTION reply has been flushed.
                return false;
            }
        }
    }

    /**
     * Arguments of getVolume: no fields; write emits only STOP.
     */
    public static final class getVolume_args implements Serializable  {

        public getVolume_args() {
        }

        /**
         * Any field that arrives is skipped, so a request carrying extra fields still decodes to
         * this empty struct.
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

        public void write(final TProtocol oprot) throws TException {
            // The struct name goes to writeStructBegin; none of the readers in this class check
            // it.
            final TStruct struct = new TStruct("getVolume_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getVolume: success is field 0, written only when set; ex (field 1) carries a
     * SimplePlayerException thrown by the handler.
     */
    public static final class getVolume_result implements Serializable  {

        /**
         * Meaningful only while its flag is true; otherwise it holds the default 0.0.
         */
        public double success;
        public SimplePlayerException ex;
        /**
         * Index of success's slot in __isset_vector.
         */
        private static final int __SUCCESS_ISSET_ID = 0;
        /**
         * One slot per primitive field, which cannot be null; object fields use null instead.
         */
        private boolean[] __isset_vector = new boolean[1];

        public getVolume_result() {
        }

        /**
         * This constructor marks success as set even when ex is also given, so write would then
         * emit both fields.
         */
        public getVolume_result(
                final double success,
                final SimplePlayerException ex) {
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
            this.ex = ex;
        }

        /**
         * read only assigns what it sees; the client and server each use a fresh instance per
         * call, so absent fields stay at their defaults.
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
                        // A field 0 of another type is skipped and leaves the flag false, which
                        // the client reports as MISSING_RESULT.
                        if (field.type == TType.DOUBLE) {
                            this.success = iprot.readDouble();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            // ex is replaced by a new exception object decoded from the struct.
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("getVolume_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.DOUBLE, (short)0);
            // Omitting success when unset is what lets the client tell a thrown exception from a
            // returned value.
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(success_field);
                oprot.writeDouble(this.success);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            // Null ex means the handler returned normally, so no field 1 is emitted.
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of setVolume: volume is field 1. A null object field is not written.
     */
    public static final class setVolume_args implements Serializable  {

        /**
         * Holds 0.0 until set by the constructor or by read.
         */
        public double volume;
        private static final int __VOLUME_ISSET_ID = 0;
        /**
         * Flag slot 0 tracks volume, so an explicit 0.0 can be told from no value.
         */
        private boolean[] __isset_vector = new boolean[1];

        public setVolume_args() {
        }

        public setVolume_args(
                final double volume) {
            this.volume = volume;
            this.__isset_vector[__VOLUME_ISSET_ID] = true;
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
                    case 1: // VOLUME
                        // Only a DOUBLE field 1 sets the flag; anything else is skipped and volume
                        // stays as it was.
                        if (field.type == TType.DOUBLE) {
                            this.volume = iprot.readDouble();
                            this.__isset_vector[__VOLUME_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("setVolume_args");
            oprot.writeStructBegin(struct);
            final TField volume_field = new TField("volume", TType.DOUBLE, (short)1);
            // The no-argument constructor never sets this flag, so a struct built that way writes
            // only STOP unless read filled it.
            if (this.__isset_vector[__VOLUME_ISSET_ID]) {
                oprot.writeFieldBegin(volume_field);
                oprot.writeDouble(this.volume);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of setVolume: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class setVolume_result implements Serializable  {

        /**
         * Null means the handler returned normally.
         */
        public SimplePlayerException ex;

        public setVolume_result() {
        }

        public setVolume_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            // A fresh exception object is decoded for each field 1 of type STRUCT.
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("setVolume_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            // With ex null the reply body is just STOP, which the client treats as success.
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of isMute: no fields; write emits only STOP.
     */
    public static final class isMute_args implements Serializable  {

        public isMute_args() {
        }

        /**
         * Fields sent to a no-argument method are skipped, keeping the input aligned.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("isMute_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of isMute: success is field 0, written only when set; ex (field 1) carries a
     * SimplePlayerException thrown by the handler.
     */
    public static final class isMute_result implements Serializable  {

        /**
         * false by default; the flag, not this value, says whether an answer came.
         */
        public boolean success;
        public SimplePlayerException ex;
        private static final int __SUCCESS_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public isMute_result() {
        }

        public isMute_result(
                final boolean success,
                final SimplePlayerException ex) {
            // As with the other two-argument result constructors, success is flagged even if ex is
            // passed too.
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
            this.ex = ex;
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
                        // Only a BOOL field 0 counts; the flag is raised alongside the value.
                        if (field.type == TType.BOOL) {
                            this.success = iprot.readBool();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("isMute_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.BOOL, (short)0);
            // A flagged false is written, so the client sees an explicit answer.
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(success_field);
                oprot.writeBool(this.success);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of setMute: mute is field 1. A null object field is not written.
     */
    public static final class setMute_args implements Serializable  {

        /**
         * Defaults to false, which is what the handler receives if field 1 never arrives.
         */
        public boolean mute;
        private static final int __MUTE_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public setMute_args() {
        }

        public setMute_args(
                final boolean mute) {
            this.mute = mute;
            this.__isset_vector[__MUTE_ISSET_ID] = true;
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
                    case 1: // MUTE
                        // A field 1 of any other type is skipped, leaving mute and its flag
                        // unchanged.
                        if (field.type == TType.BOOL) {
                            this.mute = iprot.readBool();
                            this.__isset_vector[__MUTE_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("setMute_args");
            oprot.writeStructBegin(struct);
            final TField mute_field = new TField("mute", TType.BOOL, (short)1);
            // Sent only when flagged, so a struct from the no-argument constructor carries no mute
            // value.
            if (this.__isset_vector[__MUTE_ISSET_ID]) {
                oprot.writeFieldBegin(mute_field);
                oprot.writeBool(this.mute);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of setMute: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class setMute_result implements Serializable  {

        /**
         * Non-null only when setMute's handler threw SimplePlayerException.
         */
        public SimplePlayerException ex;

        public setMute_result() {
        }

        public setMute_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // The exception decodes itself from the nested struct.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("setMute_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getPosition: no fields; write emits only STOP.
     */
    public static final class getPosition_args implements Serializable  {

        public getPosition_args() {
        }

        /**
         * An empty argument list; any field present is skipped by type.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getPosition_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getPosition: success is field 0, written only when set; ex (field 1) carries a
     * SimplePlayerException thrown by the handler.
     */
    public static final class getPosition_result implements Serializable  {

        /**
         * Position in milliseconds as a signed 64-bit value, 0 by default.
         */
        public long success;
        public SimplePlayerException ex;
        private static final int __SUCCESS_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public getPosition_result() {
        }

        public getPosition_result(
                final long success,
                final SimplePlayerException ex) {
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
            this.ex = ex;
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
                        // Reads an I64 and raises the flag; a wrong type is skipped and the flag
                        // stays down.
                        if (field.type == TType.I64) {
                            this.success = iprot.readI64();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("getPosition_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.I64, (short)0);
            // The flag keeps a position of 0 from being dropped.
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(success_field);
                oprot.writeI64(this.success);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDuration: no fields; write emits only STOP.
     */
    public static final class getDuration_args implements Serializable  {

        public getDuration_args() {
        }

        /**
         * Same empty-argument decoding as getPosition_args.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getDuration_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDuration: success is field 0, written only when set; ex (field 1) carries a
     * SimplePlayerException thrown by the handler.
     */
    public static final class getDuration_result implements Serializable  {

        /**
         * Duration in milliseconds; 0 by default and meaningful only when flagged.
         */
        public long success;
        public SimplePlayerException ex;
        private static final int __SUCCESS_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public getDuration_result() {
        }

        public getDuration_result(
                final long success,
                final SimplePlayerException ex) {
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
            this.ex = ex;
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
                        // Only an I64 field 0 fills success and raises its flag.
                        if (field.type == TType.I64) {
                            this.success = iprot.readI64();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("getDuration_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.I64, (short)0);
            // A flagged duration of 0 is still written.
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(success_field);
                oprot.writeI64(this.success);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getStatus: no fields; write emits only STOP.
     */
    public static final class getStatus_args implements Serializable  {

        public getStatus_args() {
        }

        /**
         * No arguments; unknown fields are skipped.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getStatus_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getStatus: success is field 0, written only when set; ex (field 1) carries a
     * SimplePlayerException thrown by the handler.
     */
    public static final class getStatus_result implements Serializable  {

        /**
         * Null until a status is assigned or read; null is how absence is shown.
         */
        public SimplePlayerStatus success;
        public SimplePlayerException ex;

        public getStatus_result() {
        }

        /**
         * Both references are stored as given; there is no flag to set for an object field.
         */
        public getStatus_result(
                final SimplePlayerStatus success,
                final SimplePlayerException ex) {
            this.success = success;
            this.ex = ex;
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
                        // A new SimplePlayerStatus is built and filled from the nested struct.
                        if (field.type == TType.STRUCT) {
                            this.success = new SimplePlayerStatus();
                            this.success.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("getStatus_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            // A null status writes no field 0, and the client then throws MISSING_RESULT unless ex
            // is set.
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of isMimeTypeSupported: mimeType is field 1. A null object field is not written.
     */
    public static final class isMimeTypeSupported_args implements Serializable  {

        /**
         * Null unless assigned or read from a STRING field 1.
         */
        public String mimeType;

        public isMimeTypeSupported_args() {
        }

        public isMimeTypeSupported_args(
                final String mimeType) {
            this.mimeType = mimeType;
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
                    case 1: // MIMETYPE
                        // Only a STRING field 1 is taken; anything else is skipped and mimeType
                        // keeps its previous value.
                        if (field.type == TType.STRING) {
                            this.mimeType = iprot.readString();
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
            final TStruct struct = new TStruct("isMimeTypeSupported_args");
            oprot.writeStructBegin(struct);
            final TField mimeType_field = new TField("mimeType", TType.STRING, (short)1);
            // With mimeType null the request holds only STOP.
            if (this.mimeType != null) {
                oprot.writeFieldBegin(mimeType_field);
                oprot.writeString(this.mimeType);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of isMimeTypeSupported: success is field 0, written only when set; ex (field 1) carries
     * a SimplePlayerException thrown by the handler.
     */
    public static final class isMimeTypeSupported_result implements Serializable  {

        /**
         * false by default; the flag distinguishes a real false answer.
         */
        public boolean success;
        public SimplePlayerException ex;
        private static final int __SUCCESS_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public isMimeTypeSupported_result() {
        }

        public isMimeTypeSupported_result(
                final boolean success,
                final SimplePlayerException ex) {
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
            this.ex = ex;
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
                        // Reads a BOOL and marks it present.
                        if (field.type == TType.BOOL) {
                            this.success = iprot.readBool();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("isMimeTypeSupported_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.BOOL, (short)0);
            // Written only when flagged, so an exception reply carries no field 0.
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(success_field);
                oprot.writeBool(this.success);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of pause: no fields; write emits only STOP.
     */
    public static final class pause_args implements Serializable  {

        public pause_args() {
        }

        /**
         * Any incoming field is skipped; pause takes no arguments.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("pause_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of pause: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class pause_result implements Serializable  {

        /**
         * Null means pause completed on the handler.
         */
        public SimplePlayerException ex;

        public pause_result() {
        }

        public pause_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Decodes the handler's SimplePlayerException from field 1.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("pause_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            // An empty reply, just STOP, is the success case.
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of play: no fields; write emits only STOP.
     */
    public static final class play_args implements Serializable  {

        public play_args() {
        }

        /**
         * No arguments; incoming fields are skipped by type.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("play_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of play: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class play_result implements Serializable  {

        /**
         * Null means play completed on the handler.
         */
        public SimplePlayerException ex;

        public play_result() {
        }

        public play_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Builds the exception only for a STRUCT field 1.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("play_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            // Leaves field 1 out when there is no exception.
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of stop: no fields; write emits only STOP.
     */
    public static final class stop_args implements Serializable  {

        public stop_args() {
        }

        /**
         * No arguments; skipped fields keep the protocol aligned.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("stop_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of stop: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class stop_result implements Serializable  {

        /**
         * Null means stop completed on the handler.
         */
        public SimplePlayerException ex;

        public stop_result() {
        }

        public stop_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Other field ids or types are skipped, leaving ex null.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("stop_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            // Without an exception the struct body is only STOP.
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of seek: mode is field 1, positionMilliseconds is field 2. A null object field is
     * not written.
     */
    public static final class seek_args implements Serializable  {

        /**
         * An object field: null means absent, so it needs no flag slot.
         */
        public SimplePlayerSeekMode mode;
        public long positionMilliseconds;
        /**
         * Only the long field needs a flag, so the array has a single slot.
         */
        private static final int __POSITIONMILLISECONDS_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public seek_args() {
        }

        public seek_args(
                final SimplePlayerSeekMode mode,
                final long positionMilliseconds) {
            // mode is stored as given, null included; positionMilliseconds is always flagged.
            this.mode = mode;
            this.positionMilliseconds = positionMilliseconds;
            this.__isset_vector[__POSITIONMILLISECONDS_ISSET_ID] = true;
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
                    case 1: // MODE
                        // The I32 is mapped back to a SimplePlayerSeekMode through findByValue.
                        if (field.type == TType.I32) {
                            this.mode = SimplePlayerSeekMode.findByValue(iprot.readI32());
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // POSITIONMILLISECONDS
                        // Reads an I64 and raises the position flag.
                        if (field.type == TType.I64) {
                            this.positionMilliseconds = iprot.readI64();
                            this.__isset_vector[__POSITIONMILLISECONDS_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("seek_args");
            oprot.writeStructBegin(struct);
            final TField mode_field = new TField("mode", TType.I32, (short)1);
            // mode goes out as its numeric value, not its name, so both ends must map values the
            // same way.
            if (this.mode != null) {
                oprot.writeFieldBegin(mode_field);
                oprot.writeI32(this.mode.getValue());
                oprot.writeFieldEnd();
            }
            final TField positionMilliseconds_field = new TField("positionMilliseconds", TType.I64, (short)2);
            // Written only when flagged; a struct from the no-argument constructor omits it.
            if (this.__isset_vector[__POSITIONMILLISECONDS_ISSET_ID]) {
                oprot.writeFieldBegin(positionMilliseconds_field);
                oprot.writeI64(this.positionMilliseconds);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of seek: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class seek_result implements Serializable  {

        /**
         * Null means seek completed on the handler.
         */
        public SimplePlayerException ex;

        public seek_result() {
        }

        public seek_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Decodes the handler's exception when field 1 is a STRUCT.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("seek_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of setMediaSource: source is field 1, metadataJson is field 2, autoplay is field 3,
     * playInBackground is field 4, deviceInfo is field 5. A null object field is not written.
     */
    public static final class setMediaSource_args implements Serializable  {

        public String source;
        public String metadataJson;
        /**
         * The two booleans are primitives, so they each need a flag to be told apart from default
         * false.
         */
        public boolean autoplay;
        public boolean playInBackground;
        public String deviceInfo;
        /**
         * Slot 0 of __isset_vector tracks autoplay.
         */
        private static final int __AUTOPLAY_ISSET_ID = 0;
        /**
         * Slot 1 tracks playInBackground.
         */
        private static final int __PLAYINBACKGROUND_ISSET_ID = 1;
        private boolean[] __isset_vector = new boolean[2];

        public setMediaSource_args() {
        }

        public setMediaSource_args(
                final String source,
                final String metadataJson,
                final boolean autoplay,
                final boolean playInBackground,
                final String deviceInfo) {
            this.source = source;
            this.metadataJson = metadataJson;
            // Each boolean is flagged as it is stored, so false is still sent.
            this.autoplay = autoplay;
            this.__isset_vector[__AUTOPLAY_ISSET_ID] = true;
            this.playInBackground = playInBackground;
            this.__isset_vector[__PLAYINBACKGROUND_ISSET_ID] = true;
            this.deviceInfo = deviceInfo;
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
                    case 1: // SOURCE
                        // Field 1 must be a STRING; otherwise it is skipped and source stays null
                        // on a fresh instance.
                        if (field.type == TType.STRING) {
                            this.source = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // METADATAJSON
                        if (field.type == TType.STRING) {
                            this.metadataJson = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // AUTOPLAY
                        // A BOOL field 3 fills autoplay and raises slot 0.
                        if (field.type == TType.BOOL) {
                            this.autoplay = iprot.readBool();
                            this.__isset_vector[__AUTOPLAY_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 4: // PLAYINBACKGROUND
                        // A BOOL field 4 fills playInBackground and raises slot 1.
                        if (field.type == TType.BOOL) {
                            this.playInBackground = iprot.readBool();
                            this.__isset_vector[__PLAYINBACKGROUND_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 5: // DEVICEINFO
                        // deviceInfo is read as a plain string; nothing here parses its JSON.
                        if (field.type == TType.STRING) {
                            this.deviceInfo = iprot.readString();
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
            final TStruct struct = new TStruct("setMediaSource_args");
            oprot.writeStructBegin(struct);
            final TField source_field = new TField("source", TType.STRING, (short)1);
            if (this.source != null) {
                oprot.writeFieldBegin(source_field);
                oprot.writeString(this.source);
                oprot.writeFieldEnd();
            }
            final TField metadataJson_field = new TField("metadataJson", TType.STRING, (short)2);
            if (this.metadataJson != null) {
                oprot.writeFieldBegin(metadataJson_field);
                oprot.writeString(this.metadataJson);
                oprot.writeFieldEnd();
            }
            final TField autoplay_field = new TField("autoplay", TType.BOOL, (short)3);
            // The booleans are written by flag, the strings by null test.
            if (this.__isset_vector[__AUTOPLAY_ISSET_ID]) {
                oprot.writeFieldBegin(autoplay_field);
                oprot.writeBool(this.autoplay);
                oprot.writeFieldEnd();
            }
            final TField playInBackground_field = new TField("playInBackground", TType.BOOL, (short)4);
            if (this.__isset_vector[__PLAYINBACKGROUND_ISSET_ID]) {
                oprot.writeFieldBegin(playInBackground_field);
                oprot.writeBool(this.playInBackground);
                oprot.writeFieldEnd();
            }
            final TField deviceInfo_field = new TField("deviceInfo", TType.STRING, (short)5);
            // A null deviceInfo is simply left out.
            if (this.deviceInfo != null) {
                oprot.writeFieldBegin(deviceInfo_field);
                oprot.writeString(this.deviceInfo);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of setMediaSource: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class setMediaSource_result implements Serializable  {

        /**
         * Null means setMediaSource completed on the handler.
         */
        public SimplePlayerException ex;

        public setMediaSource_result() {
        }

        public setMediaSource_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Other ids or types are skipped by type, leaving ex null.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("setMediaSource_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of setPlayerStyle: styleJson is field 1. A null object field is not written.
     */
    public static final class setPlayerStyle_args implements Serializable  {

        /**
         * Null until assigned or read.
         */
        public String styleJson;

        public setPlayerStyle_args() {
        }

        public setPlayerStyle_args(
                final String styleJson) {
            this.styleJson = styleJson;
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
                    case 1: // STYLEJSON
                        // Only a STRING field 1 fills styleJson.
                        if (field.type == TType.STRING) {
                            this.styleJson = iprot.readString();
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
            final TStruct struct = new TStruct("setPlayerStyle_args");
            oprot.writeStructBegin(struct);
            final TField styleJson_field = new TField("styleJson", TType.STRING, (short)1);
            // A null style leaves the request with only STOP.
            if (this.styleJson != null) {
                oprot.writeFieldBegin(styleJson_field);
                oprot.writeString(this.styleJson);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of setPlayerStyle: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class setPlayerStyle_result implements Serializable  {

        /**
         * Null means setPlayerStyle completed on the handler.
         */
        public SimplePlayerException ex;

        public setPlayerStyle_result() {
        }

        public setPlayerStyle_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // A STRUCT field 1 becomes a new SimplePlayerException.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("setPlayerStyle_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of addStatusCallback: cb is field 1. A null object field is not written.
     */
    public static final class addStatusCallback_args implements Serializable  {

        /**
         * Null until assigned or read; a callback is an object field, so it has no flag.
         */
        public DeviceCallback cb;

        public addStatusCallback_args() {
        }

        public addStatusCallback_args(
                final DeviceCallback cb) {
            this.cb = cb;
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
                    case 1: // CB
                        // Only a STRUCT field 1 is decoded as a callback.
                        if (field.type == TType.STRUCT) {
                            // A new DeviceCallback is created for each decode, so the handler
                            // never receives the caller's object.
                            this.cb = new DeviceCallback();
                            this.cb.read(iprot);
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
            final TStruct struct = new TStruct("addStatusCallback_args");
            oprot.writeStructBegin(struct);
            final TField cb_field = new TField("cb", TType.STRUCT, (short)1);
            // A null cb leaves field 1 out, and the handler then sees null.
            if (this.cb != null) {
                oprot.writeFieldBegin(cb_field);
                this.cb.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of addStatusCallback: ex (field 1) carries a SimplePlayerException thrown by the
     * handler.
     */
    public static final class addStatusCallback_result implements Serializable  {

        /**
         * Null means the callback was added without a declared error.
         */
        public SimplePlayerException ex;

        public addStatusCallback_result() {
        }

        public addStatusCallback_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Decodes the handler's exception when present.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("addStatusCallback_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of removeStatusCallback: cb is field 1. A null object field is not written.
     */
    public static final class removeStatusCallback_args implements Serializable  {

        /**
         * Null until assigned or read.
         */
        public DeviceCallback cb;

        public removeStatusCallback_args() {
        }

        public removeStatusCallback_args(
                final DeviceCallback cb) {
            this.cb = cb;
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
                    case 1: // CB
                        // Same decoding as addStatusCallback_args: a fresh DeviceCallback per
                        // STRUCT field 1.
                        if (field.type == TType.STRUCT) {
                            this.cb = new DeviceCallback();
                            this.cb.read(iprot);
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
            final TStruct struct = new TStruct("removeStatusCallback_args");
            oprot.writeStructBegin(struct);
            final TField cb_field = new TField("cb", TType.STRUCT, (short)1);
            // Written through DeviceCallback's own write only when non-null.
            if (this.cb != null) {
                oprot.writeFieldBegin(cb_field);
                this.cb.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of removeStatusCallback: ex (field 1) carries a SimplePlayerException thrown by the
     * handler.
     */
    public static final class removeStatusCallback_result implements Serializable  {

        /**
         * Null means removal completed without a declared error.
         */
        public SimplePlayerException ex;

        public removeStatusCallback_result() {
        }

        public removeStatusCallback_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // A STRUCT field 1 becomes a new exception object.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("removeStatusCallback_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of setPositionUpdateInterval: freqMs is field 1. A null object field is not
     * written.
     */
    public static final class setPositionUpdateInterval_args implements Serializable  {

        /**
         * 0 by default; meaningful only when flagged.
         */
        public long freqMs;
        private static final int __FREQMS_ISSET_ID = 0;
        /**
         * One flag slot for the single primitive argument.
         */
        private boolean[] __isset_vector = new boolean[1];

        public setPositionUpdateInterval_args() {
        }

        public setPositionUpdateInterval_args(
                final long freqMs) {
            this.freqMs = freqMs;
            this.__isset_vector[__FREQMS_ISSET_ID] = true;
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
                    case 1: // FREQMS
                        // Only an I64 field 1 fills freqMs and raises its flag.
                        if (field.type == TType.I64) {
                            this.freqMs = iprot.readI64();
                            this.__isset_vector[__FREQMS_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("setPositionUpdateInterval_args");
            oprot.writeStructBegin(struct);
            final TField freqMs_field = new TField("freqMs", TType.I64, (short)1);
            // A flagged 0 is still written.
            if (this.__isset_vector[__FREQMS_ISSET_ID]) {
                oprot.writeFieldBegin(freqMs_field);
                oprot.writeI64(this.freqMs);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of setPositionUpdateInterval: ex (field 1) carries a SimplePlayerException thrown by
     * the handler.
     */
    public static final class setPositionUpdateInterval_result implements Serializable  {

        /**
         * Null means the interval was accepted without a declared error.
         */
        public SimplePlayerException ex;

        public setPositionUpdateInterval_result() {
        }

        public setPositionUpdateInterval_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // Other ids and types are skipped, leaving ex null.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("setPositionUpdateInterval_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of sendCommand: command is field 1. A null object field is not written.
     */
    public static final class sendCommand_args implements Serializable  {

        /**
         * Null until assigned or read.
         */
        public String command;

        public sendCommand_args() {
        }

        public sendCommand_args(
                final String command) {
            this.command = command;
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
                    case 1: // COMMAND
                        // Only a STRING field 1 fills command.
                        if (field.type == TType.STRING) {
                            this.command = iprot.readString();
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
            final TStruct struct = new TStruct("sendCommand_args");
            oprot.writeStructBegin(struct);
            final TField command_field = new TField("command", TType.STRING, (short)1);
            // A null command leaves the request with only STOP.
            if (this.command != null) {
                oprot.writeFieldBegin(command_field);
                oprot.writeString(this.command);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of sendCommand: ex (field 1) carries a SimplePlayerException thrown by the handler.
     */
    public static final class sendCommand_result implements Serializable  {

        /**
         * Null means sendCommand completed on the handler.
         */
        public SimplePlayerException ex;

        public sendCommand_result() {
        }

        public sendCommand_result(
                final SimplePlayerException ex) {
            this.ex = ex;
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
                    case 1: // EX
                        // A STRUCT field 1 becomes a new exception object.
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("sendCommand_result");
            oprot.writeStructBegin(struct);
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getMediaInfo: no fields; write emits only STOP.
     */
    public static final class getMediaInfo_args implements Serializable  {

        public getMediaInfo_args() {
        }

        /**
         * No arguments; any incoming field is skipped by type.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getMediaInfo_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getMediaInfo: success is field 0, written only when set; ex (field 1) carries a
     * SimplePlayerException thrown by the handler.
     */
    public static final class getMediaInfo_result implements Serializable  {

        /**
         * Null shows absence; there is no flag for this object result.
         */
        public SimplePlayerMediaInfo success;
        public SimplePlayerException ex;

        public getMediaInfo_result() {
        }

        /**
         * Stores both as given, so a caller could build a result with both set.
         */
        public getMediaInfo_result(
                final SimplePlayerMediaInfo success,
                final SimplePlayerException ex) {
            this.success = success;
            this.ex = ex;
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
                        // A new SimplePlayerMediaInfo is built and filled from the nested struct.
                        if (field.type == TType.STRUCT) {
                            this.success = new SimplePlayerMediaInfo();
                            this.success.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 1: // EX
                        if (field.type == TType.STRUCT) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
            final TStruct struct = new TStruct("getMediaInfo_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            // A null media info writes no field 0; the client then checks ex and otherwise throws
            // MISSING_RESULT.
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField ex_field = new TField("ex", TType.STRUCT, (short)1);
            // Field 1 is written whenever ex is non-null, independent of success.
            if (this.ex != null) {
                oprot.writeFieldBegin(ex_field);
                this.ex.write(oprot);
                oprot.writeFieldEnd();
            }
            // STOP ends the reply struct and the client's read loop.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
