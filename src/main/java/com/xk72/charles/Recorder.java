package com.xk72.charles;

import com.xk72.charles.model.EventAttributes;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;

import java.io.ByteArrayOutputStream;

/**
 * Records each exchange as a Transaction, once it is complete or has failed, in the session named
 * on its event or else in the current session. A body is collected from the progress chunks, or
 * taken whole when the relay buffered it, as the listeners before this one left it.
 */
public class Recorder extends ProxyAdapter {
  private static final String REQUEST_BODY = "Recorder.REQUEST_BODY";
  private static final String RESPONSE_BODY = "Recorder.RESPONSE_BODY";
  private static final String RECORDED = "Recorder.RECORDED";

  private final FileManager fileManager;

  public Recorder(FileManager fileManager) {
    this.fileManager = fileManager;
  }

  public void requestProgress(ProxyEvent event) {
    append(event, REQUEST_BODY);
  }

  public void requestComplete(ProxyEvent event) {
    replace(event, REQUEST_BODY);
  }

  public void responseProgress(ProxyEvent event) {
    append(event, RESPONSE_BODY);
  }

  public void responseComplete(ProxyEvent event) {
    replace(event, RESPONSE_BODY);
  }

  public void transactionComplete(ProxyEvent event) {
    record(event);
  }

  public void transactionFailed(ProxyEvent event) {
    record(event);
  }

  /**
   * A connection closed before the exchange finished: recorded as failed.
   */
  public void connectionClosed(ProxyEvent event) {
    if (event.getException() == null) {
      event.setException(new ProxyException("Connection closed before the exchange finished"));
    }
    record(event);
  }

  private static void append(ProxyEvent event, String key) {
    ByteArrayOutputStream body = (ByteArrayOutputStream) event.getAttribute(key);
    if (body == null) {
      body = new ByteArrayOutputStream();
      event.setAttribute(key, body);
    }
    body.write(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
  }

  // a whole buffered body, as it will be sent, takes the place of the chunks
  private static void replace(ProxyEvent event, String key) {
    if (event.getReceivingBuffer() != null) {
      event.setAttribute(key, null);
      append(event, key);
    }
  }

  private static byte[] body(ProxyEvent event, String key) {
    ByteArrayOutputStream body = (ByteArrayOutputStream) event.getAttribute(key);
    return body != null ? body.toByteArray() : null;
  }

  private void record(ProxyEvent event) {
    if (event.getAttribute(RECORDED) != null) {
      return;
    }
    event.setAttribute(RECORDED, Boolean.TRUE);
    Transaction transaction = new Transaction(event, body(event, REQUEST_BODY), body(event, RESPONSE_BODY));
    Session session = (Session) event.getAttribute(EventAttributes.SESSION);
    (session != null ? session : fileManager.getCurrentSession()).addTransaction(transaction);
  }
}
