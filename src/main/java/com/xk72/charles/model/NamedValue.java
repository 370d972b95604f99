package com.xk72.charles.model;

/**
 * A value with a name, such as a hint attached to an event.
 */
public class NamedValue {
  private final String name;
  private final Object value;

  public NamedValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  public String toString() {
    return name + "=" + value;
  }
}
