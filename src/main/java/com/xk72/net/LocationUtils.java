package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matching of locations against Location patterns.
 */
public final class LocationUtils
{

  private LocationUtils()
  {
  }

  /**
   * Whether the location matches the pattern. Protocol and host are compared ignoring case, path
   * and query with it. A location without a port has its protocol's default port.
   */
  public static boolean matches(final Location pattern, final Location location)
  {
    final int port = location.getPort() != -1 ? location.getPort() : "https"
        .equalsIgnoreCase(location.getProtocol()) ? 443 : 80;
    return matches(pattern.getProtocol(), location.getProtocol(), true)
        && matches(pattern.getHost(), location.getHost(), true)
        && (pattern.getPort() == -1 || pattern.getPort() == port)
        && matches(pattern.getPath(), location.getPath(), false)
        && matches(pattern.getQuery(), location.getQuery(), false);
  }

  private static boolean matches(final String pattern, final String value, final boolean ignoreCase)
  {
    if (pattern == null)
    {
      return true;
    }
    final String[] literals = pattern.split("\\*", -1);
    final StringBuffer regex = new StringBuffer();
    for (int i = 0; i < literals.length; i++)
    {
      regex.append(i > 0 ? ".*" : "").append(Pattern.quote(literals[i]));
    }
    return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0)
        .matcher(value != null ? value : "").matches();
  }

  /**
   * The Locatables whose location matches, in their order.
   */
  public static Collection findMatches(final Location location, final Collection locatables)
  {
    final List found = new ArrayList();
    for (final Iterator i = locatables.iterator(); i.hasNext();)
    {
      final Locatable locatable = (Locatable) i.next();
      if (locatable.getLocation() != null && matches(locatable.getLocation(), location))
      {
        found.add(locatable);
      }
    }
    return found;
  }

  /**
   * The part of the path below the pattern's path, without a leading '/': what follows the
   * pattern path up to its first '*'. As a directory, the pattern path is cut back to its last
   * '/' first, so the whole file name stays in the result. Returns null when the path is not below
   * the pattern's.
   */
  public static String relativePath(final Location pattern, final boolean directory,
      final String path)
  {
    String prefix = pattern.getPath() != null ? pattern.getPath() : "";
    if (prefix.indexOf('*') != -1)
    {
      prefix = prefix.substring(0, prefix.indexOf('*'));
    }
    if (directory)
    {
      prefix = prefix.substring(0, prefix.lastIndexOf('/') + 1);
    }
    if (path == null || !path.startsWith(prefix))
    {
      return null;
    }
    final String relative = path.substring(prefix.length());
    return relative.startsWith("/") ? relative.substring(1) : relative;
  }

}
