/*
 * Wraps a stream and adds every byte read or skipped to a running total that getCount reports; end
 * of stream adds nothing.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public class CountingInputStream extends FilterInputStream
{

  private long count;

  public CountingInputStream(final InputStream in)
  {
    super(in);
  }

  public int read() throws IOException
  {
    final int b = in.read();
    if (b != -1)
    {
      count++;
    }
    return b;
  }

  public int read(final byte[] b, final int off, final int len) throws IOException
  {
    final int n = in.read(b, off, len);
    if (n > 0)
    {
      count += n;
    }
    return n;
  }

  public long skip(final long n) throws IOException
  {
    final long skipped = in.skip(n);
    // Skipped bytes count as consumed even though no caller saw them.
    count += skipped;
    return skipped;
  }

  public long getCount()
  {
    return count;
  }

}
