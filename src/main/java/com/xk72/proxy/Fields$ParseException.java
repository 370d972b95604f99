package com.xk72.proxy;

/**
 * Thrown when header text cannot be parsed into fields.
 */
public class Fields$ParseException extends Exception
{

  public Fields$ParseException(final String message)
  {
    super(message);
  }

}
