package de.milaro.core.pojop.answer;

import de.milaro.core.base.abstracttree.Tree;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An answer that can be written to an output stream.
 */
public interface Answer {


    /**
     * id may be null; implementations may ignore it.
     */
    public void writeTo(OutputStream out, Tree id) throws IOException;
    public boolean isEndOfSessionRequested();

}
