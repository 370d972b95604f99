package com.xk72.proxy.http;

import jcifs.ntlmssp.NtlmMessage;

/**
 * A message of a connection-based authentication handshake, sent as
 * "Proxy-Authorization: scheme base64(message)".
 */
public class AuthenticationMessage
{

  private final String scheme;

  private final NtlmMessage message;

  public AuthenticationMessage(final String scheme, final NtlmMessage message)
  {
    this.scheme = scheme;
    this.message = message;
  }

  public String getScheme()
  {
    return scheme;
  }

  public NtlmMessage getMessage()
  {
    return message;
  }

}
