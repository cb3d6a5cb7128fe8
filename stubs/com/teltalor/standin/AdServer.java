// Stand-in for the ad service's server: not the real one. A small HTTP server on 127.0.0.1 that
// answers from one JSON data file (stubs/ad-server.json): a position's config by its code id, and
// the stand-in network's ad (its price) by a source's code id. It prints, and keeps, every report
// and notice that it receives.
package com.teltalor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {

    /** The bodies of the reports and notices received, oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final JSONObject data;
    private final HttpServer server;

    /** Starts the server on a free port of 127.0.0.1, answering from the data file. */
    public AdServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/position", exchange -> answer(exchange, data.optJSONObject("positions").optJSONObject(codeId(exchange))));
        server.createContext("/ad", exchange -> answer(exchange, data.optJSONObject("ads").optJSONObject(codeId(exchange))));
        server.createContext("/report", this::receive);
        server.createContext("/notice", this::receive);
        server.start();
    }

    /** The base URL to give the SDK's ad server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String codeId(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null || !query.startsWith("codeId=") ? "" : URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        System.out.println("[ad server] " + exchange.getRequestURI().getPath() + " " + body);
        answer(exchange, new JSONObject());
    }

    /** Sends the object, or 404 where there is none (an unknown position, or no fill). */
    private static void answer(HttpExchange exchange, JSONObject object) throws IOException {
        byte[] body = (object == null ? "not found" : object.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(object == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
