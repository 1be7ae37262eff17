// Stand-in for the movie service's play API, which can't be had here: a small HTTP server on loopback
// that serves a folder and answers /<dir>/MoviePlay.m3u8 the way LocalProxyServer expects.
// Run: java stubs/PlayServer.java [port] [folder]   (8902 and stubs/play when not given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PlayServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8902;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/play");
        String base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            if (path.endsWith("/MoviePlay.m3u8")) {
                String dir = path.substring(0, path.lastIndexOf('/') + 1);
                String index = "0";
                for (String pair : query.split("&")) {
                    if (pair.startsWith("index=")) {
                        index = pair.substring("index=".length());
                    }
                }
                if ("true".equals(exchange.getRequestHeaders().getFirst("clientJsMode")) && !query.contains("force=true")) {
                    // let the client resolve the play address with the script
                    exchange.getResponseHeaders().add("infoUrl", base + dir);
                    exchange.getResponseHeaders().add("index", index);
                    exchange.getResponseHeaders().add("jsUrl", base + "/play.js");
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                }
                path = dir + index + ".m3u8";
            }
            send(exchange, folder.resolve(path.substring(1)));
        });
        server.start();
        System.out.println("play service stand-in on " + base + ", serving " + folder);
    }

    private static void send(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().add("Content-Type",
                file.toString().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
