package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Limits the rate at which bytes can be read, by sleeping whenever more has been read than the
 * rate allows for the time passed. Time in which reading fell behind the rate, such as a kept-alive
 * connection's idle time, gives no credit.
 */
public class ThrottledInputStream extends FilterInputStream
{

  private final long bytesPerSecond;

  private long start = System.currentTimeMillis();

  private long count;

  public ThrottledInputStream(final InputStream in, final long bytesPerSecond)
  {
    super(in);
    this.bytesPerSecond = bytesPerSecond;
  }

  public int read() throws IOException
  {
    final byte[] b = new byte[1];
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
  }

  public int read(final byte[] b, final int off, final int len) throws IOException
  {
    // reads at most a tenth of a second's worth at a time, so the rate holds for small bodies too
    final int n = in.read(b, off, (int) Math.max(1, Math.min(len, bytesPerSecond / 10)));
    if (n > 0)
    {
      final long now = System.currentTimeMillis();
      if (start + count * 1000 / bytesPerSecond < now)
      {
        // fallen behind: the clock restarts with this read
        start = now;
        count = 0;
      }
      count += n;
      final long due = start + count * 1000 / bytesPerSecond;
      if (due > now)
      {
        try
        {
          Thread.sleep(due - now);
        } catch (final InterruptedException e)
        {
          throw new InterruptedIOException();
        }
      }
    }
    return n;
  }

}
