package com.xk72.charles.model;

/**
 * Keys of the attributes that the program attaches to a ProxyEvent.
 */
public final class EventAttributes {
  /**
   * A list of NamedValue hints for the window, such as "Select" for a row to select once recorded.
   * A recorded Transaction carries the list as a property under the same key.
   */
  public static final String HINTS = "com.xk72.charles.HINTS";

  /**
   * The list of notes that tools add about what they did to the exchange.
   */
  public static final String NOTES = "com.xk72.charles.NOTES";

  /**
   * The Session to record the exchange in, instead of the current one.
   */
  public static final String SESSION = "com.xk72.charles.SESSION";

  private EventAttributes() {
  }
}
