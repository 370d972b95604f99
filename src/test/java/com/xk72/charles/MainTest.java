/*
 * Starts the program headless from a settings file and checks that a working proxy comes up. The
 * settings set the proxy port to 0 so the OS picks a free port. Standard output is captured while
 * main runs, the real port is parsed from the printed text, and a plain HTTP request through that
 * port must get a 502 from the proxy itself. main has to return with the proxy still running,
 * since the checks run after it.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @Test
  void headlessStartReadsTheSettingsRunsTheProxyAndPrintsItsPort(@TempDir Path dir) throws Exception {
    Path settings = Files.writeString(dir.resolve("settings.xml"), "<java class=\"java.beans.XMLDecoder\">"
        + "<object class=\"com.xk72.charles.config.ApplicationConfiguration\"><void property=\"proxyConfiguration\">"
        + "<void property=\"port\"><int>0</int></void></void></object></java>");
    // Standard output is restored in finally, so later tests print normally even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Main.main(new String[] {settings.toString()});
    } finally {
      System.setOut(out);
    }
    Matcher port = Pattern.compile("port (\\d+)").matcher(printed.toString());
    assertTrue(port.find(), printed.toString());
    // Port 0 was only a request for a free port, so the printed number must be the port actually
    // bound.
    assertNotEquals("0", port.group(1));
    try (Socket client = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1)))) {
      // The timeout makes readAllBytes fail after ten seconds instead of hanging if the proxy
      // never closes the connection.
      client.setSoTimeout(10000);
      // nothing listens on port 1, so the proxy itself answers
      client.getOutputStream().write("GET http://127.0.0.1:1/ HTTP/1.0\r\n\r\n".getBytes());
      // readAllBytes reads until the proxy closes the connection, and the proxy answers in
      // HTTP/1.1 even though the request is HTTP/1.0.
      assertTrue(new String(client.getInputStream().readAllBytes()).startsWith("HTTP/1.1 502"));
    }
  }
}
