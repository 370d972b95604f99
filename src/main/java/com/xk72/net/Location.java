package com.xk72.net;

import java.io.Serializable;

/**
 * The parts of a URL: protocol, host, port, path and query. As a pattern, a part that is null (or
 * a port of -1) matches anything, and '*' in the host, path or query matches any run of
 * characters.
 */
public class Location implements Serializable, Cloneable
{

  private String protocol;

  private String host;

  private int port = -1;

  private String path;

  private String query;

  public Location()
  {
  }

  public Location(final String protocol, final String host, final int port, final String path,
      final String query)
  {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.path = path;
    this.query = query;
  }

  /**
   * Parses "[protocol://]host[:port][/path][?query]". An empty or "*" part is left null.
   */
  public Location(final String location)
  {
    String rest = location.trim();
    final int scheme = rest.indexOf("://");
    if (scheme != -1)
    {
      protocol = part(rest.substring(0, scheme));
      rest = rest.substring(scheme + 3);
    }
    final int q = rest.indexOf('?');
    if (q != -1)
    {
      query = part(rest.substring(q + 1));
      rest = rest.substring(0, q);
    }
    final int slash = rest.indexOf('/');
    if (slash != -1)
    {
      path = rest.substring(slash);
      rest = rest.substring(0, slash);
    }
    final int colon = rest.lastIndexOf(':');
    if (colon != -1)
    {
      final String portPart = part(rest.substring(colon + 1));
      port = portPart != null ? Integer.parseInt(portPart) : -1;
      rest = rest.substring(0, colon);
    }
    host = part(rest);
  }

  private static String part(final String s)
  {
    return s.length() == 0 || s.equals("*") ? null : s;
  }

  /**
   * Parses a location as the constructor does, or returns null for a null or empty string.
   */
  public static Location fromString(final String location)
  {
    return location != null && location.trim().length() > 0 ? new Location(location) : null;
  }

  public String getProtocol()
  {
    return protocol;
  }

  public void setProtocol(final String protocol)
  {
    this.protocol = protocol;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(final String host)
  {
    this.host = host;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(final int port)
  {
    this.port = port;
  }

  public String getPath()
  {
    return path;
  }

  public void setPath(final String path)
  {
    this.path = path;
  }

  public String getQuery()
  {
    return query;
  }

  public void setQuery(final String query)
  {
    this.query = query;
  }

  public String toString()
  {
    return (protocol != null ? protocol + "://" : "") + (host != null ? host : "*")
        + (port != -1 ? ":" + port : "") + (path != null ? path : "")
        + (query != null ? "?" + query : "");
  }

}
