package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of Map Remote: its mappings (MapTool$MapConfiguration$MapMapping); the first that
 * matches a request applies.
 */
public class MapTool$MapConfiguration implements Configuration {
   private List mappings = new ArrayList();

   public List getMappings() {
      return this.mappings;
   }

   public void setMappings(List mappings) {
      this.mappings = mappings;
   }
}
