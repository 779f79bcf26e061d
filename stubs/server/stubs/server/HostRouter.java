/*
 * Part of the stand-in server (see StandInServer): one host of the app maker's that serves several services, e.g.
 * https://cards-api.example/api/Users and /api/Decks. It passes each request to the handler registered for the
 * start of its path (after the host); anything else is 404.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class HostRouter implements HttpHandler {
    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();

    /** Requests whose path (after the host) is path, or starts with path + "/", go to handler. */
    public HostRouter on(String path, HttpHandler handler) {
        routes.put(path.toLowerCase(), handler);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String fullPath = exchange.getRequestURI().getPath();
        int slash = fullPath.indexOf('/', 1);
        String path = slash < 0 ? "/" : fullPath.substring(slash).toLowerCase();
        for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
            if (path.equals(route.getKey()) || path.startsWith(route.getKey() + "/")) {
                route.getValue().handle(exchange);
                return;
            }
        }
        StandInServer.readBody(exchange);
        StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes());
    }
}
