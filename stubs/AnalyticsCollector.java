/*
 * Stand-in for the analytics server that TyrantDbClient posts to, which can't be had here.
 * Listens on 127.0.0.1, accepts POST /identify, /event and /custom, decodes each percent-encoded
 * body back to its JSON text, prints one line a record (path and JSON) and answers 200.
 * Callers of start choose the status for each record.
 * Run: java stubs/AnalyticsCollector.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.ToIntBiFunction;

public class AnalyticsCollector {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), (path, json) -> {
            System.out.println(path + " " + json);
            return 200;
        });
    }

    /**
     * Hands each record to onRecord as its path and JSON text, and answers with the status it gives.
     */
    public static HttpServer start(int port, ToIntBiFunction<String, String> onRecord) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"/identify", "/event", "/custom"}) {
            server.createContext(path, exchange -> {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(onRecord.applyAsInt(path, URLDecoder.decode(body, StandardCharsets.UTF_8)), -1);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            });
        }
        server.start();
        return server;
    }
}
