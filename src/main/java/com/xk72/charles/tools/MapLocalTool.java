package com.xk72.charles.tools;

/**
 * Map Local: answers requests that match a mapping with a local file.
 */
public final class MapLocalTool {
   private MapLocalTool() {
   }

   public static CharlesToolFilter createFilter(MapLocalTool$MapLocalConfiguration configuration) {
      MapLocalFilter filter = new MapLocalFilter();
      filter.update(configuration);
      return filter;
   }
}
