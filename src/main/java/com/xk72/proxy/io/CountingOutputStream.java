/*
 * Wraps a stream and adds each byte written to a total; a write counts its full length only after
 * the underlying write returns, so one that throws adds nothing.
 */
package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream
{

  private long count;

  public CountingOutputStream(final OutputStream out)
  {
    super(out);
  }

  public void write(final int b) throws IOException
  {
    out.write(b);
    count++;
  }

  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    out.write(b, off, len);
    count += len;
  }

  public long getCount()
  {
    return count;
  }

}
