/*
 * Serializes a Tree into S-expression bytes, either into a new byte array or onto a caller's
 * stream. Every public entry point ends in writeSExpressionInternal. It recursively wraps inner
 * nodes in parentheses with a separator between children and hands each leaf to writeAtomData,
 * which picks the atom form from the leaf's encoding. The Base64 form uses writeBase64 and the
 * base64Map table filled once in the static initializer. The class keeps no per-instance state;
 * the TreeWriter methods call the static ones with a single-space separator, no buffering and no
 * trailing newline.
 */
package de.milaro.core.base.abstracttree.writer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.TreeWriter;
import de.milaro.core.base.util.Toolbox;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SExpressionWriter implements TreeWriter {

    /**
     * Uses a single space between the children of each inner node, so two Token leaves a and b
     * under one inner node come out as (a b).
     */
    public static byte[] writeSExpression(Tree exp) {
        return writeSExpression(exp, " ");

    }

    /**
     * Collects the output in memory; an IOException is only printed, and the bytes written before
     * it are still returned.
     */
    public static byte[] writeSExpression(Tree exp, String structSeparator) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            writeSExpressionInternal(exp, os, structSeparator);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return os.toByteArray();
    }

    public static void writeSExpression(Tree exp, OutputStream out, boolean buffered, boolean newLine)
            throws IOException {
        writeSExpression(exp, out, buffered, newLine, " ");
    }

    public static void writeSExpression(Tree exp, OutputStream out, boolean buffered,
            boolean newLine, String structSeparator) throws IOException {
        // The buffered stream wraps out without closing it, and the final flush pushes all
        // buffered bytes, including the optional newline, through to out. The unbuffered branch
        // never flushes, so that is left to the caller.
        if (buffered) {
            BufferedOutputStream bout = new BufferedOutputStream(out);
            writeSExpressionInternal(exp, bout, structSeparator);
            if (newLine) {
                bout.write('\n');
            }
            bout.flush();
        } else {
            writeSExpressionInternal(exp, out, structSeparator);
            if (newLine) {
                out.write('\n');
            }
        }
    }

    private static void writeSExpressionInternal(Tree exp, OutputStream out, String structSeparator)
            throws IOException {
        // Node types other than INNER and LEAF produce no output.
        if (exp.getType() == Tree.Type.INNER) {
            out.write('(');
            for (int i = 0; i < ((InnerNode) exp).getNumberOfSubTrees(); i++) {
                if (i > 0) {
                    // Each char of the separator is written as one byte holding its low 8 bits, so
                    // the separator should only use characters below 256.
                    for (int j = 0; j < structSeparator.length(); j++) {
                        out.write(structSeparator.charAt(j));
                    }
                }
                writeSExpressionInternal(((InnerNode) exp).getSubTree(i), out, structSeparator);
            }

            out.write(')');
        } else if (exp.getType() == Tree.Type.LEAF) {

            writeAtomData(out, ((LeafNode) exp).getData(), ((LeafNode) exp).getEncoding());
        }
    }

    private static void writeAtomData(OutputStream out, byte[] data, LeafNode.Encoding encoding)
            throws IOException {
        // Encodings not handled below fall to the default branch and write nothing, so such a leaf
        // leaves no trace in the output.
        switch (encoding) {
            case Token:
                out.write(data);
                break;
            case Base64:
                out.write('|');
                writeBase64(out, data);
                out.write('|');
                break;
            case Verbatim:
                // Writes the decimal byte length, a colon and the raw bytes, e.g. the three bytes
                // abc give 3:abc.
                out.write(Toolbox.toUTF8Bytes(Integer.toString(data.length)));
                out.write(':');
                out.write(data);
                break;
            case Hex:
                out.write('#');
                for (int i = 0; i < data.length; i++) {
                    // Each byte becomes two uppercase hex digits: for 0xAF, b1 = 175 / 16 = 10
                    // maps to 'A' through 'A' - 10, and b2 = 175 % 16 = 15 maps to 'F', giving AF.
                    int b1 = (data[i] & 0xFF) / 16;
                    b1 += b1 < 10 ? '0' : ('A' - 10);
                    int b2 = (data[i] & 0xFF) % 16;
                    b2 += b2 < 10 ? '0' : ('A' - 10);
                    out.write(b1);
                    out.write(b2);
                }
                out.write('#');
                break;
            case Quoted:
                out.write('"');
                for (int i = 0; i < data.length; i++) {
                    // Named escapes cover the quote, the backslash and the C control characters;
                    // case 11 is the vertical tab, written as \v.
                    switch (data[i]) {
                        case '"':
                            out.write('\\');
                            out.write('"');
                            break;
                        case '\\':
                            out.write('\\');
                            out.write('\\');
                            break;
                        case (byte) '\b':
                            out.write('\\');
                            out.write('b');
                            break;
                        case '\f':
                            out.write('\\');
                            out.write('f');
                            break;
                        case '\n':
                            out.write('\\');
                            out.write('n');
                            break;
                        case '\r':
                            out.write('\\');
                            out.write('r');
                            break;
                        case '\t':
                            out.write('\\');
                            out.write('t');
                            break;
                        case 11:
                            out.write('\\');
                            out.write('v');
                            break;
                        default:
                            // Java bytes are signed, so every byte from 128 to 255 is negative and
                            // passes the first test. Together with 0 to 31 and 127 these become a
                            // backslash and three decimal digits of the unsigned value, e.g. 0xE9
                            // = 233 becomes \233.
                            if (data[i] <= 31 || data[i] >= 127) {
                                out.write('\\');
                                out.write((data[i] & 0xFF) / 100 + '0');
                                out.write(((data[i] & 0xFF) % 100) / 10 + '0');
                                out.write(((data[i] & 0xFF) % 10) + '0');
                            } else {
                                out.write(data[i]);
                            }
                            break;
                    }
                }
                out.write('\"');
                break;
            default:
                break;
        }

    }

    /**
     * Base64 alphabet indexed by sextet value: A-Z for 0-25, a-z for 26-51, 0-9 for 52-61, then +
     * for 62 and / for 63.
     */
    private static byte[] base64Map = new byte[64];
    static {
        int i = 0;
        for (byte c = 'A'; c <= 'Z'; c++) {
            base64Map[i++] = c;
        }
        for (byte c = 'a'; c <= 'z'; c++) {
            base64Map[i++] = c;
        }
        for (byte c = '0'; c <= '9'; c++) {
            base64Map[i++] = c;
        }
        base64Map[i++] = '+';
        base64Map[i++] = '/';
    }

    static public void writeBase64(OutputStream out, byte[] input) throws IOException {
        int inputLength = input.length;
        // Number of significant characters before padding, ceil(4n/3): for n = 1, 2 and 3 it is 2,
        // 3 and 4, which decides below how many '=' end the last group.
        int outputLength = (4 * inputLength + 2) / 3;

        int inputPos = 0;
        int outputPos = 0;
        int byte0 = 0;
        int byte1 = 0;
        int byte2 = 0;
        int sextet0 = 0;
        int sextet1 = 0;
        int sextet2 = 0;
        int sextet3 = 0;

        // Each pass takes up to three bytes, treats missing ones as zero and always emits four
        // characters; empty input writes nothing.
        while (inputPos < input.length) {
            byte0 = input[inputPos++] & 0xff;
            byte1 = 0;
            byte2 = 0;

            if (inputPos < input.length) {
                byte1 = input[inputPos++] & 0xff;
            }
            if (inputPos < input.length) {
                byte2 = input[inputPos++] & 0xff;
            }

            sextet0 = byte0 >>> 2;
            sextet1 = ((byte0 & 0x03) << 4) | (byte1 >>> 4);
            sextet2 = ((byte1 & 0x0F) << 2) | (byte2 >>> 6);
            sextet3 = (byte2 & 0x3F);

            out.write(base64Map[sextet0]);
            outputPos++;
            out.write(base64Map[sextet1]);
            // outputPos counts characters written so far. Once it reaches outputLength, the
            // remaining slots of the last group become '='. For the single byte 0x4D, outputLength
            // is 2, the sextets 19 and 16 give TQ and the last two slots give ==.
            out.write(++outputPos < outputLength ? base64Map[sextet2] : '=');
            out.write(++outputPos < outputLength ? base64Map[sextet3] : '=');
            outputPos++;
        }
    }

    /**
     * Same as writeSExpression(Tree): space separator, IOExceptions printed rather than thrown.
     */
    @Override
    public byte[] writeAbstractTree(Tree abstractTree) {
        return writeSExpression(abstractTree);
    }

    /**
     * Writes unbuffered with no trailing newline, leaving flushing and closing of out to the
     * caller.
     */
    @Override
    public void writeAbstractTree(Tree abstractTree, OutputStream out) throws IOException {
        writeSExpression(abstractTree, out, false, false);
    }
}
