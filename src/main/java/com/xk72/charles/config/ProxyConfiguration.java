package com.xk72.charles.config;

/**
 * The proxy's own settings.
 */
public class ProxyConfiguration implements Configuration {
  private int port = 8888;

  /**
   * The port the proxy listens on; 0 picks a free one.
   */
  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }
}
