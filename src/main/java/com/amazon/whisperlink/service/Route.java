/*
 * Route carries up to six optional values that describe how a device is reached, and it moves them
 * through a Thrift protocol. A string field counts as present when it is non-null, and each port
 * counts as present when its flag in __isset_vector is set. read fills the fields from the wire
 * until it meets STOP, and write emits only the present fields and then STOP. Both call validate.
 * equals, hashCode and toString use the same isSet checks, so an absent field never affects a
 * comparison, a hash or the printed text.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * How a device is reached on one channel: addresses, a URI and ports. Every field is optional;
 * a port is set only when assigned, whatever its value.
 */
public final class Route implements Serializable {

    /**
     * STRUCT_DESC names the struct when it is written. The ids 1 to 6 in the field descriptors are
     * what the wire carries, so read's case labels must change together with them.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Route");
    private static final TField IPV4_FIELD_DESC = new TField("ipv4", TType.STRING, (short)1);
    private static final TField IPV6_FIELD_DESC = new TField("ipv6", TType.STRING, (short)2);
    private static final TField HARDWARE_ADDR_FIELD_DESC = new TField("hardwareAddr", TType.STRING, (short)3);
    private static final TField URI_FIELD_DESC = new TField("uri", TType.STRING, (short)4);
    /**
     * Both ports travel as I32, and read accepts ids 5 and 6 only with that type.
     */
    private static final TField UNSECURE_PORT_FIELD_DESC = new TField("unsecurePort", TType.I32, (short)5);
    private static final TField SECURE_PORT_FIELD_DESC = new TField("securePort", TType.I32, (short)6);

    public String ipv4;
    public String ipv6;
    public String hardwareAddr;
    public String uri;
    /**
     * Assigning a port field directly does not set its flag, so write still omits it and equals
     * ignores it; setUnsecurePort and setSecurePort set the flag.
     */
    public int unsecurePort;
    public int securePort;

    /**
     * These are index positions in __isset_vector, one per port.
     */
    private static final int __UNSECUREPORT_ISSET_ID = 0;
    private static final int __SECUREPORT_ISSET_ID = 1;
    /**
     * One slot per primitive field, since a primitive holding 0 or false cannot show whether it
     * was assigned.
     */
    private boolean[] __isset_vector = new boolean[2];

    /**
     * Every field starts absent: strings are null and both flags are false, which read relies on.
     */
    public Route() {
    }

    /**
     * Copies every field of other, with its set flags.
     */
    public Route(final Route other) {
        // The flags are copied first so the port values below count exactly when they counted in
        // other.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetIpv4()) {
            this.ipv4 = other.ipv4;
        }
        if (other.isSetIpv6()) {
            this.ipv6 = other.ipv6;
        }
        if (other.isSetHardwareAddr()) {
            this.hardwareAddr = other.hardwareAddr;
        }
        if (other.isSetUri()) {
            this.uri = other.uri;
        }
        // Ports are copied even when unset, but their flags keep such values out of equals,
        // hashCode and write.
        this.unsecurePort = other.unsecurePort;
        this.securePort = other.securePort;
    }

    /**
     * Strings are immutable, so the copy shares their references and is still independent of this
     * struct for every later field assignment.
     */
    public Route deepCopy() {
        return new Route(this);
    }

    public String getIpv4() {
        return this.ipv4;
    }

    /**
     * Passing null makes the field absent again, because isSetIpv4 only tests for null.
     */
    public void setIpv4(final String ipv4) {
        this.ipv4 = ipv4;
    }

    /** Returns true if field ipv4 is set (has been assigned a value) and false otherwise */
    public boolean isSetIpv4() {
        return this.ipv4 != null;
    }

    public String getIpv6() {
        return this.ipv6;
    }

    public void setIpv6(final String ipv6) {
        this.ipv6 = ipv6;
    }

    /** Returns true if field ipv6 is set (has been assigned a value) and false otherwise */
    public boolean isSetIpv6() {
        return this.ipv6 != null;
    }

    public String getHardwareAddr() {
        return this.hardwareAddr;
    }

    public void setHardwareAddr(final String hardwareAddr) {
        this.hardwareAddr = hardwareAddr;
    }

    /**
     * Strings are cleared by nulling them. No method in this class clears a port flag once it is
     * set.
     */
    public void unsetHardwareAddr() {
        this.hardwareAddr = null;
    }

    /** Returns true if field hardwareAddr is set (has been assigned a value) and false otherwise */
    public boolean isSetHardwareAddr() {
        return this.hardwareAddr != null;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    /** Returns true if field uri is set (has been assigned a value) and false otherwise */
    public boolean isSetUri() {
        return this.uri != null;
    }

    public int getUnsecurePort() {
        return this.unsecurePort;
    }

    /**
     * A port of 0 set here counts as present and is written, while the default 0 without the flag
     * is not.
     */
    public void setUnsecurePort(final int unsecurePort) {
        this.unsecurePort = unsecurePort;
        this.__isset_vector[__UNSECUREPORT_ISSET_ID] = true;
    }

    /** Returns true if field unsecurePort is set (has been assigned a value) and false otherwise */
    public boolean isSetUnsecurePort() {
        return this.__isset_vector[__UNSECUREPORT_ISSET_ID];
    }

    public int getSecurePort() {
        return this.securePort;
    }

    public void setSecurePort(final int securePort) {
        this.securePort = securePort;
        this.__isset_vector[__SECUREPORT_ISSET_ID] = true;
    }

    /** Returns true if field securePort is set (has been assigned a value) and false otherwise */
    public boolean isSetSecurePort() {
        return this.__isset_vector[__SECUREPORT_ISSET_ID];
    }

    @Override
    public boolean equals(final Object that) {
        // A null argument is never equal.
        if (that == null) {
            return false;
        }
        // The check dispatches to the typed overload. Any other type is unequal.
        if (that instanceof Route) {
            return this.equals((Route)that);
        }
        return false;
    }

    /**
     * Value equality over every field. An optional field counts only when set, and then both
     * sides must have it set with equal values.
     */
    public boolean equals(final Route that) {
        if (that == null) {
            return false;
        }

        final boolean this_present_ipv4 = this.isSetIpv4();
        final boolean that_present_ipv4 = that.isSetIpv4();
        // If only one side has ipv4 (for example this has null and that has "a"), the result is
        // false. If both lack it, the field is passed over.
        if (this_present_ipv4 || that_present_ipv4) {
            if (!(this_present_ipv4 && that_present_ipv4)) {
                return false;
            }
            // Both sides are non-null here, because the presence check above has already passed.
            if (!this.ipv4.equals(that.ipv4)) {
                return false;
            }
        }

        final boolean this_present_ipv6 = this.isSetIpv6();
        final boolean that_present_ipv6 = that.isSetIpv6();
        if (this_present_ipv6 || that_present_ipv6) {
            if (!(this_present_ipv6 && that_present_ipv6)) {
                return false;
            }
            if (!this.ipv6.equals(that.ipv6)) {
                return false;
            }
        }

        final boolean this_present_hardwareAddr = this.isSetHardwareAddr();
        final boolean that_present_hardwareAddr = that.isSetHardwareAddr();
        if (this_present_hardwareAddr || that_present_hardwareAddr) {
            if (!(this_present_hardwareAddr && that_present_hardwareAddr)) {
                return false;
            }
            if (!this.hardwareAddr.equals(that.hardwareAddr)) {
                return false;
            }
        }

        final boolean this_present_uri = this.isSetUri();
        final boolean that_present_uri = that.isSetUri();
        if (this_present_uri || that_present_uri) {
            if (!(this_present_uri && that_present_uri)) {
                return false;
            }
            if (!this.uri.equals(that.uri)) {
                return false;
            }
        }

        // Ports are compared only when flagged. Unflagged values 80 and 0 still leave the structs
        // equal.
        final boolean this_present_unsecurePort = this.isSetUnsecurePort();
        final boolean that_present_unsecurePort = that.isSetUnsecurePort();
        if (this_present_unsecurePort || that_present_unsecurePort) {
            if (!(this_present_unsecurePort && that_present_unsecurePort)) {
                return false;
            }
            if (this.unsecurePort != that.unsecurePort) {
                return false;
            }
        }

        final boolean this_present_securePort = this.isSetSecurePort();
        final boolean that_present_securePort = that.isSetSecurePort();
        if (this_present_securePort || that_present_securePort) {
            if (!(this_present_securePort && that_present_securePort)) {
                return false;
            }
            if (this.securePort != that.securePort) {
                return false;
            }
        }

        // Reaching this line means all six fields agree in both presence and value.
        return true;
    }

    /**
     * Built from the same fields and presence flags as equals, so equal structs hash alike and a
     * copy read off the wire finds its original in a HashMap or HashSet.
     */
    @Override
    public int hashCode() {
        // The list takes a presence flag and then, if present, the value for each field in a fixed
        // order, because List.hashCode depends on position.
        final List<Object> list = new ArrayList<Object>();

        final boolean present_ipv4 = isSetIpv4();
        // An absent ipv4 adds only false, and a present "a" adds true and then "a", so absent and
        // present values hash apart.
        list.add(present_ipv4);
        if (present_ipv4) {
            list.add(ipv4);
        }

        final boolean present_ipv6 = isSetIpv6();
        list.add(present_ipv6);
        if (present_ipv6) {
            list.add(ipv6);
        }

        final boolean present_hardwareAddr = isSetHardwareAddr();
        list.add(present_hardwareAddr);
        if (present_hardwareAddr) {
            list.add(hardwareAddr);
        }

        final boolean present_uri = isSetUri();
        list.add(present_uri);
        if (present_uri) {
            list.add(uri);
        }

        final boolean present_unsecurePort = isSetUnsecurePort();
        list.add(present_unsecurePort);
        if (present_unsecurePort) {
            // The int is boxed to an Integer, whose hash is the value itself.
            list.add(unsecurePort);
        }

        final boolean present_securePort = isSetSecurePort();
        list.add(present_securePort);
        if (present_securePort) {
            list.add(securePort);
        }

        // List.hashCode folds the elements as 31 times the running hash plus each element's hash,
        // starting from 1.
        return list.hashCode();
    }

    /**
     * Fields may arrive in any order and are read until STOP. Unknown ids, and known ids with an
     * unexpected type, are skipped and leave the field as it was.
     */
    public void read(final TProtocol iprot) throws TException {
        // The fields already set are kept, and only the fields found on the wire overwrite them.
        iprot.readStructBegin();
        while (true)
        {
            final TField field = iprot.readFieldBegin();
            // STOP is the only exit from the loop, so a stream without it keeps reading.
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1: // IPV4
                    if (field.type == TType.STRING) {
                        // If an id repeats, the later value replaces the earlier one.
                        this.ipv4 = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // IPV6
                    if (field.type == TType.STRING) {
                        this.ipv6 = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // HARDWARE_ADDR
                    if (field.type == TType.STRING) {
                        this.hardwareAddr = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // URI
                    if (field.type == TType.STRING) {
                        this.uri = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // UNSECURE_PORT
                    if (field.type == TType.I32) {
                        this.unsecurePort = iprot.readI32();
                        // The flag is raised only after readI32 succeeds. A skipped wrong-typed
                        // field leaves the port as it was.
                        this.__isset_vector[__UNSECUREPORT_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // SECURE_PORT
                    if (field.type == TType.I32) {
                        this.securePort = iprot.readI32();
                        this.__isset_vector[__SECUREPORT_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // The skip consumes the whole value, including nested structs and containers,
                    // so the next readFieldBegin starts on a field header.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // readFieldEnd runs for every field, whether read or skipped, to keep the protocol's
            // state in step.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // validate has nothing to check, so a struct with no fields at all is accepted.
        validate();
    }

    /**
     * Null fields are not written, nor unset optional primitives, so the reader leaves
     * them unset.
     */
    public void write(final TProtocol oprot) throws TException {
        // validate runs before any bytes are written, so a failure would leave the output
        // untouched.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // Fields are written in id order 1 to 6, although read accepts them in any order.
        if (isSetIpv4()) {
            oprot.writeFieldBegin(IPV4_FIELD_DESC);
            oprot.writeString(this.ipv4);
            oprot.writeFieldEnd();
        }
        if (isSetIpv6()) {
            oprot.writeFieldBegin(IPV6_FIELD_DESC);
            oprot.writeString(this.ipv6);
            oprot.writeFieldEnd();
        }
        if (isSetHardwareAddr()) {
            oprot.writeFieldBegin(HARDWARE_ADDR_FIELD_DESC);
            oprot.writeString(this.hardwareAddr);
            oprot.writeFieldEnd();
        }
        if (isSetUri()) {
            oprot.writeFieldBegin(URI_FIELD_DESC);
            oprot.writeString(this.uri);
            oprot.writeFieldEnd();
        }
        if (isSetUnsecurePort()) {
            oprot.writeFieldBegin(UNSECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.unsecurePort);
            oprot.writeFieldEnd();
        }
        if (isSetSecurePort()) {
            oprot.writeFieldBegin(SECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.securePort);
            oprot.writeFieldEnd();
        }
        // The stop marker is what ends read's loop on the receiving side.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Only present fields are listed, separated by commas, for example "Route(ipv4:a,
        // securePort:443)". A struct with no fields gives "Route()".
        final StringBuilder sb = new StringBuilder("Route(");
        boolean first = true;

        if (isSetIpv4()) {
            sb.append("ipv4:");
            if (this.ipv4 == null) {
                sb.append("null");
            } else {
                sb.append(this.ipv4);
            }
            first = false;
        }

        if (isSetIpv6()) {
            // first records whether something has already been printed, so a separator comes only
            // between entries.
            if (!first) {
                sb.append(", ");
            }
            sb.append("ipv6:");
            if (this.ipv6 == null) {
                sb.append("null");
            } else {
                sb.append(this.ipv6);
            }
            first = false;
        }

        if (isSetHardwareAddr()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("hardwareAddr:");
            if (this.hardwareAddr == null) {
                sb.append("null");
            } else {
                sb.append(this.hardwareAddr);
            }
            first = false;
        }

        if (isSetUri()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("uri:");
            if (this.uri == null) {
                sb.append("null");
            } else {
                sb.append(this.uri);
            }
            first = false;
        }

        if (isSetUnsecurePort()) {
            if (!first) {
                sb.append(", ");
            }
            // A port is printed as its int value, so 0 shows as 0 when it has been set.
            sb.append("unsecurePort:");
            sb.append(this.unsecurePort);
            first = false;
        }

        if (isSetSecurePort()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("securePort:");
            sb.append(this.securePort);
            first = false;
        }
        // The closing parenthesis is appended even when no field was printed.
        sb.append(")");
        return sb.toString();
    }

    /**
     * No field is required, so there is nothing to check.
     */
    public void validate() throws TException {
    }
}
