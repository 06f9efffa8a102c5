/*
 * Base for consumers that write each incoming data item as one line to an OutputStream, with an
 * optional header first. rePrepare records the type tree offered by the connected upstream port
 * and re-arms the header. The first execute after that writes the header through writeHeader, and
 * each execute then writes at most one item through writeNext, followed by a newline and a flush.
 * Write errors are logged, not thrown, and cleanup closes the stream.
 */
package de.milaro.core.datahandling.operators.consumer.writer;

import de.milaro.core.datahandling.AbstractConsumer;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Annotations.FixedInput
public abstract class LineBasedWriter extends AbstractConsumer
{
    private static Logger LOGGER = LogManager.getLogger(LineBasedWriter.class);

    protected Charset writeCharset;

    protected boolean writeHeader;

    /**
     * True once the header was attempted since the last rePrepare.
     */
    private boolean headerWritten;

    /**
     * Stays null after the no-argument constructor until setOutputStream is called.
     */
    private OutputStream out = null;

    public Charset getWriteCharset()
    {
        return writeCharset;
    }

    public void setWriteCharset(Charset writeCharset)
    {
        this.writeCharset = writeCharset;
        requestReset();
    }

    public boolean isWriteHeader()
    {
        return writeHeader;
    }

    public void setWriteHeader(boolean writeHeader)
    {
        this.writeHeader = writeHeader;
        requestReset();
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public void setOutputStream(OutputStream out)
    {
        this.out = out;
        requestReset();
    }

    /**
     * Type tree of the upstream port, captured in rePrepare and passed to both writeHeader and
     * writeNext.
     */
    private TypeTree orginalTypeTree;

    public LineBasedWriter()
    {
        super();

        writeCharset = Charset.defaultCharset();
        writeHeader = true;
        // The port name carries the concrete class name, e.g. "Input-Data of
        // de.milaro.core.datahandling.operators.consumer.writer.CSVWriter" for a CSVWriter.
        addInputPort("Input-Data of " + getClass().getCanonicalName(),
                new PortDescriptor<Consumer, DataItem>(this, DataItem.class));
    }

    /**
     * 
     * Creates a new LineBasedWriter with the given configuration
     * 
     * @param charset
     *            , the charset to write with; the system default if null
     * @param writeHeader
     * @param out
     */
    public LineBasedWriter(Charset charset, boolean writeHeader,
            OutputStream out)
    {
        // this() adds the input port and sets the defaults, which the lines below then override.
        this();
        if (charset == null)
        {
            writeCharset = Charset.defaultCharset();
        }
        else
        {
            writeCharset = charset;
        }
        this.writeHeader = writeHeader;
        this.out = out;
    }

    /**
     * 
     * This method writes the header for the given typetree into the stream
     * 
     * @param out
     *            , the target stream
     * @param typetree
     *            , the typetree, which builds the structure
     * @throws IOException
     */
    protected abstract void writeHeader(OutputStream out, TypeTree typetree)
            throws IOException;

    /**
     * 
     * This method writes one DataItem into the "out" OutputStream according to
     * the given typetree
     * 
     * @param dataitem
     *            , the next data item
     * @param typetree
     *            , the typetree, which exactly describes the next data item
     * @throws IOException
     */
    protected abstract void writeNext(DataItem dataitem, TypeTree typetree,
            OutputStream out) throws IOException;

    @Override
    public void rePrepare()
    {
        // Taken once here rather than per item, so every line of a run is written against the same
        // structure.
        orginalTypeTree = this.getInputPorts()[0].getOpposedTypeTree();
        headerWritten = false;
    }

    @Override
    public long execute()
    {
        if (!headerWritten && writeHeader)
        {

            try
            {
                // Set before writing, so a failed header is logged once and not retried on later
                // calls.
                headerWritten = true;
                writeHeader(out, orginalTypeTree);
            }
            catch (IOException e)
            {
                LOGGER.error(
                        "FAILURE: The Write could not write to the specified Output: "
                                + out,
                        e);
            }
        }
        if (!getInputPorts()[0].isAvailable())
        {
            return 0;
        }
        // Only one item is taken per call; a null item writes no line.
        DataItem dataItem = (DataItem) getInputPorts()[0].getData();
        if (dataItem == null)
        {
            return 0;
        }
        try
        {
            writeNext(dataItem, orginalTypeTree, out);
            // Each line ends in "\n" encoded with writeCharset, and the flush hands every row to
            // the stream as soon as it is written.
            out.write("\n".getBytes(writeCharset));
            out.flush();
        }
        catch (IOException e)
        {
            LOGGER.error(
                    "FAILURE: The Write could not write to the specified Output: "
                            + out,
                    e);
        }
        // Returns 0 in every case, including after write errors.
        return 0;
    }

    @Override
    public void cleanup()
    {
        try
        {
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
