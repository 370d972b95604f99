/*
 * Relays one HTTP request and its response between a client and an origin server or upstream
 * proxy, rewriting the hop headers on the way. exchange rewrites the request header and its first
 * line, sendRequest streams or buffers the request body to the connection, readResponseHeader
 * reads the response header after forwarding interim 1xx headers, and relayResponse decides the
 * framing, decoding and persistence before sending the response on. When an upstream proxy answers
 * 407 to a GET or CONNECT, retryWithProxyAuth answers the challenge with Basic credentials or with
 * messages from ProxyAuthentication.createMessage. It runs these steps in inAuth mode, where the
 * intermediate response bodies go to a discarding stream and listener callbacks are skipped. The
 * ProxyEvent carries the headers, bodies, sizes and times between the steps and to the
 * ProxyListener, and one byte buffer serves every copy loop.
 */
package com.xk72.proxy.http;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.proxy.ExternalProxyProvider;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ReconnectableConnection;
import com.xk72.proxy.codec.Base64Encoder;
import com.xk72.proxy.io.BufferedOutput;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.ChunkedOutputStream;
import com.xk72.proxy.io.ClientOutputStream;
import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.CountingOutputStream;
import com.xk72.proxy.io.HeaderReadingStream;
import com.xk72.proxy.io.LimitedInputStream;
import com.xk72.proxy.io.NonClosingOutputStream;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.io.UncompressInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import jcifs.util.Base64;

/**
 * Holds per-exchange state: canReconnect changes after a reconnect and buffer is reused by every
 * copy loop, so calls on one instance must run one after another.
 */
public final class HttpRelay implements RelayHandler
{

  /**
   * Receives the progress, completion, transaction and exception callbacks, and supplies the
   * upstream proxy settings when it is an ExternalProxyProvider.
   */
  private final ProxyListener listener;

  /**
   * Carries headers, body buffers, sizes and times; the response header stored here by
   * readResponseHeader is what relayResponse clones and sends, so listener edits to it reach the
   * client.
   */
  private final ProxyEvent event;

  /**
   * Source of the request body bytes read by sendRequest, wrapped in ChunkedInputStream when the
   * request is chunked.
   */
  private final ClientOutputStream clientInput;

  /**
   * Destination of the response header and body, and of each forwarded interim 1xx header.
   */
  private final BufferedOutput clientOutput;

  /**
   * Link to the origin server or upstream proxy; when it is a ReconnectableConnection it can be
   * reopened by reconnect.
   */
  private final ProxyConnection connection;

  /**
   * True when forwarding to an upstream proxy: the request line then carries an absolute URI,
   * Proxy-* headers are kept and Proxy-Connection decides persistence.
   */
  private final boolean usingProxy;

  /**
   * In transparent mode the Proxy-* request headers are left alone and persistence is signalled to
   * the client with Connection instead of Proxy-Connection.
   */
  private final boolean transparent;

  /**
   * Shared copy buffer; it is also handed to the event during progress callbacks, so its contents
   * hold only for that callback and only for the reported length.
   */
  private final byte[] buffer;

  /**
   * 28960 bytes, the most any single read in the copy loops asks for.
   */
  private static final int BUFFER_SIZE = 8 * 3620;

  /**
   * 20 MiB (20971520 bytes); a declared Content-Length above this turns off body buffering for
   * that direction.
   */
  private static final long MAX_BUFFERED_BODY_SIZE = 20 * 1024 * 1024;

  /**
   * Cleared by reconnect, so reconnectIfPossible can reopen the connection at most once per relay.
   */
  private boolean canReconnect;

  public HttpRelay(final ProxyListener listener, final ProxyEvent event,
      final boolean canReconnect, final ClientOutputStream clientInput,
      final BufferedOutput clientOutput, final ProxyConnection connection,
      final boolean usingProxy, final boolean transparent)
  {
    this.listener = listener;
    this.event = event;
    this.canReconnect = canReconnect;
    this.clientInput = clientInput;
    this.clientOutput = clientOutput;
    this.connection = connection;
    this.usingProxy = usingProxy;
    this.transparent = transparent;
    buffer = new byte[HttpRelay.BUFFER_SIZE];
  }

  public final int exchange() throws ProxyException, IOException
  {
    // The header is edited in place, so every change below is also seen through the event.
    final HttpFields requestHeader = (HttpFields) event.getRequestHeader();

    boolean closeRequested = false;
    // A client Proxy-Connection: Close is remembered here and forces a close at the end of
    // relayResponse.
    if (!transparent)
    {
      if (requestHeader.getField("Proxy-Connection") != null
          && requestHeader.getField("Proxy-Connection").equalsIgnoreCase(
              "Close"))
      {
        closeRequested = true;
      }
      // Proxy-Connection is a hop header and goes on only when the next hop is itself a proxy.
      if (!usingProxy)
      {
        requestHeader.removeField("Proxy-Connection");
      }
    }

    // Taken before any removal, so the upstream 407 retry below is skipped when the client already
    // sent credentials and the client gets the 407 itself.
    final boolean hasProxyAuth = ProxyAuthentication.hasProxyAuthorization(requestHeader);
    if (hasProxyAuth && !transparent)
    {
      // A client's NTLM or Negotiate answer to a server challenge re-issued as a proxy challenge is
      // also sent as Authorization; other proxy credentials never reach the server.
      // Proxy-Authorization is kept only when forwarding to another proxy.
      if (ProxyAuthentication.canRelayAsProxyAuthentication(new String[] {requestHeader
          .getField("Proxy-Authorization")}))
      {
        requestHeader.addField("Authorization", requestHeader
            .getField("Proxy-Authorization"));
      }
      if (!usingProxy)
      {
        requestHeader.removeField("Proxy-Authorization");
      }
    }

    if (usingProxy)
    {
      // The resolved address is preferred over the host name when the event has one.
      String remoteHost = event.getHost();
      if (event.getRemoteAddress() != null)
      {
        remoteHost = event.getRemoteAddress().getHostAddress();
      }
      requestHeader.setFirstLine(event.getMethod()
          + " "
          + event.getProtocol()
          + "://"
          + remoteHost
          + (event.getPort() != -1 ? ":" + event.getPort() : "")
          + event.getFile()
          + " "
          + event.getProtocolVersion());
    } else
    {
      // A server gets the origin form, e.g. "GET /a?b HTTP/1.1".
      requestHeader.setFirstLine(event.getMethod() + " " + event.getFile()
          + " " + event.getProtocolVersion());
    }

    sendRequest(requestHeader, false);
    HttpFields responseHeader = readResponseHeader(false);

    if (usingProxy && responseHeader.getResponseStatus() == 407 && !hasProxyAuth)
    {
      // the remote proxy requires authentication
      retryWithProxyAuth(requestHeader, closeRequested, responseHeader);
      // Each readResponseHeader call inside the retry stores its header in the event, so the
      // latest header is fetched from there rather than from the local variable.
      responseHeader = (HttpFields) event.getResponseHeader();
    }
    // relayResponse reports whether the connection must close, which maps onto the two result
    // codes.
    final boolean needsReconnect = relayResponse(requestHeader, responseHeader,
        closeRequested, false);
    if (needsReconnect)
    {
      return HttpRelay.RESULT_CLOSE;
    } else
    {
      return HttpRelay.RESULT_KEEP_ALIVE;
    }
  }

  /**
   * Runs the same steps as exchange, on a header given by the caller instead of the one held by
   * the event.
   */
  private int exchangeHeaders(final HttpFields requestHeader)
      throws ProxyException, IOException
  {
    boolean closeRequested = false;
    if (!transparent)
    {
      if (requestHeader.getField("Proxy-Connection") != null
          && requestHeader.getField("Proxy-Connection").equalsIgnoreCase(
              "Close"))
      {
        closeRequested = true;
      }
      if (!usingProxy)
      {
        requestHeader.removeField("Proxy-Connection");
      }
    }

    final boolean hasProxyAuth = ProxyAuthentication.hasProxyAuthorization(requestHeader);
    if (hasProxyAuth && !transparent)
    {
      if (ProxyAuthentication.canRelayAsProxyAuthentication(new String[] {requestHeader
          .getField("Proxy-Authorization")}))
      {
        requestHeader.addField("Authorization", requestHeader
            .getField("Proxy-Authorization"));
      }
      if (!usingProxy)
      {
        requestHeader.removeField("Proxy-Authorization");
      }
    }

    if (usingProxy)
    {
      String remoteHost = event.getHost();
      if (event.getRemoteAddress() != null)
      {
        remoteHost = event.getRemoteAddress().getHostAddress();
      }
      requestHeader.setFirstLine(event.getMethod()
          + " "
          + event.getProtocol()
          + "://"
          + remoteHost
          + (event.getPort() != -1 ? ":" + event.getPort() : "")
          + event.getFile()
          + " "
          + event.getProtocolVersion());
    } else
    {
      requestHeader.setFirstLine(event.getMethod() + " " + event.getFile()
          + " " + event.getProtocolVersion());
    }

    sendRequest(requestHeader, false);
    HttpFields responseHeader = readResponseHeader(false);

    if (usingProxy && responseHeader.getResponseStatus() == 407 && !hasProxyAuth)
    {
      // the remote proxy requires authentication
      retryWithProxyAuth(requestHeader, closeRequested, responseHeader);
      responseHeader = (HttpFields) event.getResponseHeader();
    }
    final boolean needsReconnect = relayResponse(requestHeader, responseHeader,
        closeRequested, false);
    if (needsReconnect)
    {
      return HttpRelay.RESULT_CLOSE;
    } else
    {
      return HttpRelay.RESULT_KEEP_ALIVE;
    }
  }

  /**
   * Attempt to establish authenticated connector. Returns true if the final
   * authenticated request was not answered with 407. This code is called if a
   * request to a remote proxy returned 407.
   */
  protected final boolean retryWithProxyAuth(
      final HttpFields requestHeader, final boolean closeRequested,
      HttpFields responseHeader)
  {
    try
    {
      if (!event.getMethod().equals("GET")
          && !event.getMethod().equals("CONNECT"))
      {
        // only GET and CONNECT requests are retried
        return false;
      }

      // Credentials come only from the listener's external proxy settings; without them the 407
      // reaches the client unchanged.
      if (!(listener instanceof ExternalProxyProvider))
      {
        return false;
      }

      final ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl externalProxy = ((ExternalProxyProvider) listener)
          .getExternalProxy(event.getProtocol());
      if (externalProxy != null && externalProxy.isRequiresAuthentication())
      {
        // Basic is chosen when any Proxy-Authenticate value starts with "Basic" in any letter
        // case, and then takes precedence over any other offered scheme.
        boolean canSupportBasic = false;
        final String[] authenticateHeaders = responseHeader
            .getFieldValues("Proxy-Authenticate");
        if (authenticateHeaders != null)
        {
          for (int i = 0; i < authenticateHeaders.length; i++)
          {
            String authenticateHeader = authenticateHeaders[i];
            if (authenticateHeader.toUpperCase().startsWith("BASIC"))
            {
              canSupportBasic = true;
              break;
            }
          }
        }

        if (canSupportBasic)
        {
          // attempt basic authentication
          boolean needsReconnect = relayResponse(requestHeader, responseHeader,
              closeRequested, true);
          if (needsReconnect)
          {
            if (!reconnect())
            {
              throw new ProxyException(
                  "Cannot reconnect this stream to continue Basic negotiation");
            }
          }
          HttpFields newRequestHeader = (HttpFields) requestHeader.clone();
          final ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl basicProxy = ((ExternalProxyProvider) listener)
              .getExternalProxy(event.getProtocol());
          if (basicProxy.isRequiresAuthentication())
          {
            // For username "u" and password "p" the added field is "Basic dTpw".
            final String credentials = basicProxy.getUsername() + ":"
                + basicProxy.getPassword();
            newRequestHeader.addField("Proxy-Authorization", "Basic "
                + Base64Encoder.encode(credentials.getBytes()));
          }
          sendRequest(newRequestHeader, true);
          // The final response is read outside inAuth mode so its size and time reach the event;
          // its body is left for exchange to relay.
          responseHeader = readResponseHeader(false);
          return responseHeader.getResponseStatus() != 407;
        }

        // A null result ends the retry with false.
        AuthenticationMessage ntlmProtocol = ProxyAuthentication.createMessage(
            responseHeader, externalProxy);
        if (ntlmProtocol != null)
        {
          boolean needsReconnect = relayResponse(requestHeader, responseHeader,
              closeRequested, true);
          if (needsReconnect)
          {
            if (!reconnect())
            {
              throw new ProxyException(
                  "Cannot reconnect this stream to continue NTLM negotiation");
            }
          }
          HttpFields newRequestHeader = (HttpFields) requestHeader.clone();
          // Any client value is replaced, and Keep-alive asks the proxy to keep this connection,
          // since each handshake step must arrive on the same connection.
          newRequestHeader.removeField("Proxy-Authorization");
          newRequestHeader.addField("Proxy-Authorization",
              ntlmProtocol.getScheme()
                  + " "
                  + Base64.encode(ntlmProtocol.getMessage().toByteArray()));
          newRequestHeader.removeField("Proxy-Connection");
          newRequestHeader.addField("Proxy-Connection", "Keep-alive");

          sendRequest(newRequestHeader, true);
          // Read in inAuth mode because a second challenge is expected and is not recorded as the
          // response size or time.
          responseHeader = readResponseHeader(true);

          // Only a 407 continues the handshake; any other status returns false, as does a 407 from
          // which no message can be built.
          if (responseHeader.getResponseStatus() == 407)
          {
            ntlmProtocol = ProxyAuthentication.createMessage(responseHeader,
                externalProxy);
            if (ntlmProtocol != null)
            {
              // The challenge body is discarded and its close signal ignored, since the next
              // message has to go on this same connection.
              relayResponse(newRequestHeader, responseHeader, false, true);

              newRequestHeader.removeField("Proxy-Authorization");
              newRequestHeader.addField("Proxy-Authorization",
                  ntlmProtocol.getScheme()
                      + " "
                      + Base64.encode(ntlmProtocol.getMessage().toByteArray()));

              sendRequest(newRequestHeader, true);
              // Read normally so the final header's size and time reach the event; true unless the
              // proxy still answers 407.
              responseHeader = readResponseHeader(false);

              return responseHeader.getResponseStatus() != 407;
            }
          } else
          {
            return false;
          }
        } // protocol == null
      } // external proxy not configured or does not require authentication
    } catch (Throwable t)
    {
      // sneakyThrow lets checked exceptions such as IOException leave unchanged though none is
      // declared; the throw keyword only satisfies the compiler, as sneakyThrow itself throws.
      throw sneakyThrow(t);
    }
    return false;
  }

  public final void sendRequest(final HTTPMessage requestHeader,
      final boolean inAuth) throws ProxyException, IOException
  {
    // A connection dropped since the last exchange is reopened before writing, but only while the
    // single allowed reconnect is unused.
    if (canReconnect && !connection.isConnected() && !reconnectIfPossible())
    {
      throw new RemoteServerClosedConnectionException(
          "Remote server closed the connection before receiving request header");
    }

    // determine format and length of message body, if any
    final boolean chunked = requestHeader.getField("Transfer-Encoding") != null
        && requestHeader.getField("Transfer-Encoding").equalsIgnoreCase(
            "chunked");
    // Buffering lets the listener see and replace the whole request body before it is sent;
    // authentication retries never buffer.
    boolean wantBuffer = event.isBufferRequestBody() && !inAuth;
    // A missing Content-Length counts as 0, so a non-chunked request without it is sent with no
    // body.
    long length = requestHeader.getLongField("Content-Length", 0);
    if (length > MAX_BUFFERED_BODY_SIZE)
    {
      System.err.println("Requested to buffer request body but it is too large ("
          + length + ") for " + event);
      wantBuffer = false;
    }
    InputStream in = null;
    if (chunked)
    {
      in = new ChunkedInputStream(clientInput);
      // Long.MAX_VALUE makes the loop below end only when ChunkedInputStream reports the end of
      // the body with -1.
      length = Long.MAX_VALUE;
    } else
    {
      if (length > 0)
      {
        in = clientInput;
      }
    }
    OutputStream cis = null;
    // when the request body is buffered the request header is written
    // afterwards, so that it reflects any changes made to the request
    if (!wantBuffer)
    {
      writeRequestHeader(requestHeader, inAuth);
    }
    if (in != null)
    {
      ByteArrayOutputStream baout = null;
      if (wantBuffer)
      {
        // Initial capacity is the declared length capped at the limit, so a chunked body starts
        // with 20 MiB of capacity.
        baout = new ByteArrayOutputStream((int) Math.min(length,
            MAX_BUFFERED_BODY_SIZE));
      } else
      {
        if (chunked)
        {
          // The body is read de-chunked from the client, so it is chunked again towards the
          // server.
          cis = new ChunkedOutputStream(new NonClosingOutputStream(connection.getOutputStream()));
        } else if (length > 0)
        {
          cis = new NonClosingOutputStream(connection.getOutputStream());
        }
      }
      long totalBytes = 0;
      int count;
      // Each read asks for no more than the bytes still due: with Content-Length 50000 the reads
      // ask for 28960 and then 21040 bytes, so bytes of a following request stay unread.
      while (totalBytes < length
          && (count = in.read(buffer, 0, (int) Math.min(length - totalBytes,
              buffer.length))) != -1)
      {
        totalBytes += count;
        if (!inAuth)
        {
          event.setReceivingBuffer(buffer);
          event.setReceivingBufferLength(count);
          event.setRequestSize(totalBytes);
          listener.requestProgress(event);
        }
        if (wantBuffer)
        {
          baout.write(buffer, 0, count);
        } else
        {
          cis.write(buffer, 0, count);
        }
      }
      if (wantBuffer)
      {
        baout.close();
        // The whole body is offered to requestComplete below, where the listener may replace the
        // buffer or its length before sending.
        final byte[] requestBody = baout.toByteArray();
        event.setReceivingBuffer(requestBody);
        event.setReceivingBufferLength(requestBody.length);
      } else
      {
        if (!inAuth)
        {
          event.setReceivingBuffer(null);
          event.setReceivingBufferLength(0);
        }
      }
      if (!inAuth)
      {
        event.setRequestSize(totalBytes);
        event.setRequestTime(System.currentTimeMillis());
        listener.requestComplete(event);
      }
    } else
    {
      // no request body
      if (!inAuth)
      {
        event.setRequestSize(0);
        event.setReceivingBuffer(null);
        event.setReceivingBufferLength(0);
        event.setRequestTime(System.currentTimeMillis());
        listener.requestComplete(event);
      }
    }
    // Header and body are written only now so any listener edits to the header, body or length are
    // what the server receives.
    if (wantBuffer)
    {
      // write request header and body to connection
      final HTTPMessage newRequestHeader = event.getRequestHeader();
      final boolean newRequestChunk = newRequestHeader
          .getField("Transfer-Encoding") != null
          && newRequestHeader.getField("Transfer-Encoding").equalsIgnoreCase(
              "chunked");
      byte[] data = event.getReceivingBuffer();
      // Only the first getReceivingBufferLength bytes are sent; e.g. a 100-byte array with length
      // 60 sends 60 bytes.
      if (data != null && data.length != event.getReceivingBufferLength())
      {
        // trim the buffer to the receiving buffer length
        byte[] newBuffer = new byte[event.getReceivingBufferLength()];
        System.arraycopy(data, 0, newBuffer, 0, event
            .getReceivingBufferLength());
        data = newBuffer;
      }

      // A non-chunked body gets Content-Length set to its actual size, keeping the header
      // consistent after listener edits; without a body the header's Content-Length is left as it
      // is.
      if (!newRequestChunk && data != null)
      {
        // set the Content-Length to the length of the buffered body
        final int contentLength = data.length;
        newRequestHeader.removeField("Content-Length");
        newRequestHeader.addField("Content-Length", contentLength + "");
      }

      writeRequestHeader(newRequestHeader, inAuth);
      if (data != null)
      {
        CountingOutputStream counter = new CountingOutputStream(connection.getOutputStream());
        if (newRequestChunk)
        {
          cis = new ChunkedOutputStream(new NonClosingOutputStream(counter));
        } else
        {
          cis = new NonClosingOutputStream(counter);
        }
        cis.write(data, 0, data.length);
        // Counted at the connection side, so for a chunked body the size includes the chunk
        // framing.
        event.setRequestSize((int) counter.getCount());
      } else
      {
        event.setRequestSize(0);
      }
      event.setRequestTime(System.currentTimeMillis());
    }
    if (cis != null)
    {
      // Closing the wrapper ends the body on the outgoing side before the flush below.
      cis.close();
    }
    // Flushed on every path, including requests without a body.
    final OutputStream sis = connection.getOutputStream();
    sis.flush();
  }

  private void writeRequestHeader(final HTTPMessage requestHeader,
      final boolean inAuth) throws ProxyException, IOException
  {
    CountingOutputStream counter;
    // A failed header write triggers a reconnect and a rewrite from the start with a fresh
    // counter; once canReconnect is cleared, the next failure is rethrown.
    while (true)
    {
      counter = null;
      try
      {
        counter = new CountingOutputStream(connection.getOutputStream());
        requestHeader.write(counter);
      } catch (IOException ioe)
      {
        final boolean succeeded = reconnectIfPossible();
        if (succeeded)
        {
          continue;
        }
        throw ioe;
      }
      break;
    }
    if (!inAuth)
    {
      // The recorded size is the byte count of the successful write only.
      event.setRequestHeaderSize((int) counter.getCount());
    }
  }

  private boolean reconnectIfPossible() throws ProxyException, IOException
  {
    // Only the first reconnect is automatic; retryWithProxyAuth calls reconnect directly, which
    // does not check canReconnect.
    if (canReconnect && connection instanceof ReconnectableConnection)
    {
      return reconnect();
    }
    return false;
  }

  private boolean reconnect() throws ProxyException, IOException
  {
    // Reopens the connection for the event's target; when the connection type cannot reopen it
    // returns false and canReconnect stays unchanged.
    if (connection instanceof ReconnectableConnection)
    {
      final ReconnectableConnection cc = (ReconnectableConnection) connection;
      cc.disconnect();
      cc.connect(event);
      canReconnect = false;
      return true;
    }
    return false;
  }

  public final HttpFields readResponseHeader(final boolean inAuth)
      throws IOException
  {
    final InputStream in = connection.getInputStream();
    // The stream counts header bytes and records a start time, later used as the response time.
    final HeaderReadingStream is = new HeaderReadingStream(in);
    HttpFields responseHeader = new HttpFields();
    boolean complete = false;
    try
    {
      complete = responseHeader.read(is);
      // While read reports the header as incomplete, the stream is restarted and its counter
      // reset, then read again.
      while (!complete)
      {
        is.restart();
        is.resetCount();
        complete = responseHeader.read(is);
      }
    } catch (EOFException eofe)
    {
      // An end of stream before a whole header becomes a RemoteServerClosedConnectionException.
      throw new RemoteServerClosedConnectionException(
          "Remote server closed the connection before sending response header");
    }

    // Each interim 1xx response (all but 101 Switching Protocols, which is final) is forwarded to
    // the client at once. The final header carries the first line of the last interim response in
    // X-Charles-Received-Continue.
    while (responseHeader.getResponseStatus() / 100 == 1
        && responseHeader.getResponseStatus() != 101)
    {
      // consume the first response header which has the code 100
      // Continue, and then get on with reading what we really
      // wanted to read
      // and also tell the client we received something from the server
      responseHeader.write(clientOutput);
      clientOutput.flush();
      final String code = responseHeader.getFirstLine();
      // The counter is reset so the recorded size covers only the final header; e.g. after
      // "HTTP/1.1 100 Continue" and then "HTTP/1.1 200 OK", the 200 header carries
      // X-Charles-Received-Continue: HTTP/1.1 100 Continue.
      is.resetCount();
      responseHeader = new HttpFields();
      responseHeader.read(is);
      responseHeader.addField("X-Charles-Received-Continue", code);
    }

    // Stored even in inAuth mode, which lets the caller of retryWithProxyAuth fetch the latest
    // header from the event.
    event.setResponseHeader(responseHeader);

    if (!inAuth)
    {
      event.setResponseHeaderSize((int) is.getCount());
      event.setResponseTime(is.getStartTime());
    }

    return responseHeader;
  }

  /**
   * Returns true if the connection should be closed.
   */
  public final boolean relayResponse(final HttpFields requestHeader,
      final HttpFields responseHeader, final boolean closeRequested,
      final boolean inAuth) throws ProxyException, IOException
  {
    if (!inAuth)
    {
      listener.responseStarted(event);
    }

    // -1 stands for an unknown length in the checks below.
    long length = responseHeader.getLongField("Content-Length");
    // in0 counts raw bytes from the connection, before de-chunking and decompression, and gives
    // the reported response size.
    final CountingInputStream in0 = new CountingInputStream(connection.getInputStream());
    InputStream in = in0;

    // Direct: only Connection: Close closes. Via a proxy: Proxy-Connection decides when present,
    // otherwise Connection does.
    boolean closeAfter = !usingProxy ? responseHeader
        .getField("Connection") != null
        && responseHeader.getField("Connection").equalsIgnoreCase("Close")
        : responseHeader.getField("Proxy-Connection") != null ? responseHeader
            .getField("Proxy-Connection").equalsIgnoreCase("Close")
            : responseHeader.getField("Connection") != null
                && responseHeader.getField("Connection").equalsIgnoreCase(
                    "Close");

    // A non-transparent HTTP/1.0 client always gets a close; otherwise, unless both sides are 1.1,
    // persistence needs an explicit Keep-alive, so a 1.1 request answered by a 1.0 response
    // without it closes.
    if (transparent || requestHeader.getHttpVersion() >= 1.1)
    {
      if (!(requestHeader.getHttpVersion() >= 1.1 && responseHeader
          .getHttpVersion() >= 1.1))
      {
        boolean persistentConnectionProvided = !usingProxy ? responseHeader
            .getField("Connection") != null
            && responseHeader.getField("Connection").equalsIgnoreCase(
                "Keep-alive") : responseHeader.getField("Proxy-Connection") != null
            && responseHeader.getField("Proxy-Connection").equalsIgnoreCase(
                "Keep-alive");
        if (!persistentConnectionProvided)
        {
          closeAfter = true;
        }
      }
    } else
    {
      closeAfter = true;
    }

    boolean responseChunked = false;
    boolean requestChunked = false;
    // Chunked output to the client is only possible when both request and response are HTTP/1.1.
    boolean chunkable = responseHeader.getHttpVersion() >= 1.1
        && requestHeader.getHttpVersion() >= 1.1;
    String transferEncoding;
    if ((transferEncoding = responseHeader.getField("Transfer-Encoding")) != null
        && transferEncoding.equalsIgnoreCase("chunked"))
    {
      responseChunked = true;
      in = new ChunkedInputStream(in);
      // Marks that the upstream body arrives chunked and is read de-chunked, so its length is
      // unknown and its Transfer-Encoding header is rewritten later.
      requestChunked = true;
    }

    if (responseHeader.getResponseStatus() == 304
        || responseHeader.getResponseStatus() == 204
        || responseHeader.getResponseStatus() == 205
        || responseHeader.getResponseStatus() / 100 == 1
        || event.getMethod() != null
        && event.getMethod().equalsIgnoreCase("HEAD"))
    {
      // 304: Not Modified => no body == as if Content-Length is zero
      // 1xx: Informational => nothing must be returned in the body
      // HEAD: Do not send body, ever
      length = 0;
      chunkable = false;
      responseChunked = requestChunked = false;
    }

    if (requestChunked)
    {
      length = -1;
    }

    // A close is added only when nothing is open yet; a connection already marked to close keeps
    // that.
    if (length == -1 && !requestChunked && !closeAfter)
    {
      // then we need to close the connection at the end because without
      // either of the above, we don't really know how long before the
      // client and server encounter the end of the contents
      closeAfter = true;
    }

    // A known length caps reading at that many bytes, leaving the next response on the connection
    // unread; a length of 0 reads nothing.
    if (length != -1)
    {
      in = new LimitedInputStream(in, length);
    }

    final String contentEncoding = responseHeader.getField("Content-Encoding");
    // A non-transparent HTTP/1.0 client gets the body decoded, except during authentication
    // retries.
    if (contentEncoding != null
        && !transparent && requestHeader.getHttpVersion() <= 1.0
        && !inAuth)
    {
      // client needs decoded body
      event.setWantResponseBodyDecoded();
    }

    boolean decodable = false;
    // Buffering hands the whole body to listeners; a body declared above the limit is streamed
    // instead, and a buffered or decoded body may change length, which decodable records.
    boolean wantCoded = event.isBufferResponseBody() && !inAuth;
    if (wantCoded)
    {
      if (length > MAX_BUFFERED_BODY_SIZE)
      {
        System.err.println("Requested to buffer response body but it is too large ("
            + length + ") for " + event);
        wantCoded = false;
      } else
      {
        decodable = true;
      }
    }
    // code keeps the stream before decompression, so draining it consumes the rest of the body
    // even when the decompressor stops early.
    InputStream code = in;

    if (contentEncoding != null && event.isWantResponseBodyDecoded())
    {
      // Only the gzip and compress families are decoded; any other encoding passes through with
      // its header.
      if (contentEncoding.equalsIgnoreCase("gzip")
          || contentEncoding.equalsIgnoreCase("x-gzip"))
      {
        in = new GZIPInputStream(in);
        decodable = true;
        event.setResponseBodyDecoded(true);
      } else if (contentEncoding.equalsIgnoreCase("compress")
          || contentEncoding.equalsIgnoreCase("x-compress"))
      {
        in = new UncompressInputStream(in);
        decodable = true;
        event.setResponseBodyDecoded(true);
      }
    }

    int count;
    if (wantCoded)
    {
      // Capacity starts at the declared length, or 1024 bytes when it is 0 or unknown.
      final ByteArrayOutputStream baout = new ByteArrayOutputStream(
          (int) (length > 0 ? length : 1024));
      while ((count = in.read(buffer, 0, buffer.length)) != -1)
      {
        event.setReceivingBuffer(buffer);
        event.setReceivingBufferLength(count);
        event.setResponseSize(in0.getCount());
        listener.responseProgress(event);
        baout.write(buffer, 0, count);
      }
      // make sure we consume all remaining bytes from the server
      // if we have to keep the connection alive
      while (code.read(buffer, 0, buffer.length) != -1)
      {
      }
      // The full body is handed to responseComplete, and whatever the listener leaves in the
      // event's buffer is what is sent below.
      final byte[] responseBody = baout.toByteArray();
      event.setReceivingBuffer(responseBody);
      event.setReceivingBufferLength(baout.size());
      event.setResponseSize(in0.getCount());
      event.setEndTime(System.currentTimeMillis());
      listener.responseComplete(event);
    }

    // Cloned from the event so listener edits are sent while the stored header stays unchanged.
    final HttpFields newHeader = (HttpFields) event.getResponseHeader()
        .clone();

    if (requestChunked)
    {
      // The upstream chunk framing was removed while reading; chunking is added again below only
      // if the client gets chunked output.
      newHeader.removeField("Transfer-Encoding");
    }

    if (event.isResponseBodyDecoded())
    {
      newHeader.removeField("Content-Encoding");
    }

    if (!transparent)
    {
      // A server challenge that can be relayed as proxy authentication becomes a 407 for the
      // client: the WWW-Authenticate values move to Proxy-Authenticate and the status line reads
      // "<version> 407 Proxy Authentication Required".
      final String[] headers = newHeader.getField("WWW-Authenticate") != null ? newHeader
          .getFieldValues("WWW-Authenticate")
          : null;
      if (headers != null)
      {
        if (ProxyAuthentication.canRelayAsProxyAuthentication(headers))
        {
          for (int i = 0; i < headers.length; i++)
          {
            newHeader.addField("Proxy-Authenticate", headers[i]);
          }
          newHeader.removeField("WWW-Authenticate");
          if (event.getProtocolVersion() != null)
          {
            newHeader
                .setFirstLine(event.getProtocolVersion()
                    + " 407 Proxy Authentication Required");
          } else
          {
            newHeader.setFirstLine("HTTP/1.0"
                + " 407 Proxy Authentication Required");
          }
          if (ProxyAuthentication.isNtlm(headers))
          {
            // do not close connection now that we're switching to 407
            closeAfter = false;
          }
        }
      }
    }

    if (!transparent)
    {
      if (usingProxy)
      {
        final String[] proxyHeaders = newHeader.getField("Proxy-Authenticate") != null ? newHeader
            .getFieldValues("Proxy-Authenticate")
            : null;
        if (proxyHeaders != null)
        {
          final boolean ntlm = ProxyAuthentication.isNtlm(proxyHeaders);
          if (ntlm)
          {
            // NTLM authentication is currently in play: don't close connection
            closeAfter = false;
          }
        }
      }
    }

    // A decoded or buffered body may differ from the declared Content-Length. An HTTP/1.1 response
    // to an HTTP/1.1 client is re-chunked; otherwise (an HTTP/1.0 client cannot read chunks)
    // Content-Length is dropped and closing the connection marks the end of the body.
    if (decodable)
    {
      if (chunkable)
      {
        responseChunked = true;
      } else
      {
        if (length != -1)
        {
          newHeader.removeField("Content-Length");
        }
        closeAfter = true;
      }
    }

    if (responseChunked)
    {
      if (length != -1)
      {
        // Content-Length is dropped because chunked framing replaces it.
        newHeader.removeField("Content-Length");
      }
      newHeader.addField("Transfer-Encoding", "chunked");
    }

    if (closeRequested)
    {
      closeAfter = true;
    }

    // The hop headers are rebuilt as a single persistence field, Connection in transparent mode
    // and Proxy-Connection otherwise.
    newHeader.removeField("Connection");
    newHeader.removeField("Proxy-Connection");
    if (closeAfter)
    {
      if (transparent)
      {
        newHeader.addField("Connection", "Close");
      } else
      {
        newHeader.addField("Proxy-Connection", "Close");
      }
    } else
    {
      if (transparent)
      {
        newHeader.addField("Connection", "Keep-alive");
      } else
      {
        newHeader.addField("Proxy-Connection", "Keep-alive");
      }
    }

    BufferedOutput out = clientOutput;
    if (inAuth)
    {
      // During an authentication retry the response is written to a discarding stream, so the
      // client sees only the final response.
      out = new BufferedOutput(new NullOutputStream());
    }
    OutputStream sout = new NonClosingOutputStream(out);
    if (responseChunked)
    {
      sout = new ChunkedOutputStream(sout);
    }

    boolean clientPrematurelyClosedConnection = false;

    if (!wantCoded)
    {
      newHeader.write(out);
      out.flush();
      while ((count = in.read(buffer, 0, buffer.length)) != -1)
      {
        if (!inAuth)
        {
          event.setReceivingBuffer(buffer);
          event.setReceivingBufferLength(count);
          event.setResponseSize(in0.getCount());
          listener.responseProgress(event);
        }
        try
        {
          sout.write(buffer, 0, count);
          // always flush on through *sometime* (at the close) to not cause
          // buffering artifacts when streaming
          if (count != buffer.length || in.available() == 0)
          {
            sout.flush();
          }
        } catch (final IOException ioe)
        {
          // A write failure before any byte came from the server is rethrown; later failures mean
          // the client left, so reading stops and the connection is closed below.
          if (in0.getCount() == 0)
          {
            throw ioe;
          }
          clientPrematurelyClosedConnection = true;
          break;
        }
      }

      if (!clientPrematurelyClosedConnection)
      {
        // drain the remaining bytes of the response body from the server
        while (code.read(buffer, 0, buffer.length) != -1)
        {
        }
      }

      if (!inAuth)
      {
        event.setReceivingBuffer(null);
        event.setReceivingBufferLength(0);
        event.setResponseSize(in0.getCount());
        event.setEndTime(System.currentTimeMillis());
        listener.responseComplete(event);
      }
    } else
    {
      // write response header, then buffered response body, and that's it
      newHeader.write(out);
      out.flush();
      try
      {
        sout.write(event.getReceivingBuffer(), 0, event
            .getReceivingBufferLength());
      } catch (final IOException ioe)
      {
        if (in0.getCount() == 0)
        {
          throw ioe;
        }
        clientPrematurelyClosedConnection = true;
      }
    }
    try
    {
      sout.close();
    } catch (final IOException ioe2)
    {
      // A failure while closing the client stream also closes the connection.
      closeAfter = true;
    }

    if (clientPrematurelyClosedConnection)
    {
      closeAfter = true;
      event.setException(new ProxyException(
          "Client closed connection before receiving entire response"));
      listener.exceptionOccurred(event);
    }

    InputStream ins = null;
    // Bytes left on the connection after the body break the framing of the next response; exactly
    // two bytes CR LF (13, 10) are consumed and tolerated, anything else is logged and closes the
    // connection.
    if (!clientPrematurelyClosedConnection && (ins = connection.getInputStream()).available() > 0)
    {
      final int avail = ins.available();
      if (avail == 2)
      {
        final int read2 = ins.read(buffer, 0, buffer.length);
        if (read2 != 2 || buffer[0] != 13 || buffer[1] != 10)
        {
          if (read2 > 0)
          {
            System.err.println("ProxyHttp: " + event + ": extra " + read2
                + " bytes after response, closing: "
                + new String(buffer, 0, read2));
          }
          closeAfter = true;
        }
      } else
      {
        final int read2 = ins.read(buffer, 0, buffer.length);
        System.err.println("ProxyHttp: " + event + ": extra data (" + read2
            + ") after response, closing: " + new String(buffer, 0, read2));
        closeAfter = true;
      }
    }

    if (!inAuth)
    {
      // transactionComplete is the last callback, made after all bytes are relayed and closeAfter
      // is final.
      listener.transactionComplete(event);
    }

    return closeAfter;
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable thrown) throws T
  {
    // The cast to T is erased at run time, so any Throwable, checked or not, is thrown as it is
    // without being declared.
    throw (T) thrown;
  }

}
