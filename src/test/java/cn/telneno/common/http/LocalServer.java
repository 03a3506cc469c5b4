/*
 * Runs a throwaway HTTP server on a free loopback port for tests. One root context handles every
 * path: it records the request URI and the URL-decoded form body, passes the exchange to the
 * supplied Answer, then closes it. The lists are synchronized because the handler runs on server
 * threads while the test thread reads them. Tests call url() or port() to aim clients at it and
 * close it through try-with-resources.
 */
package cn.telneno.common.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A local HTTP server on 127.0.0.1 for the tests; it records each request and answers what it is told. */
public class LocalServer implements AutoCloseable {

    /** Answers one request. */
    public interface Answer {
        void answer(HttpExchange exchange) throws IOException;
    }

    public final List<String> uris = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LocalServer(Answer answer) throws IOException {
        // Port 0 lets the system pick a free port, read back later by port(); backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uris.add(exchange.getRequestURI().toString());
            // The body is read in full before the answer runs, so the recorded form does not
            // depend on what the answer reads.
            forms.add(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer.answer(exchange);
            // Closing here ends the exchange even if the answer leaves its stream open.
            exchange.close();
        });
        server.start();
    }

    /** A server that answers each request with body, 200 and its length. */
    public static LocalServer answering(String body) throws IOException {
        // Each call of the answer re-encodes body, so every request gets the same bytes.
        return new LocalServer(exchange -> send(exchange, 200, body.getBytes(StandardCharsets.UTF_8)));
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A positive length sends a fixed Content-Length; HttpServer treats length 0 as chunked
        // with no length header.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            // The limit of 2 keeps any later '=' inside the value, e.g. a=b=c gives a mapped to
            // b=c.
            String[] nameValue = pair.split("=", 2);
            // Pairs with no '=' are skipped, so an empty body gives an empty map; values are
            // decoded but names are not, and a repeated name keeps its last value.
            if (nameValue.length == 2) {
                fields.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
