package com.xk72.charles.lib;

import com.xk72.proxy.HTTPMessage;

import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;

/**
 * Content types and charsets of message bodies, and bodies as text.
 */
public final class BodyUtils {
  private BodyUtils() {
  }

  /**
   * The media type of the Content-Type field in lower case without its parameters, e.g. "text/html"
   * for "text/html; charset=UTF-8", or null when there is none.
   */
  public static String getContentType(HTTPMessage header) {
    String value = header.getField("Content-Type");
    if (value == null) {
      return null;
    }
    int semi = value.indexOf(';');
    return (semi != -1 ? value.substring(0, semi) : value).trim().toLowerCase();
  }

  /**
   * The media type of the Content-Type field, or when there is none the one that the path's
   * extension suggests.
   */
  public static String getContentType(HTTPMessage header, String path) {
    String contentType = header != null ? getContentType(header) : null;
    if (contentType == null && path != null) {
      contentType = URLConnection.guessContentTypeFromName(path);
    }
    return contentType;
  }

  /**
   * The charset parameter of the Content-Type field, or null when there is none.
   */
  public static String getCharset(HTTPMessage header) {
    String value = header != null ? header.getField("Content-Type") : null;
    if (value == null) {
      return null;
    }
    String[] params = value.split(";");
    for (int i = 1; i < params.length; i++) {
      String param = params[i].trim();
      if (param.regionMatches(true, 0, "charset=", 0, 8)) {
        return param.substring(8).replace("\"", "").trim();
      }
    }
    return null;
  }

  /**
   * The charset to read the body in: the header's when Java knows it, else UTF-8 when the body is
   * valid UTF-8, else ISO-8859-1, which reads any bytes.
   */
  public static String detectCharset(HTTPMessage header, byte[] body) {
    String charset = getCharset(header);
    try {
      if (charset != null && Charset.isSupported(charset)) {
        return charset;
      }
    } catch (IllegalCharsetNameException e) {
      // fall back to the body
    }
    try {
      StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body));
      return "UTF-8";
    } catch (CharacterCodingException e) {
      return "ISO-8859-1";
    }
  }

  public static String decodeBody(HTTPMessage header, byte[] body) {
    return decodeBodyPart(header, body, 0, body.length);
  }

  /**
   * The given part of the body as text, in the charset detected for the whole body.
   */
  public static String decodeBodyPart(HTTPMessage header, byte[] body, int offset, int length) {
    return new String(body, offset, length, Charset.forName(detectCharset(header, body)));
  }

  /**
   * The text in the given charset, or in UTF-8 when it is null.
   */
  public static byte[] encodeBody(String charset, String text) {
    return text.getBytes(charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8);
  }
}
