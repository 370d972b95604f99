package com.xk72.charles.tools;

import com.xk72.charles.lib.BodyUtils;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ChunkedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves one file, once, on a free port of the loopback address: the first connection gets the
 * file as a 200 response whatever it asks for, then the server closes. A server nobody connects to
 * closes after a while.
 */
public class LocalFileServer implements Runnable {
   private static final int ACCEPT_TIMEOUT = 60000;

   private final File file;
   private final ServerSocket serverSocket;

   public LocalFileServer(File file) throws IOException {
      this.file = file;
      this.serverSocket = this.createServerSocket(InetAddress.getLoopbackAddress());
      this.serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
      Thread thread = new Thread(this, "Local file server " + this.getPort());
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * A server socket on a free port of the given address.
    */
   protected ServerSocket createServerSocket(InetAddress address) throws IOException {
      return new ServerSocket(0, 1, address);
   }

   public int getPort() {
      return this.serverSocket.getLocalPort();
   }

   public void run() {
      try {
         Socket socket = this.serverSocket.accept();
         try {
            this.serve(socket);
         } finally {
            socket.close();
         }
      } catch (IOException e) {
         System.err.println("Local file server: " + this.file + ": " + e);
      } finally {
         try {
            this.serverSocket.close();
         } catch (IOException ignored) {
         }
      }
   }

   // Reads the request with its body, so that closing does not reset the connection, and answers
   // with the file
   private void serve(Socket socket) throws IOException {
      InputStream in = new BufferedInputStream(socket.getInputStream());
      HttpFields request = new HttpFields();
      while(!request.read(in)) {
      }

      if("chunked".equalsIgnoreCase(request.getField("Transfer-Encoding"))) {
         new ChunkedInputStream(in).transferTo(OutputStream.nullOutputStream());
      } else {
         in.skipNBytes(request.getLongField("Content-Length", 0));
      }
      byte[] body = Files.readAllBytes(this.file.toPath());
      String contentType = BodyUtils.getContentType(null, this.file.getName());
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (contentType != null?contentType:"application/octet-stream") + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(body);
      out.flush();
   }
}
