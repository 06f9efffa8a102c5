/*
 * Writes the header in ARFF form, while data rows come unchanged from SSVWriter with ',' as
 * separator. The header is "@RELATION" with the type tree's name, a blank line and an optional
 * time INTEGER attribute matching the timestamp column that rows start with. One @ATTRIBUTE line
 * follows per flat leaf in leaf order, then "@DATA".
 */
package de.milaro.core.datahandling.operators.consumer.writer;

import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ArffWriter extends SSVWriter
{


    public ArffWriter()
    {

        // writeTime and boolean01 keep SSVWriter's defaults of true.
        separator = ',';
    }

    public ArffWriter(Charset charset, boolean writeHeader, boolean writeTime,
            boolean boolean01, OutputStream out)
    {
        super(charset, writeHeader, writeTime, boolean01, out, ',');

    }

    @Override
    protected void writeHeader(OutputStream out, TypeTree typeTree)
            throws IOException
    {
        out.write(("@RELATION " + typeTree.getName()).getBytes(writeCharset));
        out.write("\n\n".getBytes(writeCharset));
        if (writeTime)
        {
            out.write("@ATTRIBUTE time INTEGER\n".getBytes(writeCharset));
        }
        List<TypeLeaf> leafs = typeTree.getFlat();
        for (int i = 0; i < leafs.size(); i++)
        {
            // Names pass through getSSVWriteable, so with ',' as separator a name like a,b is
            // written in double quotes.
            out.write(("@ATTRIBUTE " + getSSVWriteable(leafs.get(i).getName())
                    + " ").getBytes(writeCharset));
            Class type = leafs.get(i).getType();
            // Nominal is tested before the class, so such a leaf gets a value list whatever its
            // type; type may be null, which the String branch checks before any equals call.
            if (leafs.get(i).getDataType() == TypeLeaf.DataType.NOMINAL)
            {
                out.write("{".getBytes(writeCharset));
                Set<Object> enumselem = leafs.get(i).getProperty("$Nominal",
                        Set.class);
                // Values appear in the set's iteration order and unquoted: a set iterating low,
                // mid, high yields {low,mid,high} with no spaces.
                Object[] elems = enumselem.toArray(new Object[enumselem.size()]);
                for (int j = 0; j < elems.length - 1; j++)
                {
                    out.write((elems[j] + ",").getBytes(writeCharset));
                }
                out.write((elems[elems.length - 1] + "}\n")
                        .getBytes(writeCharset));
            }
            else if (leafs.get(i).getType() == null
                        || type.equals(String.class))
            {
                out.write("STRING\n".getBytes(writeCharset));
            }
            else if (type.equals(Date.class))
            {
                // The leaf's own pattern, which SSVWriter formats the values with.
                out.write(("DATE \"" + leafs.get(i).getProperty("$Date_Format", String.class) + "\"\n")
                        .getBytes(writeCharset));
            }
            else if (type.equals(Double.class) || type.equals(double.class)
                        || type.equals(Float.class)
                        || type.equals(float.class))
            {
                out.write("NUMERIC\n".getBytes(writeCharset));
            }
            else if (type.equals(Boolean.class) || type.equals(boolean.class))
            {
                out.write("BOOLEAN\n".getBytes(writeCharset));
            }
            else if (type.equals(Integer.class) || type.equals(int.class))
            {
                out.write("INTEGER\n".getBytes(writeCharset));
            }
            else if (type.equals(Long.class) || type.equals(long.class))
            {
                // Long maps to INTEGER as well, like the time attribute.
                out.write("INTEGER\n".getBytes(writeCharset));
            }
            else
            {
                // Any other class falls back to STRING; SSVWriter writes such values as
                // S-expressions.
                out.write("STRING\n".getBytes(writeCharset));
            }
        }
        out.write("\n@DATA\n".getBytes(writeCharset));
    }

}
