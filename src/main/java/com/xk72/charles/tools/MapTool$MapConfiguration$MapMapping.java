/*
 * Holds one Map Remote rule: a source location to match, a destination location, and an enabled
 * flag. Both locations can be supplied as Location objects or parsed from strings.
 */
package com.xk72.charles.tools;

import com.xk72.charles.lib.Enableable;
import com.xk72.net.Locatable;
import com.xk72.net.Location;

import java.io.Serializable;

public class MapTool$MapConfiguration$MapMapping implements Enableable, Locatable, Serializable, Cloneable {
   private Location sourceLocation;
   private Location destLocation;
   private boolean enabled = true;

   public MapTool$MapConfiguration$MapMapping() {
   }

   public MapTool$MapConfiguration$MapMapping(Location sourceLocation, Location destLocation) {
      this.sourceLocation = sourceLocation;
      this.destLocation = destLocation;
   }

   /**
    * The source is parsed with the Location constructor and the destination with
    * Location.fromString.
    */
   public MapTool$MapConfiguration$MapMapping(String source, String dest) {
      this.sourceLocation = new Location(source);
      this.destLocation = Location.fromString(dest);
   }

   /**
    * The copy shares both Location instances with the original; the null branch cannot run because
    * the class implements Cloneable.
    */
   public MapTool$MapConfiguration$MapMapping clone() {
      try {
         return (MapTool$MapConfiguration$MapMapping)super.clone();
      } catch (CloneNotSupportedException e) {
         return null;
      }
   }

   public Location getDestLocation() {
      return this.destLocation;
   }

   public void setDestLocation(Location destLocation) {
      this.destLocation = destLocation;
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
    * Matching uses the source location, as with the Map Local mapping.
    */
   public Location getLocation() {
      return this.getSourceLocation();
   }

   /**
    * Returns null; the string setters only write, and values are read through the Location
    * getters.
    */
   public String getSource() {
      return null;
   }

   public void setSource(String source) {
      if(source != null) {
         this.sourceLocation = new Location(source);
      }

   }

   public String getDest() {
      return null;
   }

   public void setDest(String dest) {
      // A null string keeps the existing destination.
      if(dest != null) {
         this.destLocation = Location.fromString(dest);
      }

   }
}
