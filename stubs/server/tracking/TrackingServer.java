// Stand-in for the tracking server (HTTP API + websocket): a small working server on 127.0.0.1 through okhttp's
// MockWebServer, started with a JSON seed of users, devices and positions; see README.md.
package tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TrackingServer extends Dispatcher {
    private final ObjectMapper mapper = new ObjectMapper();
    private MockWebServer server = new MockWebServer();
    private final Map<String, JsonNode> sessions = new LinkedHashMap<>();
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    public final ArrayNode users, devices, positions;

    public TrackingServer(String seed) throws IOException {
        JsonNode root = mapper.readTree(seed);
        users = (ArrayNode) root.get("users");
        devices = (ArrayNode) root.get("devices");
        positions = (ArrayNode) root.get("positions");
        server.setDispatcher(this);
        ServerSocket probe = new ServerSocket(0); // a port of our own, so that restart() can take it again
        probe.close();
        server.start(InetAddress.getByName("127.0.0.1"), probe.getLocalPort());
    }

    /** The server's address without a trailing slash, as the login screen takes it. */
    public String url() {
        return server.url("/").toString().replaceAll("/$", "");
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Drops every connection, then serves again at the same address; the sessions stay. */
    public void restart() throws IOException {
        int port = server.getPort();
        server.shutdown();
        server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = request.getMethod() + " " + url.encodedPath();
        // Tracker reports are taken on the API's own address here; the tracking server takes them
        // on a separate port.
        if (route.equals("GET /")) {
            return report(url);
        }
        if (route.equals("POST /api/session")) {
            HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
            JsonNode user = find(form.queryParameter("email"), form.queryParameter("password"));
            if (user == null) {
                return new MockResponse().setResponseCode(401);
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            return json(withoutPassword(user)).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
        JsonNode user = authenticate(request);
        if (user == null) {
            return new MockResponse().setResponseCode(401);
        }
        if (route.equals("DELETE /api/session")) {
            sessions.remove(sessionId(request));
            return new MockResponse().setResponseCode(204);
        }
        // Any signed-in user gets every seeded device here, with no check of which devices that
        // user may see, which the tracking server does check.
        if (route.equals("GET /api/devices")) {
            ArrayNode result = mapper.createArrayNode();
            for (JsonNode device : devices) {
                if (url.queryParameter("id") == null || url.queryParameterValues("id").contains(device.get("id").asText())) {
                    result.add(device);
                }
            }
            return json(result);
        }
        // Only the caller's own record matches, and the body is merged over its stored fields; the
        // tracking server also lets administrators change other users.
        if (route.equals("PUT /api/users/" + user.get("id").asText())) {
            try {
                ObjectNode changed = (ObjectNode) mapper.readTree(request.getBody().readUtf8());
                changed.remove("id");
                if (!changed.hasNonNull("password")) {
                    changed.remove("password");
                }
                ((ObjectNode) user).setAll(changed);
                return json(withoutPassword(user));
            } catch (IOException e) {
                return new MockResponse().setResponseCode(400);
            }
        }
        if (route.equals("GET /api/reports/route")) {
            Instant from = Instant.parse(url.queryParameter("from"));
            Instant to = Instant.parse(url.queryParameter("to"));
            ArrayNode result = mapper.createArrayNode();
            for (JsonNode position : positions) {
                Instant time = Instant.parse(position.get("fixTime").asText());
                if (position.get("deviceId").asText().equals(url.queryParameter("deviceId")) && !time.isBefore(from) && !time.isAfter(to)) {
                    result.add(position);
                }
            }
            return json(result);
        }
        if (route.equals("GET /api/socket")) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    synchronized (TrackingServer.this) {
                        sockets.add(socket);
                        socket.send("{\"devices\":" + devices + "}");
                        Map<String, JsonNode> latest = new LinkedHashMap<>();
                        for (JsonNode position : positions) {
                            latest.put(position.get("deviceId").asText(), position);
                        }
                        socket.send("{\"positions\":" + mapper.valueToTree(latest.values()) + "}");
                    }
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    sockets.remove(socket);
                    socket.close(1000, null);
                }

                @Override
                public void onFailure(WebSocket socket, Throwable t, Response response) {
                    sockets.remove(socket);
                }
            });
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A tracker's report: stores the position, sets the device online and pushes both to the open sockets. */
    private MockResponse report(HttpUrl url) {
        for (JsonNode node : devices) {
            ObjectNode device = (ObjectNode) node;
            if (device.get("uniqueId").asText().equals(url.queryParameter("id"))) {
                String timestamp = url.queryParameter("timestamp");
                // Only id, lat, lon, speed, bearing and timestamp are read; the tracking server
                // also keeps further report parameters such as altitude.
                ObjectNode position = positions.addObject();
                position.put("id", positions.size());
                position.put("deviceId", device.get("id").asLong());
                position.put("latitude", number(url, "lat"));
                position.put("longitude", number(url, "lon"));
                position.put("speed", number(url, "speed"));
                position.put("course", number(url, "bearing"));
                position.put("fixTime", (timestamp == null ? Instant.now() : Instant.ofEpochSecond(Long.parseLong(timestamp))).toString());
                device.put("status", "online");
                device.put("lastUpdate", Instant.now().toString());
                for (WebSocket socket : sockets) {
                    socket.send("{\"devices\":[" + device + "],\"positions\":[" + position + "]}");
                }
                return new MockResponse();
            }
        }
        return new MockResponse().setResponseCode(400);
    }

    private static double number(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? 0 : Double.parseDouble(value);
    }

    private JsonNode authenticate(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return find(credentials[0], credentials.length > 1 ? credentials[1] : "");
        }
        return sessions.get(sessionId(request));
    }

    private static String sessionId(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        return cookie == null ? null : cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
    }

    private JsonNode find(String email, String password) {
        for (JsonNode user : users) {
            if (user.get("email").asText().equals(email) && user.get("password").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    private static JsonNode withoutPassword(JsonNode user) {
        ObjectNode copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private MockResponse json(JsonNode body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
