/*
 * Sends transactions through RepeatSession and Repeater to origin servers run on loopback sockets,
 * then checks what those servers received and what the sessions record. origin starts an accept
 * loop and serves each connection on a new thread in one of three modes. It adds the request line
 * and body to seen, and tracks in active and max how many echo requests are paused at once. fresh
 * starts each test from a new ApplicationConfiguration, and await polls a session until it holds
 * the expected number of transactions. Single repeats land in the context's current session, while
 * the Repeater writes into the session it is given.
 */
package com.xk72.charles.repeat;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl;
import com.xk72.charles.model.EventAttributes;
import com.xk72.charles.model.NamedValue;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import java.io.InputStream;
import java.net.*;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepeatTest {
  /**
   * Modes for origin: echo the body, abort with a reset, or close without answering.
   */
  private static final int ECHO = 0, RESET = 1, CLOSE = 2;
  private static final String H = "127.0.0.1";
  /**
   * Server threads add to it concurrently, hence the synchronized list.
   */
  private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
  /**
   * active counts echo handlers inside their pause, and max keeps the highest count seen.
   */
  private final AtomicInteger active = new AtomicInteger(), max = new AtomicInteger();
  private Session current;

  @BeforeEach
  void fresh() {
    current = CharlesContext.init(new ApplicationConfiguration()).getFileManager().getCurrentSession();
  }

  /** Serves each connection on its own thread: echoes the body after a pause, or resets, or closes. */
  private int origin(ServerSocket server, int mode) {
    // The accept loop ends when accept throws after the test closes the server socket in its
    // try-with-resources.
    new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          // One thread per connection lets concurrent repeats overlap in the pause, which the
          // concurrency check needs.
          new Thread(() -> serve(s, mode)).start();
        }
      } catch (Exception e) {
        // closed by the test
      }
    }).start();
    return server.getLocalPort();
  }

  private void serve(Socket s, int mode) {
    try (s) {
      InputStream in = s.getInputStream();
      StringBuilder head = new StringBuilder();
      // The head is read a byte at a time, each byte taken as one char, until the blank line that
      // ends it or the end of the stream.
      for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
        head.append((char) c);
      }
      Matcher m = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
      // Without a Content-Length header, no body is read.
      byte[] body = in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0);
      // The entry is the request line, a space and the body, e.g. "POST /echo?q=1 HTTP/1.1 hello";
      // a GET leaves a trailing space.
      seen.add(head.substring(0, head.indexOf("\r")) + " " + new String(body));
      if (mode != ECHO) {
        // Closing with SO_LINGER on and a zero timeout sends a reset, while linger off gives an
        // ordinary close. Both leave without a response.
        s.setSoLinger(mode == RESET, 0);
        return;
      }
      // Counting up before the 50 ms pause and down after it lets two overlapping requests both be
      // counted.
      max.accumulateAndGet(active.incrementAndGet(), Math::max);
      Thread.sleep(50);
      active.decrementAndGet();
      s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n" + new String(body)).getBytes());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The header's own first line says GET /, yet the origin sees "POST /echo?q=1", so the request
   * line comes from the method and file fields.
   */
  private static Transaction tx(String protocol, String host, int port, String body) throws Exception {
    Transaction t = new Transaction();
    t.setMethod(body != null ? "POST" : "GET");
    t.setProtocol(protocol);
    t.setHost(host);
    t.setPort(port);
    t.setFile("/echo?q=1");
    t.setProtocolVersion("HTTP/1.1");
    t.setRequestHeader(HttpFields.parse("GET / HTTP/1.1\r\nHost: " + host + "\r\n"));
    if (body != null) {
      t.setRequestBody(body.getBytes());
    }
    return t;
  }

  private static List<Transaction> await(Session session, int n) throws InterruptedException {
    // Polls every 10 ms for up to 20 seconds, then asserts the exact count, so too many
    // transactions fail as well as too few.
    for (long end = System.currentTimeMillis() + 20000; session.getTransactions().size() < n && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
    }
    assertEquals(n, session.getTransactions().size());
    return session.getTransactions();
  }

  @Test
  void repeatHttpSelectsResultAndAppliesCurrentSettings() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      int port = origin(server, ECHO);
      Transaction t = tx("http", H, port, "hello");
      // Sending with true marks the result with a "Select" hint, while the later send with false
      // leaves hints unset.
      new RepeatSession(t).send(t, true);
      Transaction result = await(current, 1).get(0);
      assertEquals("hello", new String(result.getResponseBody()));
      assertEquals("POST /echo?q=1 HTTP/1.1 hello", seen.get(0));
      assertEquals("Select", ((NamedValue) ((List) result.getProperty(EventAttributes.HINTS)).get(0)).getName());

      // the external proxy set since is used by the next repeat
      MutableExternalProxyConfigurationImpl proxy = new MutableExternalProxyConfigurationImpl();
      proxy.setHost(H);
      proxy.setPort(port);
      // The proxy is set after the first repeat, yet the second repeat uses it: the origin sees an
      // absolute URL for a host it is never asked for directly.
      CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration().setHttpProxy(proxy);
      Transaction far = tx("http", "repeat.invalid", 81, null);
      new RepeatSession(far).send(far, false);
      assertNull(await(current, 2).get(1).getProperty(EventAttributes.HINTS));
      assertEquals("GET http://repeat.invalid:81/echo?q=1 HTTP/1.1 ", seen.get(1));
    }
  }

  @Test
  void repeatHttps(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("origin.p12");
    char[] password = "secret".toCharArray();
    assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", file.toString(), "-storepass", "secret",
        "-alias", "origin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1").start().waitFor());
    KeyStore store = KeyStore.getInstance(file.toFile(), password);
    KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
    keys.init(store, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    // The same store is the trust material, so the self-signed certificate is accepted.
    trust.init(store);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    // SslConnection uses the JVM's default, so it is set here and put back after
    SSLContext saved = SSLContext.getDefault();
    SSLContext.setDefault(ssl);
    try (ServerSocket server = ssl.getServerSocketFactory().createServerSocket(0)) {
      // The server socket comes from the TLS context, so the same serve code reads the decrypted
      // streams.
      Transaction t = tx("https", H, origin(server, ECHO), "secure");
      new RepeatSession(t).send(t, true);
      assertEquals("secure", new String(await(current, 1).get(0).getResponseBody()));
    } finally {
      SSLContext.setDefault(saved);
    }
  }

  @Test
  void advancedRepeatSendsAllIntoSessionWithinConcurrency() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      int port = origin(server, ECHO);
      Session results = new Session("results");
      Repeater repeater = new Repeater(new Transaction[] {tx("http", H, port, "a"), tx("http", H, port, "b")});
      repeater.setIterations(3);
      repeater.setConcurrency(2);
      repeater.setSession(results);
      repeater.start();
      // The 12 awaited results equal 2 transactions × 3 iterations × concurrency 2.
      await(results, 12);
      assertEquals(2, max.get());
      // Results go to the given session, and none reach the current one.
      assertTrue(current.getTransactions().isEmpty());
    }
  }

  @Test
  void failuresAreReportedAndEndTheSend() throws Exception {
    int free;
    try (ServerSocket s = new ServerSocket(0)) {
      // Binding port 0 and closing at once yields a port with no listener, so the connection is
      // refused.
      free = s.getLocalPort();
    }
    // refused: failed, and no longer pending
    Transaction refused = tx("http", H, free, null);
    RepeatSession session = new RepeatSession(refused);
    session.send(refused, false);
    assertInstanceOf(ConnectException.class, await(current, 1).get(0).getException());
    // pending and lock are read directly from the same package. Checking and waiting under one
    // lock, the wait ends on a notify or after 20 seconds.
    synchronized (session.lock) {
      if (session.pending > 0) {
        session.lock.wait(20000);
      }
      assertEquals(0, session.pending);
    }
    try (ServerSocket reset = new ServerSocket(0); ServerSocket close = new ServerSocket(0)) {
      // reset: the connection is closed, recorded as failed with no response
      Transaction t = tx("http", H, origin(reset, RESET), null);
      // sendHttp is called directly and surfaces the reset as a SocketException. The transaction
      // is still added to the current session, without a response header and with a
      // ProxyException.
      assertThrows(SocketException.class, () -> new RepeatSession(t).sendHttp(t, false));
      Transaction closed = await(current, 2).get(1);
      assertNull(closed.getResponseHeader());
      assertInstanceOf(com.xk72.proxy.ProxyException.class, closed.getException());
      // closed before answering: failed
      Transaction u = tx("http", H, origin(close, CLOSE), null);
      // A close before any response is both thrown and stored on the recorded transaction as
      // RemoteServerClosedConnectionException.
      assertThrows(RemoteServerClosedConnectionException.class, () -> new RepeatSession(u).sendHttp(u, false));
      assertInstanceOf(RemoteServerClosedConnectionException.class, await(current, 3).get(2).getException());
    }
  }
}
