package com.ixlerel.dev33120.app971323;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the podcast host, a server that can't be had: a static HTTP server on loopback
 * that serves the folder stubs/podcast-host (one RSS 2.0 feed per podcast, Podcast_<id>/feed.xml,
 * and its episode audio files). The feed URLs in res/values/feeds.xml point at it.
 * <p>
 * Several copies may run on one machine (several test runs at once). Each listens on the same port
 * with SO_REUSEPORT where the system has it, so a copy that stops leaves the others serving; where
 * it hasn't, a start that finds the port taken by another copy uses that one.
 */
public final class PodcastHost {
    public static final int PORT = 18733;

    private final ServerSocketChannel channel;
    private final File root;

    private PodcastHost(ServerSocketChannel channel, File root) {
        this.channel = channel;
        this.root = root;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    /** Serves stubs/podcast-host of the working directory (the repo root). */
    public static PodcastHost start() throws IOException {
        return start(new File(System.getProperty("podcast.host.dir", "stubs/podcast-host")));
    }

    public static synchronized PodcastHost start(File folder) throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        try {
            if (channel.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) {
                channel.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            }
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        } catch (BindException e) {
            channel.close();
            if (isRunning()) return new PodcastHost(null, null);
            throw e;
        }
        final PodcastHost host = new PodcastHost(channel, folder.getCanonicalFile());
        Thread acceptor = new Thread(host::acceptLoop, "podcast-host");
        acceptor.setDaemon(true);
        acceptor.start();
        return host;
    }

    /** Stops this copy; a copy that only uses another is left alone. */
    public void stop() {
        if (channel == null) return;
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }

    private static boolean isRunning() {
        try (SocketChannel probe = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))) {
            OutputStream out = Channels.newOutputStream(probe);
            out.write("GET /host.txt HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String reply = new String(Channels.newInputStream(probe).readAllBytes(), StandardCharsets.UTF_8);
            return reply.matches("(?s)HTTP/1\\.[01] 200 .*") && reply.trim().endsWith("podcast host");
        } catch (IOException e) {
            return false;
        }
    }

    private void acceptLoop() {
        while (channel.isOpen()) {
            try {
                final SocketChannel client = channel.accept();
                Thread worker = new Thread(() -> serve(client), "podcast-host-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One GET or HEAD per connection, answered with the file under the root or 404. */
    private void serve(SocketChannel client) {
        try (SocketChannel c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(c), StandardCharsets.US_ASCII));
            String[] request = String.valueOf(in.readLine()).split(" ");
            // Request headers, Range among them, are read and dropped. Every GET therefore answers
            // 200 with the whole file, never the 206 partial reply that a range-capable HTTP
            // server gives.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // the headers carry nothing this host needs
            }
            OutputStream out = Channels.newOutputStream(c);
            boolean head = request[0].equals("HEAD");
            File file = request.length < 2 ? null : new File(root, request[1].split("\\?")[0]).getCanonicalFile();
            // Any method other than GET or HEAD gets 404 here, like a missing file or a path
            // outside the root. HTTP instead answers an unsupported method with 405 or 501.
            if (file == null || !(head || request[0].equals("GET")) || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : name.endsWith(".wav") ? "audio/wav" : "text/plain; charset=utf-8";
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!head) out.write(body);
            out.flush();
        } catch (IOException ignored) {
            // the client went away
        }
    }
}
