/*
 * Starts one proxy for the whole class with Map Local, Map Remote and Rewrite settings, next to a
 * JDK HttpServer on loopback. That server stores the URI, headers and body of the last request it
 * gets and answers with fixed text and three headers. Tests write raw HTTP/1.1 requests with
 * absolute URLs straight to the proxy port and read the reply until the proxy closes. They check
 * it against what the origin saw, the notes on the newest transaction in the current session, and
 * standard output captured by printed. All this state is static and shared, and each request
 * overwrites the last* fields, so each check reads them right after its own request.
 */
package com.xk72.charles.tools;

import static com.xk72.charles.tools.rewrite.RewriteRuleApplierTest.rule;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.*;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.net.Location;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each tool through the running proxy, set in the settings, against a loopback origin.
 */
class ToolsTest {
  /**
   * The repeated "hello" gives the body rewrite rules something to match on both request and
   * response.
   */
  static final String ORIGIN = "origin says hello hello";
  @TempDir
  static Path dir;
  static HttpServer origin;
  static String origin_, lastUri, lastBody;
  static Headers lastHeaders;
  static int proxyPort;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 picks a free port, and backlog 0 leaves the system default.
    origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    origin.createContext("/", ex -> {
      lastUri = ex.getRequestURI().toString();
      lastHeaders = ex.getRequestHeaders();
      // ISO-8859-1 maps each byte to one char, so the body text matches the bytes sent.
      lastBody = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
      byte[] out = ORIGIN.getBytes(ISO_8859_1);
      ex.getResponseHeaders().add("Content-Type", "text/plain");
      ex.getResponseHeaders().add("X-Origin", "yes");
      ex.getResponseHeaders().add("X-Gone", "1");
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    origin.start();
    origin_ = "http://127.0.0.1:" + origin.getAddress().getPort();

    Files.writeString(dir.resolve("a.txt"), "local A");
    // secret.txt sits beside the mapped dir, outside it, for the "../" check.
    Files.writeString(dir.resolve("secret.txt"), "secret");
    Files.createDirectories(dir.resolve("dir/sub"));
    Files.writeString(dir.resolve("dir/sub/b.txt"), "local B");
    MapLocalTool$MapLocalConfiguration mapLocal = new MapLocalTool$MapLocalConfiguration();
    // Each pair is a source pattern and a name under the temp dir. Any path under /file/ maps to
    // the one file a.txt, paths under /dir/ resolve inside that directory, and the https source
    // serves a.txt for the TLS test.
    for (String[] m : new String[][] {{origin_ + "/file/*", "a.txt"}, {origin_ + "/dir/*", "dir"}, {"https://secure.test/*", "a.txt"}}) {
      MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping = new MapLocalTool$MapLocalConfiguration$MapLocalMapping();
      mapping.setSource(m[0]);
      mapping.setDest(dir + "/" + m[1]);
      mapLocal.getMappings().add(mapping);
    }
    MapTool$MapConfiguration map = new MapTool$MapConfiguration();
    // Any path on remote.test goes to the origin's /echo, keeping the query.
    map.getMappings().add(new MapTool$MapConfiguration$MapMapping("http://remote.test/*", origin_ + "/echo"));

    RewriteSet set = new RewriteSet();
    // This set applies to requests for rw.test.
    set.getLocations().add(new Location("http://rw.test/*"));
    List rules = set.getRules();
    // The body rules chain on the request: "hello hello" becomes "bye hello" under the first and
    // "hello bye" under the swap, as rewrite() expects, while the reply's "hello"s become "bye".
    rules.add(rule(4, "w", null, "rw.test", null, "127.0.0.1"));
    rules.add(rule(5, "vw", null, "/old/(.*)", null, "/mid/$1"));
    rules.add(rule(6, "", null, "/mid/", null, "/new/"));
    rules.add(rule(8, "", null, null, "d", "4 4"));
    rules.add(rule(9, "", "a", null, null, "9"));
    rules.add(rule(10, "", "b", null, null, null));
    rules.add(rule(1, "q", null, null, "X-Add", "1"));
    rules.add(rule(3, "q", "X-Mod", "old", null, "new"));
    rules.add(rule(2, "q", "X-Del", null, null, null));
    rules.add(rule(1, "s", null, null, "X-Resp", "added"));
    rules.add(rule(3, "s", "X-Origin", null, null, "changed"));
    rules.add(rule(2, "s", "X-Gone", null, null, null));
    rules.add(rule(7, "q1", null, "hello", null, "bye"));
    rules.add(rule(7, "qvw", null, "bye (\\w+)", null, "$1 bye"));
    rules.add(rule(7, "sv", null, "hel+o", null, "bye"));
    RewriteSet inactive = new RewriteSet();
    // The inactive set's header must not reach the origin.
    inactive.setActive(false);
    inactive.getRules().add(rule(1, "q", null, null, "X-Inactive", "1"));
    RewriteConfiguration rewrite = new RewriteConfiguration();
    rewrite.getSets().add(set);
    rewrite.getSets().add(inactive);
    // The rewrite test looks for these debug lines in captured standard output.
    rewrite.setDebugging(true);

    ApplicationConfiguration settings = new ApplicationConfiguration();
    // Port 0 makes start bind a free port and return it.
    settings.getProxyConfiguration().setPort(0);
    settings.setMapLocalConfiguration(mapLocal);
    settings.setMapConfiguration(map);
    settings.setRewriteConfiguration(rewrite);
    proxyPort = CharlesContext.init(settings).getProxyManager().start();
  }

  static String send(String method, String url, String headers, String body) throws Exception {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
      s.setSoTimeout(10000);
      // Host comes from the URL's authority, and Content-Length is sent even when it is 0.
      // Proxy-Connection: close is sent so the proxy ends the connection after its reply, which is
      // what lets readAllBytes return; the 10-second timeout bounds the wait.
      s.getOutputStream().write((method + " " + url + " HTTP/1.1\r\nHost: " + URI.create(url).getRawAuthority() + "\r\n" + headers
          + "Content-Length: " + body.length() + "\r\nProxy-Connection: close\r\n\r\n" + body).getBytes(ISO_8859_1));
      return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
    }
  }

  static String get(String url) throws Exception {
    return send("GET", url, "", "");
  }

  static List notes() {
    List t = CharlesContext.getInstance().getFileManager().getCurrentSession().getTransactions();
    // Notes of the newest transaction in the current session, which may be null.
    return ((Transaction) t.get(t.size() - 1)).getNotes();
  }

  static String printed(Executable e) throws Throwable {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush keeps output from being held back, and the original stream is put back in finally
    // even when the block fails.
    System.setOut(new PrintStream(out, true));
    try {
      e.execute();
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  void mapLocal() throws Throwable {
    // Any path under /file/ is answered with a.txt's contents after the blank line that ends the
    // head.
    assertTrue(get(origin_ + "/file/any/thing").endsWith("\r\n\r\nlocal A"));
    assertEquals(List.of("Mapped to local file: " + dir + "/a.txt"), notes());
    assertTrue(get(origin_ + "/dir/sub/b.txt").endsWith("\r\n\r\nlocal B"));
    // a chunked upload is read to its end before the file is served
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
      s.setSoTimeout(10000);
      OutputStream out = s.getOutputStream();
      out.write(("POST " + origin_ + "/file/up HTTP/1.1\r\nTransfer-Encoding: chunked\r\nProxy-Connection: close\r\n\r\n").getBytes(ISO_8859_1));
      // 64 chunks of 0x4000 = 16384 bytes make 1048576 bytes before the closing zero chunk.
      for (int i = 0; i < 64; i++) {
        out.write(("4000\r\n" + "x".repeat(0x4000) + "\r\n").getBytes(ISO_8859_1));
      }
      out.write("0\r\n\r\n".getBytes(ISO_8859_1));
      assertTrue(new String(s.getInputStream().readAllBytes(), ISO_8859_1).endsWith("\r\n\r\nlocal A"));
    }
    String log = printed(() -> {
      // Each of these falls through to the origin, whose reply ends with ORIGIN: a missing file, a
      // "../" path out of the mapped dir, and a path differing only in letter case.
      assertTrue(get(origin_ + "/dir/sub/missing.txt").endsWith(ORIGIN));
      assertTrue(get(origin_ + "/dir/../secret.txt").endsWith(ORIGIN));
      assertTrue(get(origin_ + "/dir/SUB/b.txt").endsWith(ORIGIN));
    });
    assertTrue(log.contains("requested file doesn't exist so not serving: " + dir + "/dir/sub/missing.txt"), log);
    assertTrue(log.contains("not serving: " + dir + "/dir/../secret.txt"), log);
    // The last request reached the origin, so its transaction has no mapping note.
    assertNull(notes());
  }

  @Test
  void mapLocalHttps() throws Exception {
    File store = dir.resolve("keys.p12").toFile();
    // keytool writes a self-signed RSA key for CN=localhost, and the same store below is both key
    // and trust material.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-keystore", store.toString(), "-storepass", "secret").start().waitFor());
    char[] password = "secret".toCharArray();
    KeyStore keys = KeyStore.getInstance(store, password);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // the JVM's default, as -Djavax.net.ssl.keyStore and trustStore would make it, for this test only
    SSLContext previous = SSLContext.getDefault();
    SSLContext.setDefault(context);
    try {
      assertTrue(get("https://secure.test/x").endsWith("\r\n\r\nlocal A"));
    } finally {
      SSLContext.setDefault(previous);
    }
  }

  @Test
  void mapRemote() throws Exception {
    assertTrue(get("http://remote.test/a?q=1").endsWith(ORIGIN));
    assertEquals("/echo?q=1", lastUri);
    assertEquals(origin_.substring(7), lastHeaders.getFirst("Host"));
    assertEquals(List.of("Mapped to remote: GET http://remote.test/a?q=1 => GET " + origin_ + "/echo?q=1"), notes());
  }

  @Test
  void rewrite() throws Throwable {
    String[] response = new String[1];
    String log = printed(() -> response[0] = send("POST", "http://rw.test:" + origin.getAddress().getPort() + "/old/x?a=1&b=2",
        "X-Mod: old\r\nX-Del: 1\r\n", "hello hello"));
    // The two path rules apply in turn, "/old/x" to "/mid/x" to "/new/x". The query's a becomes 9,
    // b is dropped, and "d=4 4" is added with its space written as '+'.
    assertEquals("/new/x?a=9&d=4+4", lastUri);
    assertEquals("127.0.0.1", lastHeaders.getFirst("Host"));
    assertEquals("1", lastHeaders.getFirst("X-Add"));
    assertEquals("new", lastHeaders.getFirst("X-Mod"));
    assertFalse(lastHeaders.containsKey("X-Del") || lastHeaders.containsKey("X-Inactive"));
    assertEquals("hello bye", lastBody);
    String r = response[0].toLowerCase();
    // Lowercasing lets header names match whatever case the proxy writes them in.
    assertTrue(r.contains("\r\nx-resp: added\r\n") && r.contains("\r\nx-origin: changed\r\n") && !r.contains("x-gone"), r);
    assertTrue(r.contains("origin says bye bye") && !r.contains("hello"), r);
    // 15 is the number of rules in the active set, and the inactive set adds none.
    assertEquals(15, notes().size(), notes().toString());
    // The debug line shows the Host rule's value before and after.
    assertTrue(log.contains("\tTesting: Host: \"\": \"rw.test\" => \"\": \"127.0.0.1\""), log);
  }
}
