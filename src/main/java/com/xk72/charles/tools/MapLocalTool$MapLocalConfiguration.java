package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of Map Local: its mappings (MapLocalTool$MapLocalConfiguration$MapLocalMapping), tried
 * in order.
 */
public class MapLocalTool$MapLocalConfiguration implements Configuration {
   private List mappings = new ArrayList();

   public List getMappings() {
      return this.mappings;
   }

   public void setMappings(List mappings) {
      this.mappings = mappings;
   }
}
