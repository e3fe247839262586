/*
 * Wraps a stream and hides its first skipCount bytes. The first bulk read drains them through a
 * 1024-byte buffer, and after that every bulk read passes straight to the source.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

public class SkippingInputStream
        extends InputStream
{
    private final InputStream source;
    private final int skipCount;
    private boolean skipped;

    public SkippingInputStream(InputStream source, int skipCount)
    {
        this.source = source;
        this.skipCount = skipCount;
    }

    @Override
    public void close()
            throws IOException
    {
        source.close();
    }

    /**
     * Single-byte reads are not offered; callers must use the array form.
     */
    @Override
    public int read()
    {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int read(byte[] b, int off, int len)
            throws IOException
    {
        // On the first read, discard the first skipCount bytes of the source
        if (skipCount > 0 && !skipped)
        {
            byte[] temp = new byte[1024];
            skipped = true;
            int remaining = 0;
            while (remaining < skipCount)
            {
                // Reads at most what is still left to skip; for example, skipCount 2500 takes
                // 1024, then 1024, then 452.
                int count = source.read(temp, 0, Math.min(temp.length, skipCount - remaining));
                // End of stream during the skip ends this read with -1.
                if (count < 0)
                    return -1;
                remaining += count;
            }
        }

        return source.read(b, off, len);
    }
}
