/*
 * Reads the opening header of a WhisperLink connection and writes header text back out through the
 * wrapped transport. A subclass's readHeaderStart checks the first line, then readString scans the
 * remaining bytes one at a time until it sees the CRLF CRLF that ends the header. The reading
 * methods share internalBuffer as scratch space with the subclass. writeString sends the text
 * exactly as the caller built it. Every other TProtocol method throws a NOT_IMPLEMENTED protocol
 * exception, so this protocol can carry only the header and never the Thrift messages that come
 * after it.
 */
package com.amazon.whisperlink.transport;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TTransport;

/**
 * Reads and writes the HTTP header that opens a WhisperLink connection. readString returns the
 * whole header (the first line and the header lines, each with its CRLF, up to and including the
 * blank line); writeString writes the header text as it is, with no length prefix. No other
 * protocol operation is supported.
 */
public abstract class TWhisperLinkHTTPHeaderBaseProtocol extends TProtocol {

    /**
     * Both readString and writeString use this charset, so a header that is written and then read
     * back decodes to the same text, non-ASCII characters included.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The header ends with an empty line, so with these four bytes.
     */
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    /**
     * Length of the HTTP version, "HTTP/1.0".
     */
    protected final int httpcmdSize = 8;

    /**
     * Scratch buffer for the bytes read from the transport.
     */
    protected final byte[] internalBuffer = new byte[httpcmdSize];

    /**
     * TProtocol keeps the transport as trans_, and every read and write in this class goes through
     * that field.
     */
    protected TWhisperLinkHTTPHeaderBaseProtocol(TTransport trans) {
        super(trans);
    }

    /**
     * Reads and checks the start of the header into stream.
     *
     * @return how many bytes of the header terminator (CRLF CRLF) have already been read: 2 when
     *         the first line has been read with its CRLF, else 0
     */
    protected abstract int readHeaderStart(ByteArrayOutputStream stream) throws TException;

    @Override
    public String readString() throws TException {
        // The stream collects everything from the first byte on, including the bytes that
        // readHeaderStart reads, so the returned string is the complete header.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(256);
        int matched = readHeaderStart(stream);
        // matched counts how many bytes of CRLF CRLF have been seen in a row. Suppose
        // readHeaderStart returns 2 and the next two bytes are "\r\n": matched goes 2, 3, 4 and
        // the loop ends, which is a header with no header lines. If the next byte is 'H' instead,
        // matched drops to 0 and the loop keeps reading until a later "\r\n\r\n".
        while (matched < HEADER_END.length) {
            // The bytes are read one at a time so that nothing past the blank line is consumed,
            // because those bytes belong to whatever follows the header on the transport. readAll
            // blocks until the byte arrives, and it throws if the stream ends first.
            trans_.readAll(internalBuffer, 0, 1);
            stream.write(internalBuffer, 0, 1);
            byte b = internalBuffer[0];
            if (b == HEADER_END[matched]) {
                matched++;
            } else {
                // A CR starts a new line end; anything else starts over.
                matched = (b == '\r') ? 1 : 0;
            }
        }
        return new String(stream.toByteArray(), UTF8);
    }

    @Override
    public void writeString(String str) throws TException {
        // No terminator is added and nothing is flushed here. The caller must include the closing
        // blank line in str and must flush the transport itself.
        trans_.write(str.getBytes(UTF8));
    }

    /**
     * A new exception is built for each call. Its NOT_IMPLEMENTED type lets callers tell a misuse
     * of this protocol apart from a malformed header.
     */
    private static TProtocolException notImplemented() {
        return new TProtocolException(TProtocolException.NOT_IMPLEMENTED,
                "Not supported by the WhisperLink header protocol");
    }

    /**
     * Writing any Thrift structure through this protocol is refused. Structured data has to go
     * through a different protocol on the same transport once the header has been sent.
     */
    @Override
    public void writeMessageBegin(TMessage message) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeMessageEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeStructBegin(TStruct struct) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeStructEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeFieldBegin(TField field) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeFieldEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeFieldStop() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeMapBegin(TMap map) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeMapEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeListBegin(TList list) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeListEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeSetBegin(TSet set) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeSetEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public void writeBool(boolean b) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeByte(byte b) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeI16(short i16) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeI32(int i32) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeI64(long i64) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeDouble(double dub) throws TException {
        throw notImplemented();
    }

    @Override
    public void writeBinary(ByteBuffer buf) throws TException {
        throw notImplemented();
    }

    /**
     * The read methods are refused in the same way. Only readString can read the header.
     */
    @Override
    public TMessage readMessageBegin() throws TException {
        throw notImplemented();
    }

    @Override
    public void readMessageEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public TStruct readStructBegin() throws TException {
        throw notImplemented();
    }

    @Override
    public void readStructEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public TField readFieldBegin() throws TException {
        throw notImplemented();
    }

    @Override
    public void readFieldEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public TMap readMapBegin() throws TException {
        throw notImplemented();
    }

    @Override
    public void readMapEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public TList readListBegin() throws TException {
        throw notImplemented();
    }

    @Override
    public void readListEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public TSet readSetBegin() throws TException {
        throw notImplemented();
    }

    @Override
    public void readSetEnd() throws TException {
        throw notImplemented();
    }

    @Override
    public boolean readBool() throws TException {
        throw notImplemented();
    }

    @Override
    public byte readByte() throws TException {
        throw notImplemented();
    }

    @Override
    public short readI16() throws TException {
        throw notImplemented();
    }

    @Override
    public int readI32() throws TException {
        throw notImplemented();
    }

    @Override
    public long readI64() throws TException {
        throw notImplemented();
    }

    @Override
    public double readDouble() throws TException {
        throw notImplemented();
    }

    @Override
    public ByteBuffer readBinary() throws TException {
        throw notImplemented();
    }
}
