package com.xk72.charles.lib;

/**
 * A name and its value, such as one parameter of a query string; either may be null.
 */
public class NameValuePair {
  private String name;
  private String value;

  public NameValuePair() {
  }

  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
