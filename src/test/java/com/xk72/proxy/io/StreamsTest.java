/*
 * Checks the stream wrappers on byte strings: the chunked and length-limited streams must stop
 * exactly at their message's end and fail on truncated input, and the counting streams must count
 * every byte that passes through them.
 */
package com.xk72.proxy.io;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class StreamsTest
{

  private static InputStream in(final String text)
  {
    return new ByteArrayInputStream(text.getBytes(ISO_8859_1));
  }

  private static String text(final InputStream in) throws IOException
  {
    return new String(in.readAllBytes(), ISO_8859_1);
  }

  @Test
  void chunkedBodyDropsExtensionsAndTrailerAndLeavesTheNextMessage() throws IOException
  {
    final InputStream raw = in("5;name=value\r\nhello\r\n6\r\n world\r\n0\r\nExpires: never\r\n\r\nNEXT");
    // The chunk extension and the Expires trailer are dropped, and NEXT stays unread in the
    // underlying stream.
    assertEquals("hello world", text(new ChunkedInputStream(raw)));
    assertEquals("NEXT", text(raw));
  }

  @Test
  void chunkedBodyEndingEarlyOrMisframedFails()
  {
    // Data ending inside a chunk, or after a chunk but before the zero-size chunk, throws
    // EOFException. A size line that is not hex fails with an IOException, which an EOFException
    // would also satisfy.
    assertThrows(EOFException.class, () -> text(new ChunkedInputStream(in("5\r\nhel"))));
    assertThrows(EOFException.class, () -> text(new ChunkedInputStream(in("5\r\nhello\r\n"))));
    assertThrows(IOException.class, () -> text(new ChunkedInputStream(in("hello\r\n"))));
  }

  @Test
  void limitedStreamEndsAtItsLengthLeavesTheRestAndFailsWhenShort() throws IOException
  {
    final InputStream raw = in("abcdef");
    // The limit is 4 of the 6 bytes. After one read, available reports the 3 left and a 10-byte
    // read returns only 3; then both read forms return -1 while ef stays in raw.
    final LimitedInputStream limited = new LimitedInputStream(raw, 4);
    assertEquals('a', limited.read());
    assertEquals(3, limited.available());
    assertEquals(3, limited.read(new byte[10], 0, 10));
    assertEquals(-1, limited.read());
    assertEquals(-1, limited.read(new byte[10], 0, 10));
    assertEquals("ef", text(raw));
    // Promising 5 bytes over a 2-byte stream throws EOFException instead of ending quietly.
    assertThrows(EOFException.class, () -> text(new LimitedInputStream(in("ab"), 5)));
  }

  @Test
  void countingStreamsCountWhatIsReadSkippedAndWritten() throws IOException
  {
    final CountingInputStream in = new CountingInputStream(in("abcdef"));
    in.read();
    in.skip(2);
    in.read(new byte[2]);
    // One byte read, 2 skipped and 2 more read give 5; readAllBytes adds the last 1.
    assertEquals(5, in.getCount());
    in.readAllBytes();
    assertEquals(6, in.getCount());
    final CountingOutputStream out = new CountingOutputStream(OutputStream.nullOutputStream());
    out.write('a');
    out.write(new byte[5], 1, 3);
    // One for the single byte plus 3 for the given length, not the array's 5.
    assertEquals(4, out.getCount());
  }

}
