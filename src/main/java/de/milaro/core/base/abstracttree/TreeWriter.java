package de.milaro.core.base.abstracttree;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Classes implementing this interface should write a Tree to a byte array or a stream.
 */
public interface TreeWriter {

    /**
     * Returns the encoded bytes; Tree.toString decodes or escapes them.
     */
    byte[] writeAbstractTree(Tree tree);

    void writeAbstractTree(Tree tree, OutputStream out) throws IOException;

}
