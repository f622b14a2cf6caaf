/*
 * Each call goes to the first writer and then the second; if the first throws, the second is not
 * reached for that call.
 */
package net.belnetec.androidsdk.common;

import java.io.IOException;
import java.io.Writer;

// Writer that forwards every call to both wrapped writers.
public class TieWriter extends Writer
{
    private Writer _w1;
    private Writer _w2;

    public TieWriter(Writer w1, Writer w2)
    {
        _w1 = w1;
        _w2 = w2;
    }

    @Override
    public void close() throws IOException
    {
        _w1.close();
        _w2.close();
    }

    @Override
    public void flush() throws IOException
    {
        _w1.flush();
        _w2.flush();
    }

    /**
     * Writer's other write overloads end in this one, so they reach both writers as well.
     */
    @Override
    public void write(char[] buf, int offset, int count) throws IOException
    {
        _w1.write(buf, offset, count);
        _w2.write(buf, offset, count);
    }
}
