/*
 * Part of the stand-in server (see StandInServer), for Microsoft Graph (OneDrive) as app.onedrive.OneDriveClient
 * calls it on graph.microsoft.com, scoped to the app folder:
 *   GET  /v1.0/me/drive/special/approot/children[?$top&$skiptoken]        children, paged with @odata.nextLink
 *   GET  /v1.0/me/drive/special/approot:/<path>:/children[?$top&$skiptoken]
 *   POST /v1.0/me/drive/special/approot[:/<path>:]/children                 {name, folder, @microsoft.graph.conflictBehavior}
 *   GET  /v1.0/me/drive/special/approot:/<path>:                            item metadata
 *   GET|PUT /v1.0/me/drive/special/approot:/<path>:/content                 file content (PUT makes missing folders)
 * Every request needs "Authorization: Bearer <token>" (any non-empty token). Items are kept in memory under their
 * lower-case path (OneDrive names are case-insensitive). Errors are {"error": {"code", "message"}}.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves every request from the in-memory map; unlike Graph, the $skiptoken it hands out in
 * nextLink is a plain item offset into the sorted children rather than an opaque token.
 */
public class GraphHandler implements HttpHandler {

    private static final String DRIVE = "/v1.0/me/drive/special/approot";
    private static final String BASE = "https://graph.microsoft.com" + DRIVE;
    private static final String DRIVE_ID = "b!standInDrive";
    private static final int DEFAULT_TOP = 200;

    /** One file or folder; the app folder itself is the item at "". */
    private static final class Item {
        String path;
        String id;
        boolean folder;
        byte[] content;
        long created;
        long modified;
    }

    private static final Map<String, Item> items = new TreeMap<>();

    static {
        reset();
    }

    // ---- for tests ----

    /** Puts a file under the app folder (making its folders), as another device's upload would. */
    public static synchronized void putFile(String path, byte[] content) {
        store(clean(path), content);
    }

    /** The content of a file under the app folder, or null. */
    public static synchronized byte[] getFile(String path) {
        Item item = items.get(key(clean(path)));
        return item == null || item.folder ? null : item.content;
    }

    /** Every path under the app folder, folders ending in "/". */
    public static synchronized List<String> paths() {
        List<String> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (!item.path.isEmpty()) {
                list.add(item.path + (item.folder ? "/" : ""));
            }
        }
        return list;
    }

    public static synchronized void reset() {
        items.clear();
        Item root = new Item();
        root.path = "";
        root.id = newId();
        root.folder = true;
        root.created = root.modified = System.currentTimeMillis();
        items.put("", root);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] body = StandInServer.readBody(exchange);
        if (StandInHttp.bearer(exchange) == null) {
            error(exchange, 401, "InvalidAuthenticationToken", "Access token is empty.");
            return;
        }
        String route = StandInHttp.path(exchange);
        if (!route.startsWith(DRIVE)) {
            error(exchange, 400, "invalidRequest", "Invalid request");
            return;
        }
        String rest = route.substring(DRIVE.length());
        String path = "";
        if (rest.startsWith(":/")) {
            int colon = rest.indexOf(':', 2);
            if (colon < 0) {
                error(exchange, 400, "invalidRequest", "Invalid request");
                return;
            }
            path = clean(StandInHttp.decodePath(rest.substring(2, colon)));
            rest = rest.substring(colon + 1);
        } else if (rest.startsWith(":")) {
            rest = rest.substring(1);
        }
        synchronized (GraphHandler.class) {
            if (rest.isEmpty() || rest.equals("/")) {
                if (method.equals("GET")) {
                    Item item = items.get(key(path));
                    if (item == null) {
                        notFound(exchange);
                        return;
                    }
                    StandInServer.reply(exchange, 200, StandInHttp.json(itemJson(item)));
                    return;
                }
            } else if (rest.equals("/children")) {
                if (method.equals("GET")) {
                    children(exchange, path);
                    return;
                }
                if (method.equals("POST")) {
                    createFolder(exchange, path, body);
                    return;
                }
            } else if (rest.equals("/content")) {
                if (method.equals("GET")) {
                    Item item = items.get(key(path));
                    if (item == null || item.folder) {
                        notFound(exchange);
                        return;
                    }
                    // The bytes are sent directly with 200, while Graph answers a GET on /content
                    // with a 302 redirect to a download URL.
                    StandInServer.reply(exchange, 200, "application/octet-stream", item.content);
                    return;
                }
                if (method.equals("PUT")) {
                    putContent(exchange, path, body);
                    return;
                }
            } else {
                error(exchange, 400, "invalidRequest", "Invalid request");
                return;
            }
            // Any method not routed above gets 405 here; Graph also accepts DELETE and PATCH on
            // items, which this stub does not support.
            error(exchange, 405, "invalidRequest", "The HTTP method '" + method + "' is not allowed here.");
        }
    }

    private void children(HttpExchange exchange, String path) throws IOException {
        Item folder = items.get(key(path));
        if (folder == null || !folder.folder) {
            notFound(exchange);
            return;
        }
        Map<String, List<String>> query = StandInHttp.query(exchange);
        int top = DEFAULT_TOP;
        int skip = 0;
        try {
            if (StandInHttp.first(query, "$top") != null) {
                top = Math.max(1, Math.min(Integer.parseInt(StandInHttp.first(query, "$top")), 5000));
            }
            if (StandInHttp.first(query, "$skiptoken") != null) {
                skip = Integer.parseInt(StandInHttp.first(query, "$skiptoken"));
            }
        } catch (NumberFormatException e) {
            error(exchange, 400, "invalidRequest", "Invalid paging value");
            return;
        }
        List<Item> list = childrenOf(folder);
        List<Object> value = new ArrayList<>();
        int end = Math.min(list.size(), skip + top);
        for (int i = Math.min(skip, end); i < end; i++) {
            value.add(itemJson(list.get(i)));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("value", value);
        if (end < list.size()) {
            String where = path.isEmpty() ? "/children" : ":/" + encode(path) + ":/children";
            page.put("@odata.nextLink", BASE + where + "?$top=" + top + "&$skiptoken=" + end);
        }
        StandInServer.reply(exchange, 200, StandInHttp.json(page));
    }

    private void createFolder(HttpExchange exchange, String parentPath, byte[] body) throws IOException {
        Item parent = items.get(key(parentPath));
        if (parent == null || !parent.folder) {
            notFound(exchange);
            return;
        }
        JSONObject arg = StandInHttp.parseJsonObject(new String(body, StandardCharsets.UTF_8));
        Object name = arg == null ? null : arg.get("name");
        if (!(name instanceof String) || ((String) name).isEmpty() || ((String) name).contains("/") || !(arg.get("folder") instanceof Map)) {
            error(exchange, 400, "invalidRequest", "Invalid request body: a folder needs a name and a folder facet.");
            return;
        }
        String path = parentPath.isEmpty() ? (String) name : parentPath + "/" + name;
        Object behavior = arg.get("@microsoft.graph.conflictBehavior");
        Item existing = items.get(key(path));
        if (existing != null) {
            if ("rename".equals(behavior)) {
                path = freeName(path);
            } else if ("replace".equals(behavior)) {
                remove(existing);
            } else {
                error(exchange, 409, "nameAlreadyExists", "Name already exists");
                return;
            }
        }
        StandInServer.reply(exchange, 201, StandInHttp.json(itemJson(makeFolders(path))));
    }

    private void putContent(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (path.isEmpty()) {
            error(exchange, 400, "invalidRequest", "Cannot upload to the app folder itself.");
            return;
        }
        Item existing = items.get(key(path));
        if (existing != null && existing.folder) {
            error(exchange, 409, "nameAlreadyExists", "A folder with the same name already exists.");
            return;
        }
        for (String up = parent(path); !up.isEmpty(); up = parent(up)) {
            Item above = items.get(key(up));
            if (above != null && !above.folder) {
                error(exchange, 409, "nameAlreadyExists", "A file stands where a folder of the path should be.");
                return;
            }
        }
        Item item = store(path, body);
        StandInServer.reply(exchange, existing == null ? 201 : 200, StandInHttp.json(itemJson(item)));
    }

    // ---- the store ----

    private static Item store(String path, byte[] content) {
        makeFolders(parent(path));
        Item item = items.get(key(path));
        long now = System.currentTimeMillis();
        if (item == null) {
            item = new Item();
            item.path = path;
            item.id = newId();
            item.created = now;
            items.put(key(path), item);
        }
        item.content = content;
        item.modified = now;
        return item;
    }

    private static Item makeFolders(String path) {
        Item folder = items.get("");
        if (path.isEmpty()) {
            return folder;
        }
        int at = 0;
        while (at >= 0) {
            at = path.indexOf('/', at + 1);
            String prefix = at < 0 ? path : path.substring(0, at);
            folder = items.get(key(prefix));
            if (folder == null) {
                folder = new Item();
                folder.path = prefix;
                folder.id = newId();
                folder.folder = true;
                folder.created = folder.modified = System.currentTimeMillis();
                items.put(key(prefix), folder);
            }
        }
        return folder;
    }

    private static void remove(Item item) {
        String k = key(item.path);
        items.remove(k);
        items.keySet().removeIf(other -> other.startsWith(k + "/"));
    }

    private static List<Item> childrenOf(Item folder) {
        List<Item> list = new ArrayList<>();
        String prefix = folder.path.isEmpty() ? "" : key(folder.path) + "/";
        for (Map.Entry<String, Item> e : items.entrySet()) {
            String k = e.getKey();
            if (!k.isEmpty() && k.startsWith(prefix) && k.indexOf('/', prefix.length()) < 0) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    private static long sizeOf(Item item) {
        if (!item.folder) {
            return item.content.length;
        }
        long size = 0;
        String prefix = item.path.isEmpty() ? "" : key(item.path) + "/";
        for (Map.Entry<String, Item> e : items.entrySet()) {
            if (!e.getKey().isEmpty() && e.getKey().startsWith(prefix) && !e.getValue().folder) {
                size += e.getValue().content.length;
            }
        }
        return size;
    }

    private static Map<String, Object> itemJson(Item item) {
        // The app folder is always named Flashcards here, whereas Graph names it after the
        // registered application.
        String name = item.path.isEmpty() ? "Flashcards" : item.path.substring(item.path.lastIndexOf('/') + 1);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", item.id);
        json.put("name", name);
        json.put("size", sizeOf(item));
        json.put("createdDateTime", StandInHttp.isoMillis(item.created));
        json.put("lastModifiedDateTime", StandInHttp.isoMillis(item.modified));
        json.put("fileSystemInfo", StandInHttp.obj("createdDateTime", StandInHttp.isoMillis(item.created),
                "lastModifiedDateTime", StandInHttp.isoMillis(item.modified)));
        if (!item.path.isEmpty()) {
            Item parent = items.get(key(parent(item.path)));
            String parentPath = "/drive/root:/Apps/Flashcards" + (parent(item.path).isEmpty() ? "" : "/" + parent(item.path));
            json.put("parentReference", StandInHttp.obj("driveId", DRIVE_ID, "driveType", "personal",
                    "id", parent == null ? null : parent.id, "path", parentPath));
        }
        if (item.folder) {
            json.put("folder", StandInHttp.obj("childCount", (long) childrenOf(item).size()));
        } else {
            json.put("file", StandInHttp.obj("mimeType", "application/octet-stream"));
        }
        return json;
    }

    private static String freeName(String path) {
        for (int n = 1; ; n++) {
            String candidate = path + " " + n;
            if (!items.containsKey(key(candidate))) {
                return candidate;
            }
        }
    }

    private static String newId() {
        return "STANDIN!" + StandInHttp.randomId(12, "");
    }

    /** "/a//b/" -> "a/b". */
    private static String clean(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(part);
            }
        }
        return sb.toString();
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static String encode(String path) {
        try {
            return java.net.URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        error(exchange, 404, "itemNotFound", "The resource could not be found.");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        StandInServer.reply(exchange, status, StandInHttp.json(StandInHttp.obj("error", StandInHttp.obj("code", code, "message", message))));
    }
}
