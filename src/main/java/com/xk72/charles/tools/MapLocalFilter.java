/*
 * Redirects proxied requests to a local file server when a Map Local mapping matches. update keeps
 * the enabled, complete mappings; requestLineReady asks findLocalFile for a file and, if one is
 * found, points the event at a loopback server serving it. A directory destination resolves the
 * request path beneath it, rejecting paths that escape the directory and, for case-sensitive
 * mappings, names whose case differs from the file on disk.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.PathUtils;
import com.xk72.charles.model.EventAttributes;
import com.xk72.net.Location;
import com.xk72.net.LocationUtils;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MapLocalFilter extends ProxyAdapter implements CharlesToolFilter {
   /**
    * Replaced as a whole list by update rather than changed in place, so a lookup iterates either
    * the old list or the new one.
    */
   private List enabledMappings;

   public final void update(Configuration configuration) {
      List mappings = new ArrayList();
      MapLocalTool$MapLocalConfiguration mapLocalConfiguration = (MapLocalTool$MapLocalConfiguration)configuration;

      for(Iterator iterator = mapLocalConfiguration.getMappings().iterator(); iterator.hasNext();) {
         MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping = (MapLocalTool$MapLocalConfiguration$MapLocalMapping)iterator.next();
         // Mappings that are disabled, have no source, or have a null or empty destination are
         // dropped here, so later code never checks for them.
         if(mapping.isEnabled() && mapping.getSourceLocation() != null && mapping.getDest() != null && mapping.getDest().length() > 0) {
            mappings.add(mapping);
         }
      }

      this.enabledMappings = mappings;
   }

   private File findLocalFile(ProxyEvent event) throws IOException {
      Collection matches = LocationUtils.findMatches(event.toLocation(), this.enabledMappings);
      StringBuffer log = null;
      Iterator iterator = matches.iterator();

      while(iterator.hasNext()) {
         MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping = (MapLocalTool$MapLocalConfiguration$MapLocalMapping)iterator.next();
         Location sourceLocation = mapping.getSourceLocation();
         String dest = mapping.getDest();
         boolean caseSensitive = mapping.isCaseSensitive();
         // A destination that is a plain file is served for every matching request; a directory is
         // combined with the request path.
         File destFile = new File(dest);
         if(destFile.exists()) {
            if(destFile.isDirectory()) {
               String relativePath = LocationUtils.relativePath(sourceLocation, true, event.getPath());
               // A null relative path yields "/", the directory itself, which then fails the
               // isFile check and is logged.
               String filePath = "/" + (relativePath != null?PathUtils.toLocalPath(relativePath):"");
               File requestedFile = new File(destFile, filePath);
               if(isWithinDirectory(destFile, requestedFile) && requestedFile.exists() && requestedFile.isFile()) {
                  // A case mismatch logs and moves on to the next matching mapping instead of
                  // returning null.
                  if(caseSensitive && !isCaseSensitiveMatch(destFile, requestedFile)) {
                     if(log == null) {
                        log = new StringBuffer();
                     }

                     log.append("Map Local: " + sourceLocation + ": requested file doesn't exist case-sensitive so not serving: " + requestedFile + "\n");
                  } else {
                     return requestedFile;
                  }
               } else {
                  if(log == null) {
                     log = new StringBuffer();
                  }

                  log.append("Map Local: " + sourceLocation + ": requested file doesn't exist so not serving: " + requestedFile + "\n");
               }
            } else {
               return destFile;
            }
         } else {
            if(log == null) {
               log = new StringBuffer();
            }

            log.append("Map Local: " + sourceLocation + ": destination doesn't exist: " + dest + "\n");
         }
      }

      if(log != null) {
         // The log is printed only when no mapping produced a file, since every successful match
         // returns earlier.
         System.out.println(log.toString().trim());
      }

      return null;
   }

   public final void requestLineReady(ProxyEvent event) throws ProxyException {
      try {
         File localFile = this.findLocalFile(event);
         if(localFile == null) {
            return;
         }

         LocalFileServer server;
         // The server type follows the request scheme so an https request is answered over TLS.
         if(event.getProtocol().equals("https")) {
            server = new SecureLocalFileServer(localFile);
         } else {
            server = new LocalFileServer(localFile);
         }

         // getByName(null) gives the loopback address, so the request is sent to the local
         // server's port instead of the original host.
         event.setRemoteAddress(InetAddress.getByName(null));
         event.setRemotePort(server.getPort());
         event.addToListAttribute(EventAttributes.NOTES, "Mapped to local file: " + localFile);
      } catch (IOException e) {
         throw new ProxyException(e);
      }

   }

   // Checks that target, once "." and ".." elements are resolved, lies within root
   private static boolean isWithinDirectory(File root, File target) {
      Path rootPath = root.toPath().toAbsolutePath().normalize();
      Path targetPath = target.toPath().toAbsolutePath().normalize();
      // Path.startsWith compares whole elements: with root /srv/www, /srv/www/../etc normalizes to
      // /srv/etc and fails, and /srv/www2/x also fails.
      return targetPath.startsWith(rootPath);
   }

   // Checks that every path element from target up to root matches its canonical name exactly
   private static boolean isCaseSensitiveMatch(File root, File target) throws IOException {
      // Walks from the file up to root, comparing each name with its canonical form; on a
      // case-insensitive filesystem a request for Index.html when the file is index.html fails
      // here.
      for(File current = target; current != null && !current.equals(root); current = current.getParentFile()) {
         File canonical = current.getCanonicalFile();
         if(!current.getName().equals(canonical.getName())) {
            return false;
         }
      }

      return true;
   }

   public final int getOrder() {
      return 72;
   }
}
