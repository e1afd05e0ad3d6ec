/*
 * Stand-in for the SDK's backend, for runs and tests; not the real service. It answers the wire
 * protocol of io.belriza.NetworkRequest from what it is sent, keeps its users in memory and prints
 * one line per request. Run: java stubs/backend/BackendStub.java 8080
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    /** One request as it came: path with query, bearer token, user headers and body. */
    public static final class Request {
        public final String path;
        public final String token;
        public final String advertiserId;
        public final String uuid;
        public final String body;

        Request(String path, String token, String advertiserId, String uuid, String body) {
            this.path = path;
            this.token = token;
            this.advertiserId = advertiserId;
            this.uuid = uuid;
            this.body = body;
        }
    }

    private static final class User {
        String uuid;
        String advertiserId;
        String trackingId;
        String appId;
        String attribution;
        String recruiter;
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();

    /** Listens on localhost; port 0 takes a free one. Requests are handled one at a time. */
    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on http://localhost:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests so far whose path (with query) starts with the prefix. */
    public List<Request> requests(String prefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Request request = new Request(exchange.getRequestURI().toString(),
                authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "",
                exchange.getRequestHeaders().getFirst("X-Advertiser-Id"),
                exchange.getRequestHeaders().getFirst("X-User-Uuid"),
                read(exchange.getRequestBody()));
        System.out.println(exchange.getRequestMethod() + " " + request.path + " advertiserId=" + request.advertiserId
                + " uuid=" + request.uuid + " " + request.body);
        int status = 200;
        String answer = "{}";
        if (request.token.isEmpty()) {
            status = 401;
            answer = "{\"error\":\"missing bearer token\"}";
        } else {
            requests.add(request);
            if (exchange.getRequestURI().getPath().equals("/attribution")) {
                answer = attribute(request, exchange.getRequestHeaders().getFirst("X-App-Id"));
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user is found by advertising id, else tracking id, else made from the referrer. */
    private String attribute(Request request, String appId) throws IOException {
        String trackingId = field(request.body, "trackingId");
        User user = null;
        for (User known : users) {
            if (request.advertiserId != null && request.advertiserId.equals(known.advertiserId)) {
                user = known;
                break;
            }
            if (user == null && trackingId != null && trackingId.equals(known.trackingId)) {
                user = known;
            }
        }
        if (user == null) {
            user = newUser(request.advertiserId, trackingId, appId, query(field(request.body, "installReferrer")));
        }
        return "{\"user\":{\"uuid\":" + quote(user.uuid) + "},\"attribution\":" + user.attribution
                + ",\"recruiter\":" + user.recruiter + "}";
    }

    private User newUser(String advertiserId, String trackingId, String appId, Map<String, String> referrer) {
        User user = new User();
        user.uuid = UUID.randomUUID().toString();
        user.advertiserId = advertiserId;
        user.trackingId = trackingId;
        user.appId = appId;
        String campaign = referrer.getOrDefault("utm_campaign", "organic");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        user.attribution = "{\"id\":" + id(campaign) + ",\"name\":" + quote(campaign)
                + ",\"type\":" + quote(referrer.containsKey("utm_campaign") ? "campaign" : "organic")
                + ",\"channel\":" + named(referrer.getOrDefault("utm_source", "organic"))
                + ",\"network\":" + named(referrer.getOrDefault("utm_medium", "organic"))
                + ",\"subId\":" + quote(referrer.get("sub_id"))
                + ",\"subAppId\":" + quote(referrer.get("sub_app_id"))
                + ",\"adSetId\":" + quote(referrer.get("ad_set_id"))
                + ",\"attributedAt\":" + quote(format.format(new Date())) + "}";
        user.recruiter = "null";
        for (User recruiter : users) {
            if (recruiter.uuid.equals(referrer.get("recruiter"))) {
                user.recruiter = "{\"advertiserId\":" + quote(recruiter.advertiserId) + ",\"clientId\":" + quote(recruiter.appId) + "}";
            }
        }
        users.add(user);
        return user;
    }

    /** Ids stay the same per name. */
    private int id(String name) {
        return ids.computeIfAbsent(name, key -> ids.size() + 1);
    }

    private String named(String name) {
        return "{\"id\":" + id(name) + ",\"name\":" + quote(name) + "}";
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    values.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                }
            }
        }
        return values;
    }

    /** A string field of a JSON object, null when absent or not a string. */
    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) {
            return null;
        }
        String text = matcher.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, count);
        }
        return body.toString("UTF-8");
    }
}
