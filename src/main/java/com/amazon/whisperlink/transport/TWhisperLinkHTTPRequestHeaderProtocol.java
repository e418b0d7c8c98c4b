/*
 * Reads the start of an HTTP request line into the given stream. The first byte must be 'P' or
 * 'G'. Bytes are then copied one at a time through the second space, followed by a further
 * httpcmdSize bytes.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;

import java.io.ByteArrayOutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;

public class TWhisperLinkHTTPRequestHeaderProtocol extends TWhisperLinkHTTPHeaderBaseProtocol {
    public static class Factory implements TProtocolFactory {
        @Override
        public TProtocol getProtocol(TTransport trans) {
            return new TWhisperLinkHTTPRequestHeaderProtocol(trans);

        }
    }

    protected static final int UPPER_P_UTF8 = 0x50;
    protected static final int UPPER_G_UTF8 = 0x47;

    public TWhisperLinkHTTPRequestHeaderProtocol(TTransport trans) {
        super(trans);
    }

    @Override
    protected int readHeaderStart(ByteArrayOutputStream stream) throws TException {
        int numSpaces = 0;

        int numRead = 0;

        trans_.readAll(internalBuffer, 0, 1);
        if (internalBuffer[0] != UPPER_P_UTF8 && internalBuffer[0] != UPPER_G_UTF8) {
            throw new TWPProtocolException(internalBuffer[0], TProtocolException.INVALID_DATA,
                    "HTTP request must start with POST or GET");
        }
        stream.write(internalBuffer, 0, 1);

        // For 'POST /svc HTTP/1.1', after 'P' the loop copies 'OST ' (first space) and '/svc '
        // (second space), which leaves the input at the protocol version. The count excludes the
        // first byte and is checked after each copy, so at most 264 bytes may be copied through
        // the second space; a 265th raises HTTP_URI_TOO_LONG.
        while (numSpaces != 2) {
            // read one byte at a time up to the second space
            trans_.readAll(internalBuffer, 0, 1);
            if (internalBuffer[0] == ' ') {
                numSpaces++;
            }
            stream.write(internalBuffer, 0, 1);
            numRead++;

            // 264 is 8 (HTTP/1.1), plus 256.  max uri allowed
            if (numRead > 264) {
                throw new WPTException(TWhisperLinkTransport.HTTP_URI_TOO_LONG,
                        "URI too long when reading HTTP header");
            }
        }

        trans_.readAll(internalBuffer, 0, httpcmdSize);
        stream.write(internalBuffer, 0, httpcmdSize);

        return 0;
    }

}
