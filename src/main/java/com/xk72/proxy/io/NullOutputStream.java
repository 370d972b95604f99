package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream
{

  public void write(final int b)
  {
  }

  public void write(final byte[] b, final int off, final int len)
  {
  }

}
