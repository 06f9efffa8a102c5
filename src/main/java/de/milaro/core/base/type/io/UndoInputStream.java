package de.milaro.core.base.type.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * instance allows to undo one read of an InputStream (additional functionality
 * to Standard InputStream).
 */
public class UndoInputStream extends InputStream {

    private InputStream in;
    /**
     * Last byte actually read. It stays -1 until the first byte, and end of stream never
     * overwrites it.
     */
    private int lastReadChar;
    private boolean undone;

    /**
     * constructor. Encapsulates given InputStream.
     *
     * @param in InputStream to be encapsulated
     */
    public UndoInputStream(InputStream in) {
        this.in = in;
        lastReadChar = -1;
        undone = false;
    }

    /**
     * flags InputStream as undone.
     */
    public void undo() {
        // Only one level: undoing twice replays the byte once, and undo before any read does
        // nothing.
        if (lastReadChar >= 0) {
            undone = true;
        }
    }

    /**
     * closes the encapsulated InputStream.
     *
     * @throws IOException standard input output exception
     */
    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * reads given number of bytes from InputStream.
     *
     * @param numberOfBytes number of bytes to be read
     * @return read bytes
     * @throws IOException standard input output exception
     */
    @SuppressWarnings("unused")
    public byte[] readBytes(int numberOfBytes) throws IOException {
        byte[] buf = new byte[numberOfBytes];

        // InputStream.read(byte[]) reads through read(), so a pending undone byte comes first.
        int count = this.read(buf);
        return count == numberOfBytes ? buf : Arrays.copyOf(buf, Math.max(count, 0));
    }

    /**
     * reads InputStream. If undone return undone byte else reads InputStream.
     * Saves last read byte.
     *
     * @return next byte of InputStream
     * @throws IOException standard input output exception
     */
    @Override
    public int read() throws IOException {
        if (undone) {
            undone = false;
            return lastReadChar;
        } else {
            int ret = in.read();
            if (ret >= 0) {
                lastReadChar = ret;
            }
            return ret;
        }
    }

    /**
     * returns next char without consuming it.
     *
     * @return next character of the InputStream
     * @throws IOException standard input output exception
     */
    @SuppressWarnings("unused")
    public int peek() throws IOException {
        int ret = read();
        // only set undone if read was successful
        if (ret != -1) {
            undo();
        }
        return ret;
    }
}
