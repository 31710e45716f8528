package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the geolocation engine and its settings service, on 127.0.0.1.
 *
 * <p>{@code POST /config} (the SDK's {@code conf_req}) answers each requested setting id that this
 * deployment has a value for, as {@code <conf_resp><settings><setting id="..">value</setting>}.
 * The settings are the ones given to the constructor; {@code engine_url} points at this server's
 * {@code /engine} unless given. {@code POST /engine} (the geolocation request) is kept, readable
 * with {@link #received(String)}, and refused: the engine checks the request's licence, and this
 * stand-in refuses every licence with error code 6, the SDK's {@code LICENSE_EXPIRED}.
 *
 * <p>The services that check no licence do their work: {@code GET /ip} answers the caller's
 * address and keeps each lookup; {@code POST /cells} (the external cell lookup, JSON) answers the
 * mean position of the known cells among the request's {@code cellTowers} (see {@link #addCell}), or
 * error 404 when it knows none; {@code POST /log} keeps the SDK's diagnostic reports.
 */
public class GeoEngineStub {

    private static final int LICENSE_REFUSED = 6;
    private final Map<String, String> settings;
    private final Map<String, List<String>> received = new LinkedHashMap<>();
    private final Map<String, double[]> cells = new LinkedHashMap<>();
    private HttpServer server;

    public GeoEngineStub(Map<String, String> settings) {
        this.settings = new LinkedHashMap<>(settings);
        received.put("config", new ArrayList<>());
        received.put("engine", new ArrayList<>());
        received.put("cells", new ArrayList<>());
        received.put("log", new ArrayList<>());
        received.put("ip", new ArrayList<>());
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        settings.putIfAbsent("engine_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/engine");
        server.createContext("/config", this::handleConfig);
        server.createContext("/engine", this::handleEngine);
        server.createContext("/cells", this::handleCells);
        server.createContext("/log", exchange -> {
            keep("log", AbbiBackendStub.readBody(exchange));
            reply(exchange, 200, "{\"status\":\"ok\"}");
        });
        server.createContext("/ip", exchange -> {
            keep("ip", AbbiBackendStub.readBody(exchange));
            reply(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress());
        });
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
     * A cell tower the cell lookup knows, with its position and accuracy radius in metres.
     */
    public synchronized void addCell(int mcc, int mnc, int lac, int cid, double lat, double lng, double accuracy) {
        cells.put(mcc + "-" + mnc + "-" + lac + "-" + cid, new double[] {lat, lng, accuracy});
    }

    /**
     * The bodies posted so far to "config", "engine", "cells", "log" or "ip" (an empty one per lookup),
     * oldest first.
     */
    public List<String> received(String kind) {
        List<String> list = received.get(kind);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void keep(String kind, String body) {
        List<String> list = received.get(kind);
        synchronized (list) {
            list.add(body);
        }
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        String body = AbbiBackendStub.readBody(exchange);
        keep("config", body);
        StringBuilder answer = new StringBuilder("<conf_resp><settings>");
        try {
            NodeList requested = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("setting");
            for (int i = 0; i < requested.getLength(); i++) {
                String id = ((Element) requested.item(i)).getAttribute("id");
                if (settings.containsKey(id)) {
                    answer.append("<setting id=\"").append(escape(id)).append("\">")
                            .append(escape(settings.get(id))).append("</setting>");
                }
            }
        } catch (Exception e) {
            reply(exchange, 400, "<conf_resp><error>" + escape(String.valueOf(e.getMessage())) + "</error></conf_resp>");
            return;
        }
        reply(exchange, 200, answer.append("</settings></conf_resp>").toString());
    }

    private void handleEngine(HttpExchange exchange) throws IOException {
        keep("engine", AbbiBackendStub.readBody(exchange));
        reply(exchange, 200, "<response><error_code>" + LICENSE_REFUSED
                + "</error_code><error_message>The license is expired.</error_message></response>");
    }

    private synchronized void handleCells(HttpExchange exchange) throws IOException {
        String body = AbbiBackendStub.readBody(exchange);
        keep("cells", body);
        double lat = 0, lng = 0, accuracy = 0;
        int found = 0;
        Matcher tower = Pattern.compile("\\{[^{}]*\"cellId\"[^{}]*\\}").matcher(body);
        while (tower.find()) {
            String t = tower.group();
            double[] cell = cells.get(number(t, "mobileCountryCode") + "-" + number(t, "mobileNetworkCode") + "-"
                    + number(t, "locationAreaCode") + "-" + number(t, "cellId"));
            if (cell != null) {
                lat += cell[0];
                lng += cell[1];
                accuracy = Math.max(accuracy, cell[2]);
                found++;
            }
        }
        reply(exchange, 200, found == 0 ? "{\"error\":{\"code\":404,\"message\":\"No known cell\"}}"
                : "{\"location\":{\"lat\":" + lat / found + ",\"lng\":" + lng / found + "},\"accuracy\":" + accuracy + "}");
    }

    private static String number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : "?";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        AbbiBackendStub.reply(exchange, code, text, "text/xml;charset=UTF-8");
    }

    /**
     * Usage: GeoEngineStub [PORT [ID=VALUE ...]]; the port defaults to 18901.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        GeoEngineStub stub = new GeoEngineStub(settings);
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 18901);
        System.out.println("GeoEngineStub on 127.0.0.1:" + stub.getPort());
    }
}
