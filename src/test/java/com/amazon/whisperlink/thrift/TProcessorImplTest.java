/*
 * Two Thrift binary-protocol calls are written into one in-memory buffer and fed to a
 * TProcessorImpl that wraps a Calculator implementation, and the two replies are read back in
 * order. The first call names a method the interface lacks. The processor must skip that call's
 * argument struct, so that the second message starts at the right byte, and it must answer with an
 * EXCEPTION message that carries the caller's seqid. The second call writes its fields in reverse
 * order, so the processor has to bind arguments by the ids in TFunctionMetadata and not by
 * position.
 */
package com.amazon.whisperlink.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperplay.thrift.TFunctionMetadata;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A hosted service's calls, written as a Thrift client writes them, reach the implementation
 * through TProcessorImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class TProcessorImplTest {

    public interface Calculator {
        /**
         * The request below binds arguments by these field ids, in parameter order: 4 to minuend
         * and 9 to subtrahend.
         */
        @TFunctionMetadata(ids = {4, 9}, exceptionIds = {})
        int subtract(int minuend, int subtrahend) throws TException;
    }

    public static class CalculatorImpl implements Calculator {
        @Override
        public int subtract(int minuend, int subtrahend) {
            return minuend - subtrahend;
        }
    }

    @Test
    public void dispatchesByNameAndAnswersUnknownMethod() throws Exception {
        TMemoryBuffer in = new TMemoryBuffer(256);
        TMemoryBuffer out = new TMemoryBuffer(256);
        TProtocol request = new TBinaryProtocol(in);
        TProtocol reply = new TBinaryProtocol(out);
        // Both calls are written into `in` before either process call, so each process call must
        // consume exactly one message and leave the next one intact.
        TProcessorImpl<Calculator> processor = new TProcessorImpl<Calculator>(Calculator.class,
                new CalculatorImpl(), null);

        // An unknown name, with an argument the processor must skip.
        request.writeMessageBegin(new TMessage("divide", TMessageType.CALL, 7));
        request.writeStructBegin(new TStruct("divide_args"));
        request.writeFieldBegin(new TField("a", TType.I32, (short) 1));
        request.writeI32(1);
        request.writeFieldEnd();
        request.writeFieldStop();
        request.writeStructEnd();
        request.writeMessageEnd();
        // Fields in the order opposite to the parameters: they are matched by id.
        request.writeMessageBegin(new TMessage("subtract", TMessageType.CALL, 8));
        request.writeStructBegin(new TStruct("subtract_args"));
        request.writeFieldBegin(new TField("subtrahend", TType.I32, (short) 9));
        request.writeI32(3);
        request.writeFieldEnd();
        request.writeFieldBegin(new TField("minuend", TType.I32, (short) 4));
        request.writeI32(10);
        request.writeFieldEnd();
        request.writeFieldStop();
        request.writeStructEnd();
        request.writeMessageEnd();

        // The processor is expected to report true even for an unknown method, because it has
        // answered with an exception message.
        assertTrue(processor.process(request, reply));
        TMessage msg = reply.readMessageBegin();
        assertEquals(TMessageType.EXCEPTION, msg.type);
        assertEquals(7, msg.seqid);
        assertEquals(TApplicationException.UNKNOWN_METHOD,
                TApplicationException.read(reply).getType());
        reply.readMessageEnd();

        // This second process call reads from the same buffer, so it passes only if the first call
        // fully skipped the divide arguments.
        assertTrue(processor.process(request, reply));
        msg = reply.readMessageBegin();
        assertEquals("subtract", msg.name);
        assertEquals(TMessageType.REPLY, msg.type);
        assertEquals(8, msg.seqid);
        reply.readStructBegin();
        TField success = reply.readFieldBegin();
        // Field id 0 is the Thrift convention for a reply struct's success value.
        assertEquals(0, success.id);
        assertEquals(TType.I32, success.type);
        // 10 - 3 = 7 shows that minuend came from id 4 even though it arrived second; binding by
        // position would give 3 - 10 = -7.
        assertEquals(7, reply.readI32());
        reply.readFieldEnd();
        // A STOP right after the result means no exception field was written.
        assertEquals(TType.STOP, reply.readFieldBegin().type);
        reply.readStructEnd();
        reply.readMessageEnd();
    }
}
