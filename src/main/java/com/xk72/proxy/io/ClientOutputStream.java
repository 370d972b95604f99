package com.xk72.proxy.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * What the client sends: its request headers and bodies, one request after another, read through
 * one buffer so that reading a header never loses the bytes that follow it.
 */
public class ClientOutputStream extends BufferedInputStream
{

  public ClientOutputStream(final InputStream in)
  {
    super(in, 8192);
  }

}
