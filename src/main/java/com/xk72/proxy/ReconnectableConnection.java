package com.xk72.proxy;

import java.io.IOException;

/**
 * A connection that can be closed and opened again for the same event.
 */
public interface ReconnectableConnection extends ProxyConnection
{

  void connect(ProxyEvent event) throws ProxyException, IOException;

  void disconnect() throws IOException;

}
