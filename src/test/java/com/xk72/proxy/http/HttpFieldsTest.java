/*
 * Reads HTTP headers with HttpFields, from a HeaderReadingStream and from strings, and checks
 * where reading stops, how many bytes are counted and which lines are accepted.
 */
package com.xk72.proxy.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.proxy.Fields$ParseException;
import com.xk72.proxy.io.HeaderReadingStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class HttpFieldsTest
{

  @Test
  void readSkipsAStrayLineEndCountsOnlyTheHeaderAndJoinsFoldedLines() throws IOException
  {
    final HeaderReadingStream in = new HeaderReadingStream(new ByteArrayInputStream(
        "\r\nHTTP/1.0 304 Not Modified\r\nETag: a\r\n  b\r\n\r\nbody".getBytes(ISO_8859_1)));
    final HttpFields header = new HttpFields();
    // The stream starts with a bare line end, so the first read returns false; after restart and
    // resetCount the second read gets the 304 header.
    assertFalse(header.read(in));
    in.restart();
    in.resetCount();
    assertTrue(header.read(in));
    assertEquals(304, header.getResponseStatus());
    assertEquals(1.0, header.getHttpVersion());
    // Lookup ignores name case, and the continuation line with two leading spaces joins as one
    // space.
    assertEquals("a b", header.getField("etag"));
    assertEquals(43, in.getCount());
    // Reading stops right after the blank line, so the body's b comes next.
    assertEquals('b', in.read());
    // A header whose stream ends before the blank line throws EOFException.
    assertThrows(EOFException.class, () -> new HttpFields().read(new ByteArrayInputStream(
        "GET / HTTP/1.1\r\nHost: a\r\n".getBytes(ISO_8859_1))));
  }

  @Test
  void parseTakesAFirstLineOnlyWhenItIsNoFieldAndRejectsOtherLines() throws Exception
  {
    // Bare \n line ends and a tab continuation are accepted; the blank line ends the header, so
    // After is never read.
    final HttpFields request = HttpFields.parse("GET /a HTTP/1.1\nHost: x\n\ty\n\nAfter: blank");
    assertEquals("GET /a HTTP/1.1", request.getFirstLine());
    assertEquals(1.1, request.getHttpVersion());
    assertEquals("x y", request.getField("Host"));
    assertNull(request.getField("After"));
    // A lone line that parses as a field is taken as a field, so there is no first line.
    assertNull(HttpFields.parse("Host: x").getFirstLine());
    assertThrows(Fields$ParseException.class, () -> HttpFields.parse("GET / HTTP/1.1\nHost: x\nnot a field"));
  }

}
