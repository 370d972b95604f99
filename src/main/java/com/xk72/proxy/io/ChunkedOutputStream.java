package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a body with "Transfer-Encoding: chunked" framing, one chunk per write. Closing it writes
 * the last chunk and closes the underlying stream.
 */
public class ChunkedOutputStream extends FilterOutputStream
{

  public ChunkedOutputStream(final OutputStream out)
  {
    super(out);
  }

  public void write(final int b) throws IOException
  {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    if (len > 0)
    {
      out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(b, off, len);
      out.write('\r');
      out.write('\n');
    }
  }

  public void close() throws IOException
  {
    out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
    out.close();
  }

}
