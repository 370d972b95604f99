package com.xk72.charles.lib;

/**
 * Something in the settings that can be switched off without being removed.
 */
public interface Enableable {
  boolean isEnabled();

  void setEnabled(boolean enabled);
}
