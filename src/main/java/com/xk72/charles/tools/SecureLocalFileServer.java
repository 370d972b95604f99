package com.xk72.charles.tools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * A LocalFileServer that speaks TLS, for https requests. Its key comes from the JVM's default SSL
 * server factory, so from the key store that -Djavax.net.ssl.keyStore and
 * -Djavax.net.ssl.keyStorePassword give.
 */
public class SecureLocalFileServer extends LocalFileServer {
   public SecureLocalFileServer(File file) throws IOException {
      super(file);
   }

   protected ServerSocket createServerSocket(InetAddress address) throws IOException {
      return SSLServerSocketFactory.getDefault().createServerSocket(0, 1, address);
   }
}
