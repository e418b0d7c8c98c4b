/*
 * Converts ints and longs to and from big-endian byte arrays, and reads and writes ints and
 * length-prefixed strings over a Thrift TTransport. It also maps between explorer ids and
 * transport ids. The read helpers fill a caller-supplied scratch buffer with readAll and then
 * decode it, so one buffer can be reused across calls if it is long enough for the value read.
 * readString and writeString share one wire format: a 4-byte big-endian byte count followed by
 * that many bytes, where a count of 0 stands for null.
 */
package com.amazon.whisperlink.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TransportUtil {
    private static final String TAG = "TransportUtil";
    /**
     * Caps the first allocation in readString, so a large length prefix does not reserve the whole
     * array before any data has arrived.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Writes value big-endian into arr[0..3], so arr needs at least 4 bytes; for example,
     * 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static final byte[] toByteArr(byte[] arr, int value) {
        arr[0] = (byte) (value >>> 24);
        arr[1] = (byte) (value >>> 16);
        arr[2] = (byte) (value >>> 8);
        arr[3] = (byte) value;
        return arr;
    }

    public static final byte[] toByteArr(byte[] arr, byte val) {
        arr[0] = val;
        return arr;
    }

    /**
     * Writes l big-endian into out[0..7], so out needs at least 8 bytes; bytes past index 7 are
     * left untouched.
     */
    public static byte[] toByteArr(byte[] out, long l) {
        out[0] = (byte) (l >>> 56);
        out[1] = (byte) (l >>> 48);
        out[2] = (byte) (l >>> 40);
        out[3] = (byte) (l >>> 32);
        out[4] = (byte) (l >>> 24);
        out[5] = (byte) (l >>> 16);
        out[6] = (byte) (l >>> 8);
        out[7] = (byte) (l >>> 0);
        return out;
    }

    /**
     * Only bytes 1..7 are masked with 0xFF to stop sign extension; the sign bits of in[0] are
     * shifted past bit 63, so leaving it unmasked is harmless. For example, {0,0,0,0,0,0,1,0xFF}
     * gives 511.
     */
    public static final long toLong(byte[] in) {
        return ((long) in[0] << 56)
                + ((long) (in[1] & 0xFF) << 48)
                + ((long) (in[2] & 0xFF) << 40)
                + ((long) (in[3] & 0xFF) << 32)
                + ((long) (in[4] & 0xFF) << 24)
                + ((in[5] & 0xFF) << 16)
                + ((in[6] & 0xFF) << 8)
                + ((in[7] & 0xFF) << 0);
    }

    public static final long toLong(TTransport trans, byte[] in) throws TTransportException {
        trans.readAll(in, 0, 8);
        return toLong(in);
    }

    /**
     * arr[0] stays signed, so its sign lands in bit 31; for example, {0xFF,0xFF,0xFF,0xFE} gives
     * -2, and {0,0,1,0} gives 256.
     */
    public static final int toInt(byte[] arr) {
        return (arr[0] << 24) + ((arr[1] & 0xff) << 16) + ((arr[2] & 0xff) << 8) + (arr[3] & 0xff);
    }

    /**
     * readAll reads exactly the 4 prefix bytes into arr[0..3]; arr may be longer.
     */
    public static final int toInt(TTransport trans, byte[] arr) throws TTransportException {
        trans.readAll(arr, 0, 4);
        return toInt(arr);
    }

    /**
     * Blocks until one byte is read into arr[0], so arr must have length of at least 1.
     */
    public static final byte toByte(TTransport trans, byte[] arr) throws TTransportException {
        trans.readAll(arr, 0, 1);
        return arr[0];
    }

    public static byte readByte(TTransport trans, byte[] in) throws TTransportException {
        return toByte(trans, in);
    }

    /**
     * Uses in[0] as scratch space for the single byte, overwriting whatever it held.
     */
    public static void writeByte(byte b, TTransport trans, byte[] in) throws TTransportException {
        in[0] = b;
        trans.write(in, 0, 1);
    }

    public static String readString(TTransport trans) throws TTransportException {
        return readString(trans, null);
    }

    public static String readString(TTransport trans, byte[] inHolder)
            throws TTransportException {
        // Only the first 4 bytes of a supplied holder are used, for the length prefix.
        byte[] buff = inHolder == null ? new byte[4] : inHolder;
        int len = toInt(trans, buff);
        if (len == 0) {
            return null;
        }
        // A negative prefix is rejected before any allocation or further reads.
        if (len < 0) {
            throw new TTransportException("Invalid string length: " + len);
        }
        // Grow the buffer as data arrives instead of trusting the prefix up front.
        byte[] out = new byte[Math.min(len, READ_CHUNK_SIZE)];
        int read = 0;
        // Each pass fills the unread tail, then doubles the array up to len; with len=20000 the
        // sizes go 8192, 16384, 20000, and the loop ends once read reaches len.
        while (true) {
            trans.readAll(out, read, out.length - read);
            read = out.length;
            if (read >= len) {
                break;
            }
            // Doubling is done in long so that a large array length cannot overflow int before
            // being capped at len.
            out = Arrays.copyOf(out, (int) Math.min((long) len, 2L * out.length));
        }
        return WhisperLinkUtil.newUTF8String(out);
    }

    public static void writeString(String str, TTransport trans) throws TTransportException {
        writeString(str, trans, null);
    }

    public static void writeString(String str, TTransport trans, byte[] holder)
            throws TTransportException {
        // A supplied holder needs at least 4 bytes for the prefix.
        byte[] buff = holder == null ? new byte[4] : holder;
        // The length prefix counts encoded bytes, matching what readString consumes.
        byte[] strBytes = str == null ? null : WhisperLinkUtil.getBytes(str);
        // A null string writes only a zero prefix; an empty string also encodes to length 0, so
        // readString returns it as null.
        trans.write(toByteArr(buff, strBytes == null ? 0 : strBytes.length), 0, 4);
        if (strBytes != null) {
            trans.write(strBytes);
        }
    }

    /**
     * Allocates a fresh 4-byte buffer on each call rather than taking a scratch array.
     */
    public static void writeInt(int val, TTransport delegate) throws TTransportException {
        byte[] buff = new byte[4];
        delegate.write(toByteArr(buff, val));
    }

    public static int readInt(TTransport trans) throws TTransportException {
        byte[] buff = new byte[4];
        return toInt(trans, buff);
    }

    /**
     * Both "mdns" and "tclocal" map to "inet", so this mapping is not one-to-one; unknown or empty
     * ids give null.
     */
    public static String getTransportIdByExplorerId(String explorerId) {
        if (StringUtil.isEmpty(explorerId)) {
            return null;
        }
        if ("mdns".equals(explorerId)) {
            return "inet";
        } else if ("tcomm".equals(explorerId)) {
            return "cloud";
        } else if ("bt".equals(explorerId)) {
            return "bt";
        } else if ("dial".equals(explorerId)) {
            return "dial";
        } else if ("tclocal".equals(explorerId)) {
            return "inet";
        } else if ("ssdp".equals(explorerId)) {
            return "ssdp";
        }
        return null;
    }

    /**
     * "inet" maps back only to "mdns", so "tclocal" does not survive a round trip through both
     * methods; unknown ids give null.
     */
    public static String getExplorerIdByTransportId(String transportId) {
        if (StringUtil.isEmpty(transportId)) {
            return null;
        }
        if ("inet".equals(transportId)) {
            return "mdns";
        } else if ("cloud".equals(transportId)) {
            return "tcomm";
        } else if ("bt".equals(transportId)) {
            return "bt";
        } else if ("dial".equals(transportId)) {
            return "dial";
        } else if ("ssdp".equals(transportId)) {
            return "ssdp";
        }
        return null;
    }

    /**
     * Keeps the input's size and order, with a null entry for each unknown id; null or empty input
     * returns the immutable empty list.
     */
    public static List<String> getExplorerIdsByTransportIds(List<String> transportIdList) {
        if (transportIdList == null || transportIdList.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> explorerIdList = new ArrayList<String>(transportIdList.size());

        for (String transportId : transportIdList) {
            explorerIdList.add(TransportUtil.getExplorerIdByTransportId(transportId));
        }

        return explorerIdList;
    }
}
