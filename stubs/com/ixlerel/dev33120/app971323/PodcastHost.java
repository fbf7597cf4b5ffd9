package com.ixlerel.dev33120.app971323;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stands in for the podcast host, a server that can't be had: a static HTTP server on loopback
 * that serves the folder stubs/podcast-host (one RSS 2.0 feed per podcast, Podcast_<id>/feed.xml,
 * and its episode audio files). The feed URLs in res/values/feeds.xml point at it.
 * <p>
 * Several copies may run on one machine (several test runs at once): when the port is taken by
 * another copy of this host, start() uses that one.
 */
public final class PodcastHost {
   public static final int PORT = 18733;
   /** Served as /host.txt; tells a copy of this host from another server on the port. */
   private static final String MARKER = "podcast host";

   private final HttpServer server;

   private PodcastHost(HttpServer server) {
      this.server = server;
   }

   public static String baseUrl() {
      return "http://127.0.0.1:" + PORT;
   }

   /**
    * Serves the given folder, or reuses a copy of this host already on the port.
    */
   public static synchronized PodcastHost start(File folder) throws IOException {
      HttpServer server;
      try {
         server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
      } catch (BindException e) {
         if (isRunning()) return new PodcastHost(null);
         throw e;
      }
      final File root = folder.getCanonicalFile();
      server.createContext("/", exchange -> serve(root, exchange));
      server.setExecutor(Executors.newCachedThreadPool(r -> {
         Thread t = new Thread(r, "podcast-host");
         t.setDaemon(true);
         return t;
      }));
      server.start();
      return new PodcastHost(server);
   }

   /** Serves stubs/podcast-host of the working directory (the repo root). */
   public static PodcastHost start() throws IOException {
      return start(new File(System.getProperty("podcast.host.dir", "stubs/podcast-host")));
   }

   /** Stops this copy; a reused copy is left to its owner. */
   public void stop() {
      if (server != null) server.stop(0);
   }

   private static boolean isRunning() {
      try {
         HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + "/host.txt").openConnection();
         conn.setConnectTimeout(2000);
         conn.setReadTimeout(2000);
         try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().equals(MARKER);
         } finally {
            conn.disconnect();
         }
      } catch (IOException e) {
         return false;
      }
   }

   private static void serve(File root, HttpExchange exchange) throws IOException {
      try {
         String path = exchange.getRequestURI().getPath();
         File file = new File(root, path).getCanonicalFile();
         boolean head = "HEAD".equals(exchange.getRequestMethod());
         if (!file.toPath().startsWith(root.toPath()) || !file.isFile()
               || !(head || "GET".equals(exchange.getRequestMethod()))) {
            exchange.sendResponseHeaders(404, -1);
            return;
         }
         String name = file.getName();
         exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml; charset=utf-8"
               : name.endsWith(".wav") ? "audio/wav" : "text/plain; charset=utf-8");
         byte[] body = Files.readAllBytes(file.toPath());
         exchange.sendResponseHeaders(200, head ? -1 : body.length);
         if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
               out.write(body);
            }
         }
      } finally {
         exchange.close();
      }
   }
}
