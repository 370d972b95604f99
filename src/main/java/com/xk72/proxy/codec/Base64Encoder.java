package com.xk72.proxy.codec;

import java.util.Base64;

/**
 * Base64 text of bytes, as used in Basic credentials.
 */
public final class Base64Encoder
{

  private Base64Encoder()
  {
  }

  public static String encode(final byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

}
