package com.xk72.charles.lib;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The name=value pairs of URL-encoded text (a query string or a form body), decoded in the given
 * charset, or UTF-8 when it is null or unknown. A part without '=' has a null value. getPairs is
 * the live list that toString encodes back.
 */
public class URLEncodedParser {
  private final List pairs = new ArrayList();
  private final Charset charset;

  public URLEncodedParser(String text, String charset) {
    Charset cs = StandardCharsets.UTF_8;
    try {
      if (charset != null) {
        cs = Charset.forName(charset);
      }
    } catch (IllegalArgumentException e) {
      // unknown charset: keep UTF-8
    }
    this.charset = cs;
    for (String part : text.split("&")) {
      if (part.length() > 0) {
        int eq = part.indexOf('=');
        pairs.add(eq != -1 ? new NameValuePair(decode(part.substring(0, eq)), decode(part.substring(eq + 1)))
            : new NameValuePair(decode(part), null));
      }
    }
  }

  public List getPairs() {
    return pairs;
  }

  private String decode(String text) {
    try {
      return URLDecoder.decode(text, charset);
    } catch (IllegalArgumentException e) {
      // a broken escape: show the text as it is
      return text;
    }
  }

  /**
   * The pairs encoded again, joined by '&'; a pair with neither name nor value is left out.
   */
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (Object o : pairs) {
      NameValuePair pair = (NameValuePair) o;
      if (pair.getName() == null && pair.getValue() == null) {
        continue;
      }
      if (text.length() > 0) {
        text.append('&');
      }
      text.append(pair.getName() != null ? URLEncoder.encode(pair.getName(), charset) : "");
      if (pair.getValue() != null) {
        text.append('=').append(URLEncoder.encode(pair.getValue(), charset));
      }
    }
    return text.toString();
  }
}
