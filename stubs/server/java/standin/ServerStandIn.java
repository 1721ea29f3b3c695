/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine
 * that keeps its state (the user, points, books, episodes, shelves, ...) from the data file it
 * ships (resources/standin/data.json) and answers each path that the app calls with JSON computed
 * from that state, in the shape that the app's response classes read. Calls that change things
 * (spending points, editing shelves) change the state. Each area's paths are in a Routes class.
 *
 * Tests start it with startForApp(), which takes a free loopback port and points the app's
 * settings (the corenextviewer_url bundle) at it; main() runs it alone on the port that the
 * shipped settings name.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;

public final class ServerStandIn {
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final int DEFAULT_PORT = 8480;
    public static final String TOKEN_HEADER = "X-MgKing-Token";

    /** One call: its path (after the API root), parameters and the user its token names. */
    public static final class Call {
        public final String path;
        public final Map<String, List<String>> params;
        public final ObjectNode user;

        Call(String path, Map<String, List<String>> params, ObjectNode user) {
            this.path = path;
            this.params = params;
            this.user = user;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * The paths of one area; answer returns null for a path it does not serve. An area may ship
     * its own part of the state as a data file (resources/standin/NAME), whose top-level keys
     * join the state.
     */
    public interface Routes {
        Object answer(ServerStandIn server, Call call) throws Exception;

        default String dataFile() {
            return null;
        }
    }

    private static final List<Routes> ROUTES = List.of(
            new CoreRoutes(),
            new ShelfRoutes(),
            new StoryRoutes(),
            new DeviceRoutes(),
            new ContentRoutes(),
            new HomeRoutes(),
            new BuyRoutes());
    private static ServerStandIn forApp;

    public final ObjectNode state;
    private final HttpServer http;

    public ServerStandIn(int port) throws IOException {
        state = JSON.createObjectNode();
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Puts the state back to the shipped data files. */
    public synchronized void reset() throws IOException {
        state.removeAll();
        try (InputStream in = ServerStandIn.class.getResourceAsStream("/standin/data.json")) {
            state.setAll((ObjectNode) JSON.readTree(in));
        }
        for (Routes routes : ROUTES) {
            if (routes.dataFile() == null) continue;
            try (InputStream in = ServerStandIn.class.getResourceAsStream("/standin/" + routes.dataFile())) {
                state.setAll((ObjectNode) JSON.readTree(in));
            }
        }
    }

    /** The xid of the episode with this wa_id, or of its sample, as the app gets it. */
    public String xid(int waId, boolean sample) {
        return StoryRoutes.xidOf(this, waId, sample);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The one server of this JVM for the app, on a free port, with the app's URL settings
     * pointed at it: a copy of the shipped corenextviewer_url bundle with this server's address,
     * written ahead of it on the test class path.
     */
    public static synchronized ServerStandIn startForApp() throws IOException {
        if (forApp == null) {
            ServerStandIn server = new ServerStandIn(0);
            File root = new File(ClassLoader.getSystemResource("standin/data.json").getPath()).getParentFile().getParentFile();
            String settings = null;
            Enumeration<URL> shipped = ClassLoader.getSystemClassLoader().getResources("corenextviewer_url.properties");
            while (shipped.hasMoreElements()) {
                URL url = shipped.nextElement();
                if (new File(url.getPath()).getParentFile().equals(root)) continue;
                try (InputStream in = url.openStream()) {
                    settings = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                }
            }
            settings = settings.replace("http://127.0.0.1:" + DEFAULT_PORT, server.baseUrl());
            Files.writeString(new File(root, "corenextviewer_url.properties").toPath(), settings, StandardCharsets.ISO_8859_1);
            ResourceBundle.clearCache();
            forApp = server;
        }
        return forApp;
    }

    /** The user whose token this is, or null. */
    public ObjectNode userByToken(String token) {
        if (token == null) return null;
        for (JsonNode user : state.withArray("users")) {
            if (token.equals(user.path("token").asText())) return (ObjectNode) user;
        }
        return null;
    }

    public static ObjectNode answer(String resCode) {
        return JSON.createObjectNode().put("res_code", resCode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            Map<String, List<String>> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Call call = new Call(path, params, userByToken(exchange.getRequestHeaders().getFirst(TOKEN_HEADER)));
            Object answer = null;
            synchronized (state) {
                for (Routes routes : ROUTES) {
                    answer = routes.answer(this, call);
                    if (answer != null) break;
                }
            }
            if (answer == null) {
                status = 404;
                body = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = "application/octet-stream";
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = JSON.writeValueAsBytes(answer);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, List<String>> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("server stand-in on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
