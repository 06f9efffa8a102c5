/*
 * Comma-separated variant of SSVWriter: both constructors set the separator to ',', and header and
 * rows are written by SSVWriter unchanged.
 */
package de.milaro.core.datahandling.operators.consumer.writer;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class CSVWriter extends SSVWriter
{


    public CSVWriter()
    {
        separator = ',';
    }

    public CSVWriter(Charset charset, boolean writeHeader, boolean writeTime,
            boolean boolean01, OutputStream out)
    {
        super(charset, writeHeader, writeTime, boolean01, out, ',');

    }

}
