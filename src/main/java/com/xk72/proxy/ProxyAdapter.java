/*
 * Implements every ProxyListener callback with an empty body, so a subclass overrides only the
 * stages it cares about and every other stage does nothing. The class is abstract though it
 * declares no abstract method, so it has to be subclassed before it can be used.
 */
package com.xk72.proxy;

import com.xk72.charles.config.ProxyConfiguration;

/**
 * A ProxyListener that ignores every callback, for listeners that want only some of them.
 */
public abstract class ProxyAdapter implements ProxyListener
{

  public void applyProxySettings(final ProxyConfiguration settings)
  {
  }

  public void requestStarted(final ProxyEvent event) throws ProxyException
  {
  }

  public void requestLineReady(final ProxyEvent event) throws ProxyException
  {
  }

  public void requestHeaderReady(final ProxyEvent event) throws ProxyException
  {
  }

  public void requestReady(final ProxyEvent event) throws ProxyException
  {
  }

  public void requestProgress(final ProxyEvent event) throws ProxyException
  {
  }

  public void requestComplete(final ProxyEvent event) throws ProxyException
  {
  }

  public void responseStarted(final ProxyEvent event) throws ProxyException
  {
  }

  public void responseProgress(final ProxyEvent event) throws ProxyException
  {
  }

  public void responseComplete(final ProxyEvent event) throws ProxyException
  {
  }

  public void transactionComplete(final ProxyEvent event) throws ProxyException
  {
  }

  /**
   * As in the interface, this callback and connectionClosed declare no ProxyException, so an
   * override of either cannot throw one.
   */
  public void transactionFailed(final ProxyEvent event)
  {
  }

  public void exceptionOccurred(final ProxyEvent event) throws ProxyException
  {
  }

  public void connectionClosed(final ProxyEvent event)
  {
  }

}
