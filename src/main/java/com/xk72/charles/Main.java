package com.xk72.charles;

import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.gui.MainWindow;

import java.awt.GraphicsEnvironment;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Starts the program: reads the settings file named on the command line (an XMLEncoder file whose
 * root is an ApplicationConfiguration; the defaults apply without one), starts the proxy and prints
 * the port it listens on, then opens the main window unless java.awt.headless is true.
 */
public final class Main {
  private Main() {
  }

  public static void main(String[] args) throws IOException {
    ApplicationConfiguration configuration = args.length > 0 ? read(args[0]) : new ApplicationConfiguration();
    CharlesContext context = CharlesContext.init(configuration);
    int port = context.getProxyManager().start();
    System.out.println("Proxy listening on port " + port);
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeLater(() -> new MainWindow(context.getFileManager(), port).setVisible(true));
    }
  }

  private static ApplicationConfiguration read(String file) throws IOException {
    try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
      return (ApplicationConfiguration) decoder.readObject();
    }
  }
}
