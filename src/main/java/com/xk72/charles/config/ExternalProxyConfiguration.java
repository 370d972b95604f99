package com.xk72.charles.config;

import java.io.Serializable;

/**
 * The upstream proxies that requests go through, one for http and one for https. A proxy without a
 * host is not used.
 */
public class ExternalProxyConfiguration implements Configuration {
  private MutableExternalProxyConfigurationImpl httpProxy = new MutableExternalProxyConfigurationImpl();
  private MutableExternalProxyConfigurationImpl httpsProxy = new MutableExternalProxyConfigurationImpl();

  public MutableExternalProxyConfigurationImpl getHttpProxy() {
    return httpProxy;
  }

  public void setHttpProxy(MutableExternalProxyConfigurationImpl httpProxy) {
    this.httpProxy = httpProxy;
  }

  public MutableExternalProxyConfigurationImpl getHttpsProxy() {
    return httpsProxy;
  }

  public void setHttpsProxy(MutableExternalProxyConfigurationImpl httpsProxy) {
    this.httpsProxy = httpsProxy;
  }

  /**
   * The proxy for the protocol, or null when none is set.
   */
  public MutableExternalProxyConfigurationImpl getExternalProxy(String protocol) {
    MutableExternalProxyConfigurationImpl proxy = "https".equalsIgnoreCase(protocol) ? httpsProxy : httpProxy;
    return proxy != null && proxy.getHost() != null ? proxy : null;
  }

  /**
   * One upstream proxy, with the credentials it may ask for (Basic, or NTLM with the domain).
   */
  public static class MutableExternalProxyConfigurationImpl implements Serializable {
    private String host;
    private int port = 8080;
    private boolean requiresAuthentication;
    private String username;
    private String password;
    private String domain;

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public int getPort() {
      return port;
    }

    public void setPort(int port) {
      this.port = port;
    }

    public boolean isRequiresAuthentication() {
      return requiresAuthentication;
    }

    public void setRequiresAuthentication(boolean requiresAuthentication) {
      this.requiresAuthentication = requiresAuthentication;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getDomain() {
      return domain;
    }

    public void setDomain(String domain) {
      this.domain = domain;
    }
  }
}
