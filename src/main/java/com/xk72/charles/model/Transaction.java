package com.xk72.charles.model;

import com.xk72.charles.lib.BodyUtils;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.ChunkedOutputStream;
import com.xk72.proxy.io.UncompressInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A recorded exchange. Each body is kept as it was sent on the wire, with its Content-Encoding,
 * except a response body that the proxy decoded on its way to the client (isResponseBodyDecoded).
 * The getDecoded methods undo gzip, deflate and compress; the set methods take decoded bytes,
 * encode them back and keep Content-Length right.
 */
public class Transaction {
  private String method;
  private String protocol;
  private String host;
  private int port = -1;
  private String path;
  private String query;
  private String protocolVersion;
  private HTTPMessage requestHeader;
  private HTTPMessage responseHeader;
  private byte[] requestBody;
  private byte[] responseBody;
  private boolean responseBodyDecoded;
  private int responseHeaderSize;
  private long responseSize;
  private Exception exception;
  private List notes;
  private final Map properties = new HashMap();

  public Transaction() {
  }

  /**
   * Records the event with the bodies it carried. The event's hints become the property
   * EventAttributes.HINTS.
   */
  public Transaction(ProxyEvent event, byte[] requestBody, byte[] responseBody) {
    method = event.getMethod();
    protocol = event.getProtocol();
    host = event.getHost();
    port = event.getPort();
    path = event.getPath();
    query = event.getQuery();
    protocolVersion = event.getProtocolVersion();
    requestHeader = event.getRequestHeader();
    responseHeader = event.getResponseHeader();
    this.requestBody = requestBody;
    this.responseBody = responseBody;
    responseBodyDecoded = event.isResponseBodyDecoded();
    responseHeaderSize = event.getResponseHeaderSize();
    responseSize = event.getResponseSize();
    exception = event.getException();
    notes = (List) event.getAttribute(EventAttributes.NOTES);
    if (event.getAttribute(EventAttributes.HINTS) != null) {
      properties.put(EventAttributes.HINTS, event.getAttribute(EventAttributes.HINTS));
    }
  }

  /**
   * A copy to edit: the same exchange with copies of its headers, without its properties.
   */
  public Transaction copy() {
    Transaction copy = new Transaction();
    copy.method = method;
    copy.protocol = protocol;
    copy.host = host;
    copy.port = port;
    copy.path = path;
    copy.query = query;
    copy.protocolVersion = protocolVersion;
    copy.requestHeader = requestHeader != null ? (HTTPMessage) requestHeader.clone() : null;
    copy.responseHeader = responseHeader != null ? (HTTPMessage) responseHeader.clone() : null;
    copy.requestBody = requestBody;
    copy.responseBody = responseBody;
    copy.responseBodyDecoded = responseBodyDecoded;
    copy.responseHeaderSize = responseHeaderSize;
    copy.responseSize = responseSize;
    copy.exception = exception;
    copy.notes = notes;
    return copy;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  /**
   * The URL's port, or -1 when it gave none.
   */
  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getPath() {
    return path;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  /**
   * The path and, after a '?', the query.
   */
  public String getFile() {
    return query != null ? path + "?" + query : path;
  }

  public void setFile(String file) {
    int q = file.indexOf('?');
    path = q != -1 ? file.substring(0, q) : file;
    query = q != -1 ? file.substring(q + 1) : null;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public HTTPMessage getRequestHeader() {
    return requestHeader;
  }

  public void setRequestHeader(HTTPMessage requestHeader) {
    this.requestHeader = requestHeader;
  }

  public HTTPMessage getResponseHeader() {
    return responseHeader;
  }

  public void setResponseHeader(HTTPMessage responseHeader) {
    this.responseHeader = responseHeader;
  }

  /**
   * The request body as sent, or null.
   */
  public byte[] getRequestBody() {
    return requestBody;
  }

  /**
   * The response body as received, or null.
   */
  public byte[] getResponseBody() {
    return responseBody;
  }

  public boolean isResponseBodyDecoded() {
    return responseBodyDecoded;
  }

  public byte[] getDecodedRequestBody() throws IOException {
    return decode(requestHeader, requestBody);
  }

  public byte[] getDecodedResponseBody() throws IOException {
    return responseBodyDecoded ? responseBody : decode(responseHeader, responseBody);
  }

  /**
   * The decoded response body as text in its charset, or null when there is none.
   */
  public String getDecodedResponseBodyAsString() throws IOException {
    byte[] body = getDecodedResponseBody();
    return body != null ? BodyUtils.decodeBody(responseHeader, body) : null;
  }

  public void setRequestBody(byte[] body) {
    requestBody = encode(requestHeader, body);
    setContentLength(requestHeader, requestBody);
  }

  public void setResponseBody(byte[] body) {
    responseBody = responseBodyDecoded ? body : encode(responseHeader, body);
    setContentLength(responseHeader, responseBody);
  }

  /**
   * The request body framed as the request header says, to send it again; null when there is none.
   */
  public InputStream getRequestBodyStream() {
    if (requestBody == null) {
      return null;
    }
    String transferEncoding = requestHeader != null ? requestHeader.getField("Transfer-Encoding") : null;
    if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
      ByteArrayOutputStream chunked = new ByteArrayOutputStream();
      try (OutputStream out = new ChunkedOutputStream(chunked)) {
        out.write(requestBody);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return new ByteArrayInputStream(chunked.toByteArray());
    }
    return new ByteArrayInputStream(requestBody);
  }

  private static byte[] decode(HTTPMessage header, byte[] body) throws IOException {
    String encoding = header != null ? header.getField("Content-Encoding") : null;
    if (body == null || encoding == null) {
      return body;
    }
    encoding = encoding.trim().toLowerCase();
    InputStream in = new ByteArrayInputStream(body);
    if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
      in = new GZIPInputStream(in);
    } else if (encoding.equals("deflate")) {
      // zlib format as the standard says, or the raw deflate data that some servers send
      boolean zlib = body.length > 1 && (body[0] & 0x0f) == Deflater.DEFLATED && ((body[0] & 0xff) << 8 | body[1] & 0xff) % 31 == 0;
      in = new InflaterInputStream(in, new Inflater(!zlib));
    } else if (encoding.equals("compress") || encoding.equals("x-compress")) {
      in = new UncompressInputStream(in);
    } else {
      return body;
    }
    return in.readAllBytes();
  }

  /**
   * Encodes as the header's Content-Encoding says. An encoding that cannot be written (compress) is
   * dropped from the header, and the body kept plain.
   */
  private static byte[] encode(HTTPMessage header, byte[] body) {
    String encoding = header != null ? header.getField("Content-Encoding") : null;
    if (body == null || encoding == null) {
      return body;
    }
    encoding = encoding.trim().toLowerCase();
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    try {
      OutputStream out;
      if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
        out = new GZIPOutputStream(encoded);
      } else if (encoding.equals("deflate")) {
        out = new DeflaterOutputStream(encoded);
      } else {
        header.removeField("Content-Encoding");
        return body;
      }
      out.write(body);
      out.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return encoded.toByteArray();
  }

  private static void setContentLength(HTTPMessage header, byte[] body) {
    if (header == null || header.getField("Transfer-Encoding") != null) {
      return;
    }
    header.removeField("Content-Length");
    if (body != null) {
      header.addField("Content-Length", String.valueOf(body.length));
    }
  }

  /**
   * The size of the response body as received.
   */
  public long getResponseSize() {
    return responseSize;
  }

  /**
   * The size of the response, header and body, as received.
   */
  public long getTotalResponseSize() {
    return responseHeaderSize + responseSize;
  }

  /**
   * Why the exchange failed, or null.
   */
  public Exception getException() {
    return exception;
  }

  /**
   * What tools noted about the exchange, or null.
   */
  public List getNotes() {
    return notes;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public URL toURL() throws MalformedURLException {
    return new URL(protocol, host, port, getFile());
  }

  public String toString() {
    return method + " " + protocol + "://" + host + (port != -1 ? ":" + port : "") + getFile();
  }
}
