/*
 * Serves tweets from a JSON file that reset loads and start loads once before binding; each
 * request snapshots data and failing, filters tweets by a per-path predicate, sorts them by id
 * descending and caps them at count.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in server on loopback port 18183: answers the Twitter API calls of the Twitter Kit stand-in from stubs/data.
 * GET /1.1/statuses/user_timeline.json?screen_name, /1.1/search/tweets.json?q, /1.1/collections/entries.json?id and
 * /1.1/lists/statuses.json?slug&owner_screen_name answer a JSON array of the matching tweets, newest first, at most
 * count (20 if not given). An unknown collection or list answers 404.
 */
public class TwitterServer {
    public static final int PORT = 18183;
    /** stubs/data/tweets.json: tweets, collections (id: tweet ids) and lists (owner/slug: member screen names). */
    public static volatile JsonObject data;
    /** While set, every request is answered 503. */
    public static volatile boolean failing;
    private static HttpServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/1.1/", TwitterServer::handle);
        server.start();
    }

    /** Reads the data file again and stops failing requests. */
    public static void reset() {
        try {
            data = JsonParser.parseString(Files.readString(Paths.get("stubs/data/tweets.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        failing = false;
    }

    /**
     * Unlike the real Twitter API, which answers 401 to requests without OAuth authorization, this
     * handler ignores all headers and serves any request.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject data = TwitterServer.data;
        boolean fail = failing;
        Predicate<JsonObject> match = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/1.1/statuses/user_timeline.json":
                match = t -> screenName(t).equalsIgnoreCase(query.get("screen_name"));
                break;
            // The real search endpoint wraps its tweets in an object under statuses, but here it
            // answers a bare array like the other paths.
            case "/1.1/search/tweets.json":
                String q = String.valueOf(query.get("q")).toLowerCase();
                match = t -> t.get("text").getAsString().toLowerCase().contains(q);
                break;
            case "/1.1/collections/entries.json":
                JsonArray ids = data.getAsJsonObject("collections").getAsJsonArray(query.get("id"));
                match = ids == null ? null : t -> ids.contains(t.get("id"));
                break;
            case "/1.1/lists/statuses.json":
                JsonArray members = data.getAsJsonObject("lists").getAsJsonArray(query.get("owner_screen_name") + "/" + query.get("slug"));
                match = members == null ? null : t -> members.contains(t.getAsJsonObject("user").get("screen_name"));
                break;
        }
        JsonArray answer = new JsonArray();
        if (match != null && !fail) {
            List<JsonObject> tweets = new ArrayList<>();
            for (JsonElement tweet : data.getAsJsonArray("tweets")) {
                if (match.test(tweet.getAsJsonObject())) {
                    tweets.add(tweet.getAsJsonObject());
                }
            }
            tweets.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
            tweets.stream().limit(Integer.parseInt(query.getOrDefault("count", "20"))).forEach(answer::add);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(fail ? 503 : match == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String screenName(JsonObject tweet) {
        return tweet.getAsJsonObject("user").get("screen_name").getAsString();
    }
}
