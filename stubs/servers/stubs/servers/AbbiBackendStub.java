/*
 * Runs a local HTTP server on a cached thread pool whose two handlers share four body lists, each
 * guarded by locking the list itself, so received copies a list under that lock rather than
 * handing it out. start must run before getPort, which reads the live server, and stop returns the
 * stub to its unstarted state while keeping the lists, so start can run again. Config paths are
 * normalized and must stay inside the normalized data folder, so a path climbing out with .. gives
 * 404.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's backend on 127.0.0.1.
 *
 * <p>Config addresses ({@code /config/...}) are answered from files in the data folder:
 * {@code /config/apps} from {@code apps.json}, {@code /config/promotions} from
 * {@code promotions.json}, and any deeper path {@code /config/a/b} from {@code a/b.json}. A missing
 * file gives 404. Event addresses ({@code /api/events}, {@code /api/users}, {@code /api/logs}) keep
 * every body posted to them, readable with {@link #received(String)} or over HTTP with a GET on the
 * same address (a JSON array of the bodies); so do {@code /config/captures/...} (the SDK's capture
 * mode), under the kind "captures".
 */
public class AbbiBackendStub {

    private final Path dataDir;
    private final List<String> events = new ArrayList<>();
    private final List<String> users = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> captures = new ArrayList<>();
    private HttpServer server;

    public AbbiBackendStub(Path dataDir) {
        this.dataDir = dataDir;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config/", this::handleConfig);
        server.createContext("/api/", this::handleApi);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The bodies posted so far to "events", "users", "logs" or "captures", oldest first.
     */
    public List<String> received(String kind) {
        List<String> list = listFor(kind);
        if (list == null) {
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private List<String> listFor(String kind) {
        switch (kind) {
            case "events":
                return events;
            case "users":
                return users;
            case "logs":
                return logs;
            case "captures":
                return captures;
            default:
                return null;
        }
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        String rest = exchange.getRequestURI().getPath().substring("/config/".length());
        if (rest.startsWith("captures/")) {
            synchronized (captures) {
                captures.add(body);
            }
            reply(exchange, 200, "{\"status\":\"ok\"}");
            return;
        }
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        Path file = dataDir.resolve(rest + ".json").normalize();
        if (rest.isEmpty() || !file.startsWith(dataDir.normalize()) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        reply(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        String kind = exchange.getRequestURI().getPath().substring("/api/".length());
        List<String> list = listFor(kind);
        if (list == null) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            StringBuilder sb = new StringBuilder("[");
            for (String item : received(kind)) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(item.isEmpty() ? "null" : item);
            }
            reply(exchange, 200, sb.append(']').toString());
            return;
        }
        synchronized (list) {
            list.add(body);
        }
        reply(exchange, 200, "{\"status\":\"ok\"}");
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, text, "application/json");
    }

    static void reply(HttpExchange exchange, int code, String text, String contentType) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Usage: AbbiBackendStub DATA_DIR [PORT]; the port defaults to 18902.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: AbbiBackendStub DATA_DIR [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18902;
        AbbiBackendStub stub = new AbbiBackendStub(Paths.get(args[0]).toAbsolutePath());
        stub.start(port);
        System.out.println("AbbiBackendStub serving " + args[0] + " on 127.0.0.1:" + stub.getPort());
    }
}
