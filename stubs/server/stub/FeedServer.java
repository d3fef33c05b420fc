package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the feed sites the app reads: serves the files of stubs/data/feeds on loopback
 * port 18181 under /feeds/ (RSS, Atom, RDF, a media feed and an HTML page). The media feed's
 * enclosures (.mp3, .mp4) are 4 KB of bytes made here; while holdMedia is set, they stop halfway,
 * as over a slow network, until it is cleared.
 */
public class FeedServer {
    public static final int PORT = 18181;
    private static final Map<String, String> TYPES = Map.of("xml", "application/xml", "html", "text/html",
            "mp3", "audio/mpeg", "mp4", "video/mp4");
    private static HttpServer server;
    public static volatile boolean holdMedia;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/feeds/", exchange -> {
            String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
            Path file = Paths.get("stubs/data/feeds", name);
            String ext = name.substring(name.lastIndexOf('.') + 1);
            boolean media = ext.equals("mp3") || ext.equals("mp4");
            byte[] body = null;
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else if (media) {
                body = new byte[4096];
                for (int i = 0; i < body.length; i++) {
                    body[i] = (byte) (i * 31 + name.length());
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    while (media && holdMedia) {
                        Thread.sleep(20);
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
}
