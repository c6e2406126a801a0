package com.dh.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK maker's servers, which can't be had here: a small HTTP server on
 * 127.0.0.1 that the example and the tests start. The SDK reaches it through the url configs
 * given with setConfigUrl, e.g. {"ulog_addr": url()}.
 * <ul>
 *   <li>POST /ulog/event: the log service behind ULogClient; keeps each event it is sent.</li>
 *   <li>GET /udownload/NAME: the game's download server; serves the file put under NAME.</li>
 * </ul>
 */
public class StubServer {
    private final HttpServer server;
    private final List<String> logEvents = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ulog/event", exchange -> {
            logEvents.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "{\"code\":0}");
        });
        // --- download (issue 10) ---
        // A file goes out in two halves 1.5 seconds apart, so that a download's progress shows; an
        // unknown name gets 404.
        server.createContext("/udownload/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring("/udownload/".length()));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file, 0, file.length / 2);
                out.flush();
                Thread.sleep(1500);
                out.write(file, file.length / 2, file.length - file.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // --- end download ---
        server.start();
    }

    /** The server's address, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies of the log events received so far, oldest first. */
    public List<String> logEvents() {
        return logEvents;
    }

    /** Serves bytes at url() + "udownload/" + name. */
    public void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
