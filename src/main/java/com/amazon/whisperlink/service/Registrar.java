/*
 * Carries registrar calls between processes over Apache Thrift. On the calling side, Client packs
 * the arguments of one Iface method into that method's args struct inside a CALL message, flushes
 * it, and decodes the reply into the matching result struct. On the serving side, Processor reads
 * the CALL, chooses the args struct by message name, calls the Iface implementation, and writes a
 * REPLY under the same sequence id. Both ends use the same args and result classes, whose read
 * loops skip unknown or mistyped fields, so each field id must mean the same thing on both sides.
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
 * Wire contract for the registrar, the system service that keeps the services of the local
 * device and the devices and services found by discovery. A client stub, a server-side
 * dispatcher, and an argument and result struct per method. Method names, field ids and field
 * types must match on both ends of a connection.
 */
public class Registrar {

    /**
     * Implemented by the registrar. Argument fields are numbered 1..n in parameter order; a
     * result's success is field 0. A handler returning null makes the client's call fail with
     * MISSING_RESULT.
     */
    public interface Iface {

        /**
         * Registers a local service reachable over the given internal transports and returns the
         * description actually registered.
         */
        public Description registerService(Description serviceDescription, List<String> supportedInternalTransports) throws TException;

        /**
         * Removes a registered service and tells the registrar listeners. System services stay
         * registered.
         */
        public void deregisterService(Description description) throws TException;

        /**
         * Registers a callback service on the local device and returns its address.
         */
        public DeviceCallback registerCallback(String callbackPrefix, String internalTransport, int accessLevel, short version, int security) throws TException;

        /**
         * Removes a callback service registered with registerCallback.
         */
        public void deregisterCallback(DeviceCallback cb) throws TException;

        /**
         * Returns the id of the application that owns the service.
         */
        public String getAppId(String serviceIdentifier) throws TException;

        /**
         * Subscribes a RegistrarCb callback to service and discovery events.
         */
        public void addRegistrarListener(DeviceCallback listener) throws TException;

        /**
         * Unsubscribes a callback added with addRegistrarListener.
         */
        public void removeRegistrarListener(DeviceCallback listener) throws TException;

        /**
         * Returns the ids of the explorers (discovery mechanisms) that are available.
         */
        public List<String> getAvailableExplorers() throws TException;

        /**
         * Starts a search for devices on the given explorers.
         */
        public void search(Description sd, List<String> explorerIds) throws TException;

        /**
         * Starts a search for devices on the given explorers, or on all of them for a null list.
         */
        public void searchAll(Description sd, List<String> explorerIds, boolean isConnectionCheckless) throws TException;

        /**
         * Stops a search started on the given explorers.
         */
        public void cancelSearch(List<String> explorerIds) throws TException;

        /**
         * Makes the local device discoverable on the given explorers, or stops it.
         */
        public void setDiscoverable(boolean isDiscoverable, int timeout, List<String> explorerIds) throws TException;

        /**
         * Returns the public services registered on the local device.
         */
        public List<Description> getLocalRegisteredServices() throws TException;

        /**
         * Returns the known devices that expose a service matching the filter (all for a null
         * filter).
         */
        public List<Device> getKnownDevices(DescriptionFilter filter) throws TException;

        /**
         * Returns every known device with its exposed services.
         */
        public List<DeviceServices> getAllServices() throws TException;

        /**
         * Returns the services known for the device.
         */
        public List<Description> getServicesByDevice(Device device) throws TException;

        /**
         * Returns the enabled service of the filter's device with the filter's sid.
         */
        public List<Description> getFilteredServices(DescriptionFilter filter) throws TException;

        /**
         * Returns the known device with the uuid.
         */
        public Device getDevice(String uuid) throws TException;

        /**
         * Returns the local device, the destination device and the local services hash for a
         * connection.
         */
        public ConnectionInfo getConnectionInfo(String uuid) throws TException;

        /**
         * Like getConnectionInfo, with the destination taken from the newer discovery store.
         */
        public ConnectionInfo getConnectionInfo2(String uuid) throws TException;

        /**
         * Returns the known devices with routes of all explorers.
         */
        public List<DeviceServices> getDevicesAndAllExplorerRoutes() throws TException;

        /**
         * Forgets the devices found by discovery.
         */
        public void clearDiscoveredCache() throws TException;

        /**
         * Checks that the given devices can still be reached.
         */
        public void verifyConnectivity(List<Device> devices) throws TException;

    }

    /**
     * Blocking stub: each call writes one request, flushes, then reads one reply from iprot_.
     * Calls must not overlap on one instance, because each treats the next message on iprot_ as
     * its own reply. The protocols and the sequence id live in TServiceClient.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Lets generic Thrift code build clients without naming this class. Both variants only
         * forward to the constructor.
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
             * Separate protocols let replies be read from one transport while requests are written
             * to another.
             */
            @Override
            public Client getClient(final TProtocol iprot, final TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * TServiceClient stores the two protocols as iprot_ and oprot_ and holds seqid_, which
         * every call below advances before sending.
         */
        public Client(final TProtocol iprot, final TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public Description registerService(final Description serviceDescription, final List<String> supportedInternalTransports) throws TException {
            // The pre-increment makes the id in this message equal to the seqid_ value tested once
            // the reply arrives. For example, with seqid_ at 4 the request carries 5, and only a
            // reply tagged 5 is accepted.
            oprot_.writeMessageBegin(new TMessage("registerService", TMessageType.CALL, ++seqid_));
            final registerService_args args = new registerService_args(serviceDescription, supportedInternalTransports);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // Flushing pushes the whole request to the peer. With a buffered transport, leaving it
            // out would keep the request unsent while readMessageBegin waits for a reply.
            oprot_.getTransport().flush();

            // An EXCEPTION reply is checked before the sequence id, so a server-side error is
            // thrown even when its id does not match.
            final TMessage __tmp_msg = iprot_.readMessageBegin();
            if (__tmp_msg.type == TMessageType.EXCEPTION) {
                // The exception body is read and the message closed before throwing, so iprot_ is
                // left at the start of the next message.
                final TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (__tmp_msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerService failed: out of sequence response");
            }
            // The result struct is read in full, STOP included, before readMessageEnd, even though
            // only success is used afterwards.
            final registerService_result result = new registerService_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A null return from the handler leaves success off the wire, so it arrives
            // here as MISSING_RESULT.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "registerService failed: unknown result");
        }

        @Override
        public void deregisterService(final Description description) throws TException {
            // This void call still waits for a reply. The server writes that reply only after the
            // handler returns, so returning here means deregistration has run on the registrar
            // side.
            oprot_.writeMessageBegin(new TMessage("deregisterService", TMessageType.CALL, ++seqid_));
            final deregisterService_args args = new deregisterService_args(description);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterService failed: out of sequence response");
            }
            // The empty result is still read to consume its STOP, which leaves iprot_ at the next
            // message boundary.
            final deregisterService_result result = new deregisterService_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public DeviceCallback registerCallback(final String callbackPrefix, final String internalTransport, final int accessLevel, final short version, final int security) throws TException {
            // All five arguments travel in one CALL. The three numeric ones are always written, so
            // the server receives exactly the numbers passed here, zeros included.
            oprot_.writeMessageBegin(new TMessage("registerCallback", TMessageType.CALL, ++seqid_));
            final registerCallback_args args = new registerCallback_args(callbackPrefix, internalTransport, accessLevel, version, security);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerCallback failed: out of sequence response");
            }
            final registerCallback_result result = new registerCallback_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A DeviceCallback comes back only when the reply carried field 0 as a struct. A reply
            // without it ends in MISSING_RESULT below.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "registerCallback failed: unknown result");
        }

        @Override
        public void deregisterCallback(final DeviceCallback cb) throws TException {
            oprot_.writeMessageBegin(new TMessage("deregisterCallback", TMessageType.CALL, ++seqid_));
            final deregisterCallback_args args = new deregisterCallback_args(cb);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterCallback failed: out of sequence response");
            }
            final deregisterCallback_result result = new deregisterCallback_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public String getAppId(final String serviceIdentifier) throws TException {
            // A null serviceIdentifier is not written, so the handler receives null for it.
            oprot_.writeMessageBegin(new TMessage("getAppId", TMessageType.CALL, ++seqid_));
            final getAppId_args args = new getAppId_args(serviceIdentifier);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getAppId failed: out of sequence response");
            }
            final getAppId_result result = new getAppId_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // Any non-null string counts as a result. Only a reply with no field 0 raises
            // MISSING_RESULT.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getAppId failed: unknown result");
        }

        @Override
        public void addRegistrarListener(final DeviceCallback listener) throws TException {
            // listener is sent as a nested DeviceCallback struct. The registrar works with the
            // copy it decodes, not with this object.
            oprot_.writeMessageBegin(new TMessage("addRegistrarListener", TMessageType.CALL, ++seqid_));
            final addRegistrarListener_args args = new addRegistrarListener_args(listener);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "addRegistrarListener failed: out of sequence response");
            }
            final addRegistrarListener_result result = new addRegistrarListener_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public void removeRegistrarListener(final DeviceCallback listener) throws TException {
            // The registrar gets a DeviceCallback decoded from this request. That is a different
            // object from the one decoded for addRegistrarListener, so it cannot find the listener
            // by reference identity.
            oprot_.writeMessageBegin(new TMessage("removeRegistrarListener", TMessageType.CALL, ++seqid_));
            final removeRegistrarListener_args args = new removeRegistrarListener_args(listener);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "removeRegistrarListener failed: out of sequence response");
            }
            final removeRegistrarListener_result result = new removeRegistrarListener_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public List<String> getAvailableExplorers() throws TException {
            // The args struct has no fields, but it is still written so that the server's
            // args.read finds a STOP and the message is complete.
            oprot_.writeMessageBegin(new TMessage("getAvailableExplorers", TMessageType.CALL, ++seqid_));
            final getAvailableExplorers_args args = new getAvailableExplorers_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getAvailableExplorers failed: out of sequence response");
            }
            final getAvailableExplorers_result result = new getAvailableExplorers_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // An empty list from the handler is non-null, so it is written as a zero-length list
            // and arrives here as an empty ArrayList rather than causing MISSING_RESULT.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getAvailableExplorers failed: unknown result");
        }

        @Override
        public void search(final Description sd, final List<String> explorerIds) throws TException {
            // A null explorerIds leaves field 2 off the wire, and the server's search_args then
            // keeps explorerIds null.
            oprot_.writeMessageBegin(new TMessage("search", TMessageType.CALL, ++seqid_));
            final search_args args = new search_args(sd, explorerIds);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "search failed: out of sequence response");
            }
            final search_result result = new search_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public void searchAll(final Description sd, final List<String> explorerIds, final boolean isConnectionCheckless) throws TException {
            // isConnectionCheckless is always written as field 3, while sd and explorerIds are
            // sent only when non-null. The null explorerIds that reaches the handler is what the
            // Iface contract reads as all explorers.
            oprot_.writeMessageBegin(new TMessage("searchAll", TMessageType.CALL, ++seqid_));
            final searchAll_args args = new searchAll_args(sd, explorerIds, isConnectionCheckless);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "searchAll failed: out of sequence response");
            }
            final searchAll_result result = new searchAll_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public void cancelSearch(final List<String> explorerIds) throws TException {
            // explorerIds is written element by element in list order, and a null list sends no
            // field at all.
            oprot_.writeMessageBegin(new TMessage("cancelSearch", TMessageType.CALL, ++seqid_));
            final cancelSearch_args args = new cancelSearch_args(explorerIds);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "cancelSearch failed: out of sequence response");
            }
            final cancelSearch_result result = new cancelSearch_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public void setDiscoverable(final boolean isDiscoverable, final int timeout, final List<String> explorerIds) throws TException {
            // timeout is sent as a 32-bit integer with no check on this side. Any limit on its
            // range is up to the registrar.
            oprot_.writeMessageBegin(new TMessage("setDiscoverable", TMessageType.CALL, ++seqid_));
            final setDiscoverable_args args = new setDiscoverable_args(isDiscoverable, timeout, explorerIds);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setDiscoverable failed: out of sequence response");
            }
            final setDiscoverable_result result = new setDiscoverable_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public List<Description> getLocalRegisteredServices() throws TException {
            // Each Description in the reply is decoded into a new object by its own read, so the
            // returned list and its elements belong to the caller.
            oprot_.writeMessageBegin(new TMessage("getLocalRegisteredServices", TMessageType.CALL, ++seqid_));
            final getLocalRegisteredServices_args args = new getLocalRegisteredServices_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getLocalRegisteredServices failed: out of sequence response");
            }
            final getLocalRegisteredServices_result result = new getLocalRegisteredServices_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getLocalRegisteredServices failed: unknown result");
        }

        @Override
        public List<Device> getKnownDevices(final DescriptionFilter filter) throws TException {
            // A null filter is not written and reaches the handler as null, which the Iface
            // contract treats as matching every device.
            oprot_.writeMessageBegin(new TMessage("getKnownDevices", TMessageType.CALL, ++seqid_));
            final getKnownDevices_args args = new getKnownDevices_args(filter);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getKnownDevices failed: out of sequence response");
            }
            final getKnownDevices_result result = new getKnownDevices_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getKnownDevices failed: unknown result");
        }

        @Override
        public List<DeviceServices> getAllServices() throws TException {
            // The reply list is rebuilt element by element from DeviceServices structs, in the
            // order the server wrote them.
            oprot_.writeMessageBegin(new TMessage("getAllServices", TMessageType.CALL, ++seqid_));
            final getAllServices_args args = new getAllServices_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getAllServices failed: out of sequence response");
            }
            final getAllServices_result result = new getAllServices_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getAllServices failed: unknown result");
        }

        @Override
        public List<Description> getServicesByDevice(final Device device) throws TException {
            // device is serialized by Device.write, so the registrar sees only what that method
            // puts on the wire.
            oprot_.writeMessageBegin(new TMessage("getServicesByDevice", TMessageType.CALL, ++seqid_));
            final getServicesByDevice_args args = new getServicesByDevice_args(device);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getServicesByDevice failed: out of sequence response");
            }
            final getServicesByDevice_result result = new getServicesByDevice_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getServicesByDevice failed: unknown result");
        }

        @Override
        public List<Description> getFilteredServices(final DescriptionFilter filter) throws TException {
            // Takes the same DescriptionFilter argument as getKnownDevices but is answered with
            // Description structs instead of Device structs.
            oprot_.writeMessageBegin(new TMessage("getFilteredServices", TMessageType.CALL, ++seqid_));
            final getFilteredServices_args args = new getFilteredServices_args(filter);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getFilteredServices failed: out of sequence response");
            }
            final getFilteredServices_result result = new getFilteredServices_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getFilteredServices failed: unknown result");
        }

        @Override
        public Device getDevice(final String uuid) throws TException {
            // A handler that returns null does not make this method return null. The reply then
            // lacks field 0, and the check below throws MISSING_RESULT.
            oprot_.writeMessageBegin(new TMessage("getDevice", TMessageType.CALL, ++seqid_));
            final getDevice_args args = new getDevice_args(uuid);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDevice failed: out of sequence response");
            }
            final getDevice_result result = new getDevice_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDevice failed: unknown result");
        }

        @Override
        public ConnectionInfo getConnectionInfo(final String uuid) throws TException {
            // uuid goes out as field 1 of getConnectionInfo_args, and the ConnectionInfo in the
            // reply is decoded by its own read.
            oprot_.writeMessageBegin(new TMessage("getConnectionInfo", TMessageType.CALL, ++seqid_));
            final getConnectionInfo_args args = new getConnectionInfo_args(uuid);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getConnectionInfo failed: out of sequence response");
            }
            final getConnectionInfo_result result = new getConnectionInfo_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getConnectionInfo failed: unknown result");
        }

        @Override
        public ConnectionInfo getConnectionInfo2(final String uuid) throws TException {
            // Identical on the wire to getConnectionInfo apart from the message name. The server
            // tells the two apart by that name alone.
            oprot_.writeMessageBegin(new TMessage("getConnectionInfo2", TMessageType.CALL, ++seqid_));
            final getConnectionInfo2_args args = new getConnectionInfo2_args(uuid);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getConnectionInfo2 failed: out of sequence response");
            }
            final getConnectionInfo2_result result = new getConnectionInfo2_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getConnectionInfo2 failed: unknown result");
        }

        @Override
        public List<DeviceServices> getDevicesAndAllExplorerRoutes() throws TException {
            // Has the same reply shape as getAllServices, a list of DeviceServices, under a
            // different message name.
            oprot_.writeMessageBegin(new TMessage("getDevicesAndAllExplorerRoutes", TMessageType.CALL, ++seqid_));
            final getDevicesAndAllExplorerRoutes_args args = new getDevicesAndAllExplorerRoutes_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDevicesAndAllExplorerRoutes failed: out of sequence response");
            }
            final getDevicesAndAllExplorerRoutes_result result = new getDevicesAndAllExplorerRoutes_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDevicesAndAllExplorerRoutes failed: unknown result");
        }

        @Override
        public void clearDiscoveredCache() throws TException {
            // There are no arguments and no result, yet the call blocks until the REPLY arrives,
            // so it returns only after the handler has returned.
            oprot_.writeMessageBegin(new TMessage("clearDiscoveredCache", TMessageType.CALL, ++seqid_));
            final clearDiscoveredCache_args args = new clearDiscoveredCache_args();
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "clearDiscoveredCache failed: out of sequence response");
            }
            final clearDiscoveredCache_result result = new clearDiscoveredCache_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

        @Override
        public void verifyConnectivity(final List<Device> devices) throws TException {
            // Each Device is written with Device.write in list order. The result has no fields, so
            // returning says nothing about what the checks found.
            oprot_.writeMessageBegin(new TMessage("verifyConnectivity", TMessageType.CALL, ++seqid_));
            final verifyConnectivity_args args = new verifyConnectivity_args(devices);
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
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "verifyConnectivity failed: out of sequence response");
            }
            final verifyConnectivity_result result = new verifyConnectivity_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            return;
        }

    }

    /**
     * Apart from the handler, all state for a request lives in locals of process. Whether one
     * Processor can serve several connections at once therefore depends only on iface_.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(final Iface iface) {
            iface_ = iface;
        }

        /**
         * Every request is dispatched to this handler. It is set once in the constructor and never
         * replaced here.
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
            // With msg null the header is read here. When a header is supplied, iprot must already
            // be positioned just after it.
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // seqid is saved before the try so that the PROTOCOL_ERROR reply in the catch can
            // carry it as well.
            final int seqid = msg.seqid;
            try {
                // Dispatch compares the full name with equals, one branch per Iface method. search
                // and searchAll stay distinct because a name must match exactly, not by prefix.
                if (msg.name.equals("registerService")) {
                    final registerService_args args = new registerService_args();
                    // Arguments are decoded and the message is closed before the handler runs, so
                    // a malformed request fails with a TProtocolException before the handler is
                    // reached.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final registerService_result result = new registerService_result();
                    // A null return leaves success null, so write omits field 0 and the client
                    // raises MISSING_RESULT.
                    result.success = iface_.registerService(args.serviceDescription, args.supportedInternalTransports);
                    // The REPLY reuses the request's name and seqid, which is the id the client
                    // compares against its own seqid_.
                    oprot.writeMessageBegin(new TMessage("registerService", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("deregisterService")) {
                    final deregisterService_args args = new deregisterService_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final deregisterService_result result = new deregisterService_result();
                    // Void methods still send their empty result struct, so the client's
                    // result.read meets a STOP.
                    iface_.deregisterService(args.description);
                    oprot.writeMessageBegin(new TMessage("deregisterService", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("registerCallback")) {
                    final registerCallback_args args = new registerCallback_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final registerCallback_result result = new registerCallback_result();
                    // Numeric arguments are passed on as decoded. One missing from the request
                    // reaches the handler as 0, the field's default.
                    result.success = iface_.registerCallback(args.callbackPrefix, args.internalTransport, args.accessLevel, args.version, args.security);
                    oprot.writeMessageBegin(new TMessage("registerCallback", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("deregisterCallback")) {
                    final deregisterCallback_args args = new deregisterCallback_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final deregisterCallback_result result = new deregisterCallback_result();
                    iface_.deregisterCallback(args.cb);
                    oprot.writeMessageBegin(new TMessage("deregisterCallback", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getAppId")) {
                    final getAppId_args args = new getAppId_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getAppId_result result = new getAppId_result();
                    // A request without serviceIdentifier reaches the handler with null.
                    result.success = iface_.getAppId(args.serviceIdentifier);
                    oprot.writeMessageBegin(new TMessage("getAppId", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("addRegistrarListener")) {
                    final addRegistrarListener_args args = new addRegistrarListener_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final addRegistrarListener_result result = new addRegistrarListener_result();
                    // The listener passed on is the DeviceCallback decoded from this request.
                    iface_.addRegistrarListener(args.listener);
                    oprot.writeMessageBegin(new TMessage("addRegistrarListener", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("removeRegistrarListener")) {
                    final removeRegistrarListener_args args = new removeRegistrarListener_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final removeRegistrarListener_result result = new removeRegistrarListener_result();
                    // As with adding, the handler gets a freshly decoded DeviceCallback, or null
                    // when field 1 was absent.
                    iface_.removeRegistrarListener(args.listener);
                    oprot.writeMessageBegin(new TMessage("removeRegistrarListener", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getAvailableExplorers")) {
                    final getAvailableExplorers_args args = new getAvailableExplorers_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getAvailableExplorers_result result = new getAvailableExplorers_result();
                    // getAvailableExplorers takes no arguments, but args.read still runs to
                    // consume the empty struct up to its STOP.
                    result.success = iface_.getAvailableExplorers();
                    oprot.writeMessageBegin(new TMessage("getAvailableExplorers", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("search")) {
                    final search_args args = new search_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final search_result result = new search_result();
                    // sd and explorerIds are passed on as decoded. Either one is null when its
                    // field was absent or had the wrong type.
                    iface_.search(args.sd, args.explorerIds);
                    oprot.writeMessageBegin(new TMessage("search", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("searchAll")) {
                    final searchAll_args args = new searchAll_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final searchAll_result result = new searchAll_result();
                    // isConnectionCheckless is false when field 3 was absent or not a BOOL, since
                    // the field keeps its default.
                    iface_.searchAll(args.sd, args.explorerIds, args.isConnectionCheckless);
                    oprot.writeMessageBegin(new TMessage("searchAll", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("cancelSearch")) {
                    final cancelSearch_args args = new cancelSearch_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final cancelSearch_result result = new cancelSearch_result();
                    // A missing explorerIds field reaches the handler as null.
                    iface_.cancelSearch(args.explorerIds);
                    oprot.writeMessageBegin(new TMessage("cancelSearch", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("setDiscoverable")) {
                    final setDiscoverable_args args = new setDiscoverable_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final setDiscoverable_result result = new setDiscoverable_result();
                    // isDiscoverable and timeout are false and 0 when their fields are missing.
                    iface_.setDiscoverable(args.isDiscoverable, args.timeout, args.explorerIds);
                    oprot.writeMessageBegin(new TMessage("setDiscoverable", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getLocalRegisteredServices")) {
                    final getLocalRegisteredServices_args args = new getLocalRegisteredServices_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getLocalRegisteredServices_result result = new getLocalRegisteredServices_result();
                    // The list the handler returns is written as it stands. An empty list produces
                    // a zero-length list field, not an absent one.
                    result.success = iface_.getLocalRegisteredServices();
                    oprot.writeMessageBegin(new TMessage("getLocalRegisteredServices", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getKnownDevices")) {
                    final getKnownDevices_args args = new getKnownDevices_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getKnownDevices_result result = new getKnownDevices_result();
                    // A request without a filter field passes null, which the Iface contract
                    // treats as matching every device.
                    result.success = iface_.getKnownDevices(args.filter);
                    oprot.writeMessageBegin(new TMessage("getKnownDevices", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getAllServices")) {
                    final getAllServices_args args = new getAllServices_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getAllServices_result result = new getAllServices_result();
                    // The DeviceServices list is written element by element by
                    // getAllServices_result.write.
                    result.success = iface_.getAllServices();
                    oprot.writeMessageBegin(new TMessage("getAllServices", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getServicesByDevice")) {
                    final getServicesByDevice_args args = new getServicesByDevice_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getServicesByDevice_result result = new getServicesByDevice_result();
                    // The handler receives the Device decoded from the request, or null when field
                    // 1 was missing.
                    result.success = iface_.getServicesByDevice(args.device);
                    oprot.writeMessageBegin(new TMessage("getServicesByDevice", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getFilteredServices")) {
                    final getFilteredServices_args args = new getFilteredServices_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getFilteredServices_result result = new getFilteredServices_result();
                    // filter is the decoded DescriptionFilter. Its device and sid select the
                    // service, as the Iface contract describes.
                    result.success = iface_.getFilteredServices(args.filter);
                    oprot.writeMessageBegin(new TMessage("getFilteredServices", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDevice")) {
                    final getDevice_args args = new getDevice_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDevice_result result = new getDevice_result();
                    // A null Device from the handler is not turned into an error here. The reply
                    // simply has no field 0.
                    result.success = iface_.getDevice(args.uuid);
                    oprot.writeMessageBegin(new TMessage("getDevice", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getConnectionInfo")) {
                    final getConnectionInfo_args args = new getConnectionInfo_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getConnectionInfo_result result = new getConnectionInfo_result();
                    // uuid may be null when field 1 was absent. What the handler does with that is
                    // up to the implementation.
                    result.success = iface_.getConnectionInfo(args.uuid);
                    oprot.writeMessageBegin(new TMessage("getConnectionInfo", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getConnectionInfo2")) {
                    final getConnectionInfo2_args args = new getConnectionInfo2_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getConnectionInfo2_result result = new getConnectionInfo2_result();
                    // Handled exactly like getConnectionInfo except for the handler method and the
                    // message name.
                    result.success = iface_.getConnectionInfo2(args.uuid);
                    oprot.writeMessageBegin(new TMessage("getConnectionInfo2", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("getDevicesAndAllExplorerRoutes")) {
                    final getDevicesAndAllExplorerRoutes_args args = new getDevicesAndAllExplorerRoutes_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final getDevicesAndAllExplorerRoutes_result result = new getDevicesAndAllExplorerRoutes_result();
                    // Shares its result shape with getAllServices, and so its writing path too.
                    result.success = iface_.getDevicesAndAllExplorerRoutes();
                    oprot.writeMessageBegin(new TMessage("getDevicesAndAllExplorerRoutes", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("clearDiscoveredCache")) {
                    final clearDiscoveredCache_args args = new clearDiscoveredCache_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final clearDiscoveredCache_result result = new clearDiscoveredCache_result();
                    // The empty args struct is still read to consume its STOP before the handler
                    // runs.
                    iface_.clearDiscoveredCache();
                    oprot.writeMessageBegin(new TMessage("clearDiscoveredCache", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("verifyConnectivity")) {
                    final verifyConnectivity_args args = new verifyConnectivity_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    final verifyConnectivity_result result = new verifyConnectivity_result();
                    // The devices list is decoded element by element before the handler sees it. A
                    // missing field gives null.
                    iface_.verifyConnectivity(args.devices);
                    oprot.writeMessageBegin(new TMessage("verifyConnectivity", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // For an unknown method the argument struct is skipped, so the input stays
                    // aligned for the next message. The client gets an UNKNOWN_METHOD exception.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    // The request message is closed before the EXCEPTION reply is written, leaving
                    // iprot at the next message.
                    iprot.readMessageEnd();
                    final TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    // The EXCEPTION message echoes the unknown name and seqid. The client checks
                    // for EXCEPTION before comparing ids, so it throws UNKNOWN_METHOD.
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // true is returned for every request that got a reply here, including an unknown
                // method name.
                return true;
            } catch (TProtocolException e) {
                // The request is answered with a PROTOCOL_ERROR exception under the same seqid.
                iprot.readMessageEnd();
                // The PROTOCOL_ERROR carries the text of the protocol exception to the client,
                // which throws it from its EXCEPTION check.
                final TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // false marks a protocol-level failure to whoever called process, and is returned
                // only after the error reply has been flushed.
                return false;
            }
        }
    }

    /**
     * Arguments of registerService: serviceDescription is field 1, a Description struct and
     * supportedInternalTransports is field 2, a list of strings. A null object field is not written
     * and arrives as null.
     */
    public static final class registerService_args implements Serializable {

        /**
         * On the client side it is set from the caller's argument. On the server side read
         * allocates a new Description for it.
         */
        public Description serviceDescription;
        /**
         * read allocates a new ArrayList sized from the list header, so after read this list is
         * not shared with anything else.
         */
        public List<String> supportedInternalTransports;

        /**
         * Processor creates the struct this way, and read then fills its fields.
         */
        public registerService_args() {
        }

        /**
         * Client creates the struct this way. Both references are stored as given, so write sends
         * the caller's objects as they stand at the time of writing.
         */
        public registerService_args(
                final Description serviceDescription,
                final List<String> supportedInternalTransports) {
            this.serviceDescription = serviceDescription;
            this.supportedInternalTransports = supportedInternalTransports;
        }

        /**
         * Fields may come in any order. A known id with the wrong wire type is skipped, and that
         * field stays null.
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
                    case 1: // SERVICE_DESCRIPTION
                        if (field.type == TType.STRUCT) {
                            this.serviceDescription = new Description();
                            // Description.read consumes the nested struct up to its own STOP, so
                            // this loop resumes at the next field header.
                            this.serviceDescription.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // SUPPORTED_INTERNAL_TRANSPORTS
                        if (field.type == TType.LIST) {
                            {
                                // The header gives the element type and count, and the loop reads
                                // exactly size strings. Example: a header of size 2 followed by
                                // "a" and "b" gives [a, b]. A size of 0 gives an empty list, which
                                // is different from the null of an absent field.
                                final TList listHeader = iprot.readListBegin();
                                this.supportedInternalTransports = new ArrayList<String>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final String elem = iprot.readString();
                                    this.supportedInternalTransports.add(elem);
                                }
                                iprot.readListEnd();
                            }
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // readFieldEnd runs after every field, whether it was handled or skipped.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Fields go out in id order, 1 then 2, each only when non-null, and writeFieldStop closes
         * the struct. read does not depend on that order.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("registerService_args");
            oprot.writeStructBegin(struct);
            final TField serviceDescription_field = new TField("serviceDescription", TType.STRUCT, (short)1);
            if (this.serviceDescription != null) {
                oprot.writeFieldBegin(serviceDescription_field);
                this.serviceDescription.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField supportedInternalTransports_field = new TField("supportedInternalTransports", TType.LIST, (short)2);
            if (this.supportedInternalTransports != null) {
                oprot.writeFieldBegin(supportedInternalTransports_field);
                {
                    // The header declares STRING elements and the current size. That size must
                    // equal the number of writeString calls that follow, or the reader falls out
                    // of step.
                    oprot.writeListBegin(new TList(TType.STRING, this.supportedInternalTransports.size()));
                    for (final String elem : this.supportedInternalTransports)
                    {
                        oprot.writeString(elem);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of registerService: success is field 0, a Description struct.
     */
    public static final class registerService_result implements Serializable {

        /**
         * Filled by Processor from the handler's return value and by Client from the reply. Null
         * after read means the reply carried no field 0.
         */
        public Description success;

        public registerService_result() {
        }

        /**
         * Sets success directly, bypassing the wire.
         */
        public registerService_result(
                final Description success) {
            this.success = success;
        }

        /**
         * Only id 0 with type STRUCT fills success. Any other field, including an id 0 of another
         * type, is skipped, success stays null, and Client reports MISSING_RESULT.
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

        /**
         * Field 0 is written only for a non-null success. An empty struct is what makes the client
         * report MISSING_RESULT.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("registerService_result");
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
     * Arguments of deregisterService: description is field 1, a Description struct. A null object
     * field is not written and arrives as null.
     */
    public static final class deregisterService_args implements Serializable {

        /**
         * On the server side read allocates it, and it stays null if field 1 never arrived as a
         * STRUCT.
         */
        public Description description;

        public deregisterService_args() {
        }

        public deregisterService_args(
                final Description description) {
            this.description = description;
        }

        /**
         * A description field of any type other than STRUCT is skipped, and the handler then
         * receives null.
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
                    case 1: // DESCRIPTION
                        if (field.type == TType.STRUCT) {
                            this.description = new Description();
                            this.description.read(iprot);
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
         * writeFieldStop follows the optional field 1, so an args struct with a null description
         * still parses on the server as an empty struct.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("deregisterService_args");
            oprot.writeStructBegin(struct);
            final TField description_field = new TField("description", TType.STRUCT, (short)1);
            if (this.description != null) {
                oprot.writeFieldBegin(description_field);
                this.description.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of deregisterService. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class deregisterService_result implements Serializable {

        public deregisterService_result() {
        }

        /**
         * Although no field is expected, read still loops to STOP, so a reply that does carry
         * fields is consumed in full and the stream stays aligned.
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
         * Only STOP is written, which is all the client's read needs to finish.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("deregisterService_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of registerCallback: callbackPrefix is field 1, a string, internalTransport is field
     * 2, a string, accessLevel is field 3, an i32, version is field 4, an i16 and security is field
     * 5, an i32. A null object field is not written and arrives as null.
     */
    public static final class registerCallback_args implements Serializable {

        public String callbackPrefix;
        public String internalTransport;
        /**
         * Primitive fields cannot be null, so their presence is tracked separately in
         * __isset_vector.
         */
        public int accessLevel;
        public short version;
        public int security;
        /**
         * These constants pick each primitive's slot in __isset_vector: accessLevel is 0, version
         * is 1 and security is 2.
         */
        private static final int __ACCESS_LEVEL_ISSET_ID = 0;
        private static final int __VERSION_ISSET_ID = 1;
        private static final int __SECURITY_ISSET_ID = 2;
        /**
         * One flag per primitive field, all false after the no-arg constructor.
         */
        private boolean[] __isset_vector = new boolean[3];

        public registerCallback_args() {
        }

        public registerCallback_args(
                final String callbackPrefix,
                final String internalTransport,
                final int accessLevel,
                final short version,
                final int security) {
            // The constructor marks all three primitives present, since a value was supplied for
            // each.
            this.callbackPrefix = callbackPrefix;
            this.internalTransport = internalTransport;
            this.accessLevel = accessLevel;
            this.__isset_vector[__ACCESS_LEVEL_ISSET_ID] = true;
            this.version = version;
            this.__isset_vector[__VERSION_ISSET_ID] = true;
            this.security = security;
            this.__isset_vector[__SECURITY_ISSET_ID] = true;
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
                    case 1: // CALLBACK_PREFIX
                        if (field.type == TType.STRING) {
                            this.callbackPrefix = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // INTERNAL_TRANSPORT
                        if (field.type == TType.STRING) {
                            this.internalTransport = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // ACCESS_LEVEL
                        // Only an I32 value counts. After a successful read the flag is set;
                        // otherwise the field stays 0 and its flag stays false.
                        if (field.type == TType.I32) {
                            this.accessLevel = iprot.readI32();
                            this.__isset_vector[__ACCESS_LEVEL_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 4: // VERSION
                        // version must arrive as I16. An I32 under id 4 is skipped rather than
                        // narrowed, and version stays 0.
                        if (field.type == TType.I16) {
                            this.version = iprot.readI16();
                            this.__isset_vector[__VERSION_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 5: // SECURITY
                        if (field.type == TType.I32) {
                            this.security = iprot.readI32();
                            this.__isset_vector[__SECURITY_ISSET_ID] = true;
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
         * Strings are written only when non-null, but the three primitives are written
         * unconditionally without consulting __isset_vector, so this writer always puts them on
         * the wire.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("registerCallback_args");
            oprot.writeStructBegin(struct);
            final TField callbackPrefix_field = new TField("callbackPrefix", TType.STRING, (short)1);
            if (this.callbackPrefix != null) {
                oprot.writeFieldBegin(callbackPrefix_field);
                oprot.writeString(this.callbackPrefix);
                oprot.writeFieldEnd();
            }
            final TField internalTransport_field = new TField("internalTransport", TType.STRING, (short)2);
            if (this.internalTransport != null) {
                oprot.writeFieldBegin(internalTransport_field);
                oprot.writeString(this.internalTransport);
                oprot.writeFieldEnd();
            }
            final TField accessLevel_field = new TField("accessLevel", TType.I32, (short)3);
            oprot.writeFieldBegin(accessLevel_field);
            oprot.writeI32(this.accessLevel);
            oprot.writeFieldEnd();
            final TField version_field = new TField("version", TType.I16, (short)4);
            oprot.writeFieldBegin(version_field);
            // writeI16 sends the short unchanged, anywhere from -32768 to 32767.
            oprot.writeI16(this.version);
            oprot.writeFieldEnd();
            final TField security_field = new TField("security", TType.I32, (short)5);
            oprot.writeFieldBegin(security_field);
            oprot.writeI32(this.security);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of registerCallback: success is field 0, a DeviceCallback struct.
     */
    public static final class registerCallback_result implements Serializable {

        /**
         * Non-null only after a reply whose field 0 was a STRUCT, or after Processor assigns the
         * handler's return value.
         */
        public DeviceCallback success;

        public registerCallback_result() {
        }

        public registerCallback_result(
                final DeviceCallback success) {
            this.success = success;
        }

        /**
         * A fresh DeviceCallback is built for each field 0 read, so success never aliases an
         * earlier object.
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

        /**
         * A null success writes an empty struct, which the client turns into MISSING_RESULT for
         * registerCallback.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("registerCallback_result");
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
     * Arguments of deregisterCallback: cb is field 1, a DeviceCallback struct. A null object field is
     * not written and arrives as null.
     */
    public static final class deregisterCallback_args implements Serializable {

        /**
         * On the server side this is the callback decoded from the request, or null when field 1
         * was missing or not a STRUCT.
         */
        public DeviceCallback cb;

        public deregisterCallback_args() {
        }

        public deregisterCallback_args(
                final DeviceCallback cb) {
            this.cb = cb;
        }

        /**
         * DeviceCallback.read consumes the nested struct up to its STOP, so the outer loop resumes
         * at the next field header.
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
                    case 1: // CB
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

        /**
         * cb is written as a nested struct under id 1 only when non-null, followed by STOP.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("deregisterCallback_args");
            oprot.writeStructBegin(struct);
            final TField cb_field = new TField("cb", TType.STRUCT, (short)1);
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
     * Reply of deregisterCallback. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class deregisterCallback_result implements Serializable {

        public deregisterCallback_result() {
        }

        /**
         * Every field found is skipped by type, so any content before STOP is consumed without
         * effect.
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
         * The empty struct still carries STOP, which ends the client's read loop.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("deregisterCallback_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getAppId: serviceIdentifier is field 1, a string. A null object field is not
     * written and arrives as null.
     */
    public static final class getAppId_args implements Serializable {

        /**
         * Null until set. A string of any content, once non-null, is written as field 1.
         */
        public String serviceIdentifier;

        public getAppId_args() {
        }

        public getAppId_args(
                final String serviceIdentifier) {
            this.serviceIdentifier = serviceIdentifier;
        }

        /**
         * Only id 1 of type STRING fills serviceIdentifier. Other ids and types are skipped.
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
                    case 1: // SERVICE_IDENTIFIER
                        if (field.type == TType.STRING) {
                            this.serviceIdentifier = iprot.readString();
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
         * A null serviceIdentifier writes no field, and the server then passes null to getAppId.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getAppId_args");
            oprot.writeStructBegin(struct);
            final TField serviceIdentifier_field = new TField("serviceIdentifier", TType.STRING, (short)1);
            if (this.serviceIdentifier != null) {
                oprot.writeFieldBegin(serviceIdentifier_field);
                oprot.writeString(this.serviceIdentifier);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getAppId: success is field 0, a string.
     */
    public static final class getAppId_result implements Serializable {

        /**
         * The application id from the handler. Null after read means field 0 was absent or not a
         * STRING.
         */
        public String success;

        public getAppId_result() {
        }

        public getAppId_result(
                final String success) {
            this.success = success;
        }

        /**
         * A STRING under id 0 becomes success. Anything else is skipped and leaves success null.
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

        /**
         * Field 0 is written only for a non-null success, so a null from the handler arrives at
         * the client as MISSING_RESULT.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getAppId_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.STRING, (short)0);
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
     * Arguments of addRegistrarListener: listener is field 1, a DeviceCallback struct. A null object
     * field is not written and arrives as null.
     */
    public static final class addRegistrarListener_args implements Serializable {

        /**
         * The callback to subscribe. The server receives the copy decoded from the wire.
         */
        public DeviceCallback listener;

        public addRegistrarListener_args() {
        }

        public addRegistrarListener_args(
                final DeviceCallback listener) {
            this.listener = listener;
        }

        /**
         * A fresh DeviceCallback is built and read for id 1, so the handler never sees an object
         * shared with an earlier request.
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
                    case 1: // LISTENER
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

        /**
         * listener goes out as a nested struct under id 1 only when non-null.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("addRegistrarListener_args");
            oprot.writeStructBegin(struct);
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
     * Reply of addRegistrarListener. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class addRegistrarListener_result implements Serializable {

        public addRegistrarListener_result() {
        }

        /**
         * Skips whatever fields appear before STOP, since this reply defines none.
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
         * Writes an empty struct, STOP only, which is all the client reads.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("addRegistrarListener_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of removeRegistrarListener: listener is field 1, a DeviceCallback struct. A null
     * object field is not written and arrives as null.
     */
    public static final class removeRegistrarListener_args implements Serializable {

        /**
         * The callback to unsubscribe, null on the server when the request had no field 1.
         */
        public DeviceCallback listener;

        public removeRegistrarListener_args() {
        }

        public removeRegistrarListener_args(
                final DeviceCallback listener) {
            this.listener = listener;
        }

        /**
         * Decoding matches addRegistrarListener_args field for field: id 1, type STRUCT, read
         * through DeviceCallback.read.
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
                    case 1: // LISTENER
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

        /**
         * A null listener is omitted, and the server reads the struct as empty.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("removeRegistrarListener_args");
            oprot.writeStructBegin(struct);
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
     * Reply of removeRegistrarListener. It has no fields: write emits only STOP, and read skips
     * whatever it finds.
     */
    public static final class removeRegistrarListener_result implements Serializable {

        public removeRegistrarListener_result() {
        }

        /**
         * Consumes any fields up to STOP without keeping them.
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
         * Emits just STOP, keeping the reply well-formed for the client's read loop.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("removeRegistrarListener_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getAvailableExplorers. It has no fields: write emits only STOP.
     */
    public static final class getAvailableExplorers_args implements Serializable {

        public getAvailableExplorers_args() {
        }

        /**
         * Any field the caller sends is skipped, so extra arguments are tolerated and ignored.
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
         * Writes an empty struct so the server's args.read has a STOP to stop on.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getAvailableExplorers_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getAvailableExplorers: success is field 0, a list of strings.
     */
    public static final class getAvailableExplorers_result implements Serializable {

        /**
         * The explorer ids from the handler. Null after read means field 0 was missing or was not
         * a LIST.
         */
        public List<String> success;

        public getAvailableExplorers_result() {
        }

        public getAvailableExplorers_result(
                final List<String> success) {
            this.success = success;
        }

        /**
         * Only id 0 of type LIST fills success. A mistyped id 0 is skipped and ends in
         * MISSING_RESULT on the client.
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
                        if (field.type == TType.LIST) {
                            {
                                // Reads exactly the number of strings announced in the header.
                                // Example: a size of 3 reads three strings, in order, into a list
                                // of capacity 3.
                                final TList listHeader = iprot.readListBegin();
                                this.success = new ArrayList<String>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final String elem = iprot.readString();
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * A non-null success, even an empty one, is written as a list field, so only a null from
         * the handler produces MISSING_RESULT on the client.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getAvailableExplorers_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    // The element type is always STRING and the size is taken from success.size(),
                    // which must match the strings written after it.
                    oprot.writeListBegin(new TList(TType.STRING, this.success.size()));
                    for (final String elem : this.success)
                    {
                        oprot.writeString(elem);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of search: sd is field 1, a Description struct and explorerIds is field 2, a list of
     * strings. A null object field is not written and arrives as null.
     */
    public static final class search_args implements Serializable {

        /**
         * The search description and the explorer ids. Each one is null when the peer did not send
         * it.
         */
        public Description sd;
        public List<String> explorerIds;

        public search_args() {
        }

        public search_args(
                final Description sd,
                final List<String> explorerIds) {
            this.sd = sd;
            this.explorerIds = explorerIds;
        }

        /**
         * The two fields may arrive in either order. A mistyped field is skipped and leaves its
         * member null.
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
                    case 1: // SD
                        if (field.type == TType.STRUCT) {
                            this.sd = new Description();
                            this.sd.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // EXPLORER_IDS
                        if (field.type == TType.LIST) {
                            {
                                // A zero-size header gives an empty list rather than null, so an
                                // empty explorer list and an absent one reach the handler
                                // differently.
                                final TList listHeader = iprot.readListBegin();
                                this.explorerIds = new ArrayList<String>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final String elem = iprot.readString();
                                    this.explorerIds.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * sd and explorerIds are each written only when non-null, followed by STOP.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("search_args");
            oprot.writeStructBegin(struct);
            final TField sd_field = new TField("sd", TType.STRUCT, (short)1);
            if (this.sd != null) {
                oprot.writeFieldBegin(sd_field);
                this.sd.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField explorerIds_field = new TField("explorerIds", TType.LIST, (short)2);
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(explorerIds_field);
                {
                    oprot.writeListBegin(new TList(TType.STRING, this.explorerIds.size()));
                    for (final String elem : this.explorerIds)
                    {
                        oprot.writeString(elem);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of search. It has no fields: write emits only STOP, and read skips whatever it finds.
     */
    public static final class search_result implements Serializable {

        public search_result() {
        }

        /**
         * No fields are defined, so everything before STOP is skipped.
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
         * STOP alone, which ends the client's read of the reply.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("search_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of searchAll: sd is field 1, a Description struct, explorerIds is field 2, a list of
     * strings and isConnectionCheckless is field 3, a bool. A null object field is not written and
     * arrives as null.
     */
    public static final class searchAll_args implements Serializable {

        public Description sd;
        public List<String> explorerIds;
        /**
         * A primitive, so it is false until set and cannot be null.
         */
        public boolean isConnectionCheckless;
        private static final int __IS_CONNECTION_CHECKLESS_ISSET_ID = 0;
        /**
         * One slot, index 0, records whether isConnectionCheckless was given a value.
         */
        private boolean[] __isset_vector = new boolean[1];

        public searchAll_args() {
        }

        public searchAll_args(
                final Description sd,
                final List<String> explorerIds,
                final boolean isConnectionCheckless) {
            this.sd = sd;
            this.explorerIds = explorerIds;
            // The constructor sets the flag because a value was supplied.
            this.isConnectionCheckless = isConnectionCheckless;
            this.__isset_vector[__IS_CONNECTION_CHECKLESS_ISSET_ID] = true;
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
                    case 1: // SD
                        if (field.type == TType.STRUCT) {
                            this.sd = new Description();
                            this.sd.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // EXPLORER_IDS
                        if (field.type == TType.LIST) {
                            {
                                final TList listHeader = iprot.readListBegin();
                                this.explorerIds = new ArrayList<String>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final String elem = iprot.readString();
                                    this.explorerIds.add(elem);
                                }
                                iprot.readListEnd();
                            }
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // IS_CONNECTION_CHECKLESS
                        // Only a BOOL under id 3 sets the field and its flag. Any other type is
                        // skipped, and the value stays false.
                        if (field.type == TType.BOOL) {
                            this.isConnectionCheckless = iprot.readBool();
                            this.__isset_vector[__IS_CONNECTION_CHECKLESS_ISSET_ID] = true;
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
            final TStruct struct = new TStruct("searchAll_args");
            oprot.writeStructBegin(struct);
            final TField sd_field = new TField("sd", TType.STRUCT, (short)1);
            if (this.sd != null) {
                oprot.writeFieldBegin(sd_field);
                this.sd.write(oprot);
                oprot.writeFieldEnd();
            }
            final TField explorerIds_field = new TField("explorerIds", TType.LIST, (short)2);
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(explorerIds_field);
                {
                    oprot.writeListBegin(new TList(TType.STRING, this.explorerIds.size()));
                    for (final String elem : this.explorerIds)
                    {
                        oprot.writeString(elem);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            // The boolean is written unconditionally as field 3, while sd and explorerIds above
            // depend on being non-null.
            final TField isConnectionCheckless_field = new TField("isConnectionCheckless", TType.BOOL, (short)3);
            oprot.writeFieldBegin(isConnectionCheckless_field);
            oprot.writeBool(this.isConnectionCheckless);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of searchAll. It has no fields: write emits only STOP, and read skips whatever it finds.
     */
    public static final class searchAll_result implements Serializable {

        public searchAll_result() {
        }

        /**
         * Reads up to STOP and keeps nothing, as the reply has no fields.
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
         * Writes only STOP.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("searchAll_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of cancelSearch: explorerIds is field 1, a list of strings. A null object field is
     * not written and arrives as null.
     */
    public static final class cancelSearch_args implements Serializable {

        /**
         * The explorers whose search should stop. Null on the server when field 1 was absent.
         */
        public List<String> explorerIds;

        public cancelSearch_args() {
        }

        public cancelSearch_args(
                final List<String> explorerIds) {
            this.explorerIds = explorerIds;
        }

        /**
         * Only a LIST under id 1 fills explorerIds. Any other type for that id is skipped.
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
                    case 1: // EXPLORER_IDS
                        if (field.type == TType.LIST) {
                            {
                                // Reads size strings. Example: a header of size 1 followed by one
                                // string gives a list with that single id.
                                final TList listHeader = iprot.readListBegin();
                                this.explorerIds = new ArrayList<String>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final String elem = iprot.readString();
                                    this.explorerIds.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * explorerIds is written only when non-null. An empty list is written as a zero-length
         * list field.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("cancelSearch_args");
            oprot.writeStructBegin(struct);
            final TField explorerIds_field = new TField("explorerIds", TType.LIST, (short)1);
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(explorerIds_field);
                {
                    oprot.writeListBegin(new TList(TType.STRING, this.explorerIds.size()));
                    for (final String elem : this.explorerIds)
                    {
                        oprot.writeString(elem);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of cancelSearch. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class cancelSearch_result implements Serializable {

        public cancelSearch_result() {
        }

        /**
         * Consumes any fields up to STOP and keeps none.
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
         * An empty struct with STOP, all the client's read expects.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("cancelSearch_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of setDiscoverable: isDiscoverable is field 1, a bool, timeout is field 2, an i32 and
     * explorerIds is field 3, a list of strings. A null object field is not written and arrives as
     * null.
     */
    public static final class setDiscoverable_args implements Serializable {

        /**
         * A primitive, so it is false when the request left out field 1.
         */
        public boolean isDiscoverable;
        public int timeout;
        public List<String> explorerIds;
        /**
         * Slots in __isset_vector: isDiscoverable is 0 and timeout is 1. explorerIds needs no slot
         * because null marks it absent.
         */
        private static final int __IS_DISCOVERABLE_ISSET_ID = 0;
        private static final int __TIMEOUT_ISSET_ID = 1;
        private boolean[] __isset_vector = new boolean[2];

        public setDiscoverable_args() {
        }

        public setDiscoverable_args(
                final boolean isDiscoverable,
                final int timeout,
                final List<String> explorerIds) {
            // Both primitives are marked present, since values were supplied. explorerIds keeps
            // whatever reference was passed, null included.
            this.isDiscoverable = isDiscoverable;
            this.__isset_vector[__IS_DISCOVERABLE_ISSET_ID] = true;
            this.timeout = timeout;
            this.__isset_vector[__TIMEOUT_ISSET_ID] = true;
            this.explorerIds = explorerIds;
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
                    case 1: // IS_DISCOVERABLE
                        // A BOOL under id 1 sets isDiscoverable and its flag. Any other type is
                        // skipped.
                        if (field.type == TType.BOOL) {
                            this.isDiscoverable = iprot.readBool();
                            this.__isset_vector[__IS_DISCOVERABLE_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2: // TIMEOUT
                        // timeout must arrive as I32. Otherwise it is skipped and stays 0.
                        if (field.type == TType.I32) {
                            this.timeout = iprot.readI32();
                            this.__isset_vector[__TIMEOUT_ISSET_ID] = true;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3: // EXPLORER_IDS
                        if (field.type == TType.LIST) {
                            {
                                final TList listHeader = iprot.readListBegin();
                                this.explorerIds = new ArrayList<String>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final String elem = iprot.readString();
                                    this.explorerIds.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * isDiscoverable and timeout are always written, and explorerIds only when non-null.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("setDiscoverable_args");
            oprot.writeStructBegin(struct);
            final TField isDiscoverable_field = new TField("isDiscoverable", TType.BOOL, (short)1);
            oprot.writeFieldBegin(isDiscoverable_field);
            oprot.writeBool(this.isDiscoverable);
            oprot.writeFieldEnd();
            final TField timeout_field = new TField("timeout", TType.I32, (short)2);
            oprot.writeFieldBegin(timeout_field);
            oprot.writeI32(this.timeout);
            oprot.writeFieldEnd();
            final TField explorerIds_field = new TField("explorerIds", TType.LIST, (short)3);
            // A null list sends no field 3, and the server's explorerIds stays null.
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(explorerIds_field);
                {
                    oprot.writeListBegin(new TList(TType.STRING, this.explorerIds.size()));
                    for (final String elem : this.explorerIds)
                    {
                        oprot.writeString(elem);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of setDiscoverable. It has no fields: write emits only STOP, and read skips whatever it
     * finds.
     */
    public static final class setDiscoverable_result implements Serializable {

        public setDiscoverable_result() {
        }

        /**
         * Skips any field found, as the reply carries none.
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
         * Writes only STOP.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("setDiscoverable_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getLocalRegisteredServices. It has no fields: write emits only STOP.
     */
    public static final class getLocalRegisteredServices_args implements Serializable {

        public getLocalRegisteredServices_args() {
        }

        /**
         * Skips any field the caller sends, since the method takes no arguments.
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
         * An empty struct, which is still needed so the server's read can stop at STOP.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getLocalRegisteredServices_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getLocalRegisteredServices: success is field 0, a list of Description structs.
     */
    public static final class getLocalRegisteredServices_result implements Serializable {

        /**
         * The local services from the handler. Null after read means field 0 was absent or not a
         * LIST.
         */
        public List<Description> success;

        public getLocalRegisteredServices_result() {
        }

        public getLocalRegisteredServices_result(
                final List<Description> success) {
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
                        if (field.type == TType.LIST) {
                            {
                                // The header size decides how many Description structs follow.
                                // Example: a size of 2 runs Description.read twice and gives a
                                // list of two.
                                final TList listHeader = iprot.readListBegin();
                                this.success = new ArrayList<Description>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    // Each element is a new Description whose read consumes one
                                    // nested struct up to its STOP before the next element begins.
                                    final Description elem = new Description();
                                    elem.read(iprot);
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * Only a non-null success is written. An empty list still produces field 0 with a
         * zero-length list.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getLocalRegisteredServices_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    // The header declares STRUCT elements, and each Description then writes its
                    // own struct framing.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
                    for (final Description elem : this.success)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getKnownDevices: filter is field 1, a DescriptionFilter struct. A null object
     * field is not written and arrives as null.
     */
    public static final class getKnownDevices_args implements Serializable {

        /**
         * The filter to apply. Null on the server when the request did not include it.
         */
        public DescriptionFilter filter;

        public getKnownDevices_args() {
        }

        public getKnownDevices_args(
                final DescriptionFilter filter) {
            this.filter = filter;
        }

        /**
         * A STRUCT under id 1 becomes a fresh DescriptionFilter. Other types and ids are skipped.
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
                        if (field.type == TType.STRUCT) {
                            this.filter = new DescriptionFilter();
                            this.filter.read(iprot);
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
         * A null filter is omitted, which the handler sees as null.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getKnownDevices_args");
            oprot.writeStructBegin(struct);
            final TField filter_field = new TField("filter", TType.STRUCT, (short)1);
            if (this.filter != null) {
                oprot.writeFieldBegin(filter_field);
                this.filter.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getKnownDevices: success is field 0, a list of Device structs.
     */
    public static final class getKnownDevices_result implements Serializable {

        /**
         * The matching devices. Null after read means field 0 was absent or mistyped, and the
         * client then throws MISSING_RESULT.
         */
        public List<Device> success;

        public getKnownDevices_result() {
        }

        public getKnownDevices_result(
                final List<Device> success) {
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
                        if (field.type == TType.LIST) {
                            {
                                final TList listHeader = iprot.readListBegin();
                                // One Device is decoded per announced element. A zero-size header
                                // gives an empty list that the client returns normally.
                                this.success = new ArrayList<Device>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final Device elem = new Device();
                                    elem.read(iprot);
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * Only a non-null success is written.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getKnownDevices_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    // The header declares STRUCT elements and success.size(), and each Device
                    // writes its own framing.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
                    for (final Device elem : this.success)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getAllServices. It has no fields: write emits only STOP.
     */
    public static final class getAllServices_args implements Serializable {

        public getAllServices_args() {
        }

        /**
         * Consumes any fields up to STOP, since the method takes no arguments.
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
            final TStruct struct = new TStruct("getAllServices_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getAllServices: success is field 0, a list of DeviceServices structs.
     */
    public static final class getAllServices_result implements Serializable {

        /**
         * Each known device with its services, as returned by the handler.
         */
        public List<DeviceServices> success;

        public getAllServices_result() {
        }

        public getAllServices_result(
                final List<DeviceServices> success) {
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
                        if (field.type == TType.LIST) {
                            {
                                // Reads as many DeviceServices structs as the header announces,
                                // each one through a fresh object.
                                final TList listHeader = iprot.readListBegin();
                                this.success = new ArrayList<DeviceServices>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final DeviceServices elem = new DeviceServices();
                                    elem.read(iprot);
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getAllServices_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    // Elements go out in list order, each framed by DeviceServices.write.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
                    for (final DeviceServices elem : this.success)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getServicesByDevice: device is field 1, a Device struct. A null object field is
     * not written and arrives as null.
     */
    public static final class getServicesByDevice_args implements Serializable {

        /**
         * The device whose services are wanted. Null on the server if field 1 was absent or not a
         * STRUCT.
         */
        public Device device;

        public getServicesByDevice_args() {
        }

        public getServicesByDevice_args(
                final Device device) {
            this.device = device;
        }

        /**
         * Device.read fills a fresh Device for id 1. Every other field is skipped.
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
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getServicesByDevice_args");
            oprot.writeStructBegin(struct);
            final TField device_field = new TField("device", TType.STRUCT, (short)1);
            if (this.device != null) {
                oprot.writeFieldBegin(device_field);
                this.device.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getServicesByDevice: success is field 0, a list of Description structs.
     */
    public static final class getServicesByDevice_result implements Serializable {

        /**
         * The services found for the device. Null after read means field 0 did not arrive as a
         * LIST.
         */
        public List<Description> success;

        public getServicesByDevice_result() {
        }

        public getServicesByDevice_result(
                final List<Description> success) {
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
                        if (field.type == TType.LIST) {
                            {
                                // One Description per announced element. A size of 0 gives an
                                // empty list, not null.
                                final TList listHeader = iprot.readListBegin();
                                this.success = new ArrayList<Description>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final Description elem = new Description();
                                    elem.read(iprot);
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getServicesByDevice_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    // Element type STRUCT and the list size come first, then each Description
                    // writes itself.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
                    for (final Description elem : this.success)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getFilteredServices: filter is field 1, a DescriptionFilter struct. A null object
     * field is not written and arrives as null.
     */
    public static final class getFilteredServices_args implements Serializable {

        /**
         * The filter selecting the service, null when the request left it out.
         */
        public DescriptionFilter filter;

        public getFilteredServices_args() {
        }

        public getFilteredServices_args(
                final DescriptionFilter filter) {
            this.filter = filter;
        }

        /**
         * Decoded exactly like getKnownDevices_args: id 1, type STRUCT, through
         * DescriptionFilter.read.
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
                        if (field.type == TType.STRUCT) {
                            this.filter = new DescriptionFilter();
                            this.filter.read(iprot);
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
            final TStruct struct = new TStruct("getFilteredServices_args");
            oprot.writeStructBegin(struct);
            final TField filter_field = new TField("filter", TType.STRUCT, (short)1);
            if (this.filter != null) {
                oprot.writeFieldBegin(filter_field);
                this.filter.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getFilteredServices: success is field 0, a list of Description structs.
     */
    public static final class getFilteredServices_result implements Serializable {

        /**
         * The matching services. Null after read means field 0 was missing or mistyped.
         */
        public List<Description> success;

        public getFilteredServices_result() {
        }

        public getFilteredServices_result(
                final List<Description> success) {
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
                        if (field.type == TType.LIST) {
                            {
                                // Reads the announced number of Description structs into a list of
                                // that capacity.
                                final TList listHeader = iprot.readListBegin();
                                this.success = new ArrayList<Description>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final Description elem = new Description();
                                    elem.read(iprot);
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getFilteredServices_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    // Written element by element after a header of STRUCT type and success.size().
                    oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
                    for (final Description elem : this.success)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getDevice: uuid is field 1, a string. A null object field is not written and
     * arrives as null.
     */
    public static final class getDevice_args implements Serializable {

        /**
         * The device id to look up, null on the server when the request omitted it.
         */
        public String uuid;

        public getDevice_args() {
        }

        public getDevice_args(
                final String uuid) {
            this.uuid = uuid;
        }

        /**
         * Only a STRING under id 1 fills uuid. Other fields are skipped.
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
                    case 1: // UUID
                        if (field.type == TType.STRING) {
                            this.uuid = iprot.readString();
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
            final TStruct struct = new TStruct("getDevice_args");
            oprot.writeStructBegin(struct);
            final TField uuid_field = new TField("uuid", TType.STRING, (short)1);
            if (this.uuid != null) {
                oprot.writeFieldBegin(uuid_field);
                oprot.writeString(this.uuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDevice: success is field 0, a Device struct.
     */
    public static final class getDevice_result implements Serializable {

        /**
         * The device from the handler. Null after read means the reply lacked field 0, which the
         * client reports as MISSING_RESULT.
         */
        public Device success;

        public getDevice_result() {
        }

        public getDevice_result(
                final Device success) {
            this.success = success;
        }

        /**
         * A STRUCT under id 0 is decoded into a fresh Device. Anything else is skipped.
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
                        if (field.type == TType.STRUCT) {
                            this.success = new Device();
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

        /**
         * A null success writes an empty struct, so a lookup that found nothing reaches the client
         * as MISSING_RESULT.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getDevice_result");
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
     * Arguments of getConnectionInfo: uuid is field 1, a string. A null object field is not written
     * and arrives as null.
     */
    public static final class getConnectionInfo_args implements Serializable {

        /**
         * The uuid of the destination device, null when absent from the request.
         */
        public String uuid;

        public getConnectionInfo_args() {
        }

        public getConnectionInfo_args(
                final String uuid) {
            this.uuid = uuid;
        }

        /**
         * Reads uuid from a STRING under id 1 and skips everything else.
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
                    case 1: // UUID
                        if (field.type == TType.STRING) {
                            this.uuid = iprot.readString();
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
            final TStruct struct = new TStruct("getConnectionInfo_args");
            oprot.writeStructBegin(struct);
            final TField uuid_field = new TField("uuid", TType.STRING, (short)1);
            if (this.uuid != null) {
                oprot.writeFieldBegin(uuid_field);
                oprot.writeString(this.uuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getConnectionInfo: success is field 0, a ConnectionInfo struct.
     */
    public static final class getConnectionInfo_result implements Serializable {

        /**
         * The connection details from the handler. Null after read means field 0 was missing or
         * not a STRUCT.
         */
        public ConnectionInfo success;

        public getConnectionInfo_result() {
        }

        public getConnectionInfo_result(
                final ConnectionInfo success) {
            this.success = success;
        }

        /**
         * ConnectionInfo.read decodes the nested struct into a fresh object.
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
                        if (field.type == TType.STRUCT) {
                            this.success = new ConnectionInfo();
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
            final TStruct struct = new TStruct("getConnectionInfo_result");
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
     * Arguments of getConnectionInfo2: uuid is field 1, a string. A null object field is not written
     * and arrives as null.
     */
    public static final class getConnectionInfo2_args implements Serializable {

        /**
         * Same wire layout as getConnectionInfo_args: uuid as a STRING under id 1.
         */
        public String uuid;

        public getConnectionInfo2_args() {
        }

        public getConnectionInfo2_args(
                final String uuid) {
            this.uuid = uuid;
        }

        /**
         * Reads uuid from a STRING under id 1 and skips any other field.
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
                    case 1: // UUID
                        if (field.type == TType.STRING) {
                            this.uuid = iprot.readString();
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
            final TStruct struct = new TStruct("getConnectionInfo2_args");
            oprot.writeStructBegin(struct);
            final TField uuid_field = new TField("uuid", TType.STRING, (short)1);
            if (this.uuid != null) {
                oprot.writeFieldBegin(uuid_field);
                oprot.writeString(this.uuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getConnectionInfo2: success is field 0, a ConnectionInfo struct.
     */
    public static final class getConnectionInfo2_result implements Serializable {

        /**
         * Same layout as getConnectionInfo_result: a ConnectionInfo struct under id 0.
         */
        public ConnectionInfo success;

        public getConnectionInfo2_result() {
        }

        public getConnectionInfo2_result(
                final ConnectionInfo success) {
            this.success = success;
        }

        /**
         * A STRUCT under id 0 is decoded into a fresh ConnectionInfo. Other fields are skipped.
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
                        if (field.type == TType.STRUCT) {
                            this.success = new ConnectionInfo();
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
            final TStruct struct = new TStruct("getConnectionInfo2_result");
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
     * Arguments of getDevicesAndAllExplorerRoutes. It has no fields: write emits only STOP.
     */
    public static final class getDevicesAndAllExplorerRoutes_args implements Serializable {

        public getDevicesAndAllExplorerRoutes_args() {
        }

        /**
         * Consumes any fields up to STOP, since the method takes no arguments.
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
            final TStruct struct = new TStruct("getDevicesAndAllExplorerRoutes_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of getDevicesAndAllExplorerRoutes: success is field 0, a list of DeviceServices structs.
     */
    public static final class getDevicesAndAllExplorerRoutes_result implements Serializable {

        /**
         * Each device with its routes, as returned by the handler.
         */
        public List<DeviceServices> success;

        public getDevicesAndAllExplorerRoutes_result() {
        }

        public getDevicesAndAllExplorerRoutes_result(
                final List<DeviceServices> success) {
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
                        if (field.type == TType.LIST) {
                            {
                                // The header size decides how many DeviceServices structs are
                                // decoded. Example: a size of 0 yields an empty list that the
                                // client returns without error.
                                final TList listHeader = iprot.readListBegin();
                                this.success = new ArrayList<DeviceServices>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    final DeviceServices elem = new DeviceServices();
                                    elem.read(iprot);
                                    this.success.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * Only a non-null success is written. A null one makes the client throw MISSING_RESULT.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("getDevicesAndAllExplorerRoutes_result");
            oprot.writeStructBegin(struct);
            final TField success_field = new TField("success", TType.LIST, (short)0);
            if (this.success != null) {
                oprot.writeFieldBegin(success_field);
                {
                    oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
                    for (final DeviceServices elem : this.success)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of clearDiscoveredCache. It has no fields: write emits only STOP.
     */
    public static final class clearDiscoveredCache_args implements Serializable {

        public clearDiscoveredCache_args() {
        }

        /**
         * Reads up to STOP and keeps nothing, since there are no arguments.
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
            final TStruct struct = new TStruct("clearDiscoveredCache_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of clearDiscoveredCache. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class clearDiscoveredCache_result implements Serializable {

        public clearDiscoveredCache_result() {
        }

        /**
         * Skips whatever fields appear before STOP.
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
            final TStruct struct = new TStruct("clearDiscoveredCache_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of verifyConnectivity: devices is field 1, a list of Device structs. A null object
     * field is not written and arrives as null.
     */
    public static final class verifyConnectivity_args implements Serializable {

        /**
         * The devices to check, null on the server when field 1 was absent or not a LIST.
         */
        public List<Device> devices;

        public verifyConnectivity_args() {
        }

        public verifyConnectivity_args(
                final List<Device> devices) {
            this.devices = devices;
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
                    case 1: // DEVICES
                        if (field.type == TType.LIST) {
                            {
                                // The announced size fixes how many Device structs are read, and
                                // the list is allocated with that capacity.
                                final TList listHeader = iprot.readListBegin();
                                this.devices = new ArrayList<Device>(listHeader.size);
                                for (int i = 0; i < listHeader.size; ++i)
                                {
                                    // Each element is a fresh Device whose read consumes one
                                    // nested struct up to its STOP.
                                    final Device elem = new Device();
                                    elem.read(iprot);
                                    this.devices.add(elem);
                                }
                                iprot.readListEnd();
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
        }

        /**
         * devices is written only when non-null. An empty list still sends field 1 with zero
         * elements.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("verifyConnectivity_args");
            oprot.writeStructBegin(struct);
            final TField devices_field = new TField("devices", TType.LIST, (short)1);
            if (this.devices != null) {
                oprot.writeFieldBegin(devices_field);
                {
                    // The header declares STRUCT elements and devices.size(), matching the
                    // Device.write calls that follow.
                    oprot.writeListBegin(new TList(TType.STRUCT, this.devices.size()));
                    for (final Device elem : this.devices)
                    {
                        elem.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply of verifyConnectivity. It has no fields: write emits only STOP, and read skips whatever
     * it finds.
     */
    public static final class verifyConnectivity_result implements Serializable {

        public verifyConnectivity_result() {
        }

        /**
         * Consumes any fields up to STOP, since this reply carries none.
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
         * Writes only STOP, which ends the client's read of the reply.
         */
        public void write(final TProtocol oprot) throws TException {
            final TStruct struct = new TStruct("verifyConnectivity_result");
            oprot.writeStructBegin(struct);
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

}
