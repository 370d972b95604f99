package com.xk72.charles;

import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.MapLocalTool;
import com.xk72.charles.tools.MapTool;
import com.xk72.charles.tools.rewrite.RewriteTool;
import com.xk72.proxy.context.DefaultProxyContext;
import com.xk72.proxy.http.ProxyServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Runs the proxy server and gives each exchange its context: the settings, throttling and external
 * proxy of the configuration, and the handlers.
 */
public class ProxyManager {
  private final ApplicationConfiguration configuration;
  private final Recorder recorder;

  public ProxyManager(ApplicationConfiguration configuration, FileManager fileManager) {
    this.configuration = configuration;
    recorder = new Recorder(fileManager);
  }

  public ProxyConfiguration getProxySettings() {
    return configuration.getProxyConfiguration();
  }

  /**
   * The listeners that each exchange is handed to, in order: the filters of the tools that the
   * settings hold, made afresh from them and sorted by getOrder, then the recorder, so that it
   * records what the others made of the exchange.
   */
  public List getHandlers() {
    List handlers = new ArrayList();
    if (configuration.getMapLocalConfiguration() != null) {
      handlers.add(MapLocalTool.createFilter(configuration.getMapLocalConfiguration()));
    }
    if (configuration.getMapConfiguration() != null) {
      handlers.add(MapTool.createFilter(configuration.getMapConfiguration()));
    }
    if (configuration.getRewriteConfiguration() != null) {
      handlers.add(RewriteTool.createFilter(configuration.getRewriteConfiguration()));
    }
    handlers.sort(Comparator.comparingInt(filter -> ((CharlesToolFilter) filter).getOrder()));
    handlers.add(recorder);
    return handlers;
  }

  /**
   * Starts the proxy on the configured port and returns the port it listens on.
   */
  public int start() throws IOException {
    ProxyServer server = new ProxyServer(getProxySettings().getPort(), this::createContext);
    server.start();
    return server.getPort();
  }

  private DefaultProxyContext createContext() {
    DefaultProxyContext context = new DefaultProxyContext();
    context.applyProxySettings(getProxySettings());
    ProxyConfigurer.applyThrottling(context, configuration.getThrottlingConfiguration());
    context.setHandlers(getHandlers());
    ProxyConfigurer.applyExternalProxy(context, configuration.getExternalProxyConfiguration());
    return context;
  }
}
