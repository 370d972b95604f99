package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.CharlesToolFilter;

/**
 * Rewrite: changes requests and responses by the rules of its sets.
 */
public final class RewriteTool {
  private RewriteTool() {
  }

  public static CharlesToolFilter createFilter(RewriteConfiguration configuration) {
    RewriteFilter filter = new RewriteFilter();
    filter.update(configuration);
    return filter;
  }
}
