// Stand-in for the santral server, which can't be had here: not the real server. It answers the
// app's requests on 127.0.0.1, for runs and tests on this machine.
// Start: java stubs/SantralServer.java [port]   (default 8080)
// Ring a call for extension E: POST /api/santral/gelen-cagri?ext=E&from=F; end it: DELETE with ?ext=E
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SantralServer {
    public final AtomicInteger healthChecks = new AtomicInteger();
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    public final Map<String, String> calls = new ConcurrentHashMap<>();
    private final HttpServer http;

    public SantralServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/santral/saglik", ex -> {
            healthChecks.incrementAndGet();
            reply(ex, "text/plain", "OK");
        });
        http.createContext("/api/santral/mobil-cihaz-kayit", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            registrations.add(body);
            System.out.println("mobil-cihaz-kayit " + body);
            reply(ex, "application/json", "{\"ok\":true}");
        });
        http.createContext("/telefon", ex -> reply(ex, "text/html; charset=utf-8",
                "<!doctype html><title>Santral</title><p>Santral</p>"));
        http.createContext("/api/santral/gelen-cagri", ex -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            String ext = query.getOrDefault("ext", "");
            if (ex.getRequestMethod().equals("POST")) calls.put(ext, query.getOrDefault("from", ""));
            if (ex.getRequestMethod().equals("DELETE")) calls.remove(ext);
            String from = calls.get(ext);
            String quoted = from == null ? "" : from.replace("\\", "\\\\").replace("\"", "\\\"");
            reply(ex, "application/json", "{\"ringing\":" + (from != null) + ",\"from\":\"" + quoted + "\"}");
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new SantralServer(port);
        System.out.println("santral stand-in on http://127.0.0.1:" + port);
    }
}
