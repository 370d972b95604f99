package com.xk72.charles.lib;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Paths of URLs as paths of local files.
 */
public final class PathUtils {
  private PathUtils() {
  }

  /**
   * A URL path as a local path: %XX escapes undone ('+' stays '+', as it does in a path) and '/'
   * turned into the file separator. A broken escape leaves the path as it is.
   */
  public static String toLocalPath(String path) {
    try {
      path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      // kept undecoded
    }
    return path.replace('/', File.separatorChar);
  }
}
