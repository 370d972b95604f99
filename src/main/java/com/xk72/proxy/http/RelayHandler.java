package com.xk72.proxy.http;

import com.xk72.proxy.ProxyException;

import java.io.IOException;

/**
 * Relays one request from the client to the server and the response back.
 */
public interface RelayHandler
{

  /**
   * exchange result: the connections may carry another request.
   */
  int RESULT_KEEP_ALIVE = 1;

  /**
   * exchange result: the connections must be closed.
   */
  int RESULT_CLOSE = 2;

  int exchange() throws ProxyException, IOException;

}
