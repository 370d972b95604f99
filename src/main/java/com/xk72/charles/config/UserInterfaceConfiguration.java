/*
 * Holds two text display flags. Both stay false unless the settings file sets them through these
 * bean setters.
 */
package com.xk72.charles.config;

/**
 * How the window shows text.
 */
public class UserInterfaceConfiguration implements Configuration {
  private boolean lineWrap;
  private boolean showLineNumbers;

  public boolean isLineWrap() {
    return lineWrap;
  }

  public void setLineWrap(boolean lineWrap) {
    this.lineWrap = lineWrap;
  }

  public boolean isShowLineNumbers() {
    return showLineNumbers;
  }

  public void setShowLineNumbers(boolean showLineNumbers) {
    this.showLineNumbers = showLineNumbers;
  }
}
