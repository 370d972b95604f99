package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.proxy.context.DefaultProxyContext;

/**
 * Fills a proxy context from the settings.
 */
public final class ProxyConfigurer {
  private ProxyConfigurer() {
  }

  /**
   * The context throttles only when the throttling settings are enabled.
   */
  public static void applyThrottling(DefaultProxyContext context, ThrottlingConfiguration throttling) {
    context.setThrottling(throttling != null && throttling.isEnabled() ? throttling : null);
  }

  public static void applyExternalProxy(DefaultProxyContext context, ExternalProxyConfiguration configuration) {
    context.setExternalProxyConfiguration(configuration);
  }
}
