package com.xk72.proxy;

import com.xk72.charles.config.ExternalProxyConfiguration;

/**
 * Supplies the upstream proxy configured for a protocol.
 */
public interface ExternalProxyProvider
{

  /**
   * Returns the external proxy for the given protocol, or null when none is set.
   */
  ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl getExternalProxy(String protocol);

}
