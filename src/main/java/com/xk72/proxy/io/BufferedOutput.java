package com.xk72.proxy.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The buffered stream that the relay writes a client's responses to. Nothing reaches the client
 * until it is flushed.
 */
public class BufferedOutput extends BufferedOutputStream
{

  public BufferedOutput(final OutputStream out)
  {
    super(out, 8192);
  }

}
