package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the Rewrite tool: its sets (RewriteSet), run in order, and whether the filter
 * prints what it tests and rewrites.
 */
public class RewriteConfiguration implements Configuration {
  private List sets = new ArrayList();
  private boolean debugging;

  public List getSets() {
    return sets;
  }

  public void setSets(List sets) {
    this.sets = sets;
  }

  public boolean isDebugging() {
    return debugging;
  }

  public void setDebugging(boolean debugging) {
    this.debugging = debugging;
  }
}
