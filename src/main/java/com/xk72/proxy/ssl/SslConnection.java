package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.http.HttpConnection;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS connection straight to the server of an https event. Trust comes from the JVM's default
 * SSL factory, so from the standard javax.net.ssl properties.
 */
public class SslConnection extends HttpConnection
{

  private final String host;

  public SslConnection(final ProxyContext context, final ProxyEvent event)
  {
    super(context);
    host = event.getHost();
  }

  protected boolean usesProxy(final ProxyEvent event)
  {
    return false;
  }

  protected Socket open(final Socket plain, final int port) throws IOException
  {
    final SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
        .createSocket(plain, host, port, true);
    socket.startHandshake();
    return socket;
  }

}
