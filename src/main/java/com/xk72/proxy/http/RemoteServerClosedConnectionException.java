package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed its connection before the exchange was done.
 */
public class RemoteServerClosedConnectionException extends IOException
{

  public RemoteServerClosedConnectionException(final String message)
  {
    super(message);
  }

}
