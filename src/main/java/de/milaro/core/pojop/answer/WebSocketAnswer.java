/*
 * Writes each answer as exactly one WebSocket frame. It sends a header byte with the final-frame
 * bit and opcode, then a length field sized by the payload, then the payload itself. No mask is
 * ever added. A null data type writes nothing at all. The end-of-session flag given at
 * construction is returned unchanged.
 */
package de.milaro.core.pojop.answer;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.pojop.request.WebSocketRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class WebSocketAnswer implements Answer {

    private final WebSocketRequest.WSDataType dataType;
    private final boolean endOfSession;
    private final byte[] payLoad;


    public WebSocketAnswer(WebSocketRequest.WSDataType dataType, boolean endOfSession, byte[] payLoad) {
        this.dataType = dataType;
        this.endOfSession = endOfSession;
        this.payLoad = payLoad;
    }

    @Override
    public void writeTo(OutputStream out, Tree id) throws IOException {
        if (dataType == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int data = 0;
        // Each opcode below adds to this bit: Text gives 128+1 = 129, Close gives 136.
        data += 128;    // FIN bit: this frame is the final frame of the message (messages are never split up)

        switch (dataType) {
            case Continuation: data += 0; break;
            case Text: data += 1; break;
            case Binary: data += 2; break;
            case Close: data += 8; break;
            case Ping: data += 9; break;
            case Pong: data += 10; break;
            default: throw new AssertionError("Unhandled data type.");
        }
        baos.write(data);

        // A null payload is sent as an empty frame with length 0.
        int len = payLoad == null ? 0 : payLoad.length;
        // Short lengths fit in the second byte itself, e.g. 5 is written as 5. Its top (mask) bit
        // stays 0.
        if (len < 126) {
            baos.write(len);
        } else if (len < 65536) {
            // Marker 126 is followed by a 16-bit big-endian length taken from the int's low two
            // bytes, e.g. 300 gives 126, 1, 44.
            baos.write(126);
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt(len);
            baos.write(bb.get(2)); baos.write(bb.get(3));
        } else {
            // Marker 127 is followed by a 64-bit big-endian length: four zero bytes, then the int.
            baos.write(127);
            ByteBuffer bb = ByteBuffer.allocate(8);
            for (int i=0; i<4; i++) {
                bb.put((byte) 0);
            }
            bb.putInt(len);
            // The puts moved the position to the end, so rewind is needed for get to read from the
            // start.
            bb.rewind();
            for (int i=0; i<8; i++) {
                baos.write(bb.get());
            }
        }

        out.write(baos.toByteArray());

        if (payLoad != null) {
            out.write(payLoad);
        }

    }

    @Override
    public boolean isEndOfSessionRequested() {
        return endOfSession;
    }
}
