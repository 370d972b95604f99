package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Undoes "Content-Encoding: compress", the LZW format of the Unix compress tool.
 */
public class UncompressInputStream extends ZCompressorInputStream
{

  public UncompressInputStream(final InputStream in) throws IOException
  {
    super(in);
  }

}
