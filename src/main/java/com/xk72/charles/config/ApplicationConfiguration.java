package com.xk72.charles.config;

/**
 * The settings file's root bean. Parts the file leaves out keep their defaults.
 */
public class ApplicationConfiguration implements Configuration {
  private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
  private ExternalProxyConfiguration externalProxyConfiguration = new ExternalProxyConfiguration();
  private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
  private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();

  public ProxyConfiguration getProxyConfiguration() {
    return proxyConfiguration;
  }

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
}
