package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ends after a given number of bytes, leaving the rest of the underlying stream unread; an
 * underlying stream that ends before them is an EOFException. Closing it does not close the
 * underlying stream.
 */
public class LimitedInputStream extends FilterInputStream
{

  private long remaining;

  public LimitedInputStream(final InputStream in, final long length)
  {
    super(in);
    remaining = length;
  }

  public int read() throws IOException
  {
    if (remaining <= 0)
    {
      return -1;
    }
    final int b = in.read();
    if (b == -1)
    {
      throw new EOFException(remaining + " bytes missing");
    }
    remaining--;
    return b;
  }

  public int read(final byte[] b, final int off, final int len) throws IOException
  {
    if (remaining <= 0)
    {
      return -1;
    }
    final int n = in.read(b, off, (int) Math.min(len, remaining));
    if (n == -1)
    {
      throw new EOFException(remaining + " bytes missing");
    }
    remaining -= n;
    return n;
  }

  public int available() throws IOException
  {
    return (int) Math.min(in.available(), remaining);
  }

  public void close()
  {
  }

}
