package com.xk72.proxy.http;

import com.xk72.proxy.Fields$ParseException;
import com.xk72.proxy.HTTPMessage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP header: the request or status line followed by the fields.
 */
public class HttpFields extends HTTPMessage
{

  private String firstLine;

  public String getFirstLine()
  {
    return firstLine;
  }

  public void setFirstLine(final String firstLine)
  {
    this.firstLine = firstLine;
  }

  protected String getHeadLine()
  {
    return firstLine;
  }

  /**
   * The status code of a status line, e.g. 200 for "HTTP/1.1 200 OK", or -1 when there is none.
   */
  public int getResponseStatus()
  {
    if (firstLine != null)
    {
      final String[] parts = firstLine.trim().split("\\s+");
      if (parts.length > 1 && parts[0].startsWith("HTTP/"))
      {
        try
        {
          return Integer.parseInt(parts[1]);
        } catch (final NumberFormatException e)
        {
          // not a status code
        }
      }
    }
    return -1;
  }

  /**
   * The HTTP version of the status line's first word or the request line's last word, e.g. 1.1
   * for "HTTP/1.1". A line without a version counts as HTTP/1.0.
   */
  public double getHttpVersion()
  {
    if (firstLine != null)
    {
      final String[] parts = firstLine.trim().split("\\s+");
      final String version = parts[0].startsWith("HTTP/") ? parts[0] : parts[parts.length - 1];
      if (version.startsWith("HTTP/"))
      {
        try
        {
          return Double.parseDouble(version.substring(5));
        } catch (final NumberFormatException e)
        {
          // not a version
        }
      }
    }
    return 1.0;
  }

  /**
   * Reads a header up to and including the blank line that ends it. Bytes are read one at a time,
   * so nothing after the header is consumed. Returns false, having read only an empty line, when
   * the stream holds a stray line end before the header.
   *
   * @throws EOFException if the stream ends before the header does
   */
  public boolean read(final InputStream in) throws IOException
  {
    String line = readLine(in);
    if (line == null)
    {
      throw new EOFException("No header");
    }
    if (line.length() == 0)
    {
      return false;
    }
    firstLine = line;
    while (getFieldCount() > 0)
    {
      removeField(0);
    }
    while ((line = readLine(in)) != null && line.length() > 0)
    {
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && getFieldCount() > 0)
      {
        final int last = getFieldCount() - 1;
        setField(last, getFieldName(last), getFieldValue(last) + " " + line.trim());
      } else
      {
        final int colon = line.indexOf(':');
        if (colon > 0)
        {
          addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
    }
    if (line == null)
    {
      throw new EOFException("Header incomplete");
    }
    return true;
  }

  // one line without its CR LF, or null at the end of the stream before any byte
  private static String readLine(final InputStream in) throws IOException
  {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
    int b;
    while ((b = in.read()) != -1 && b != '\n')
    {
      buf.write(b);
    }
    if (b == -1 && buf.size() == 0)
    {
      return null;
    }
    final String line = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
  }

  /**
   * Parses header text, as a user edits it. The first line is the request or status line unless it
   * already looks like a field ("Name: value"), in which case there is none. Parsing stops at the
   * first blank line after the header starts.
   *
   * @throws Fields$ParseException if a line is not a field
   */
  public static HttpFields parse(final String text) throws Fields$ParseException
  {
    final HttpFields fields = new HttpFields();
    final String[] lines = text.split("\r\n|\r|\n");
    boolean started = false;
    for (int i = 0; i < lines.length; i++)
    {
      final String line = lines[i];
      if (line.trim().length() == 0)
      {
        if (started)
        {
          break;
        }
        continue;
      }
      final int colon = line.indexOf(':');
      final boolean field = colon > 0 && line.substring(0, colon).trim().indexOf(' ') == -1
          && line.charAt(0) != ' ' && line.charAt(0) != '\t';
      if (!started && !field)
      {
        fields.setFirstLine(line.trim());
      } else if (!field && (line.charAt(0) == ' ' || line.charAt(0) == '\t')
          && fields.getFieldCount() > 0)
      {
        final int last = fields.getFieldCount() - 1;
        fields.setField(last, fields.getFieldName(last), fields.getFieldValue(last) + " "
            + line.trim());
      } else if (field)
      {
        fields.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      } else
      {
        throw new Fields$ParseException("Not a header field: " + line);
      }
      started = true;
    }
    return fields;
  }

}
