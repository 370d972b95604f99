/*
 * Runs an accept loop on its own thread and gives each accepted client a daemon thread that runs
 * serve. serve reads request headers from the client's buffered input, builds an event, passes it
 * through the context's callbacks, then relays it over a server connection that persists across
 * the client's requests. A later request with a different route, or one whose server has closed
 * the connection, closes the old connection and opens another. Failures go to the context and are
 * answered with a 502 when no response header was set, and each context is released once its
 * request ends.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.io.BufferedOutput;
import com.xk72.proxy.io.ClientOutputStream;
import com.xk72.proxy.io.HeaderReadingStream;
import com.xk72.proxy.ssl.SslConnection;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Accepts clients on a port and relays their requests, one after another on each connection, with
 * HttpRelay. Every request gets a new context from the supplier. The connection to a server is
 * kept for the client's next request to the same place.
 */
public class ProxyServer implements Runnable
{

  private final ServerSocket serverSocket;

  /**
   * Called once per request, and each result is cast to ProxyContext, so a supplier of anything
   * else fails with a ClassCastException when the first request arrives.
   */
  private final Supplier contexts;

  public ProxyServer(final int port, final Supplier contexts) throws IOException
  {
    // A port of 0 lets the system choose one, which getPort then reports.
    serverSocket = new ServerSocket(port);
    this.contexts = contexts;
  }

  public int getPort()
  {
    return serverSocket.getLocalPort();
  }

  public void start()
  {
    new Thread(this, "Proxy on port " + getPort()).start();
  }

  public void close() throws IOException
  {
    serverSocket.close();
  }

  public void run()
  {
    // Closing the server socket makes accept throw; the loop then sees the socket closed, prints
    // nothing and ends.
    while (!serverSocket.isClosed())
    {
      try
      {
        final Socket client = serverSocket.accept();
        final Thread thread = new Thread(() -> serve(client), "Proxy client "
            + client.getRemoteSocketAddress());
        // Daemon threads do not keep the JVM running for open client connections.
        thread.setDaemon(true);
        thread.start();
      } catch (final IOException e)
      {
        if (!serverSocket.isClosed())
        {
          System.err.println("Proxy: " + e);
        }
      }
    }
  }

  private void serve(final Socket client)
  {
    // Both live across the client's requests so that a server connection can be reused; target is
    // the route string the connection was opened for.
    HttpConnection connection = null;
    String target = null;
    try
    {
      // One buffer for the whole client connection, so bytes read ahead past one request stay
      // available for the next.
      final ClientOutputStream clientInput = new ClientOutputStream(client.getInputStream());
      final BufferedOutput clientOutput = new BufferedOutput(client.getOutputStream());
      while (true)
      {
        final HttpFields request = new HttpFields();
        final HeaderReadingStream header = new HeaderReadingStream(clientInput);
        try
        {
          // read returns false after consuming only a stray empty line, such as a CR LF after a
          // previous body; restarting makes the start time and count cover just the real header.
          while (!request.read(header))
          {
            header.restart();
            header.resetCount();
          }
        } catch (final EOFException e)
        {
          // The client closed its connection, between requests or mid-header; the outer finally
          // closes the server connection and the socket.
          return;
        }

        final ProxyContext context = (ProxyContext) contexts.get();
        final ProxyEvent event = new ProxyEvent(context);
        try
        {
          event.setStartTime(System.currentTimeMillis());
          context.requestStarted(event);
          final boolean transparent = readRequestLine(event, request);
          event.setRequestHeader(request);
          context.requestLineReady(event);
          context.requestHeaderReady(event);
          context.requestReady(event);

          // Two requests share a connection only when protocol, remote address and port, host and
          // effective port all match as text, and the route is built after the callbacks above, so
          // what they leave on the event decides it.
          final String route = event.getProtocol() + " " + event.getRemoteAddress() + " "
              + event.getRemotePort() + " " + event.getHost() + " " + event.getEffectivePort();
          // isConnected may wait briefly on a read to see whether the server has closed its end.
          if (connection == null || !route.equals(target) || !connection.isConnected())
          {
            if (connection != null)
            {
              connection.close();
            }
            connection = "https".equals(event.getProtocol()) ? new SslConnection(context, event)
                : new HttpConnection(context);
            target = route;
            connection.connect(event);
          }
          // An SslConnection is never flagged as going through the external proxy here; only a
          // plain connection routed to one is.
          final boolean usingProxy = !(connection instanceof SslConnection)
              && context.lookupRoute(event.getHost(), event.getProtocol());
          // Any result other than RESULT_CLOSE loops back to read the client's next request.
          if (new HttpRelay(context, event, true, clientInput, clientOutput, connection,
              usingProxy, transparent).exchange() == RelayHandler.RESULT_CLOSE)
          {
            return;
          }
        } catch (final ProxyException | IOException e)
        {
          // After an error the client connection is not reused: fail answers, and returning closes
          // both sockets.
          fail(context, event, e, clientOutput);
          return;
        } finally
        {
          context.release();
        }
      }
    } catch (final IOException e)
    {
      // An I/O error outside an exchange, such as while reading a header, is only printed.
      System.err.println("Proxy: " + client.getRemoteSocketAddress() + ": " + e);
    } finally
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
        client.close();
      } catch (final IOException e)
      {
        // closing anyway
      }
    }
  }

  /**
   * Fills the event from the request line: an absolute URL as a client sends it to a proxy, or a
   * path with the Host field as a transparent proxy receives it. Returns whether it was the latter.
   */
  private static boolean readRequestLine(final ProxyEvent event, final HttpFields request)
      throws ProxyException
  {
    final String[] parts = request.getFirstLine().trim().split("\\s+");
    // CONNECT is rejected, and a line of one word has no target.
    if (parts.length < 2 || parts[0].equalsIgnoreCase("CONNECT"))
    {
      throw new ProxyException("Unsupported request: " + request.getFirstLine());
    }
    event.setMethod(parts[0]);
    event.setProtocolVersion(parts.length > 2 ? parts[2] : "HTTP/1.0");
    String file = parts[1];
    String authority;
    final int scheme = file.indexOf("://");
    if (scheme == -1)
    {
      // A target without a scheme is taken as plain http, with the authority from the Host field.
      event.setProtocol("http");
      authority = request.getField("Host");
      if (authority == null)
      {
        throw new ProxyException("No host for " + file);
      }
    } else
    {
      event.setProtocol(file.substring(0, scheme).toLowerCase());
      final int slash = file.indexOf('/', scheme + 3);
      authority = file.substring(scheme + 3, slash != -1 ? slash : file.length());
      file = slash != -1 ? file.substring(slash) : "/";
    }
    final int colon = authority.lastIndexOf(':');
    // The ']' check stops an IPv6 literal such as [::1] from being split at its last colon, while
    // [::1]:8080 still splits into "[::1]" and 8080, since no ']' follows that colon.
    if (colon != -1 && authority.indexOf(']', colon) == -1)
    {
      event.setHost(authority.substring(0, colon));
      try
      {
        event.setPort(Integer.parseInt(authority.substring(colon + 1)));
      } catch (final NumberFormatException e)
      {
        throw new ProxyException("Bad port in " + authority);
      }
    } else
    {
      event.setHost(authority);
    }
    event.setFile(file);
    return scheme == -1;
  }

  /**
   * Reports the failure to the context and, when no response has reached the client yet, answers
   * with a 502 that names the error.
   */
  private static void fail(final ProxyContext context, final ProxyEvent event, final Exception e,
      final BufferedOutput clientOutput)
  {
    event.setException(e);
    event.setTransactionEndIfUnset(System.currentTimeMillis());
    context.transactionFailed(event);
    if (event.getResponseHeader() == null)
    {
      // Content-Length counts UTF-8 bytes: for a message "x", "Proxy error: x" plus CR LF is 16; a
      // null message prints as "null".
      final byte[] body = ("Proxy error: " + e.getMessage() + "\r\n").getBytes(StandardCharsets.UTF_8);
      try
      {
        // Both close fields match what follows, since serve returns after fail and closes the
        // client socket.
        clientOutput.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain; charset=utf-8\r\n"
            + "Content-Length: " + body.length + "\r\nConnection: close\r\n"
            + "Proxy-Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        clientOutput.write(body);
        // Needed because BufferedOutput holds writes until flushed.
        clientOutput.flush();
      } catch (final IOException ignored)
      {
        // the client has gone
      }
    }
  }

}
