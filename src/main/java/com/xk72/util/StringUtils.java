package com.xk72.util;

/**
 * String helpers.
 */
public final class StringUtils
{

  private StringUtils()
  {
  }

  /**
   * Turns CR LF and lone CR line ends into LF.
   */
  public static String normalizeNewlines(final String s)
  {
    return s.replace("\r\n", "\n").replace('\r', '\n');
  }

  /**
   * Replaces every occurrence of match, taking both strings literally.
   */
  public static String replaceAll(final String s, final String match, final String subst)
  {
    return s.replace(match, subst);
  }

}
