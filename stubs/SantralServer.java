// Stand-in for the santral server, which can't be had here: not the real server. It answers the
// requests the app makes, on 127.0.0.1, for runs and tests on this machine.
// Start: java stubs/SantralServer.java [port]   (default 8080)
// Ring a call for extension E:  POST   /api/santral/gelen-cagri?ext=E&from=F
// End it:                       DELETE /api/santral/gelen-cagri?ext=E
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SantralServer {
    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Santral</title></head>"
            + "<body><p>Santral (stand-in)</p><input id=\"ext\" placeholder=\"Dahili\"><input id=\"name\" placeholder=\"Ad\">"
            + "<button onclick=\"KapiNativeAndroid.setExtension(ext.value, name.value)\">Kaydet</button>"
            + "<script>window.__kapiNativeResume = function () {};</script></body></html>";

    public final AtomicInteger healthChecks = new AtomicInteger();
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    public final Map<String, String> calls = new ConcurrentHashMap<>();
    private final HttpServer http;

    public SantralServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/santral/saglik", ex -> {
            healthChecks.incrementAndGet();
            reply(ex, 200, "text/plain", "OK");
        });
        http.createContext("/api/santral/mobil-cihaz-kayit", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "text/plain", ""); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            registrations.add(body);
            System.out.println("mobil-cihaz-kayit " + body);
            reply(ex, 200, "application/json", "{\"ok\":true}");
        });
        http.createContext("/telefon", ex -> reply(ex, 200, "text/html; charset=utf-8", PAGE));
        http.createContext("/api/santral/gelen-cagri", ex -> {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String ext = query.getOrDefault("ext", "");
            if ("POST".equals(ex.getRequestMethod())) calls.put(ext, query.getOrDefault("from", ""));
            if ("DELETE".equals(ex.getRequestMethod())) calls.remove(ext);
            String from = calls.get(ext);
            reply(ex, 200, "application/json", "{\"ringing\":" + (from != null) + ",\"from\":\""
                    + (from == null ? "" : from.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"}");
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new ConcurrentHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    public static void main(String[] args) throws IOException {
        SantralServer server = new SantralServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("santral stand-in on http://127.0.0.1:" + server.port());
    }
}
