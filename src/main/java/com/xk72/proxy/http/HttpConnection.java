package com.xk72.proxy.http;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ReconnectableConnection;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.io.ThrottledInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A connection to the server of an event: through the external proxy when the context routes the
 * host through one, else to the address a listener set on the event, else to the event's host. The
 * context's throttling delays the connection and limits what is read from it.
 */
public class HttpConnection implements ReconnectableConnection
{

  private static final int CONNECT_TIMEOUT = 30000;

  protected final ProxyContext context;

  private Socket socket;

  private BufferedInputStream buffered;

  private InputStream in;

  private OutputStream out;

  public HttpConnection(final ProxyContext context)
  {
    this.context = context;
  }

  /**
   * Whether this connection goes to the external proxy rather than to the server.
   */
  protected boolean usesProxy(final ProxyEvent event)
  {
    return context.lookupRoute(event.getHost(), event.getProtocol());
  }

  /**
   * Returns the socket to talk over once the plain socket is connected.
   */
  protected Socket open(final Socket plain, final int port) throws IOException
  {
    return plain;
  }

  public void connect(final ProxyEvent event) throws ProxyException, IOException
  {
    final ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl proxy = usesProxy(event) ? context
        .getExternalProxy(event.getProtocol())
        : null;
    final InetAddress address;
    final int port;
    if (proxy != null)
    {
      address = InetAddress.getByName(proxy.getHost());
      port = proxy.getPort();
    } else if (event.getRemoteAddress() != null)
    {
      address = event.getRemoteAddress();
      port = event.getRemotePort() != -1 ? event.getRemotePort() : event.getEffectivePort();
    } else
    {
      address = InetAddress.getByName(event.getHost());
      port = event.getEffectivePort();
    }
    final Socket plain = new Socket();
    plain.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
    socket = open(plain, port);
    buffered = new BufferedInputStream(socket.getInputStream());
    in = buffered;
    out = new BufferedOutputStream(socket.getOutputStream());

    final ThrottlingConfiguration throttling = context.getThrottling();
    if (throttling != null)
    {
      try
      {
        Thread.sleep(throttling.getLatency());
      } catch (final InterruptedException e)
      {
        throw new InterruptedIOException();
      }
      if (throttling.getBandwidth() > 0)
      {
        in = new ThrottledInputStream(in, throttling.getBandwidth() * 1024L / 8);
      }
    }
  }

  /**
   * Open, and not closed by the server: a read that waits a moment finds no end of stream.
   */
  public boolean isConnected()
  {
    if (socket == null || socket.isClosed())
    {
      return false;
    }
    try
    {
      if (buffered.available() > 0)
      {
        return true;
      }
      final int timeout = socket.getSoTimeout();
      socket.setSoTimeout(1);
      try
      {
        buffered.mark(1);
        if (buffered.read() == -1)
        {
          return false;
        }
        buffered.reset();
        return true;
      } catch (final SocketTimeoutException e)
      {
        return true;
      } finally
      {
        socket.setSoTimeout(timeout);
      }
    } catch (final IOException e)
    {
      return false;
    }
  }

  public Socket getSocket()
  {
    return socket;
  }

  public InputStream getInputStream()
  {
    return in;
  }

  public OutputStream getOutputStream()
  {
    return out;
  }

  public void disconnect() throws IOException
  {
    close();
  }

  public void close() throws IOException
  {
    if (socket != null)
    {
      socket.close();
    }
  }

}
