package com.xk72.proxy;

import com.xk72.net.Location;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exchange through the proxy: the parts of the request line, both headers, the buffer that
 * holds the body bytes being received, sizes, times and attributes that listeners attach. A port
 * of -1 means the URL gave none, and the default port applies.
 */
public class ProxyEvent
{

  private final ProxyListener listener;

  private String method;

  private String protocol;

  private String host;

  private int port = -1;

  private int defaultPort = 80;

  private String path;

  private String query;

  private String protocolVersion;

  private HTTPMessage requestHeader;

  private HTTPMessage responseHeader;

  private byte[] receivingBuffer;

  private int receivingBufferLength;

  private InetAddress remoteAddress;

  private int remotePort = -1;

  private long startTime;

  private long requestTime;

  private long responseTime;

  private long endTime;

  private int requestHeaderSize;

  private long requestSize;

  private int responseHeaderSize;

  private long responseSize;

  private Exception exception;

  private boolean bufferRequestBody;

  private boolean bufferResponseBody;

  private boolean wantResponseBodyDecoded;

  private boolean responseBodyDecoded;

  private final Map attributes = new HashMap();

  public ProxyEvent(final ProxyListener listener)
  {
    this.listener = listener;
  }

  public ProxyListener getListener()
  {
    return listener;
  }

  public String getMethod()
  {
    return method;
  }

  public void setMethod(final String method)
  {
    this.method = method;
  }

  public String getProtocol()
  {
    return protocol;
  }

  /**
   * Sets the protocol, and the default port with it: 443 for https, else 80.
   */
  public void setProtocol(final String protocol)
  {
    this.protocol = protocol;
    defaultPort = "https".equalsIgnoreCase(protocol) ? 443 : 80;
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

  public int getDefaultPort()
  {
    return defaultPort;
  }

  public void setDefaultPort(final int defaultPort)
  {
    this.defaultPort = defaultPort;
  }

  /**
   * The port to connect to: the URL's port, or the default port when it gave none.
   */
  public int getEffectivePort()
  {
    return port != -1 ? port : defaultPort;
  }

  public String getPath()
  {
    return path;
  }

  /**
   * An empty path is the root, "/", as a request target needs one.
   */
  public void setPath(final String path)
  {
    this.path = "".equals(path) ? "/" : path;
  }

  /**
   * The query without its '?', or null when the URL has none.
   */
  public String getQuery()
  {
    return query;
  }

  public void setQuery(final String query)
  {
    this.query = query;
  }

  /**
   * The path and, after a '?', the query.
   */
  public String getFile()
  {
    return query != null ? path + "?" + query : path;
  }

  public void setFile(final String file)
  {
    final int q = file.indexOf('?');
    path = q != -1 ? file.substring(0, q) : file;
    query = q != -1 ? file.substring(q + 1) : null;
  }

  public String getProtocolVersion()
  {
    return protocolVersion;
  }

  public void setProtocolVersion(final String protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }

  public HTTPMessage getRequestHeader()
  {
    return requestHeader;
  }

  public void setRequestHeader(final HTTPMessage requestHeader)
  {
    this.requestHeader = requestHeader;
  }

  public HTTPMessage getResponseHeader()
  {
    return responseHeader;
  }

  public void setResponseHeader(final HTTPMessage responseHeader)
  {
    this.responseHeader = responseHeader;
  }

  /**
   * The body bytes being received. Only the first getReceivingBufferLength bytes are valid, and
   * only during the callback that they are handed to.
   */
  public byte[] getReceivingBuffer()
  {
    return receivingBuffer;
  }

  public void setReceivingBuffer(final byte[] receivingBuffer)
  {
    this.receivingBuffer = receivingBuffer;
  }

  public int getReceivingBufferLength()
  {
    return receivingBufferLength;
  }

  public void setReceivingBufferLength(final int receivingBufferLength)
  {
    this.receivingBufferLength = receivingBufferLength;
  }

  /**
   * The address to connect to instead of the host's, when a listener set one.
   */
  public InetAddress getRemoteAddress()
  {
    return remoteAddress;
  }

  public void setRemoteAddress(final InetAddress remoteAddress)
  {
    this.remoteAddress = remoteAddress;
  }

  /**
   * The port to connect to instead of the URL's, or -1.
   */
  public int getRemotePort()
  {
    return remotePort;
  }

  public void setRemotePort(final int remotePort)
  {
    this.remotePort = remotePort;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public void setStartTime(final long startTime)
  {
    this.startTime = startTime;
  }

  /**
   * When the request was completely sent.
   */
  public long getRequestTime()
  {
    return requestTime;
  }

  public void setRequestTime(final long requestTime)
  {
    this.requestTime = requestTime;
  }

  /**
   * When the first byte of the response arrived.
   */
  public long getResponseTime()
  {
    return responseTime;
  }

  public void setResponseTime(final long responseTime)
  {
    this.responseTime = responseTime;
  }

  public long getEndTime()
  {
    return endTime;
  }

  public void setEndTime(final long endTime)
  {
    this.endTime = endTime;
  }

  public void setTransactionEndIfUnset(final long time)
  {
    if (endTime == 0)
    {
      endTime = time;
    }
  }

  public int getRequestHeaderSize()
  {
    return requestHeaderSize;
  }

  public void setRequestHeaderSize(final int requestHeaderSize)
  {
    this.requestHeaderSize = requestHeaderSize;
  }

  public long getRequestSize()
  {
    return requestSize;
  }

  public void setRequestSize(final long requestSize)
  {
    this.requestSize = requestSize;
  }

  public int getResponseHeaderSize()
  {
    return responseHeaderSize;
  }

  public void setResponseHeaderSize(final int responseHeaderSize)
  {
    this.responseHeaderSize = responseHeaderSize;
  }

  public long getResponseSize()
  {
    return responseSize;
  }

  public void setResponseSize(final long responseSize)
  {
    this.responseSize = responseSize;
  }

  public Exception getException()
  {
    return exception;
  }

  public void setException(final Exception exception)
  {
    this.exception = exception;
  }

  public boolean isBufferRequestBody()
  {
    return bufferRequestBody;
  }

  /**
   * Asks the relay to read the whole request body before sending it, so that requestComplete can
   * change it.
   */
  public void setBufferRequestBody()
  {
    bufferRequestBody = true;
  }

  public boolean isBufferResponseBody()
  {
    return bufferResponseBody;
  }

  /**
   * Asks the relay to read the whole response body before sending it, so that responseComplete can
   * change it.
   */
  public void setBufferResponseBody()
  {
    bufferResponseBody = true;
  }

  public boolean isWantResponseBodyDecoded()
  {
    return wantResponseBodyDecoded;
  }

  /**
   * Asks the relay to undo the response's Content-Encoding.
   */
  public void setWantResponseBodyDecoded()
  {
    wantResponseBodyDecoded = true;
  }

  /**
   * Whether the relay undid the response's Content-Encoding, so the body received is decoded.
   */
  public boolean isResponseBodyDecoded()
  {
    return responseBodyDecoded;
  }

  public void setResponseBodyDecoded(final boolean responseBodyDecoded)
  {
    this.responseBodyDecoded = responseBodyDecoded;
  }

  public Object getAttribute(final Object key)
  {
    return attributes.get(key);
  }

  public void setAttribute(final Object key, final Object value)
  {
    attributes.put(key, value);
  }

  /**
   * Adds a value to the list kept under the given key, creating the list on first use.
   */
  public void addToListAttribute(final Object key, final Object value)
  {
    List list = (List) attributes.get(key);
    if (list == null)
    {
      list = new ArrayList();
      attributes.put(key, list);
    }
    list.add(value);
  }

  public Location toLocation()
  {
    return new Location(protocol, host, port, path, query);
  }

  public URL toURL() throws MalformedURLException
  {
    return new URL(protocol, host, port, getFile());
  }

  public String toString()
  {
    return method + " " + protocol + "://" + host + (port != -1 ? ":" + port : "") + getFile();
  }

}
