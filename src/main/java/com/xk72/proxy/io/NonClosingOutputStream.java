package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes on, but only flushes when closed, so that closing a wrapper around a connection
 * leaves the connection open.
 */
public class NonClosingOutputStream extends FilterOutputStream
{

  public NonClosingOutputStream(final OutputStream out)
  {
    super(out);
  }

  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    out.write(b, off, len);
  }

  public void close() throws IOException
  {
    flush();
  }

}
