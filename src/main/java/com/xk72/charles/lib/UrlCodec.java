package com.xk72.charles.lib;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding of query values, in UTF-8.
 */
public final class UrlCodec {
  private UrlCodec() {
  }

  /**
   * Undoes %XX escapes and '+' for space. A value with a broken escape is returned as it is.
   */
  public static String decode(String value) {
    try {
      return URLDecoder.decode(value, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return value;
    }
  }

  public static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
