/*
 * Renders a Tree as readable text. Inner nodes become parenthesised lists with single spaces
 * between children. Leaves are written as raw bytes, prefixed with their encoding in square
 * brackets unless that encoding is Token. The byte-array method runs the stream method against an
 * in-memory buffer.
 */
package de.milaro.core.base.abstracttree.writer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.TreeWriter;
import de.milaro.core.base.util.Toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleTreeWriter implements TreeWriter {

    private static final Logger LOGGER = LogManager.getLogger(SimpleTreeWriter.class);

    @Override
    public byte[] writeAbstractTree(Tree abstractTree) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            writeAbstractTree(abstractTree, baos);
        } catch (IOException e) {
            // The exception is only logged; the bytes written before it are still returned.
            LOGGER.error("unexpected IOException while writing in byte array", e);
        }
        return baos.toByteArray();
    }

    @Override
    public void writeAbstractTree(Tree abstractTree, OutputStream out) throws IOException {
        switch (abstractTree.getType()) {
            case LEAF:
            LeafNode leaf = (LeafNode) abstractTree;
            
            // Only Token leaves go untagged; every other leaf gets the UTF-8 text of its
            // encoding's toString() in brackets.
            if (leaf.getEncoding() != LeafNode.Encoding.Token) {
                out.write('[');
                out.write(Toolbox.toUTF8Bytes(((LeafNode) abstractTree).getEncoding().toString()));
                out.write(']');
            }
            // When getData() is null, the UTF-8 bytes of getUTF8Data() are written instead;
            // neither form is escaped.
            out.write(leaf.getData() == null ? Toolbox.toUTF8Bytes(leaf.getUTF8Data()) : leaf.getData());
                break;
            case INNER:
                out.write('(');
                boolean first = true;
                // The first flag places spaces only between children, so an inner node without
                // children becomes ().
                for (Tree e : (InnerNode) abstractTree) {
                    if (!first) {
                        out.write(' ');
                    }
                    first = false;
                    writeAbstractTree(e, out);
                }
                out.write(')');
                break;
            default:
                break;
        }

    }
}
