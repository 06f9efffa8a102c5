/*
 * Declares the parser contract that builds a Tree from either an input stream or a byte array.
 */
package de.milaro.core.base.abstracttree;

import de.milaro.core.base.exception.TreeParserException;

import java.io.IOException;
import java.io.InputStream;

public interface TreeParser {
    /**
     * Only the stream form can also fail with IOException while reading.
     */
    Tree parseAbstractTree(InputStream in) throws IOException, TreeParserException;

    Tree parseAbstractTree(byte[] source) throws TreeParserException;
}
