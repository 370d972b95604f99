/*
 * Replays a stored transaction through a freshly configured proxy context and returns the
 * resulting event. sendHttp and sendHttps share one path: createSettings builds the context,
 * createEvent builds the event from the transaction and fires the request callbacks, a connection
 * is opened, and an HttpRelay performs the exchange. Reset or broken connections end the event
 * quietly, other failures are reported as failed transactions, and every failure is rethrown. The
 * connection is always closed and the context released when the send finishes.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyConfigurer;
import com.xk72.charles.model.EventAttributes;
import com.xk72.charles.model.NamedValue;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.context.DefaultProxyContext;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.http.HttpConnection;
import com.xk72.proxy.http.HttpRelay;
import com.xk72.proxy.io.BufferedOutput;
import com.xk72.proxy.io.ClientOutputStream;
import com.xk72.proxy.io.MemoryOutput;
import com.xk72.proxy.ssl.SslConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;

public abstract class RepeatSender {
   /**
    * Read timeout in milliseconds applied to the upstream socket after connecting, so a silent
    * server ends the send after 30 seconds.
    */
   private static final int socketTimeout = 30000;

   /**
    * Hook for subclasses, called by createEvent after start time and hints are set but before
    * requestStarted, so attributes added here are visible to every listener callback.
    */
   protected void configureEvent(Transaction transaction, ProxyListener proxyListener, ProxyEvent event) {
   }

   /**
    * select adds a "Select" hint to the event; the returned event carries the response gathered by
    * the relay.
    */
   protected final ProxyEvent sendHttp(Transaction transaction, boolean select) throws ProxyException, IOException {
      ProxyContext context = this.createSettings(transaction);
      ProxyEvent event = this.createEvent(transaction, context, select);
      HttpConnection connection = new HttpConnection(context);

      try {
         connection.connect(event);
         Socket socket = connection.getSocket();
         socket.setSoTimeout(socketTimeout);
         InputStream requestBodyStream = transaction.getRequestBodyStream();
         // The request body is replayed from the transaction's stream when present, the response
         // goes to an in-memory buffer, and the route comes from the context's lookup for this
         // host and protocol.
         HttpRelay relay = new HttpRelay(context, event, false, requestBodyStream != null ? new ClientOutputStream(requestBodyStream) : null, new BufferedOutput(new MemoryOutput()), connection, context.lookupRoute(event.getHost(), event.getProtocol()), false);
         relay.exchange();
         return event;
      } catch (SocketException e) {
         // Reset connections are treated as a normal end; if handleSocketError rethrows, the error
         // is reported as a failed transaction instead, and either way the exception propagates to
         // the caller.
         try {
            this.handleSocketError(context, event, e);
         } catch (SocketException e2) {
            this.reportError(context, event, e2);
         }

         throw e;
      } catch (IOException e) {
         try {
            this.handleIoError(context, event, e);
         } catch (IOException e2) {
            this.reportError(context, event, e);
         }

         throw e;
      } catch (ProxyException e) {
         this.reportError(context, event, e);
         throw e;
      } finally {
         try {
            // Close errors are ignored so they cannot hide the exception or result already
            // produced.
            connection.close();
         } catch (IOException ignored) {
         }

         // Runs after every outcome; the context is created per send and owned by this method.
         context.release();
      }
   }

   /**
    * Same flow as sendHttp, except the connection is an SslConnection built with the event, and
    * the relay is given no route lookup.
    */
   protected final ProxyEvent sendHttps(Transaction transaction, boolean select) throws ProxyException, IOException {
      ProxyContext context = this.createSettings(transaction);
      ProxyEvent event = this.createEvent(transaction, context, select);
      SslConnection connection = new SslConnection(context, event);

      try {
         connection.connect(event);
         Socket socket = connection.getSocket();
         socket.setSoTimeout(socketTimeout);
         InputStream requestBodyStream = transaction.getRequestBodyStream();
         HttpRelay relay = new HttpRelay(context, event, false, requestBodyStream != null ? new ClientOutputStream(requestBodyStream) : null, new BufferedOutput(new MemoryOutput()), connection, false, false);
         relay.exchange();
         connection.close();
         return event;
      } catch (SocketException e) {
         try {
            this.handleSocketError(context, event, e);
         } catch (SocketException e2) {
            this.reportError(context, event, e2);
         }

         throw e;
      } catch (IOException e) {
         try {
            this.handleIoError(context, event, e);
         } catch (IOException e2) {
            this.reportError(context, event, e);
         }

         throw e;
      } catch (ProxyException e) {
         this.reportError(context, event, e);
         throw e;
      } finally {
         try {
            connection.close();
         } catch (IOException ignored) {
         }

         context.release();
      }
   }

   // A reset or broken connection ends the transaction; any other error is rethrown
   private void handleIoError(ProxyListener proxyListener, ProxyEvent event, IOException e) throws IOException {
      // Classification relies on message text; a null message always falls through to the rethrow.
      String msg = e.getMessage();
      if(msg != null && msg.indexOf("Connection reset by peer") != -1) {
         endEvent(event);
         proxyListener.connectionClosed(event);
      } else if(msg != null && msg.indexOf("Broken pipe") != -1) {
         endEvent(event);
         proxyListener.connectionClosed(event);
      } else {
         throw e;
      }
   }

   // A reset connection ends the transaction; any other error is rethrown
   private void handleSocketError(ProxyListener proxyListener, ProxyEvent event, SocketException e) throws SocketException {
      String msg = e.getMessage();
      if(msg != null && msg.indexOf("Connection reset by peer") != -1) {
         endEvent(event);
         proxyListener.connectionClosed(event);
      } else if(msg != null && msg.indexOf("Connection reset") != -1) {
         endEvent(event);
         proxyListener.connectionClosed(event);
      } else {
         throw e;
      }
   }

   /**
    * Events with a zero start time are not reported; createEvent sets the start time before any
    * callback, so events built there always qualify.
    */
   private void reportError(ProxyListener proxyListener, ProxyEvent event, Exception e) {
      if(event.getStartTime() != 0L) {
         endEvent(event);
         event.setException(e);
         proxyListener.transactionFailed(event);
      }
   }

   /**
    * Keeps an end time already recorded by earlier handling instead of overwriting it.
    */
   private static void endEvent(ProxyEvent event) {
      event.setTransactionEndIfUnset(System.currentTimeMillis());
   }

   /**
    * Copies the current global proxy settings, throttling, handlers and external proxy into a new
    * context, so changes to global configuration affect only later sends.
    */
   private ProxyContext createSettings(Transaction transaction) {
      DefaultProxyContext context = new DefaultProxyContext();
      context.applyProxySettings(CharlesContext.getInstance().getProxyManager().getProxySettings());
      ProxyConfigurer.applyThrottling(context, CharlesContext.getInstance().getConfiguration().getThrottlingConfiguration());
      context.setHandlers(CharlesContext.getInstance().getProxyManager().getHandlers());
      ProxyConfigurer.applyExternalProxy(context, CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration());
      return context;
   }

   private static void applySettings(ProxyListener proxyListener) {
      proxyListener.applyProxySettings(CharlesContext.getInstance().getProxyManager().getProxySettings());
   }

   /**
    * The listener callbacks fire in a fixed order: requestStarted before the request fields are
    * set, then requestLineReady, requestHeaderReady and requestReady once they are filled in.
    */
   private ProxyEvent createEvent(Transaction transaction, ProxyListener proxyListener, boolean selectContent) throws ProxyException, MalformedURLException {
      ProxyEvent event = new ProxyEvent(proxyListener);
      event.setStartTime(System.currentTimeMillis());
      if(selectContent) {
         event.addToListAttribute(EventAttributes.HINTS, new NamedValue("Select", Boolean.TRUE));
      }

      this.configureEvent(transaction, proxyListener, event);
      proxyListener.requestStarted(event);
      event.setMethod(transaction.getMethod());
      event.setProtocol(transaction.getProtocol());
      event.setHost(transaction.getHost());
      event.setPort(transaction.getPort());
      event.setFile(transaction.getFile());
      event.setProtocolVersion(transaction.getProtocolVersion());
      // The event gets a clone rather than the transaction's own header object; a null header
      // stays null.
      event.setRequestHeader(transaction.getRequestHeader() != null?(HTTPMessage)transaction.getRequestHeader().clone():null);
      // The default port comes from the transaction's URL and throws MalformedURLException if that
      // URL cannot be built.
      event.setDefaultPort(transaction.toURL().getDefaultPort());
      proxyListener.requestLineReady(event);
      proxyListener.requestHeaderReady(event);
      proxyListener.requestReady(event);
      return event;
   }
}
