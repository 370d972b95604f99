package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a header: counts its bytes and notes when its first byte arrived.
 */
public class HeaderReadingStream extends FilterInputStream
{

  private long count;

  private long startTime;

  public HeaderReadingStream(final InputStream in)
  {
    super(in);
  }

  public int read() throws IOException
  {
    final int b = in.read();
    if (b != -1)
    {
      counted(1);
    }
    return b;
  }

  public int read(final byte[] b, final int off, final int len) throws IOException
  {
    final int n = in.read(b, off, len);
    if (n > 0)
    {
      counted(n);
    }
    return n;
  }

  private void counted(final int n)
  {
    if (startTime == 0)
    {
      startTime = System.currentTimeMillis();
    }
    count += n;
  }

  /**
   * Starts again as for a new header: the next byte read sets the start time.
   */
  public void restart()
  {
    startTime = 0;
  }

  public void resetCount()
  {
    count = 0;
  }

  public long getCount()
  {
    return count;
  }

  /**
   * When the first byte was read, or 0 if none has been since the start.
   */
  public long getStartTime()
  {
    return startTime;
  }

}
