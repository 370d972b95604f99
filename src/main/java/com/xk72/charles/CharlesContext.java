package com.xk72.charles;

import com.xk72.charles.config.ApplicationConfiguration;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The running program: its settings, its proxy and its sessions.
 */
public final class CharlesContext {
  private static CharlesContext instance;

  private final ApplicationConfiguration configuration;
  private final FileManager fileManager;
  private final ProxyManager proxyManager;

  private CharlesContext(ApplicationConfiguration configuration) {
    this.configuration = configuration;
    fileManager = new FileManager();
    proxyManager = new ProxyManager(configuration, fileManager);
  }

  /**
   * Makes the context for the given settings; getInstance returns it from then on.
   */
  public static synchronized CharlesContext init(ApplicationConfiguration configuration) {
    instance = new CharlesContext(configuration);
    return instance;
  }

  /**
   * The context, made with the default settings if init was not called.
   */
  public static synchronized CharlesContext getInstance() {
    if (instance == null) {
      instance = new CharlesContext(new ApplicationConfiguration());
    }
    return instance;
  }

  public ApplicationConfiguration getConfiguration() {
    return configuration;
  }

  public ProxyManager getProxyManager() {
    return proxyManager;
  }

  public FileManager getFileManager() {
    return fileManager;
  }

  /**
   * Tells the user about an error: in a dialog, or on standard error when there is no screen.
   */
  public void error(String message) {
    System.err.println(message);
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE));
    }
  }
}
