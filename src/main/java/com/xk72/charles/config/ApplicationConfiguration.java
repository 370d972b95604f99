/*
 * Gathers the parts of the settings into one bean. Main fills it through its setters when it
 * decodes the settings file, and ProxyManager reads it when it starts the server and when it
 * builds each exchange's context.
 */
package com.xk72.charles.config;

import com.xk72.charles.tools.MapLocalTool$MapLocalConfiguration;
import com.xk72.charles.tools.MapTool$MapConfiguration;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;

/**
 * The settings file's root bean. Parts the file leaves out keep their defaults; a tool whose
 * configuration it leaves out is off.
 */
public class ApplicationConfiguration implements Configuration {
  /**
   * These four start as default instances, so a file that leaves them out still gives a listening
   * port of 8888, throttling that is off and no upstream proxy.
   */
  private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
  private ExternalProxyConfiguration externalProxyConfiguration = new ExternalProxyConfiguration();
  private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
  private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
  /**
   * These three stay null unless the file sets them, and getHandlers adds a tool's filter only
   * when its configuration is non-null.
   */
  private MapLocalTool$MapLocalConfiguration mapLocalConfiguration;
  private MapTool$MapConfiguration mapConfiguration;
  private RewriteConfiguration rewriteConfiguration;

  public ProxyConfiguration getProxyConfiguration() {
    return proxyConfiguration;
  }

  /**
   * ProxyManager.start reads the port once, when it opens the server. createContext reads the
   * other parts again for each new context, so replacing one of them later changes only the
   * exchanges that follow.
   */
  public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
    this.proxyConfiguration = proxyConfiguration;
  }

  public ExternalProxyConfiguration getExternalProxyConfiguration() {
    return externalProxyConfiguration;
  }

  public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
    this.externalProxyConfiguration = externalProxyConfiguration;
  }

  public ThrottlingConfiguration getThrottlingConfiguration() {
    return throttlingConfiguration;
  }

  public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
    this.throttlingConfiguration = throttlingConfiguration;
  }

  public UserInterfaceConfiguration getUserInterfaceConfiguration() {
    return userInterfaceConfiguration;
  }

  public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
    this.userInterfaceConfiguration = userInterfaceConfiguration;
  }

  public MapLocalTool$MapLocalConfiguration getMapLocalConfiguration() {
    return mapLocalConfiguration;
  }

  /**
   * Setting this to null leaves the tool's filter out of every context made afterwards.
   */
  public void setMapLocalConfiguration(MapLocalTool$MapLocalConfiguration mapLocalConfiguration) {
    this.mapLocalConfiguration = mapLocalConfiguration;
  }

  public MapTool$MapConfiguration getMapConfiguration() {
    return mapConfiguration;
  }

  public void setMapConfiguration(MapTool$MapConfiguration mapConfiguration) {
    this.mapConfiguration = mapConfiguration;
  }

  public RewriteConfiguration getRewriteConfiguration() {
    return rewriteConfiguration;
  }

  public void setRewriteConfiguration(RewriteConfiguration rewriteConfiguration) {
    this.rewriteConfiguration = rewriteConfiguration;
  }
}
