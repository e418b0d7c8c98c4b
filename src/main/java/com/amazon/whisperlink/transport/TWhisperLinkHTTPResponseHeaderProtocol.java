/*
 * Reads the status line of an HTTP response into the given stream. The first byte must be 'H' and
 * the next httpcmdSize bytes are copied without a check. Bytes are then copied until the first
 * CRLF, and the method returns 2 once it is found.
 */
package com.amazon.whisperlink.transport;

import java.io.ByteArrayOutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;

public class TWhisperLinkHTTPResponseHeaderProtocol extends TWhisperLinkHTTPHeaderBaseProtocol {
    public static class Factory implements TProtocolFactory {

        @Override
        public TProtocol getProtocol(TTransport trans) {
            return new TWhisperLinkHTTPResponseHeaderProtocol(trans);
        }
    }

    protected static final int UPPER_H_UTF8 = 0x48;

    public TWhisperLinkHTTPResponseHeaderProtocol(TTransport trans) {
        super(trans);
    }

    @Override
    protected int readHeaderStart(ByteArrayOutputStream stream) throws TException {
        int numRead = 0;

        int curState = 0;

        trans_.readAll(internalBuffer, 0, 1);
        if (internalBuffer[0] != UPPER_H_UTF8) {
            throw new TWPProtocolException(internalBuffer[0], TProtocolException.INVALID_DATA,
                    "Response header must start with HTTP");
        }
        stream.write(internalBuffer, 0, 1);

        trans_.readAll(internalBuffer, 0, httpcmdSize);
        stream.write(internalBuffer, 0, httpcmdSize);

        // numRead is pre-incremented from 0, so at most 8191 bytes are scanned before the header
        // is rejected as too long. State 0 waits for '\r'; state 1 returns on '\n' and otherwise
        // falls back to state 0, so ' 200 OK\r\n' returns on its final byte. Every scanned byte,
        // the CRLF included, is written to the stream.
        while (++numRead < 8192) {
            // read one byte at a time until the first CRLF
            trans_.readAll(internalBuffer, 0, 1);
            stream.write(internalBuffer, 0, 1);

            switch (curState) {
                case 0:
                    if (internalBuffer[0] == '\r') {
                        curState = 1;
                    }
                    break;
                case 1:
                    if (internalBuffer[0] == '\n') {
                        return 2;
                    } else {
                        curState = 0;
                    }
                    break;
                default:
                    throw new TProtocolException(TProtocolException.INVALID_DATA,
                            "Unknown state reading header.");
            }
        }

        throw new TProtocolException(TProtocolException.INVALID_DATA, "Response header text too long");
    }

}
