/*
 * Fans each exchange callback out to a list of handlers, handing the one ProxyEvent to each in
 * turn, so a later handler sees what an earlier one changed. Throttling and external proxy
 * settings are held for callers to read back, and getExternalProxy and lookupRoute both answer
 * from the same external proxy configuration. setHandlers fills the list before dispatch and
 * release empties it.
 */
package com.xk72.proxy.context;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ProxyListener that the relay talks to. Each callback goes to the handlers in the order they
 * were set. Routes and external proxies come from the external proxy settings.
 */
public class DefaultProxyContext implements ProxyContext
{

  /**
   * Starts as the shared empty list, so callbacks made before setHandlers reach no handler; the
   * list is only read here, never added to.
   */
  private List handlers = Collections.EMPTY_LIST;

  private ProxyConfiguration proxySettings;

  private ThrottlingConfiguration throttling;

  private ExternalProxyConfiguration externalProxyConfiguration;

  public void setHandlers(final List handlers)
  {
    // Copies the list, so later changes to the caller's own list do not alter dispatch; a null
    // list throws NullPointerException.
    this.handlers = new ArrayList(handlers);
  }

  /**
   * Keeps the proxy's settings for the exchange this context runs.
   */
  public void applyProxySettings(final ProxyConfiguration settings)
  {
    // Unlike the other callbacks, the settings are kept here and not passed on to the handlers.
    proxySettings = settings;
  }

  public void setThrottling(final ThrottlingConfiguration throttling)
  {
    this.throttling = throttling;
  }

  public ThrottlingConfiguration getThrottling()
  {
    return throttling;
  }

  public void setExternalProxyConfiguration(final ExternalProxyConfiguration externalProxyConfiguration)
  {
    this.externalProxyConfiguration = externalProxyConfiguration;
  }

  public ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl getExternalProxy(final String protocol)
  {
    // Null both when no configuration was set and when the configuration returns none for this
    // protocol.
    return externalProxyConfiguration != null ? externalProxyConfiguration.getExternalProxy(protocol) : null;
  }

  public boolean lookupRoute(final String host, final String protocol)
  {
    // True exactly when getExternalProxy finds a proxy for the protocol, whatever the host.
    return getExternalProxy(protocol) != null;
  }

  public void release()
  {
    // Throttling and external proxy settings are kept; only dispatch stops, as later callbacks
    // loop over no handlers.
    handlers = Collections.EMPTY_LIST;
  }

  private ProxyListener handler(final int i)
  {
    // An entry that is not a ProxyListener fails here with ClassCastException when a callback is
    // dispatched, not in setHandlers.
    return (ProxyListener) handlers.get(i);
  }

  /**
   * A ProxyException from a handler ends the loop at once: the handlers after it miss this
   * callback and the exception goes to the caller. The same holds for each dispatcher below.
   */
  public void requestStarted(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).requestStarted(event);
    }
  }

  public void requestLineReady(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).requestLineReady(event);
    }
  }

  public void requestHeaderReady(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).requestHeaderReady(event);
    }
  }

  public void requestReady(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).requestReady(event);
    }
  }

  public void requestProgress(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).requestProgress(event);
    }
  }

  public void requestComplete(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).requestComplete(event);
    }
  }

  public void responseStarted(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).responseStarted(event);
    }
  }

  public void responseProgress(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).responseProgress(event);
    }
  }

  public void responseComplete(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).responseComplete(event);
    }
  }

  public void transactionComplete(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).transactionComplete(event);
    }
  }

  public void transactionFailed(final ProxyEvent event)
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).transactionFailed(event);
    }
  }

  public void exceptionOccurred(final ProxyEvent event) throws ProxyException
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).exceptionOccurred(event);
    }
  }

  public void connectionClosed(final ProxyEvent event)
  {
    for (int i = 0; i < handlers.size(); i++)
    {
      handler(i).connectionClosed(event);
    }
  }

}
