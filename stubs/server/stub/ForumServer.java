package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ws.commons.serialize.CharSetXMLWriter;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a forum's XML-RPC endpoint (mobiquo.php) on loopback port 18182: answers the forum
 * manager's calls from stubs/data/forum.json, which it keeps in memory (new conversations are added
 * to it). A login sets a session cookie; text goes out as byte[] (base64).
 */
public class ForumServer {
    public static final int PORT = 18182;
    /** The forum's data, as read from stubs/data/forum.json and changed since. */
    public static JsonObject data;
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            // The file is read once per process; conversations added later live only in this
            // object and are gone after a restart, unlike a real forum's stored data.
            data = JsonParser.parseString(Files.readString(Paths.get("stubs/data/forum.json"))).getAsJsonObject();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/forum/mobiquo.php", ForumServer::handle);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        TypeFactoryImpl types = new TypeFactoryImpl(new XmlRpcClient());
        StringWriter out = new StringWriter();
        CharSetXMLWriter xml = new CharSetXMLWriter();
        xml.setEncoding("UTF-8");
        xml.setWriter(out);
        try {
            XmlRpcRequestParser parser = new XmlRpcRequestParser(config, types);
            XMLReader reader = SAXParsers.newXMLReader();
            reader.setContentHandler(parser);
            reader.parse(new InputSource(exchange.getRequestBody()));
            Object answer;
            synchronized (ForumServer.class) {
                answer = answer(exchange, parser.getMethodName(), parser.getParams());
            }
            new XmlRpcWriter(config, xml, types).write(config, answer);
        } catch (Exception e) {
            try {
                new XmlRpcWriter(config, xml, types).write(config, 1, String.valueOf(e.getMessage()));
            } catch (Exception fault) {
                throw new IOException(fault);
            }
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Object answer(HttpExchange exchange, String method, List<Object> params) {
        String session = exchange.getRequestHeaders().getFirst("Cookie");
        String user = session == null ? null : sessions.get(session);
        switch (method) {
            case "get_config": {
                HashMap<String, Object> config = new HashMap<>();
                for (Map.Entry<String, JsonElement> flag : data.getAsJsonObject("config").entrySet()) {
                    config.put(flag.getKey(), flag.getValue().getAsBoolean());
                }
                return config;
            }
            case "login": {
                JsonObject found = user(text(params.get(0)));
                if (found == null || !found.get("password").getAsString().equals(text(params.get(1)))) {
                    return map("result", false, "result_text", bytes("Wrong user name or password"));
                }
                String token = "mobiquo_session=" + UUID.randomUUID();
                sessions.put(token, found.get("name").getAsString());
                exchange.getResponseHeaders().add("Set-Cookie", token + "; Path=/");
                return map("result", true);
            }
            case "logout_user":
                return map("result", session != null && sessions.remove(session) != null);
            case "get_user_info": {
                JsonObject found = user(params.isEmpty() ? user : text(params.get(0)));
                if (found == null) {
                    throw new IllegalArgumentException("No such user");
                }
                return map("user_id", found.get("id").getAsString(), "username", bytes(found.get("name").getAsString()),
                        "icon_url", found.get("icon").getAsString());
            }
            case "get_board_stat": {
                HashMap<String, Object> stats = new HashMap<>();
                if (data.has("statistics")) {
                    for (Map.Entry<String, JsonElement> count : data.getAsJsonObject("statistics").entrySet()) {
                        stats.put(count.getKey(), count.getValue().getAsInt());
                    }
                }
                return stats;
            }
            case "get_forum": {
                List<Object> boards = new ArrayList<>();
                for (JsonElement board : data.getAsJsonArray("boards")) {
                    boards.add(map("forum_id", string(board, "id"), "forum_name", bytes(string(board, "name"))));
                }
                return boards;
            }
            case "get_latest_topic": {
                List<Object> topics = new ArrayList<>();
                for (JsonElement topic : page(data.getAsJsonArray("topics"), null, params)) {
                    String board = null;
                    for (JsonElement b : data.getAsJsonArray("boards")) {
                        if (string(b, "id").equals(string(topic, "board"))) {
                            board = string(b, "name");
                        }
                    }
                    topics.add(map("topic_id", string(topic, "id"), "topic_title", bytes(string(topic, "title")),
                            "topic_author_name", bytes(string(topic, "author")), "forum_name", bytes(board),
                            "post_time", time(topic)));
                }
                return map("result", true, "total_topic_num", data.getAsJsonArray("topics").size(), "topics", topics);
            }
            case "get_conversations": {
                if (user == null) {
                    return map("result", false, "result_text", bytes("Please sign in"));
                }
                List<Object> list = new ArrayList<>();
                for (JsonElement conversation : page(data.getAsJsonArray("conversations"), user, params)) {
                    HashMap<String, Object> participants = new HashMap<>();
                    for (JsonElement name : conversation.getAsJsonObject().getAsJsonArray("participants")) {
                        JsonObject participant = user(name.getAsString());
                        participants.put(name.getAsString(), map("username", bytes(name.getAsString()),
                                "icon_url", participant.get("icon").getAsString()));
                    }
                    list.add(map("conv_id", string(conversation, "id"), "conv_subject", bytes(string(conversation, "title")),
                            "start_user", bytes(conversation.getAsJsonObject().getAsJsonArray("participants").get(0).getAsString()),
                            "last_conv_time", time(conversation), "participants", participants));
                }
                return map("result", true, "list", list);
            }
            case "new_conversation": {
                if (user == null) {
                    return map("result", false, "result_text", bytes("Please sign in"));
                }
                Object[] names = (Object[]) params.get(0);
                if (names.length == 0) {
                    return map("result", false, "result_text", bytes("Please name a recipient"));
                }
                JsonArray participants = new JsonArray();
                participants.add(user);
                for (Object name : names) {
                    if (user(text(name)) == null) {
                        return map("result", false, "result_text", bytes("No member named " + text(name)));
                    }
                    participants.add(text(name));
                }
                JsonObject conversation = new JsonObject();
                String id = String.valueOf(data.getAsJsonArray("conversations").size() + 1);
                conversation.addProperty("id", id);
                conversation.addProperty("title", text(params.get(1)));
                conversation.addProperty("body", text(params.get(2)));
                conversation.add("participants", participants);
                conversation.addProperty("time", Instant.now().toString());
                data.getAsJsonArray("conversations").add(conversation);
                return map("result", true, "conv_id", id);
            }
            // Any other method name comes back as an XML-RPC fault with code 1, though a forum's
            // mobiquo.php answers many more calls, such as reading a topic's posts.
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    /** The items (those the user takes part in, if a user is given), newest first, from the first to the last index of params. */
    private static List<JsonElement> page(JsonArray items, String user, List<Object> params) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement item : items) {
            if (user == null || item.getAsJsonObject().getAsJsonArray("participants").contains(new JsonPrimitive(user))) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparing(ForumServer::time).reversed());
        int first = (Integer) params.get(0);
        int last = (Integer) params.get(1);
        return list.subList(Math.min(first, list.size()), Math.min(last + 1, list.size()));
    }

    private static JsonObject user(String name) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (string(user, "name").equals(name)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String string(JsonElement item, String key) {
        return item.getAsJsonObject().get(key).getAsString();
    }

    private static Date time(JsonElement item) {
        return Date.from(Instant.parse(string(item, "time")));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }
}
