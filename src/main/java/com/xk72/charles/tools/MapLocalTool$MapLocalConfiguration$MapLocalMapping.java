/*
 * Holds one Map Local rule: a source location to match, a local file or directory path as
 * destination, and enabled and case-sensitive flags. The source can be set as a Location or parsed
 * from a string.
 */
package com.xk72.charles.tools;

import com.xk72.charles.lib.Enableable;
import com.xk72.net.Locatable;
import com.xk72.net.Location;

import java.io.Serializable;

public class MapLocalTool$MapLocalConfiguration$MapLocalMapping implements Enableable, Locatable, Serializable, Cloneable {
   private Location sourceLocation;
   private String dest;
   /**
    * New mappings start enabled and case-sensitive unless the three-argument constructor overrides
    * case sensitivity.
    */
   private boolean enabled = true;
   private boolean caseSensitive = true;

   public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
   }

   public MapLocalTool$MapLocalConfiguration$MapLocalMapping(Location sourceLocation, String dest, boolean caseSensitive) {
      this.sourceLocation = sourceLocation;
      this.dest = dest;
      this.caseSensitive = caseSensitive;
   }

   /**
    * A field-by-field copy, so the clone shares the same Location instance; the null branch cannot
    * run because the class implements Cloneable.
    */
   public MapLocalTool$MapLocalConfiguration$MapLocalMapping clone() {
      try {
         return (MapLocalTool$MapLocalConfiguration$MapLocalMapping)super.clone();
      } catch (CloneNotSupportedException e) {
         return null;
      }
   }

   public String getDest() {
      return this.dest;
   }

   public void setDest(String dest) {
      this.dest = dest;
   }

   public Location getSourceLocation() {
      return this.sourceLocation;
   }

   public void setSourceLocation(Location sourceLocation) {
      this.sourceLocation = sourceLocation;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean b) {
      this.enabled = b;
   }

   /**
    * Returns the source, which is what location matching compares requests against.
    */
   @Override
   public Location getLocation() {
      return this.sourceLocation;
   }

   /**
    * Always null; setSource is one-way and the source is read back through getSourceLocation.
    */
   public String getSource() {
      return null;
   }

   public void setSource(String source) {
      // A null string leaves the current source unchanged instead of clearing it.
      if(source != null) {
         this.sourceLocation = new Location(source);
      }

   }

   public boolean isCaseSensitive() {
      return this.caseSensitive;
   }

   public void setCaseSensitive(boolean caseSensitive) {
      this.caseSensitive = caseSensitive;
   }
}
