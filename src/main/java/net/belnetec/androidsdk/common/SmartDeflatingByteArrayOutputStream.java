/*
 * Buffers written bytes raw until a write would push the size past the threshold, then gzips what
 * is buffered and sends all later writes through the gzip stream into a new buffer. deflated tells
 * which form the buffer holds. close finishes the gzip stream so its trailer reaches the buffer,
 * and reset returns to raw mode.
 */
package net.belnetec.androidsdk.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

final class SmartDeflatingByteArrayOutputStream extends OutputStream
{
    private final int _deflateThreshold;
    private ByteStream _array;
    private OutputStream _stream;
    private boolean _deflated;

    @SuppressWarnings("WeakerAccess")
    public SmartDeflatingByteArrayOutputStream(int deflateThreshold)
    {
        _stream = _array = new ByteStream(deflateThreshold);
        _deflateThreshold = deflateThreshold;
    }

    public synchronized void reset()
    {
        _array.reset();
        _stream = _array;
        _deflated = false;
    }

    public boolean deflated()
    {
        return _deflated;
    }

    public int size()
    {
        return _array.size();
    }

    /**
     * Returns the backing array itself, not a copy; it can be longer than size(), so readers must
     * stop at size().
     */
    public synchronized byte[] getBytes()
    {
        return _array.getBytes();
    }

    public synchronized void writeTo(OutputStream output) throws IOException
    {
        output.write(_array.getBytes(), 0, _array.size());
    }

    @Override
    public void close() throws IOException
    {
        _stream.close();
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException
    {
        // With threshold 100, 90 raw bytes plus a 20-byte write give 110 > 100, so the 90 bytes
        // are compressed first and the 20 then pass through gzip.
        if (!_deflated && _array.size() + length > _deflateThreshold)
            deflate();

        _stream.write(buffer, offset, length);
    }

    @Override
    public synchronized void write(int c) throws IOException
    {
        if (!_deflated && _array.size() + 1 > _deflateThreshold)
            deflate();

        _stream.write(c);
    }

    private void deflate() throws IOException
    {
        // Deflate the internal buffer.
        ByteStream newArray = new ByteStream(_array.size());
        GZIPOutputStream gzipStream = new GZIPOutputStream(newArray);
        _array.writeTo(gzipStream);
        _array = newArray;
        _stream = gzipStream;
        _deflated = true;
    }

    private static class ByteStream extends ByteArrayOutputStream
    {
        public ByteStream(int size)
        {
            super(size);
        }

        public byte[] getBytes()
        {
            return buf;
        }
    }
}
