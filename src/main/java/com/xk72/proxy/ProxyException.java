package com.xk72.proxy;

/**
 * A failure of the proxy itself, or of a listener, while handling an exchange.
 */
public class ProxyException extends Exception
{

  public ProxyException(final String message)
  {
    super(message);
  }

  public ProxyException(final Throwable cause)
  {
    super(cause);
  }

}
