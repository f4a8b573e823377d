/*
 * Stand-in for the INVISTA server. The real server commands the signage devices and is not
 * rebuilt here: this plain replacement serves, on 127.0.0.1, only what the app calls, from one
 * folder that the operator fills:
 *   GET /player                 the folder's player.html
 *   GET /media/<id>             the folder's media/<id>, 404 when absent
 *   GET /api/device/wake        the commands in the folder's wake.json (pinHash, cec, askAdmin,
 *                               open), printing what the device reported; 401 without a token
 *   GET /api/device/update-apk  the folder's update.apk, 404 when absent; 401 without a token
 * Run: java stubs/server/StandInServer.java <port> <folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
    /** One line per wake poll: the token and what the device reported. */
    public final List<String> wakes = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public StandInServer(int port, Path folder) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/player", exchange -> send(exchange, folder.resolve("player.html"), "text/html"));
        http.createContext("/media/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/media/".length());
            send(exchange, id.matches("[a-f0-9]{32}") ? folder.resolve("media").resolve(id) : null,
                    "application/octet-stream");
        });
        http.createContext("/api/device/wake", exchange -> {
            String token = bearer(exchange);
            if (token == null) return;
            String query = exchange.getRequestURI().getRawQuery();
            String line = "wake token=" + token + " hdmi=" + param(query, "hdmi") + " admin="
                    + param(query, "admin") + " screen=" + ("off".equals(param(query, "screen")) ? "off" : "on");
            System.out.println(line);
            wakes.add(line);
            Path commands = folder.resolve("wake.json");
            if (Files.isRegularFile(commands)) send(exchange, commands, "application/json");
            else reply(exchange, 200, "application/json", "{}".getBytes());
        });
        http.createContext("/api/device/update-apk", exchange -> {
            if (bearer(exchange) != null)
                send(exchange, folder.resolve("update.apk"), "application/vnd.android.package-archive");
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The request's bearer token, or null after answering 401. */
    private static String bearer(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && header.length() > 7) return header.substring(7);
        reply(exchange, 401, "text/plain", "token required".getBytes());
        return null;
    }

    private static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return "";
    }

    private static void send(HttpExchange exchange, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) reply(exchange, 404, "text/plain", "not found".getBytes());
        else reply(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in INVISTA server on http://127.0.0.1:" + server.port() + " serving " + args[1]);
    }
}
