/*
 * Starts the full proxy on a free port before each test, then talks to it over loopback sockets as
 * a client. Small in-process servers play the origin or an upstream proxy. Each server replies
 * through an Answer lambda that sees the parsed request and its index on that connection, which
 * lets tests tell whether the proxy reused a connection. Answers are read back with the same
 * framing helper the servers use, and recorded transactions are fetched from the current session
 * by polling. The tests cover relaying, framing, decoding, upstream and relayed authentication,
 * throttling, failures and the keep-alive decision.
 */
package com.xk72.proxy.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.context.DefaultProxyContext;
import com.xk72.proxy.io.BufferedOutput;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.LimitedInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The proxy as the program starts it, between a test client and loopback servers the tests start.
 */
@Timeout(30)
class HttpRelayTest
{

  /**
   * A parsed head with its body decoded as ISO-8859-1, one char per byte.
   */
  record Message(HttpFields head, String body)
  {
  }

  /**
   * What a test server answers to the n-th request on a connection; null closes the connection, as
   * a request's "Connection: close" does after the answer.
   */
  interface Answer
  {
    String to(Message request, int n) throws Exception;
  }

  /**
   * Port the proxy listens on, set anew before each test.
   */
  private int port;

  @BeforeEach
  void start() throws IOException
  {
    final ApplicationConfiguration configuration = new ApplicationConfiguration();
    // Port 0 lets the system pick a free port; start returns the one actually bound.
    configuration.getProxyConfiguration().setPort(0);
    port = CharlesContext.init(configuration).getProxyManager().start();
  }

  /** Starts a server on a free loopback port that answers each request as told. */
  static int serve(final Answer answer) throws IOException
  {
    // Bound to loopback only, with a backlog of 50; port 0 picks a free port, which is returned
    // once bound.
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final Thread thread = new Thread(() -> {
      // Accepts until the server socket fails, and runs each connection on its own thread so one
      // slow exchange does not block another.
      while (true)
      {
        try
        {
          final Socket s = server.accept();
          // A 10-second read timeout ends a connection the proxy leaves idle, through the catch
          // below.
          s.setSoTimeout(10000);
          new Thread(() -> {
            try (s)
            {
              final InputStream in = new BufferedInputStream(s.getInputStream());
              // n counts requests on this connection from 0, so a new connection starts again at
              // 0.
              for (int n = 0; ; n++)
              {
                final Message request = read(in);
                final String reply = answer.to(request, n);
                if (reply == null)
                {
                  return;
                }
                s.getOutputStream().write(reply.getBytes(ISO_8859_1));
                if ("close".equals(request.head().getField("Connection")))
                {
                  return;
                }
              }
            } catch (final Exception e)
            {
              // the connection ends
            }
          }).start();
        } catch (final IOException e)
        {
          return;
        }
      }
    });
    // Daemon, so the accept loop does not keep the JVM alive once the tests end.
    thread.setDaemon(true);
    thread.start();
    return server.getLocalPort();
  }

  static HttpFields head(final InputStream in) throws IOException
  {
    final HttpFields head = new HttpFields();
    // Reads the head only and leaves any body in the stream. It is used for interim and bodiless
    // answers, whose fields would mislead read.
    head.read(in);
    return head;
  }

  /** A request or response with its body: chunked, by Content-Length, else none or to the end. */
  static Message read(final InputStream in) throws IOException
  {
    final HttpFields head = head(in);
    // Chunked is checked before Content-Length. Without either field, a head whose response status
    // is -1 gets an empty body, and any other head is read until the peer closes, which blocks on
    // a kept-alive connection.
    final InputStream body = "chunked".equals(head.getField("Transfer-Encoding")) ? new ChunkedInputStream(in)
        : head.getField("Content-Length") != null ? new LimitedInputStream(in, head.getLongField("Content-Length"))
        : head.getResponseStatus() == -1 ? InputStream.nullInputStream() : in;
    return new Message(head, new String(body.readAllBytes(), ISO_8859_1));
  }

  static String answer(final String status, final String fields, final String body)
  {
    // body.length() is also the byte count, because ISO-8859-1 writes one byte per char; each
    // entry in fields must end in \r\n.
    return status + "\r\n" + fields + "Content-Length: " + body.length() + "\r\n\r\n" + body;
  }

  static String ok(final String body)
  {
    return answer("HTTP/1.1 200 OK", "", body);
  }

  private Socket client() throws IOException
  {
    final Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
    // The 10-second timeout makes a proxy that never answers fail the read instead of hanging.
    s.setSoTimeout(10000);
    return s;
  }

  private static InputStream send(final Socket s, final String request) throws IOException
  {
    s.getOutputStream().write(request.getBytes(ISO_8859_1));
    // Returns the socket's raw stream, so successive answers on one socket are read correctly only
    // if each read takes exactly one message.
    return s.getInputStream();
  }

  private Message exchange(final String request) throws IOException
  {
    // Each exchange uses a new client connection that closes after its one answer.
    try (Socket s = client())
    {
      return read(send(s, request));
    }
  }

  private static ApplicationConfiguration configuration()
  {
    return CharlesContext.getInstance().getConfiguration();
  }

  private static List<Transaction> recorded(final int count) throws InterruptedException
  {
    // Polls up to 100 times at 50 ms, about 5 seconds, and returns the list even if it is still
    // short.
    for (int i = 0; i < 100 && CharlesContext.getInstance().getFileManager().getCurrentSession()
        .getTransactions().size() < count; i++)
    {
      Thread.sleep(50);
    }
    return CharlesContext.getInstance().getFileManager().getCurrentSession().getTransactions();
  }

  @Test
  void getAndPostShareTheClientConnectionAndAreRecorded() throws Exception
  {
    // The origin echoes the first line it received plus the body, so assertions see what the proxy
    // forwarded.
    final int origin = serve((m, n) -> answer("HTTP/1.1 200 OK", "Content-Type: text/plain\r\n",
        m.head().getFirstLine() + " " + m.body()));
    try (Socket s = client())
    {
      final String url = "http://127.0.0.1:" + origin + "/echo";
      // The absolute URI sent to the proxy is expected to reach the origin as /echo; the empty GET
      // body leaves a trailing space.
      assertEquals("GET /echo HTTP/1.1 ", read(send(s, "GET " + url + " HTTP/1.1\r\n\r\n")).body());
      // This uses the same socket as the GET, so the proxy must keep the client connection open
      // after the first answer.
      assertEquals("POST /echo HTTP/1.1 a=1", read(send(s, "POST " + url
          + " HTTP/1.1\r\nContent-Length: 3\r\n\r\na=1")).body());
    }
    final List<Transaction> transactions = recorded(2);
    // Transactions are expected in request order, GET first.
    final Transaction get = transactions.get(0), post = transactions.get(1);
    assertEquals("GET /echo HTTP/1.1 ", new String(get.getResponseBody(), ISO_8859_1));
    assertEquals("3", post.getRequestHeader().getField("Content-Length"));
    assertEquals("a=1", new String(post.getRequestBody(), ISO_8859_1));
    assertEquals("text/plain", post.getResponseHeader().getField("Content-Type"));
    assertEquals("POST /echo HTTP/1.1 a=1", new String(post.getResponseBody(), ISO_8859_1));
  }

  @Test
  void bodilessAnswersInterimContinueAndChunkedBodiesKeepTheConnectionInStep() throws Exception
  {
    // The Map is raw, hence the cast below; answers are looked up by the request path, the second
    // word of the first line.
    final Map answers = Map.of("/head", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n",
        "/204", "HTTP/1.1 204 No Content\r\n\r\n",
        "/304", "HTTP/1.1 304 Not Modified\r\nContent-Length: 5\r\n\r\n",
        "/continue", "HTTP/1.1 100 Continue\r\n\r\n" + ok("done"),
        "/hints", "HTTP/1.1 103 Early Hints\r\nLink: </a.css>\r\n\r\n" + ok("hinted"),
        "/chunked", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
    final String origin = "http://127.0.0.1:" + serve((m, n) -> (String) answers.get(m.head()
        .getFirstLine().split(" ")[1]));
    try (Socket s = client())
    {
      // HEAD, 204 and 304 answers are read with head alone. /head says chunked and /304 says 5
      // bytes, yet neither sends a body, and the next request on this socket is answered only if
      // the proxy does not wait for one.
      assertEquals("chunked", head(send(s, "HEAD " + origin + "/head HTTP/1.1\r\n\r\n")).getField("Transfer-Encoding"));
      assertEquals(204, head(send(s, "GET " + origin + "/204 HTTP/1.1\r\n\r\n")).getResponseStatus());
      assertEquals(304, head(send(s, "GET " + origin + "/304 HTTP/1.1\r\n\r\n")).getResponseStatus());
      final InputStream in = send(s, "POST " + origin + "/continue HTTP/1.1\r\nExpect: 100-continue\r\n"
          + "Content-Length: 2\r\n\r\nhi");
      // Interim 100 and 103 answers are expected to reach the client as separate heads ahead of
      // the final answer.
      assertEquals(100, head(in).getResponseStatus());
      assertEquals("done", read(in).body());
      final InputStream hinted = send(s, "GET " + origin + "/hints HTTP/1.1\r\n\r\n");
      assertEquals(103, head(hinted).getResponseStatus());
      assertEquals("hinted", read(hinted).body());
      // The chunked body is expected to stay chunked toward the client, and read decodes it.
      final Message chunked = read(send(s, "GET " + origin + "/chunked HTTP/1.1\r\n\r\n"));
      assertEquals("chunked", chunked.head().getField("Transfer-Encoding"));
      assertEquals("hello world", chunked.body());
    }
  }

  /** .Z data of a short text, each byte written as its own 9-bit code, as compress would read it. */
  private static String compress(final String text)
  {
    final StringBuilder z = new StringBuilder("\u001f\u009d\u0010");
    int bits = 0, n = 0;
    for (final char c : text.toCharArray())
    {
      // Bits pack low-first: each char is ORed in at offset n, n grows by 9, and whole bytes are
      // emitted. For ab, a (97) emits 97 and leaves n 1 and bits 0; b (98) shifted by 1 is 196,
      // emitted with n left at 2, and the final append writes the leftover 0.
      for (bits |= c << n, n += 9; n >= 8; n -= 8, bits >>>= 8)
      {
        z.append((char) (bits & 0xff));
      }
    }
    return z.append((char) bits).toString();
  }

  @Test
  void gzipAndCompressAnswersReachAnHttp10ClientDecoded() throws Exception
  {
    final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
    // Closing the GZIP stream writes its trailer before the bytes are used.
    try (OutputStream out = new GZIPOutputStream(gzip))
    {
      out.write("zipped text".getBytes(ISO_8859_1));
    }
    final int origin = serve((m, n) -> m.head().getFirstLine().contains("/gzip")
        ? answer("HTTP/1.1 200 OK", "Content-Encoding: gzip\r\n", gzip.toString(ISO_8859_1))
        : answer("HTTP/1.0 200 OK", "Content-Encoding: compress\r\n", compress("compressed text")));
    // Both answers are expected decoded and stripped of Content-Encoding, Transfer-Encoding and
    // Content-Length, the gzip one from an HTTP/1.1 origin and the compress one from HTTP/1.0.
    for (final String kind : new String[] {"gzip", "compress"})
    {
      // read to the end: the proxy closes the connection after the body
      final Message m = exchange("GET http://127.0.0.1:" + origin + "/" + kind + " HTTP/1.0\r\n\r\n");
      assertNull(m.head().getField("Content-Encoding"));
      assertNull(m.head().getField("Transfer-Encoding"));
      assertNull(m.head().getField("Content-Length"));
      assertEquals(kind.equals("gzip") ? "zipped text" : "compressed text", m.body());
    }
  }

  private static void upstream(final int upstream)
  {
    // Points the configured HTTP proxy at the test server with user, password and domain; the NTLM
    // test reads the domain back.
    final ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl proxy = configuration()
        .getExternalProxyConfiguration().getHttpProxy();
    proxy.setHost("127.0.0.1");
    proxy.setPort(upstream);
    proxy.setRequiresAuthentication(true);
    proxy.setUsername("user");
    proxy.setPassword("secret");
    proxy.setDomain("EXAMPLE");
  }

  @Test
  void externalProxyAskingForBasicGetsTheConfiguredCredentials() throws Exception
  {
    // The upstream server acts as a proxy: a request without Proxy-Authorization gets 407 Basic,
    // and one with it gets its first line and credentials echoed.
    upstream(serve((m, n) -> m.head().getField("Proxy-Authorization") == null
        ? answer("HTTP/1.1 407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"up\"\r\n", "")
        : ok(m.head().getFirstLine() + " " + m.head().getField("Proxy-Authorization"))));
    // origin.test is never contacted. The expected first line keeps the absolute URI, and the
    // Basic value is the one the proxy builds from the configured credentials.
    assertEquals("GET http://origin.test/a HTTP/1.1 Basic dXNlcjpzZWNyZXQ=",
        exchange("GET http://origin.test/a HTTP/1.1\r\n\r\n").body());
  }

  @Test
  void externalProxyAskingForNtlmGetsTheHandshakeOnOneConnection() throws Exception
  {
    upstream(serve((m, n) -> {
      final String auth = m.head().getField("Proxy-Authorization");
      // Requests 0, 1 and 2 of one connection step through the handshake. Because n restarts on a
      // new connection, the test passes only if the proxy keeps all three on one connection.
      if (n == 0)
      {
        return answer("HTTP/1.1 407 Proxy Authentication Required", "Proxy-Authenticate: NTLM\r\n", "");
      }
      final byte[] message = Base64.decode(auth.substring("NTLM ".length()));
      if (n == 1)
      {
        // Builds a challenge from the proxy's first message using the test's fixed challenge
        // bytes.
        return answer("HTTP/1.1 407 Proxy Authentication Required", "Proxy-Authenticate: NTLM "
            + Base64.encode(new Type2Message(new Type1Message(message), "12345678".getBytes(ISO_8859_1), null)
                .toByteArray()) + "\r\n", "");
      }
      final Type3Message type3 = new Type3Message(message);
      return ok(type3.getDomain() + "\\" + type3.getUser());
    }));
    assertEquals("EXAMPLE\\user", exchange("GET http://origin.test/ HTTP/1.1\r\n\r\n").body());
  }

  @Test
  void originNtlmChallengeReachesTheClientAsProxyChallengeAndItsAnswerGoesOn() throws Exception
  {
    // The origin answers 401 NTLM until a request carries either authorization field, then echoes
    // both, showing null for an absent one.
    final String url = "http://127.0.0.1:" + serve((m, n) -> m.head().getField("Authorization") == null
        && m.head().getField("Proxy-Authorization") == null ? answer("HTTP/1.1 401 Unauthorized", "WWW-Authenticate: NTLM\r\n", "")
        : ok(m.head().getField("Authorization") + "|" + m.head().getField("Proxy-Authorization"))) + "/";
    try (Socket s = client())
    {
      final HttpFields challenge = read(send(s, "GET " + url + " HTTP/1.1\r\n\r\n")).head();
      // The 401 is expected to reach the client as a 407 with Proxy-Authenticate, so the client
      // answers the proxy.
      assertEquals(407, challenge.getResponseStatus());
      assertEquals("NTLM", challenge.getField("Proxy-Authenticate"));
      assertNull(challenge.getField("WWW-Authenticate"));
      // The client's NTLM token is expected at the origin as Authorization with
      // Proxy-Authorization removed, hence the null after the bar.
      assertEquals("NTLM TlRMTVNTUAAB|null", read(send(s, "GET " + url
          + " HTTP/1.1\r\nProxy-Authorization: NTLM TlRMTVNTUAAB\r\n\r\n")).body());
      // credentials for a proxy, not an answer to the relayed challenge, stay off the server
      assertEquals(407, read(send(s, "GET " + url
          + " HTTP/1.1\r\nProxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\n\r\n")).head().getResponseStatus());
    }
  }

  @Test
  void throttlingSlowsTheSameResponseDown() throws Exception
  {
    // A 4000-byte body over HTTP/1.0, so each exchange ends when the proxy closes the connection.
    final String request = "GET http://127.0.0.1:" + serve((m, n) -> ok("x".repeat(4000))) + "/ HTTP/1.0\r\n\r\n";
    final ThrottlingConfiguration throttling = configuration().getThrottlingConfiguration();
    throttling.setLatency(300);
    throttling.setBandwidth(64);
    final long[] took = new long[2];
    // The first run is throttled and the second is not, with the same server and request.
    for (int i = 0; i < 2; i++)
    {
      // The throttled run is expected to take 300 ms plus 500 ms for 4000 bytes at 8000 bytes a
      // second, so 790 leaves 10 ms of slack. It must also beat the unthrottled run by more than
      // 400 ms.
      throttling.setEnabled(i == 0);
      final long start = System.currentTimeMillis();
      assertEquals(4000, exchange(request).body().length());
      took[i] = System.currentTimeMillis() - start;
    }
    // on: 300 ms latency, then 4000 bytes and the header at 8000 bytes a second
    assertTrue(took[0] >= 790 && took[0] > took[1] + 400, took[0] + " ms on, " + took[1] + " ms off");
  }

  @Test
  void throttlingHoldsAfterAKeptAliveConnectionWasIdle() throws Exception
  {
    // HTTP/1.1, so both requests share one kept-alive client connection.
    final String request = "GET http://127.0.0.1:" + serve((m, n) -> ok("x".repeat(4000))) + "/ HTTP/1.1\r\n\r\n";
    final ThrottlingConfiguration throttling = configuration().getThrottlingConfiguration();
    throttling.setBandwidth(64);
    throttling.setEnabled(true);
    try (Socket s = client())
    {
      assertEquals(4000, read(send(s, request)).body().length());
      // After a second of idle time, the 400 ms bound sits 100 ms below the ideal 500 ms for the
      // second answer.
      Thread.sleep(1000);
      final long start = System.currentTimeMillis();
      assertEquals(4000, read(send(s, request)).body().length());
      final long took = System.currentTimeMillis() - start;
      // 4000 bytes at 8000 bytes a second, however long the connection was idle
      assertTrue(took >= 400, took + " ms");
    }
  }

  @Test
  void originClosingBeforeOrWhileItAnswersFailsOnlyThatExchange() throws Exception
  {
    // /close makes the answer null, so the server closes without replying; /short promises 10
    // bytes and sends 4.
    final String origin = "http://127.0.0.1:" + serve((m, n) -> m.head().getFirstLine().contains("/close") ? null
        : m.head().getFirstLine().contains("/short") ? "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nhalf" : ok("fine"));
    // A close with no reply is expected to come back as a 502 from the proxy.
    assertEquals(502, exchange("GET " + origin + "/close HTTP/1.1\r\n\r\n").head().getResponseStatus());
    // Connection: close makes the origin end after the 4 bytes, so the client's read hits the end
    // of stream inside the 10-byte length.
    assertThrows(EOFException.class, () -> exchange("GET " + origin + "/short HTTP/1.1\r\nConnection: close\r\n\r\n"));
    // A later exchange with the same origin is unaffected.
    assertEquals("fine", exchange("GET " + origin + "/ HTTP/1.1\r\n\r\n").body());
    final List<Transaction> transactions = recorded(3);
    // Each failure is recorded with its own exception class, in request order.
    assertTrue(transactions.get(0).getException() instanceof RemoteServerClosedConnectionException);
    assertTrue(transactions.get(1).getException() instanceof EOFException);
    assertNull(transactions.get(2).getException());
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "GET / HTTP/1.1 | HTTP/1.1 200 OK;Content-Length: 2 | false",
      "GET / HTTP/1.0 | HTTP/1.1 200 OK;Content-Length: 2 | true",
      "GET / HTTP/1.1 | HTTP/1.0 200 OK;Content-Length: 2 | true",
      "GET / HTTP/1.1 | HTTP/1.0 200 OK;Content-Length: 2;Connection: keep-alive | false",
      "GET / HTTP/1.1 | HTTP/1.1 200 OK;Content-Length: 2;Connection: close | true",
      "GET / HTTP/1.1 | HTTP/1.1 200 OK | true"})
  void responseKeepsOrClosesTheConnection(final String request, final String response,
      final boolean close) throws Exception
  {
    // Semicolons stand for line breaks in the CSV rows, so each response parses as a status line
    // plus fields.
    final HttpFields requestHeader = HttpFields.parse(request), responseHeader = HttpFields.parse(response
        .replace(';', '\n'));
    final InputStream body = new ByteArrayInputStream("ok".getBytes(ISO_8859_1));
    final ProxyEvent event = new ProxyEvent(null);
    event.setMethod("GET");
    event.setResponseHeader(responseHeader);
    final ByteArrayOutputStream client = new ByteArrayOutputStream();
    // The relay writes to an in-memory client buffer and reads the origin body from the fixed ok
    // stream, through a connection that always reports itself connected.
    final HttpRelay relay = new HttpRelay(new DefaultProxyContext(), event, false, null, new BufferedOutput(
        client), new ProxyConnection()
        {
          public boolean isConnected()
          {
            return true;
          }

          public InputStream getInputStream()
          {
            return body;
          }

          public OutputStream getOutputStream()
          {
            return OutputStream.nullOutputStream();
          }
        }, false, false);
    // True means the client connection closes. The rows expect that for an HTTP/1.0 request, an
    // HTTP/1.0 response without keep-alive, Connection: close, or no Content-Length, and the head
    // sent to the client ends with a matching Proxy-Connection before the body.
    assertEquals(close, relay.relayResponse(requestHeader, responseHeader, false, false));
    assertTrue(client.toString(ISO_8859_1).endsWith("Proxy-Connection: " + (close ? "Close" : "Keep-alive")
        + "\r\n\r\nok"));
  }

}
