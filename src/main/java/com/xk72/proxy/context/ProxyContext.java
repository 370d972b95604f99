package com.xk72.proxy.context;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.proxy.ExternalProxyProvider;
import com.xk72.proxy.ProxyListener;

/**
 * What one exchange runs in: the listener the relay reports to, the route to the server and the
 * throttling its connections apply.
 */
public interface ProxyContext extends ProxyListener, ExternalProxyProvider
{

  /**
   * Whether a request for the host goes through an external proxy.
   */
  boolean lookupRoute(String host, String protocol);

  /**
   * The throttling that connections apply, or null for none.
   */
  ThrottlingConfiguration getThrottling();

  /**
   * Ends the context once its exchange is done; its handlers get no further callbacks.
   */
  void release();

}
