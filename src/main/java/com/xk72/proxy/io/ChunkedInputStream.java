package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body sent with "Transfer-Encoding: chunked" and gives its data without the framing. The
 * last chunk and the trailer after it are consumed, so the underlying stream is left at the start
 * of the next message. Closing it does not close the underlying stream.
 */
public class ChunkedInputStream extends FilterInputStream
{

  private long remaining;

  private boolean finished;

  public ChunkedInputStream(final InputStream in)
  {
    super(in);
  }

  public int read() throws IOException
  {
    final byte[] b = new byte[1];
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
  }

  public int read(final byte[] b, final int off, final int len) throws IOException
  {
    if (len == 0)
    {
      return 0;
    }
    if (remaining == 0 && !nextChunk())
    {
      return -1;
    }
    final int n = in.read(b, off, (int) Math.min(len, remaining));
    if (n == -1)
    {
      throw new EOFException("Chunked body ended early");
    }
    remaining -= n;
    if (remaining == 0)
    {
      readLine();
    }
    return n;
  }

  // reads the next chunk size; false after the last chunk and its trailer
  private boolean nextChunk() throws IOException
  {
    if (finished)
    {
      return false;
    }
    String size = readLine();
    final int ext = size.indexOf(';');
    if (ext != -1)
    {
      size = size.substring(0, ext);
    }
    try
    {
      remaining = Long.parseLong(size.trim(), 16);
    } catch (final NumberFormatException e)
    {
      throw new IOException("Bad chunk size: " + size);
    }
    if (remaining == 0)
    {
      while (readLine().length() > 0)
      {
        // skip the trailer fields
      }
      finished = true;
      return false;
    }
    return true;
  }

  private String readLine() throws IOException
  {
    final StringBuffer line = new StringBuffer();
    int c;
    while ((c = in.read()) != '\n')
    {
      if (c == -1)
      {
        throw new EOFException("Chunked body ended early");
      }
      if (c != '\r')
      {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  public int available() throws IOException
  {
    return (int) Math.min(in.available(), remaining);
  }

  public void close()
  {
  }

}
