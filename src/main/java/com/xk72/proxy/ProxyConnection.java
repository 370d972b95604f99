package com.xk72.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The proxy's connection to the remote server (or to an upstream proxy).
 */
public interface ProxyConnection
{

  /**
   * Whether the connection is open and the remote end has not closed it.
   */
  boolean isConnected();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

}
