package com.xk72.charles.tools;

/**
 * Map Remote: sends requests that match a mapping to the mapping's destination.
 */
public final class MapTool {
   private MapTool() {
   }

   public static CharlesToolFilter createFilter(MapTool$MapConfiguration configuration) {
      MapFilter filter = new MapFilter();
      filter.update(configuration);
      return filter;
   }
}
