package de.milaro.core.datahandling.operators.consumer.writer;

import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Space separated variant. The default constructor keeps SSVWriter's space separator, and
 * writeTime stays true.
 */
public class WSSVWriter extends SSVWriter
{

    public WSSVWriter()
    {

    }

    /**
     * 
     * Creates a new WSSVWriter that separates values with a space
     * 
     * @param charset
     * @param writeHeader
     * @param writeTime
     * @param boolean01
     * @param out
     */
    public WSSVWriter(Charset charset, boolean writeHeader, boolean writeTime,
            boolean boolean01, OutputStream out)
    {
        super(charset, writeHeader, writeTime, boolean01, out, ' ');
    }

}
