package com.xk72.proxy.http;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.proxy.HTTPMessage;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Proxy authentication rules: which credentials a request carries, which challenges can be passed
 * to the client as a proxy challenge, and the NTLM handshake with an upstream proxy.
 */
public final class ProxyAuthentication
{

  private static final String NTLM = "NTLM";

  private ProxyAuthentication()
  {
  }

  public static boolean hasProxyAuthorization(final HTTPMessage header)
  {
    return header.getField("Proxy-Authorization") != null;
  }

  /**
   * Whether any of the challenges uses the given scheme.
   */
  private static boolean hasScheme(final String[] challenges, final String scheme)
  {
    for (int i = 0; i < challenges.length; i++)
    {
      final String challenge = challenges[i].trim();
      if (challenge.regionMatches(true, 0, scheme, 0, scheme.length())
          && (challenge.length() == scheme.length() || challenge.charAt(scheme.length()) == ' '))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isNtlm(final String[] challenges)
  {
    return hasScheme(challenges, NTLM);
  }

  /**
   * A server's connection-based challenge (NTLM or Negotiate) can be answered by the client as a
   * proxy challenge, because the client's Proxy-Authorization is passed on as Authorization on the
   * same connection.
   */
  public static boolean canRelayAsProxyAuthentication(final String[] challenges)
  {
    return hasScheme(challenges, NTLM) || hasScheme(challenges, "Negotiate");
  }

  /**
   * Returns the next NTLM message for the upstream proxy's Proxy-Authenticate challenge: the
   * negotiate message (type 1) for a bare "NTLM", or the authenticate message (type 3) answering a
   * challenge (type 2). Returns null when the proxy offers no NTLM.
   */
  public static AuthenticationMessage createMessage(final HTTPMessage responseHeader,
      final ExternalProxyConfiguration.MutableExternalProxyConfigurationImpl proxy)
      throws IOException
  {
    final String[] challenges = responseHeader.getFieldValues("Proxy-Authenticate");
    if (challenges == null)
    {
      return null;
    }
    for (int i = 0; i < challenges.length; i++)
    {
      final String challenge = challenges[i].trim();
      if (challenge.equalsIgnoreCase(NTLM))
      {
        return new AuthenticationMessage(NTLM, new Type1Message());
      }
      if (challenge.regionMatches(true, 0, NTLM + " ", 0, NTLM.length() + 1))
      {
        final Type2Message type2 = new Type2Message(Base64.decode(challenge.substring(
            NTLM.length() + 1).trim()));
        return new AuthenticationMessage(NTLM, new Type3Message(type2, proxy.getPassword(),
            proxy.getDomain(), proxy.getUsername(), null, Type3Message.getDefaultFlags(type2)));
      }
    }
    return null;
  }

}
