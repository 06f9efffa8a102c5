/*
 * Writes each data item as one separator-delimited line: an optional timestamp column, then one
 * field per flat leaf of the type tree, each converted according to its leaf's type. The header is
 * one line of leaf names, preceded by "time" when writeTime is set. Fields that hold the
 * separator, a tab, a line break or a double quote are quoted by getSSVWriteable. Defaults are a
 * space separator, writeTime true and boolean01 true.
 */
package de.milaro.core.datahandling.operators.consumer.writer;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SSVWriter extends LineBasedWriter
{

    protected char separator = ' ';

    protected boolean writeTime;

    public char getSeparator()
    {
        return separator;
    }

    public void setSeparator(char separator)
    {
        this.separator = separator;
    }

    public boolean isWriteTime()
    {
        return writeTime;
    }

    public void setWriteTime(boolean writeTime)
    {
        this.writeTime = writeTime;
    }

    /**
     * When true, Boolean fields are written as 1 or 0; when false they take the S-expression
     * branch of writeNext.
     */
    protected boolean boolean01 = true;

    public boolean isBoolean01()
    {
        return boolean01;
    }

    public void setBoolean01(boolean boolean01)
    {
        this.boolean01 = boolean01;
    }

    public SSVWriter()
    {
        writeTime = true;
    }

    /**
     * 
     * Creates a new SSVWriter with the given configuration
     * 
     * @param charset
     * @param writeHeader
     * @param writeTime
     * @param boolean01
     * @param out
     * @param separator
     */
    public SSVWriter(Charset charset, boolean writeHeader, boolean writeTime,
            boolean boolean01, OutputStream out, char separator)
    {
        super(charset, writeHeader, out);
        this.writeTime = writeTime;
        this.separator = separator;
        this.boolean01 = boolean01;
    }

    @Override
    protected void writeHeader(OutputStream out, TypeTree typetree)
            throws IOException
    {
        List<TypeLeaf> leafs = typetree.getFlat();
        if (writeTime)
        {
            out.write("time".getBytes(writeCharset));
            // OutputStream.write(int) writes only the low eight bits of the char, so the separator
            // is emitted as one byte regardless of writeCharset.
            out.write(separator);
        }
        for (int i = 0; i < leafs.size(); i++)
        {
            // Header names skip getSSVWriteable, so they are never quoted.
            out.write(leafs.get(i).getName().getBytes(writeCharset));
            if (i == leafs.size() - 1)
            {
                out.write('\n');
            }
            else
            {
                out.write(separator);
            }
        }
    }

    @Override
    protected void writeNext(DataItem dataitem, TypeTree typetree,
            OutputStream out) throws IOException
    {
        List<TypeLeaf> leafs = typetree.getFlat();
        if (writeTime)
        {
            // The timestamp is the first column, matching "time" in the header.
            out.write(getSSVWriteable(dataitem.getTimestamp() + "")
                    .getBytes(writeCharset));
            out.write(separator);
        }
        for (int i = 0; i < leafs.size(); i++)
        {
            // Fields are looked up by leaf index, so item position i must match flat leaf i.
            if (dataitem.get(i) == null)
            {
                // an empty field; the last one is followed by no separator
                if (i != leafs.size() - 1)
                {
                    out.write(separator);
                }
                continue;
            }
            // An UnSetElement is written as ?, as is a Date field whose value cannot be read as a
            // date.
            if (dataitem.get(i) instanceof DataItem.UnSetElement)
            {
                out.write("?".getBytes(writeCharset));
            }
            else if (Date.class.equals(leafs.get(i).getType()))
            {
                try
                {
                    // Pattern and locale come from the leaf's $Date_Format and $Date_Locale
                    // properties; a new formatter is built for every such field.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            leafs.get(i).getProperty("$Date_Format",
                                    String.class),
                            leafs.get(i).getProperty("$Date_Locale",
                                    Locale.class));
                    out.write(sdf.format(dataitem.getAsDate(i))
                            .getBytes(writeCharset));
                }
                catch (DataItem.DataItemException e)
                {
                    out.write("?".getBytes(writeCharset));
                }
            }
            else if (leafs.get(i).getType() == null
                        || leafs.get(i).getType().equals(String.class))
            {
                out.write(getSSVWriteable(dataitem.get(i).toString())
                        .getBytes(writeCharset));
            }
            else if (leafs.get(i).getType().equals(Double.class)
                        || leafs.get(i).getType().equals(Float.class))
            {
                // Double and Float values are read through getAsDouble and printed with Java's
                // double-to-string conversion, e.g. 1e10 becomes 1.0E10.
                out.write(getSSVWriteable(dataitem.getAsDouble(i) + "")
                        .getBytes(writeCharset));
            }
            else if (leafs.get(i).getType().equals(Boolean.class) && boolean01)
            {
                if (dataitem.getAsBoolean(i))
                {
                    out.write(
                            (getSSVWriteable("1").getBytes(writeCharset)));
                }
                else
                {
                    out.write((getSSVWriteable("0").getBytes(writeCharset)));
                }
            }
            else
            {
                // All other types, Boolean included when boolean01 is false, become a Tree written
                // as an S-expression, decoded with writeCharset and then quoted if needed.
                Tree sexp = Tree.fromObject(dataitem.get(i));
                out.write(getSSVWriteable(
                        new String(
                                SExpressionWriter.writeSExpression(
                                        sexp),
                                writeCharset))
                                .getBytes(writeCharset));
            }
            // No separator follows the last field.
            if (i != leafs.size() - 1)
            {
                out.write(separator);
            }
        }
    }

    /**
     * Returns "" for null or empty input, and returns the string unchanged when it already starts
     * and ends with a double quote; a lone " counts as such. Otherwise it wraps the string in
     * quotes if it holds the separator, a tab, \n, \r or ", escaping inner quotes with a
     * backslash. With ',' as separator, a,b becomes "a,b" and say "hi" becomes "say \"hi\"".
     */
    protected String getSSVWriteable(String str)
    {
        if (str != null && !str.equals(""))
        {
            if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
            {
                return str;
            }
            boolean quoteneeded = false;
            for (int i = 0; i < str.length(); i++)
            {
                if (str.charAt(i) == separator || str.charAt(i) == '\t'
                        || str.charAt(i) == '\n' || str.charAt(i) == '\r'
                        || str.charAt(i) == '"')
                {
                    quoteneeded = true;
                }
            }
            String returnStr = str;
            if (quoteneeded == true)
            {
                returnStr = returnStr.replace("\"", "\\\"");
                returnStr = "\"" + returnStr + "\"";
            }
            return returnStr;
        }
        return "";
    }

    @Override
    public void start()
    {

    }
}
