/*
 * Carries device-manager calls over Thrift messages. Client turns an Iface call into a CALL
 * message built from the matching _args struct, then blocks for the REPLY and unpacks the matching
 * _result struct. Processor reads a CALL, picks the branch by method name, runs the handler and
 * answers with a REPLY under the request's seqid. The two sides agree through three things: the
 * method name string, the echoed sequence id, and the field ids and types that each struct's read
 * and write use. Changing any of them on one side alone breaks the exchange. Errors travel as
 * EXCEPTION messages holding a TApplicationException instead of a result struct.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Wire contract for the device manager, the system service through which devices exchange their
 * service lists and read the local device. A client stub, a server-side dispatcher, and an
 * argument and result struct per method.
 */
public class DeviceManager {

    /**
     * Implemented by the device manager. Argument fields are numbered 1..n in parameter order; a
     * result's success is field 0. A handler returning null makes the client's call fail with
     * MISSING_RESULT.
     */
    public interface Iface {

        /**
         * Returns the local device with all its details.
         */
        public Device getFullDeviceInfo() throws TException;

        /**
         * Subscribes a callback to changes of the current user.
         */
        public void registerUserListener(DeviceCallback listener, boolean returnUserInfo) throws TException;

        /**
         * Unsubscribes a callback added with registerUserListener.
         */
        public void deregisterUserListener(DeviceCallback listener) throws TException;

        /**
         * Returns the current user.
         */
        public UserInfo getCurrentUserInfo(boolean returnUserInfo) throws TException;

        /**
         * Returns the local service with the sid.
         */
        public Description getLocalService(String sid) throws TException;

        /**
         * Records the caller's device and services as found by the explorer and returns the local
         * device and services.
         */
        public DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String explorerId) throws TException;

        /**
         * Returns the local device and its services.
         */
        public DeviceServices getDeviceServices() throws TException;

        /**
         * Returns the full local device with the service of the sid, if there is one.
         */
        public DeviceServices getDeviceServicesBySid(String sid) throws TException;

        /**
         * Reports services of a remote device found by the explorer.
         */
        public void remoteServicesFound(Device device, List<Description> services, String explorerId) throws TException;

        /**
         * Reports services of a remote device that the explorer lost.
         */
        public void remoteServicesLost(Device device, List<Description> services, String explorerId) throws TException;

        /**
         * Returns the callback address of the data exporter for the data provider.
         */
        public DeviceCallback getDataExporterFor(String dataProvider) throws TException;

    }

    /**
     * Blocking stub: each call writes one request, flushes, then reads one reply from iprot_.
     * Calls must not overlap on one instance, because each treats the next message on iprot_ as
     * its own reply. The protocols and the sequence id live in TServiceClient.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Builds stubs over protocols the caller supplies. The factory keeps no state of its own,
         * so one instance can create any number of independent clients.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            /**
             * Nothing to set up: the protocol objects come in with each getClient call.
             */
            public Factory() {
            }

            @Override
            public Client getClient(final TProtocol prot) {
                // A single protocol serves both directions, so requests and replies share one
                // transport.
                return new Client(prot, prot);
            }

            /**
             * Reads replies from iprot and writes requests to oprot. This is for setups where the
             * two directions use different protocol objects.
             */
            @Override
            public Client getClient(final TProtocol iprot, final TProtocol oprot) {
                // The stub keeps the protocols as given. Closing them, or their transports, is
                // outside this class.
                return new Client(iprot, oprot);
            }
        }

        /**
         * Hands both protocols to TServiceClient, which stores them as iprot_ and oprot_. Every
         * stub method below uses those two fields.
         */
        public Client(final TProtocol iprot, final TProtocol oprot) {
            // TServiceClient also owns seqid_, which the stub methods pre-increment once per call.
            super(iprot, oprot);
        }

        /**
         * Writes an empty argument struct and expects a Device struct in field 0 of the reply.
         */
        @Override
        public Device getFullDeviceInfo() throws TException {
            // Pre-incrementing seqid_ gives this request a new id, and the reply check below
            // compares against that same value. seqid_ is an int, so after Integer.MAX_VALUE it
            // wraps to Integer.MIN_VALUE. The comparison still holds because Processor echoes the
            // id unchanged.
            oprot_.writeMessageBegin(new TMessage("getFullDeviceInfo", TMessageType.CALL, ++seqid_));
            final getFullDeviceInfo_args args = new getFullDeviceInfo_args();
            // The struct is written even with no parameters, because every known branch of
            // Processor reads an argument struct before calling the handler.
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // Flushing pushes the buffered request out before the blocking read below. Without it,
            // a buffered transport could leave both sides waiting on each other.
            oprot_.getTransport().flush();

            // An EXCEPTION reply is checked before the sequence id, so a server-side error is
            // thrown even when its id does not match.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            // An EXCEPTION message carries a TApplicationException struct rather than a result
            // struct, so it must be decoded differently.
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                // TApplicationException.read consumes the exception struct. The readMessageEnd
                // that follows closes the message before the throw.
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // A normal reply carrying another request's id is rejected here, and the throw happens
            // before its body is read.
            if (__tmp_msg.seqid != seqid_) {
                // The message text names the method, so a caller logging the exception can tell
                // which call saw the mismatch.
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getFullDeviceInfo failed: out of sequence response");
            }
            // A fresh result object per call means no value from an earlier reply can leak into
            // this one.
            final getFullDeviceInfo_result result = new getFullDeviceInfo_result();
            // success is set only if field 0 arrives with struct type. A field 0 of another type
            // is skipped, leaves success null and ends in MISSING_RESULT below.
            result.read(iprot_);
            // The message is closed before the result is inspected, so the protocol sits at the
            // next message boundary whether this method returns or throws.
            iprot_.readMessageEnd();
            // A null return from the handler leaves success off the wire, so it arrives
            // here as MISSING_RESULT.
            if (result.success != null) {
                // The returned Device is the object built by the reply read, so changing it has no
                // effect on the server.
                return result.success;
            }
            // For example, a reply body holding only STOP, or only field ids other than 0, reaches
            // this throw.
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getFullDeviceInfo failed: unknown result");
        }

        /**
         * Sends listener as field 1 and returnUserInfo as field 2. A null listener leaves field 1
         * out, so the server-side handler receives null for it.
         */
        @Override
        public void registerUserListener(final DeviceCallback listener, final boolean returnUserInfo) throws TException {
            // The name string must equal the one Processor matches on; otherwise the server
            // answers with UNKNOWN_METHOD.
            oprot_.writeMessageBegin(new TMessage("registerUserListener", TMessageType.CALL, ++seqid_));
            // The args struct holds the caller's listener reference. The listener is serialized by
            // args.write right away, so later changes to it do not affect this request.
            final registerUserListener_args args = new registerUserListener_args(listener, returnUserInfo);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            // The reply is read even though the method returns nothing, because an error from the
            // server arrives only through this message.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerUserListener failed: out of sequence response");
            }
            // The result struct is empty, but reading it consumes the reply body so the next call
            // starts at a clean message boundary.
            final registerUserListener_result result = new registerUserListener_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // Returning normally means the server sent a REPLY with the right seqid, which
            // Processor writes only after the handler returned.
            return;
        }

        /**
         * Follows the same request-and-reply steps as registerUserListener but sends only the
         * listener, as field 1.
         */
        @Override
        public void deregisterUserListener(final DeviceCallback listener) throws TException {
            oprot_.writeMessageBegin(new TMessage("deregisterUserListener", TMessageType.CALL, ++seqid_));
            // A null listener leaves field 1 out, and the handler then receives null.
            final deregisterUserListener_args args = new deregisterUserListener_args(listener);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterUserListener failed: out of sequence response");
            }
            // The result is read only to consume the reply body; it carries no data.
            final deregisterUserListener_result result = new deregisterUserListener_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        /**
         * returnUserInfo is a primitive, so it is sent as field 1 on every call. Object parameters
         * of other calls are dropped from the request when null.
         */
        @Override
        public UserInfo getCurrentUserInfo(final boolean returnUserInfo) throws TException {
            oprot_.writeMessageBegin(new TMessage("getCurrentUserInfo", TMessageType.CALL, ++seqid_));
            // The args constructor takes the primitive by value, so the flag sent is the one given
            // at call time.
            final getCurrentUserInfo_args args = new getCurrentUserInfo_args(returnUserInfo);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getCurrentUserInfo failed: out of sequence response");
            }
            final getCurrentUserInfo_result result = new getCurrentUserInfo_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A handler returning null and a field 0 of the wrong type both end in the throw
            // below, so this stub does not hand null back to its caller.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getCurrentUserInfo failed: unknown result");
        }

        /**
         * Asks the server for one local service by sid. A null sid is not written, so the server's
         * args read leaves sid null.
         */
        @Override
        public Description getLocalService(final String sid) throws TException {
            oprot_.writeMessageBegin(new TMessage("getLocalService", TMessageType.CALL, ++seqid_));
            // The args struct holds the caller's sid reference only until args.write serializes
            // it.
            final getLocalService_args args = new getLocalService_args(sid);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getLocalService failed: out of sequence response");
            }
            final getLocalService_result result = new getLocalService_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The Description returned is newly built from the reply and shares nothing with
            // server-side objects.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getLocalService failed: unknown result");
        }

        /**
         * Sends the caller's DeviceServices as field 1 and explorerId as field 2, and gets the
         * server's DeviceServices back in field 0.
         */
        @Override
        public DeviceServices exchangeDeviceServices(final DeviceServices deviceServices, final String explorerId) throws TException {
            oprot_.writeMessageBegin(new TMessage("exchangeDeviceServices", TMessageType.CALL, ++seqid_));
            // Either argument may be null; that field is then missing from the request, and the
            // handler sees null for it.
            final exchangeDeviceServices_args args = new exchangeDeviceServices_args(deviceServices, explorerId);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "exchangeDeviceServices failed: out of sequence response");
            }
            final exchangeDeviceServices_result result = new exchangeDeviceServices_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                // The returned DeviceServices is a new object read from the reply, distinct from
                // the deviceServices argument passed in.
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "exchangeDeviceServices failed: unknown result");
        }

        /**
         * Same request shape as getFullDeviceInfo, an empty argument struct, but it expects a
         * DeviceServices struct in field 0.
         */
        @Override
        public DeviceServices getDeviceServices() throws TException {
            oprot_.writeMessageBegin(new TMessage("getDeviceServices", TMessageType.CALL, ++seqid_));
            final getDeviceServices_args args = new getDeviceServices_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceServices failed: out of sequence response");
            }
            final getDeviceServices_result result = new getDeviceServices_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceServices failed: unknown result");
        }

        /**
         * Sends sid as field 1 and expects a DeviceServices struct in field 0. A null sid is left
         * out of the request.
         */
        @Override
        public DeviceServices getDeviceServicesBySid(final String sid) throws TException {
            oprot_.writeMessageBegin(new TMessage("getDeviceServicesBySid", TMessageType.CALL, ++seqid_));
            final getDeviceServicesBySid_args args = new getDeviceServicesBySid_args(sid);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceServicesBySid failed: out of sequence response");
            }
            final getDeviceServicesBySid_result result = new getDeviceServicesBySid_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceServicesBySid failed: unknown result");
        }

        /**
         * Sends device as field 1, services as a list in field 2 and explorerId as field 3, and
         * waits for an empty reply.
         */
        @Override
        public void remoteServicesFound(final Device device, final List<Description> services, final String explorerId) throws TException {
            oprot_.writeMessageBegin(new TMessage("remoteServicesFound", TMessageType.CALL, ++seqid_));
            // The services list is not copied into the args struct. The list is walked by
            // args.write right after, so its contents at that moment are what get sent.
            final remoteServicesFound_args args = new remoteServicesFound_args(device, services, explorerId);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "remoteServicesFound failed: out of sequence response");
            }
            final remoteServicesFound_result result = new remoteServicesFound_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // Returning means the handler finished without a reported error; no data comes back.
            return;
        }

        /**
         * Same wire layout as remoteServicesFound. Only the method name differs, and that name is
         * what makes Processor route the request to the lost handler.
         */
        @Override
        public void remoteServicesLost(final Device device, final List<Description> services, final String explorerId) throws TException {
            oprot_.writeMessageBegin(new TMessage("remoteServicesLost", TMessageType.CALL, ++seqid_));
            // As with remoteServicesFound, the list reference is kept only until args.write
            // serializes it.
            final remoteServicesLost_args args = new remoteServicesLost_args(device, services, explorerId);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "remoteServicesLost failed: out of sequence response");
            }
            final remoteServicesLost_result result = new remoteServicesLost_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        /**
         * Sends dataProvider as field 1 and expects a DeviceCallback struct in field 0. The reply
         * is decoded by DeviceCallback.read.
         */
        @Override
        public DeviceCallback getDataExporterFor(final String dataProvider) throws TException {
            oprot_.writeMessageBegin(new TMessage("getDataExporterFor", TMessageType.CALL, ++seqid_));
            // A null dataProvider leaves field 1 out, so the handler receives null.
            final getDataExporterFor_args args = new getDataExporterFor_args(dataProvider);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDataExporterFor failed: out of sequence response");
            }
            final getDataExporterFor_result result = new getDataExporterFor_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                // The DeviceCallback comes from the reply, so it has only those of its fields that
                // the server actually sent.
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDataExporterFor failed: unknown result");
        }

    }

    /**
     * Serves one request per process call on the given protocols, choosing the handler method by
     * the message name.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        /**
         * The handler is stored as given. A null handler fails with NullPointerException only when
         * a known method is dispatched, not when an unknown name arrives.
         */
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        /**
         * Not reassigned anywhere after construction, so a Processor dispatches to one handler for
         * its whole life.
         */
        private Iface iface_;

        /**
         * TProcessor entry point. It returns whatever the three-argument overload returns for the
         * same protocols.
         */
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
            // The header is read here only when the caller did not already consume it. Reading it
            // a second time would take the first bytes of the argument struct as a header.
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // seqid is copied out so the REPLY of every known branch, and the error reply in the
            // catch, carries the request's id, which Client compares with its own counter.
            final int seqid = msg.seqid;
            try {
                // Names are matched with exact, case-sensitive equals. A name that differs only in
                // case falls through to the unknown-method branch.
                if (msg.name.equals("getFullDeviceInfo")) {
                    final getFullDeviceInfo_args args = new getFullDeviceInfo_args();
                    // The argument struct is read completely before the handler runs, so a
                    // malformed struct throws before any handler code is reached.
                    args.read(iprot);
                    // Closing the request message before calling the handler leaves the input at
                    // the next message boundary even if the handler throws.
                    iprot.readMessageEnd();
                    final getFullDeviceInfo_result result = new getFullDeviceInfo_result();
                    // The reply is written only after the handler returns, so this branch writes
                    // either a complete reply or nothing.
                    result.success = iface_.getFullDeviceInfo();
                    // The REPLY reuses the request's method name so Client matches it to the call
                    // it made.
                    oprot.writeMessageBegin(new TMessage("getFullDeviceInfo", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushing here sends the reply before process returns, so the client's
                    // blocking read can finish.
                    oprot.getTransport().flush();
                } else if (msg.name.equals("registerUserListener")) {
                    final registerUserListener_args args = new registerUserListener_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final registerUserListener_result result = new registerUserListener_result();
                    // For void methods the result struct is created but stays empty. Writing it
                    // still matters because the client reads a result struct from every REPLY.
                    iface_.registerUserListener(args.listener, args.returnUserInfo);
                    oprot.writeMessageBegin(new TMessage("registerUserListener", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("deregisterUserListener")) {
                    final deregisterUserListener_args args = new deregisterUserListener_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final deregisterUserListener_result result = new deregisterUserListener_result();
                    // args.listener is null when the client left field 1 out or sent it with a
                    // non-struct type.
                    iface_.deregisterUserListener(args.listener);
                    oprot.writeMessageBegin(new TMessage("deregisterUserListener", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getCurrentUserInfo")) {
                    final getCurrentUserInfo_args args = new getCurrentUserInfo_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getCurrentUserInfo_result result = new getCurrentUserInfo_result();
                    // args.returnUserInfo is false when the request lacked field 1 or sent it with
                    // a non-bool type, because read then leaves the primitive at its default.
                    result.success = iface_.getCurrentUserInfo(args.returnUserInfo);
                    oprot.writeMessageBegin(new TMessage("getCurrentUserInfo", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getLocalService")) {
                    final getLocalService_args args = new getLocalService_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getLocalService_result result = new getLocalService_result();
                    // args.sid is null when the client omitted field 1, so the handler has to tell
                    // that case apart from a real sid.
                    result.success = iface_.getLocalService(args.sid);
                    oprot.writeMessageBegin(new TMessage("getLocalService", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("exchangeDeviceServices")) {
                    final exchangeDeviceServices_args args = new exchangeDeviceServices_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final exchangeDeviceServices_result result = new exchangeDeviceServices_result();
                    // Either argument reaches the handler as null if the client omitted that field
                    // or sent it with the wrong type.
                    result.success = iface_.exchangeDeviceServices(args.deviceServices, args.explorerId);
                    oprot.writeMessageBegin(new TMessage("exchangeDeviceServices", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDeviceServices")) {
                    final getDeviceServices_args args = new getDeviceServices_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDeviceServices_result result = new getDeviceServices_result();
                    // No arguments to pass on; the argument struct was read only to consume the
                    // request body.
                    result.success = iface_.getDeviceServices();
                    oprot.writeMessageBegin(new TMessage("getDeviceServices", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDeviceServicesBySid")) {
                    final getDeviceServicesBySid_args args = new getDeviceServicesBySid_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDeviceServicesBySid_result result = new getDeviceServicesBySid_result();
                    // Same null rule as getLocalService: an omitted sid arrives as null.
                    result.success = iface_.getDeviceServicesBySid(args.sid);
                    oprot.writeMessageBegin(new TMessage("getDeviceServicesBySid", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("remoteServicesFound")) {
                    final remoteServicesFound_args args = new remoteServicesFound_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final remoteServicesFound_result result = new remoteServicesFound_result();
                    // args.services is an ArrayList created by read for this request, in the order
                    // the elements arrived, or null if field 2 was missing.
                    iface_.remoteServicesFound(args.device, args.services, args.explorerId);
                    oprot.writeMessageBegin(new TMessage("remoteServicesFound", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("remoteServicesLost")) {
                    final remoteServicesLost_args args = new remoteServicesLost_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final remoteServicesLost_result result = new remoteServicesLost_result();
                    // Receives the same three arguments as remoteServicesFound. Which handler runs
                    // depends only on the message name.
                    iface_.remoteServicesLost(args.device, args.services, args.explorerId);
                    oprot.writeMessageBegin(new TMessage("remoteServicesLost", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDataExporterFor")) {
                    final getDataExporterFor_args args = new getDataExporterFor_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDataExporterFor_result result = new getDataExporterFor_result();
                    // A DeviceCallback returned by the handler is serialized by
                    // DeviceCallback.write, which leaves out those of its fields that are null.
                    result.success = iface_.getDataExporterFor(args.dataProvider);
                    oprot.writeMessageBegin(new TMessage("getDataExporterFor", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // For an unknown method the argument struct is skipped, so the input stays
                    // aligned for the next message. The client gets an UNKNOWN_METHOD exception.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    // The requested name goes into the message text, for example Invalid method
                    // name: 'foo', so the client's exception shows what it asked for.
                    final TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    // Reusing the request's name and seqid ties this EXCEPTION message to the call
                    // that failed.
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // true means a reply was written, either a normal REPLY or an UNKNOWN_METHOD
                // exception, and the request message was fully consumed.
                return true;
            } catch (TProtocolException e) {
                // The request is answered with a PROTOCOL_ERROR exception under the same seqid.
                iprot.readMessageEnd();
                // The protocol exception's message becomes the text of the error the client
                // receives.
                final TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                // msg.name is reused as the reply name, so the client sees the error under the
                // method it called.
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // false reports a protocol-level failure to the caller even though an error reply
                // has already been sent.
                return false;
            }
        }
    }

    /**
     * Arguments of getFullDeviceInfo. It has no fields: write emits only STOP.
     */
    public static final class getFullDeviceInfo_args implements Serializable {

        /**
         * Nothing to initialise; the struct exists so the request has the same body layout as
         * calls with parameters.
         */
        public getFullDeviceInfo_args() {
        }

        /**
         * Consumes and discards fields until STOP, so a request that carries extra fields is still
         * accepted.
         */
        public void read(final TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true)
            {
                final TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    break;
                }
                // With no case labels, every field id takes the default path and is skipped
                // according to its declared type.
                switch (field.id)
                {
                    default:
                        // TProtocolUtil.skip reads past a value of the given type, including
                        // nested structs and lists, which keeps the loop aligned on the next field
                        // header.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A new TStruct is built on each write. The protocol decides whether the struct name
         * appears on the wire; the reader depends on the field headers.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getFullDeviceInfo_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getFullDeviceInfo: success is field 0, a Device struct.
     */
    public static final class getFullDeviceInfo_result implements Serializable {

        /**
         * Null until a handler result is assigned or field 0 is read as a struct; write leaves it
         * out while it is null.
         */
        public Device success;

        public getFullDeviceInfo_result() {
        }

        /**
         * Stores the reference as given, without copying the Device.
         */
        public getFullDeviceInfo_result(
                final Device success) {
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
                    // Field 0 holds the return value. A second field 0 in the same struct would
                    // replace the first with a newly read Device.
                    case 0: // SUCCESS
                        if (field.type == TType.STRUCT) {
                            this.success = new Device();
                            this.success.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    // Unknown ids are skipped by their type, so the loop still finds STOP and the
                    // remaining bytes of the message stay in place.
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getFullDeviceInfo_result");
            oprot.writeStructBegin(struct);
            // The descriptor is rebuilt on every call. Its id 0 and STRUCT type must match what
            // case 0 in read expects, or the client drops the value.
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of registerUserListener: listener is field 1, a DeviceCallback struct and
     * returnUserInfo is field 2, a bool. A null object field is not written and arrives as null.
     */
    public static final class registerUserListener_args implements Serializable {

        /**
         * Null when field 1 was absent or not a struct; Processor passes it to the handler as it
         * is.
         */
        public DeviceCallback listener;
        /**
         * Primitive, so it defaults to false when the request did not carry field 2.
         */
        public boolean returnUserInfo;
        private static final int __RETURN_USER_INFO_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public registerUserListener_args() {
        }

        public registerUserListener_args(
                final DeviceCallback listener,
                final boolean returnUserInfo) {
            // The listener reference is stored, not copied; write serializes whatever the object
            // holds when write runs.
            this.listener = listener;
            this.returnUserInfo = returnUserInfo;
            this.__isset_vector[__RETURN_USER_INFO_ISSET_ID] = true;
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
                    case 1: // LISTENER
                        // Field 1 replaces any earlier listener with a freshly read
                        // DeviceCallback, which may have only some of its own fields set.
                        if (field.type == TType.STRUCT) {
                            this.listener = new DeviceCallback();
                            this.listener.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // RETURN_USER_INFO
                        // A bool with id 2 sets returnUserInfo. Any other type with id 2 is
                        // skipped and leaves the current value in place.
                        if (field.type == TType.BOOL) {
                            this.returnUserInfo = iprot.readBool();
                            this.__isset_vector[__RETURN_USER_INFO_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("registerUserListener_args");
            oprot.writeStructBegin(struct);
            final TField listener_field = new TField("listener", TType.STRUCT, (short)1);
            if (this.listener != null) {
                oprot.writeFieldBegin(listener_field);
                this.listener.write(oprot);
                oprot.writeFieldEnd();
            }
            // Unlike listener, the bool field is written without a presence check, so the receiver
            // sees field 2 on every request.
            final TField returnUserInfo_field = new TField("returnUserInfo", TType.BOOL, (short)2);
            oprot.writeFieldBegin(returnUserInfo_field);
            oprot.writeBool(this.returnUserInfo);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of registerUserListener. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class registerUserListener_result implements Serializable {

        /**
         * No fields: the void call's reply still needs a struct body for Client to read.
         */
        public registerUserListener_result() {
        }

        /**
         * Client calls this only to consume the reply body, so anything a server places in it is
         * read and discarded.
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
         * Processor writes this empty struct as the whole REPLY body of registerUserListener.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("registerUserListener_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of deregisterUserListener: listener is field 1, a DeviceCallback struct. A null
     * object field is not written and arrives as null.
     */
    public static final class deregisterUserListener_args implements Serializable {

        /**
         * Null when field 1 was absent or had a non-struct type.
         */
        public DeviceCallback listener;

        public deregisterUserListener_args() {
        }

        public deregisterUserListener_args(
                final DeviceCallback listener) {
            // Stores the caller's reference; the DeviceCallback is serialized by write, not copied
            // here.
            this.listener = listener;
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
                    case 1: // LISTENER
                        // A struct-typed field 1 is decoded by DeviceCallback.read, which keeps
                        // whichever callback fields are present.
                        if (field.type == TType.STRUCT) {
                            this.listener = new DeviceCallback();
                            this.listener.read(iprot);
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
            final TStruct struct = new TStruct("deregisterUserListener_args");
            oprot.writeStructBegin(struct);
            // Field 1 with STRUCT type must match case 1 of read, or the server sees no listener.
            final TField listener_field = new TField("listener", TType.STRUCT, (short)1);
            if (this.listener != null) {
                oprot.writeFieldBegin(listener_field);
                this.listener.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of deregisterUserListener. It has no fields: write emits only STOP, and read skips
     * whatever it finds.
     */
    public static final class deregisterUserListener_result implements Serializable {

        public deregisterUserListener_result() {
        }

        /**
         * Read by Client to consume the reply body of deregisterUserListener; its contents are
         * discarded.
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
         * Written by Processor as the reply body after the handler returns.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("deregisterUserListener_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getCurrentUserInfo: returnUserInfo is field 1, a bool. A null object field is not
     * written and arrives as null.
     */
    public static final class getCurrentUserInfo_args implements Serializable {

        /**
         * Primitive, so it reads as false when field 1 was absent or had a non-bool type.
         */
        public boolean returnUserInfo;
        private static final int __RETURN_USER_INFO_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];

        public getCurrentUserInfo_args() {
        }

        public getCurrentUserInfo_args(
                final boolean returnUserInfo) {
            this.returnUserInfo = returnUserInfo;
            this.__isset_vector[__RETURN_USER_INFO_ISSET_ID] = true;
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
                    case 1: // RETURN_USER_INFO
                        // Only a bool with id 1 is accepted; a field 1 of another type is skipped
                        // and the flag keeps its previous value.
                        if (field.type == TType.BOOL) {
                            this.returnUserInfo = iprot.readBool();
                            this.__isset_vector[__RETURN_USER_INFO_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("getCurrentUserInfo_args");
            oprot.writeStructBegin(struct);
            // Written without a presence check, so a default-constructed args struct sends false.
            final TField returnUserInfo_field = new TField("returnUserInfo", TType.BOOL, (short)1);
            oprot.writeFieldBegin(returnUserInfo_field);
            oprot.writeBool(this.returnUserInfo);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getCurrentUserInfo: success is field 0, a UserInfo struct.
     */
    public static final class getCurrentUserInfo_result implements Serializable {

        /**
         * Null until assigned by Processor or read from field 0 as a struct.
         */
        public UserInfo success;

        public getCurrentUserInfo_result() {
        }

        public getCurrentUserInfo_result(
                final UserInfo success) {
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
                    case 0: // SUCCESS
                        // The UserInfo is decoded by its own read, so its inner fields follow
                        // UserInfo's rules.
                        if (field.type == TType.STRUCT) {
                            this.success = new UserInfo();
                            this.success.read(iprot);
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
            final TStruct struct = new TStruct("getCurrentUserInfo_result");
            oprot.writeStructBegin(struct);
            // Omitted while success is null, which Client turns into MISSING_RESULT.
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getLocalService: sid is field 1, a string. A null object field is not written and
     * arrives as null.
     */
    public static final class getLocalService_args implements Serializable {

        /**
         * Null when the request omitted field 1 or sent it with a non-string type.
         */
        public String sid;

        public getLocalService_args() {
        }

        public getLocalService_args(
                final String sid) {
            this.sid = sid;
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
                    case 1: // SID
                        // A string with id 1 sets sid; a field with id 1 and another type is
                        // skipped.
                        if (field.type == TType.STRING) {
                            this.sid = iprot.readString();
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
            final TStruct struct = new TStruct("getLocalService_args");
            oprot.writeStructBegin(struct);
            // Left out when sid is null, so null and a present value stay distinguishable on the
            // receiving side.
            final TField sid_field = new TField("sid", TType.STRING, (short)1);
            if (this.sid != null) {
                oprot.writeFieldBegin(sid_field);
                oprot.writeString(this.sid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getLocalService: success is field 0, a Description struct.
     */
    public static final class getLocalService_result implements Serializable {

        /**
         * Null until the handler's Description is stored or field 0 is read as a struct.
         */
        public Description success;

        public getLocalService_result() {
        }

        public getLocalService_result(
                final Description success) {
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
                    case 0: // SUCCESS
                        // A new Description is created per read, so the result never shares an
                        // object with an earlier reply.
                        if (field.type == TType.STRUCT) {
                            this.success = new Description();
                            this.success.read(iprot);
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
            final TStruct struct = new TStruct("getLocalService_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of exchangeDeviceServices: deviceServices is field 1, a DeviceServices struct and
     * explorerId is field 2, a string. A null object field is not written and arrives as null.
     */
    public static final class exchangeDeviceServices_args implements Serializable {

        /**
         * Null when field 1 was absent or had a non-struct type.
         */
        public DeviceServices deviceServices;
        /**
         * Null when field 2 was absent or had a non-string type.
         */
        public String explorerId;

        public exchangeDeviceServices_args() {
        }

        /**
         * Both references are stored as given and serialized later by write.
         */
        public exchangeDeviceServices_args(
                final DeviceServices deviceServices,
                final String explorerId) {
            this.deviceServices = deviceServices;
            this.explorerId = explorerId;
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
                    case 1: // DEVICE_SERVICES
                        // The nested DeviceServices is decoded by its own read, which consumes its
                        // whole struct up to its STOP.
                        if (field.type == TType.STRUCT) {
                            this.deviceServices = new DeviceServices();
                            this.deviceServices.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // EXPLORER_ID
                        // A string with id 2 sets explorerId; any other type with that id is
                        // skipped.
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("exchangeDeviceServices_args");
            oprot.writeStructBegin(struct);
            // Each object field is written only when non-null, so a request with both null carries
            // just STOP.
            final TField deviceServices_field = new TField("deviceServices", TType.STRUCT, (short)1);
            if (this.deviceServices != null) {
                oprot.writeFieldBegin(deviceServices_field);
                this.deviceServices.write(oprot);
                oprot.writeFieldEnd();
            }
            // Id 2 and STRING type must match case 2 in read.
            final TField explorerId_field = new TField("explorerId", TType.STRING, (short)2);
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
     * Reply of exchangeDeviceServices: success is field 0, a DeviceServices struct.
     */
    public static final class exchangeDeviceServices_result implements Serializable {

        /**
         * Null until a handler result is stored or field 0 is read as a struct.
         */
        public DeviceServices success;

        public exchangeDeviceServices_result() {
        }

        public exchangeDeviceServices_result(
                final DeviceServices success) {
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
                    case 0: // SUCCESS
                        // A field 0 of another type is skipped, leaving success null, and Client
                        // then throws MISSING_RESULT.
                        if (field.type == TType.STRUCT) {
                            this.success = new DeviceServices();
                            this.success.read(iprot);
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
            final TStruct struct = new TStruct("exchangeDeviceServices_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDeviceServices. It has no fields: write emits only STOP.
     */
    public static final class getDeviceServices_args implements Serializable {

        public getDeviceServices_args() {
        }

        /**
         * Skips any field until STOP, since getDeviceServices takes no arguments.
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
         * Writes only the struct frame and STOP, because there are no parameters.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getDeviceServices_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDeviceServices: success is field 0, a DeviceServices struct.
     */
    public static final class getDeviceServices_result implements Serializable {

        /**
         * Null until set by Processor or by reading field 0 as a struct.
         */
        public DeviceServices success;

        public getDeviceServices_result() {
        }

        public getDeviceServices_result(
                final DeviceServices success) {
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
                    case 0: // SUCCESS
                        // The DeviceServices returned to Client is this newly read object.
                        if (field.type == TType.STRUCT) {
                            this.success = new DeviceServices();
                            this.success.read(iprot);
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
            final TStruct struct = new TStruct("getDeviceServices_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDeviceServicesBySid: sid is field 1, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class getDeviceServicesBySid_args implements Serializable {

        /**
         * Null when field 1 was absent or had a non-string type.
         */
        public String sid;

        public getDeviceServicesBySid_args() {
        }

        public getDeviceServicesBySid_args(
                final String sid) {
            this.sid = sid;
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
                    case 1: // SID
                        // Same decoding as getLocalService_args: only a string with id 1 is taken.
                        if (field.type == TType.STRING) {
                            this.sid = iprot.readString();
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
            final TStruct struct = new TStruct("getDeviceServicesBySid_args");
            oprot.writeStructBegin(struct);
            final TField sid_field = new TField("sid", TType.STRING, (short)1);
            if (this.sid != null) {
                oprot.writeFieldBegin(sid_field);
                oprot.writeString(this.sid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDeviceServicesBySid: success is field 0, a DeviceServices struct.
     */
    public static final class getDeviceServicesBySid_result implements Serializable {

        /**
         * Null until set by Processor or by reading field 0 as a struct.
         */
        public DeviceServices success;

        public getDeviceServicesBySid_result() {
        }

        public getDeviceServicesBySid_result(
                final DeviceServices success) {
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
                    // A struct with id 0 becomes the value returned by
                    // Client.getDeviceServicesBySid.
                    case 0: // SUCCESS
                        if (field.type == TType.STRUCT) {
                            this.success = new DeviceServices();
                            this.success.read(iprot);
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
            final TStruct struct = new TStruct("getDeviceServicesBySid_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of remoteServicesFound: device is field 1, a Device struct, services is field 2, a
     * list of Description structs and explorerId is field 3, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class remoteServicesFound_args implements Serializable {

        /**
         * Null when field 1 was absent or not a struct.
         */
        public Device device;
        /**
         * Null when field 2 was absent or not a list; an empty list on the wire gives an empty
         * ArrayList instead.
         */
        public List<Description> services;
        /**
         * Null when field 3 was absent or not a string.
         */
        public String explorerId;

        public remoteServicesFound_args() {
        }

        public remoteServicesFound_args(
                final Device device,
                final List<Description> services,
                final String explorerId) {
            this.device = device;
            // The caller's list object is stored without copying.
            this.services = services;
            this.explorerId = explorerId;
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
                    case 1: // DEVICE
                        if (field.type == TType.STRUCT) {
                            this.device = new Device();
                            this.device.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // SERVICES
                        // Only a LIST-typed field 2 is decoded; other types are skipped and
                        // services stays as it was.
                        if (field.type == TType.LIST) {
                            {
                                // The list header gives the element count, and the loop relies on
                                // it to know how many Description structs follow.
                                final TList listHeader = iprot.readListBegin();
                                // Presizing from the header avoids regrowth. For a header of size
                                // 2, two Description structs are read back to back and appended in
                                // that order.
                                this.services = new ArrayList<Description>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final Description elem = new Description();
                                    elem.read(iprot);
                                    this.services.add(elem);
                                }
                                // Closing the list before readFieldEnd keeps the protocol's
                                // nesting balanced for the next field.
                                iprot.readListEnd();
                            }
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("remoteServicesFound_args");
            oprot.writeStructBegin(struct);
            final TField device_field = new TField("device", TType.STRUCT, (short)1);
            if (this.device != null) {
                oprot.writeFieldBegin(device_field);
                this.device.write(oprot);
                oprot.writeFieldEnd();
            }
            // Field 2 is written only when services is non-null, so a null list and an empty list
            // differ on the wire.
            final TField services_field = new TField("services", TType.LIST, (short)2);
            if (this.services != null) {
                oprot.writeFieldBegin(services_field);
                {
                    // The header count comes from size() before iteration. For three services the
                    // reader expects exactly three Description structs after the header.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.services.size()));
                    for (final Description elem : this.services)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            // explorerId goes last as field 3, but read accepts the fields in whatever order they
            // come.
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
     * Reply of remoteServicesFound. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class remoteServicesFound_result implements Serializable {

        public remoteServicesFound_result() {
        }

        /**
         * Client reads this only to consume the reply body of remoteServicesFound.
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
         * Processor writes this empty struct after the handler returns.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("remoteServicesFound_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of remoteServicesLost: device is field 1, a Device struct, services is field 2, a
     * list of Description structs and explorerId is field 3, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class remoteServicesLost_args implements Serializable {

        /**
         * Null when field 1 was absent or not a struct.
         */
        public Device device;
        public List<Description> services;
        public String explorerId;

        public remoteServicesLost_args() {
        }

        public remoteServicesLost_args(
                final Device device,
                final List<Description> services,
                final String explorerId) {
            this.device = device;
            // The caller's list is kept by reference and walked only when write runs.
            this.services = services;
            this.explorerId = explorerId;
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
                    case 1: // DEVICE
                        if (field.type == TType.STRUCT) {
                            this.device = new Device();
                            this.device.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // SERVICES
                        // Decoded exactly as in remoteServicesFound_args, so both calls share one
                        // list layout.
                        if (field.type == TType.LIST) {
                            {
                                final TList listHeader = iprot.readListBegin();
                                // The element count from the header sizes the list; a count of 0
                                // produces an empty list, not null.
                                this.services = new ArrayList<Description>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final Description elem = new Description();
                                    elem.read(iprot);
                                    this.services.add(elem);
                                }
                                iprot.readListEnd();
                            }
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

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("remoteServicesLost_args");
            oprot.writeStructBegin(struct);
            final TField device_field = new TField("device", TType.STRUCT, (short)1);
            if (this.device != null) {
                oprot.writeFieldBegin(device_field);
                this.device.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField services_field = new TField("services", TType.LIST, (short)2);
            if (this.services != null) {
                oprot.writeFieldBegin(services_field);
                {
                    // The list header declares STRUCT elements, matching the Description read in
                    // the loop of read.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.services.size()));
                    for (final Description elem : this.services)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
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
     * Reply of remoteServicesLost. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class remoteServicesLost_result implements Serializable {

        public remoteServicesLost_result() {
        }

        /**
         * Consumes the reply body of remoteServicesLost and discards its contents.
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
            final TStruct struct = new TStruct("remoteServicesLost_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDataExporterFor: dataProvider is field 1, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class getDataExporterFor_args implements Serializable {

        /**
         * Null when field 1 was absent or had a non-string type.
         */
        public String dataProvider;

        public getDataExporterFor_args() {
        }

        public getDataExporterFor_args(
                final String dataProvider) {
            this.dataProvider = dataProvider;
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
                    case 1: // DATA_PROVIDER
                        // Only a string with id 1 sets dataProvider.
                        if (field.type == TType.STRING) {
                            this.dataProvider = iprot.readString();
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
            final TStruct struct = new TStruct("getDataExporterFor_args");
            oprot.writeStructBegin(struct);
            // Left out when dataProvider is null, and the handler then sees null.
            final TField dataProvider_field = new TField("dataProvider", TType.STRING, (short)1);
            if (this.dataProvider != null) {
                oprot.writeFieldBegin(dataProvider_field);
                oprot.writeString(this.dataProvider);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDataExporterFor: success is field 0, a DeviceCallback struct.
     */
    public static final class getDataExporterFor_result implements Serializable {

        /**
         * Null until the handler's callback is stored or field 0 is read as a struct.
         */
        public DeviceCallback success;

        public getDataExporterFor_result() {
        }

        public getDataExporterFor_result(
                final DeviceCallback success) {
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
                    case 0: // SUCCESS
                        // The DeviceCallback is decoded by DeviceCallback.read, so its own fields
                        // may be partly unset.
                        if (field.type == TType.STRUCT) {
                            this.success = new DeviceCallback();
                            this.success.read(iprot);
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
            final TStruct struct = new TStruct("getDataExporterFor_result");
            oprot.writeStructBegin(struct);
            // Id 0 and STRUCT type must match case 0 in read for Client to return the value.
            final TField success_field = new TField("success", TType.STRUCT, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

}
