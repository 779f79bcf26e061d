/*
 * Part of the stand-in server (see StandInServer): the base of the handlers for the app maker's own services. It
 * turns an exchange into a Call (the path after the host, the query, the body), runs the service on the shared
 * ServerStore one call at a time, and writes the Reply. Errors go back the way the app reads them: HTTP 200 with
 * "errorMsg" (AppHelper.requestBody and HttpClient.postJsonWithBytes take that as the failure message).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.simple.JSONValue;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServiceHandler implements HttpHandler {
    protected final ServerStore store;

    protected ServiceHandler(ServerStore store) {
        this.store = store;
    }

    /** Serves one call; runs while holding the store. */
    protected abstract Reply serve(Call call) throws IOException;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        int slash = fullPath.indexOf('/', 1);
        call.host = slash < 0 ? fullPath.substring(1) : fullPath.substring(1, slash);
        call.path = slash < 0 ? "/" : fullPath.substring(slash);
        call.query = exchange.getRequestURI().getRawQuery();
        call.body = StandInServer.readBody(exchange);
        Reply reply;
        try {
            synchronized (store) {
                Integer failure = store.failNext.remove(call.path);
                reply = failure != null ? Reply.status(failure, "Stand-in failure asked for by a test") : serve(call);
            }
        } catch (RuntimeException e) {
            reply = Reply.status(500, "Stand-in server error: " + e);
        }
        StandInServer.reply(exchange, reply.status, reply.contentType, reply.body);
    }

    /** One request: host and path as the app named them, the raw query and the body. */
    public static class Call {
        public String method;
        public String host;
        public String path;
        public String query;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or null when it is not one. */
        public Map json() {
            Object value = JSONValue.parse(text());
            return value instanceof Map ? (Map) value : null;
        }

        /** A query parameter, decoded, or null. */
        public String param(String name) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    public static class Reply {
        public int status = 200;
        public String contentType;
        public byte[] body;

        public static Reply json(Map map) {
            Reply reply = new Reply();
            reply.contentType = "application/json; charset=utf-8";
            reply.body = JSONValue.toJSONString(map).getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply text(String text) {
            Reply reply = new Reply();
            reply.contentType = "text/plain; charset=utf-8";
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply bytes(byte[] data) {
            Reply reply = new Reply();
            reply.contentType = "application/octet-stream";
            reply.body = data;
            return reply;
        }

        public static Reply status(int status, String text) {
            Reply reply = text(text);
            reply.status = status;
            return reply;
        }

        public static Reply notFound() {
            return status(404, "Not found");
        }

        /** A refusal the app shows: its message under "errorMsg" (and "Message"), status 200. */
        public static Reply error(String message) {
            Map map = new HashMap();
            map.put("errorMsg", message);
            map.put("Message", message);
            return json(map);
        }
    }

    //-- small helpers for the JSON maps the app sends

    protected static Map map(Object... keysAndValues) {
        Map map = new HashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    protected static String str(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /** A string that is present and not empty, or null. */
    protected static String text(Map map, String key) {
        String value = str(map, key);
        return value == null || value.isEmpty() ? null : value;
    }

    protected static long num(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    protected static boolean flag(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : value instanceof Number && ((Number) value).intValue() != 0;
    }

    protected static Map child(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map) value : null;
    }

    protected static List list(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List) value : new ArrayList();
    }
}
