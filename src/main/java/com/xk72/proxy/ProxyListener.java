package com.xk72.proxy;

import com.xk72.charles.config.ProxyConfiguration;

/**
 * Receives the stages of each exchange that passes through the proxy, in the order they happen:
 * requestStarted, requestLineReady, requestHeaderReady, requestReady, requestProgress (per chunk of
 * request body), requestComplete, responseStarted, responseProgress (per chunk of response body),
 * responseComplete and transactionComplete. An exchange that fails ends with transactionFailed or
 * connectionClosed instead. A listener may change the event, and so the request or response, from
 * these callbacks.
 */
public interface ProxyListener
{

  void applyProxySettings(ProxyConfiguration settings);

  void requestStarted(ProxyEvent event) throws ProxyException;

  /**
   * The method, protocol, host, port and file are set.
   */
  void requestLineReady(ProxyEvent event) throws ProxyException;

  /**
   * The request header is set.
   */
  void requestHeaderReady(ProxyEvent event) throws ProxyException;

  /**
   * The request is about to be sent.
   */
  void requestReady(ProxyEvent event) throws ProxyException;

  void requestProgress(ProxyEvent event) throws ProxyException;

  /**
   * The request body has been read. When the body was buffered the receiving buffer holds all of
   * it, and a listener may replace it.
   */
  void requestComplete(ProxyEvent event) throws ProxyException;

  /**
   * The response header is set.
   */
  void responseStarted(ProxyEvent event) throws ProxyException;

  void responseProgress(ProxyEvent event) throws ProxyException;

  /**
   * The response body has been read. When the body was buffered the receiving buffer holds all of
   * it, and a listener may replace it.
   */
  void responseComplete(ProxyEvent event) throws ProxyException;

  void transactionComplete(ProxyEvent event) throws ProxyException;

  /**
   * The exchange failed; the event's exception says why.
   */
  void transactionFailed(ProxyEvent event);

  /**
   * An error that did not end the exchange.
   */
  void exceptionOccurred(ProxyEvent event) throws ProxyException;

  /**
   * A connection was closed before the exchange finished.
   */
  void connectionClosed(ProxyEvent event);

}
