package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.model.EventAttributes;
import com.xk72.net.Location;
import com.xk72.net.LocationUtils;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Sends requests that match a Map Remote mapping to the mapping's destination.
 */
public final class MapFilter extends ProxyAdapter implements CharlesToolFilter {
   private List enabledMappings;

   /**
    * Only enabled mappings with a source and a destination are kept.
    */
   public final void update(Configuration configuration) {
      List mappings = new ArrayList();

      for(Iterator iterator = ((MapTool$MapConfiguration)configuration).getMappings().iterator(); iterator.hasNext();) {
         MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping)iterator.next();
         if(mapping.isEnabled() && mapping.getSourceLocation() != null && mapping.getDestLocation() != null) {
            mappings.add(mapping);
         }
      }

      this.enabledMappings = mappings;
   }

   /**
    * The first matching mapping gives the protocol, host, port, path and query that its destination
    * names; the parts it leaves out stay. The Host field follows the new host and port.
    */
   public final void requestLineReady(ProxyEvent event) {
      Collection matches = LocationUtils.findMatches(event.toLocation(), this.enabledMappings);
      if(matches.isEmpty()) {
         return;
      }

      Location dest = ((MapTool$MapConfiguration$MapMapping)matches.iterator().next()).getDestLocation();
      String original = event.toString();
      if(dest.getProtocol() != null) {
         event.setProtocol(dest.getProtocol().toLowerCase());
      }

      if(dest.getHost() != null) {
         event.setHost(dest.getHost());
      }

      if(dest.getPort() != -1) {
         event.setPort(dest.getPort());
      }

      if(dest.getPath() != null) {
         event.setPath(dest.getPath());
      }

      if(dest.getQuery() != null) {
         event.setQuery(dest.getQuery());
      }

      HTTPMessage header = event.getRequestHeader();
      if(header != null) {
         String host = event.getHost() + (event.getPort() != -1?":" + event.getPort():"");
         for(int i = 0; i < header.getFieldCount(); i++) {
            if(header.getFieldName(i).equalsIgnoreCase("Host")) {
               header.setField(i, "Host", host);
            }
         }
      }

      event.addToListAttribute(EventAttributes.NOTES, "Mapped to remote: " + original + " => " + event);
   }

   public final int getOrder() {
      return 70;
   }
}
