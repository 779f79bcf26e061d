/*
 * Part of the stand-in server (see StandInServer), for the Dropbox API v2 as dropbox-core-sdk 5.4.6 calls it for
 * app.deck.DropboxStorage. Serves both Dropbox hosts (register one instance per host; the files are shared):
 *   api.dropboxapi.com      /2/users/get_current_account, /2/files/list_folder, /2/files/list_folder/continue,
 *                           /2/files/create_folder_v2, /2/files/delete_v2, /2/files/get_metadata, /oauth2/token
 *   content.dropboxapi.com  /2/files/download, /2/files/upload (argument in the Dropbox-API-Arg header, result in
 *                           the Dropbox-API-Result header)
 * Files and folders are kept in memory under their lower-case path. Route errors are HTTP 409 with
 * {"error_summary", "error"} as the SDK reads them; a missing or empty bearer token is HTTP 401.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DropboxHandler implements HttpHandler {

    /** One file or folder. */
    private static final class Entry {
        String pathDisplay;
        boolean folder;
        String id;
        String rev;
        byte[] content;
        long clientModified;
        long serverModified;
    }

    private static final String EMAIL = "dropbox.user@example.com";
    private static final int DEFAULT_LIMIT = 500;
    private static final Map<String, Entry> entries = new TreeMap<>();
    private static long revCounter = 0x100000000L;

    // ---- for tests: the files as a user of "another device" sees them ----

    /** Puts a file (making its folders) as another device's upload would. */
    public static synchronized void putFile(String path, byte[] content) {
        store(path, content, System.currentTimeMillis());
    }

    /** The content of a file, or null when there is none. */
    public static synchronized byte[] getFile(String path) {
        Entry e = entries.get(lower(path));
        return e == null || e.folder ? null : e.content;
    }

    /** Every path (display form) held, folders ending in "/". */
    public static synchronized List<String> paths() {
        List<String> list = new ArrayList<>();
        for (Entry e : entries.values()) {
            list.add(e.pathDisplay + (e.folder ? "/" : ""));
        }
        return list;
    }

    public static synchronized void reset() {
        entries.clear();
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String route = StandInHttp.path(exchange);
            byte[] body = StandInServer.readBody(exchange);
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandInServer.reply(exchange, 405, "text/plain; charset=utf-8", bytes("Method not allowed"));
                return;
            }
            if (route.equals("/oauth2/token")) {
                token(exchange, body);
                return;
            }
            // Any bearer token that is present and not empty is accepted here and never checked.
            // The Dropbox API answers 401 invalid_access_token for a token it did not issue or
            // that has expired.
            if (StandInHttp.bearer(exchange) == null) {
                StandInServer.reply(exchange, 401, json(StandInHttp.obj("error_summary", "invalid_access_token/",
                        "error", StandInHttp.obj(".tag", "invalid_access_token"))));
                return;
            }
            synchronized (DropboxHandler.class) {
                switch (route) {
                    case "/2/users/get_current_account":
                        currentAccount(exchange);
                        return;
                    case "/2/files/list_folder":
                        listFolder(exchange, rpcArg(exchange, body));
                        return;
                    case "/2/files/list_folder/continue":
                        listFolderContinue(exchange, rpcArg(exchange, body));
                        return;
                    case "/2/files/create_folder_v2":
                        createFolder(exchange, rpcArg(exchange, body));
                        return;
                    case "/2/files/delete_v2":
                        delete(exchange, rpcArg(exchange, body));
                        return;
                    case "/2/files/get_metadata":
                        getMetadata(exchange, rpcArg(exchange, body));
                        return;
                    case "/2/files/download":
                        download(exchange, headerArg(exchange));
                        return;
                    case "/2/files/upload":
                        upload(exchange, headerArg(exchange), body);
                        return;
                    default:
                        StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", bytes("Unknown API function: " + route));
                }
            }
        } catch (BadArg e) {
            StandInServer.reply(exchange, 400, "text/plain; charset=utf-8", bytes("Error in call to API function: " + e.getMessage()));
        }
    }

    private static final class BadArg extends Exception {
        BadArg(String message) {
            super(message);
        }
    }

    private static JSONObject rpcArg(HttpExchange exchange, byte[] body) throws BadArg {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty() || text.equals("null")) {
            return new JSONObject();
        }
        JSONObject arg = StandInHttp.parseJsonObject(text);
        if (arg == null) {
            throw new BadArg("request body: could not decode input as JSON");
        }
        return arg;
    }

    private static JSONObject headerArg(HttpExchange exchange) throws BadArg {
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JSONObject arg = header == null ? null : StandInHttp.parseJsonObject(header);
        if (arg == null) {
            throw new BadArg("HTTP header \"Dropbox-API-Arg\": could not decode input as JSON");
        }
        return arg;
    }

    private static String stringArg(JSONObject arg, String name) throws BadArg {
        Object value = arg.get(name);
        if (!(value instanceof String)) {
            throw new BadArg("missing required field '" + name + "'");
        }
        return (String) value;
    }

    /** Tokens for the PKCE code exchange and for refresh, as DbxPKCEWebAuth and DbxCredential.refresh ask. */
    private void token(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, List<String>> form = StandInHttp.formBody(body);
        String grant = StandInHttp.first(form, "grant_type");
        Map<String, Object> reply;
        // The code and refresh token are not matched against any issued ones, and client_id and
        // the PKCE code_verifier are ignored. Dropbox rejects an unknown code or refresh token,
        // and a code_verifier that does not fit the code_challenge.
        if ("authorization_code".equals(grant) && StandInHttp.first(form, "code") != null) {
            reply = StandInHttp.obj("access_token", "sl." + StandInHttp.randomId(40, ""), "token_type", "bearer",
                    "expires_in", 14400L, "refresh_token", StandInHttp.randomId(40, ""), "scope", StandInHttp.first(form, "scope") == null ? "" : StandInHttp.first(form, "scope"),
                    "uid", "12345", "account_id", accountId());
        } else if ("refresh_token".equals(grant) && StandInHttp.first(form, "refresh_token") != null) {
            reply = StandInHttp.obj("access_token", "sl." + StandInHttp.randomId(40, ""), "token_type", "bearer", "expires_in", 14400L);
        } else {
            StandInServer.reply(exchange, 400, json(StandInHttp.obj("error", "invalid_grant", "error_description", "unknown grant or missing code")));
            return;
        }
        StandInServer.reply(exchange, 200, json(reply));
    }

    private void currentAccount(HttpExchange exchange) throws IOException {
        Map<String, Object> name = StandInHttp.obj("given_name", "Dropbox", "surname", "User", "familiar_name", "Dropbox",
                "display_name", "Dropbox User", "abbreviated_name", "DU");
        Map<String, Object> rootInfo = StandInHttp.obj(".tag", "user", "root_namespace_id", "3235641", "home_namespace_id", "3235641");
        // The same fixed account comes back for every token. Dropbox returns the account that the
        // token belongs to.
        StandInServer.reply(exchange, 200, json(StandInHttp.obj("account_id", accountId(), "name", name, "email", EMAIL,
                "email_verified", true, "disabled", false, "country", "US", "locale", "en",
                "referral_link", "https://db.tt/standin", "is_paired", false, "account_type", StandInHttp.obj(".tag", "basic"),
                "root_info", rootInfo)));
    }

    private static String accountId() {
        return "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc";
    }

    private void listFolder(HttpExchange exchange, JSONObject arg) throws IOException, BadArg {
        // Paths are only looked up as names, so an "id:" or "rev:" path, which Dropbox resolves,
        // becomes a plain name such as "/id:abc" and is not found.
        String path = normalize(stringArg(arg, "path"));
        if (!path.isEmpty()) {
            Entry folder = entries.get(path);
            if (folder == null) {
                routeError(exchange, "path/not_found/", StandInHttp.obj(".tag", "path", "path", StandInHttp.obj(".tag", "not_found")));
                return;
            }
            if (!folder.folder) {
                routeError(exchange, "path/not_folder/", StandInHttp.obj(".tag", "path", "path", StandInHttp.obj(".tag", "not_folder")));
                return;
            }
        }
        boolean recursive = Boolean.TRUE.equals(arg.get("recursive"));
        long limit = arg.get("limit") instanceof Number ? ((Number) arg.get("limit")).longValue() : DEFAULT_LIMIT;
        page(exchange, path, recursive, 0, (int) Math.max(1, Math.min(limit, 2000)));
    }

    private void listFolderContinue(HttpExchange exchange, JSONObject arg) throws IOException, BadArg {
        String cursor = stringArg(arg, "cursor");
        String[] parts;
        try {
            // The cursor holds only the offset, page size, recursive flag and folder, so continue
            // pages over the folder as it is now. Dropbox's list_folder/continue also reports
            // entries added, changed or deleted since the cursor was made.
            parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", 4);
        } catch (IllegalArgumentException e) {
            parts = new String[0];
        }
        if (parts.length != 4) {
            StandInServer.reply(exchange, 400, "text/plain; charset=utf-8", bytes("Error in call to API function \"files/list_folder/continue\": Invalid \"cursor\" parameter"));
            return;
        }
        String path = parts[3];
        if (!path.isEmpty() && (entries.get(path) == null || !entries.get(path).folder)) {
            routeError(exchange, "path/not_found/", StandInHttp.obj(".tag", "path", "path", StandInHttp.obj(".tag", "not_found")));
            return;
        }
        page(exchange, path, parts[2].equals("1"), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    /** One page of the entries below a folder, in path order, with a cursor for the next. */
    private void page(HttpExchange exchange, String folder, boolean recursive, int offset, int limit) throws IOException {
        List<Entry> below = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(folder + "/") && (recursive || key.indexOf('/', folder.length() + 1) < 0)) {
                below.add(e.getValue());
            }
        }
        List<Object> list = new ArrayList<>();
        int end = Math.min(below.size(), offset + limit);
        for (int i = Math.min(offset, end); i < end; i++) {
            list.add(metadata(below.get(i), true));
        }
        String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (end + "\n" + limit + "\n" + (recursive ? "1" : "0") + "\n" + folder).getBytes(StandardCharsets.UTF_8));
        StandInServer.reply(exchange, 200, json(StandInHttp.obj("entries", list, "cursor", cursor, "has_more", end < below.size())));
    }

    private void createFolder(HttpExchange exchange, JSONObject arg) throws IOException, BadArg {
        // The autorename argument of create_folder_v2 is ignored, so a taken path is always a
        // conflict. Dropbox picks a free name when autorename is true.
        String display = displayPath(stringArg(arg, "path"));
        String path = lower(display);
        if (path.isEmpty()) {
            routeError(exchange, "path/disallowed_name/", StandInHttp.obj(".tag", "path", "path", StandInHttp.obj(".tag", "disallowed_name")));
            return;
        }
        Entry existing = entries.get(path);
        String blocking = blockingFile(path);
        if (existing != null || blocking != null) {
            String kind = existing != null && existing.folder ? "folder" : "file";
            routeError(exchange, "path/conflict/" + kind + "/", StandInHttp.obj(".tag", "path", "path",
                    StandInHttp.obj(".tag", "conflict", "conflict", StandInHttp.obj(".tag", kind))));
            return;
        }
        Entry folder = makeFolders(display);
        StandInServer.reply(exchange, 200, json(StandInHttp.obj("metadata", metadata(folder, false))));
    }

    private void delete(HttpExchange exchange, JSONObject arg) throws IOException, BadArg {
        String path = normalize(stringArg(arg, "path"));
        Entry entry = entries.get(path);
        if (entry == null) {
            routeError(exchange, "path_lookup/not_found/", StandInHttp.obj(".tag", "path_lookup", "path_lookup", StandInHttp.obj(".tag", "not_found")));
            return;
        }
        entries.remove(path);
        entries.keySet().removeIf(key -> key.startsWith(path + "/"));
        StandInServer.reply(exchange, 200, json(StandInHttp.obj("metadata", metadata(entry, true))));
    }

    private void getMetadata(HttpExchange exchange, JSONObject arg) throws IOException, BadArg {
        String path = normalize(stringArg(arg, "path"));
        Entry entry = entries.get(path);
        if (entry == null) {
            routeError(exchange, "path/not_found/", StandInHttp.obj(".tag", "path", "path", StandInHttp.obj(".tag", "not_found")));
            return;
        }
        StandInServer.reply(exchange, 200, json(metadata(entry, true)));
    }

    private void download(HttpExchange exchange, JSONObject arg) throws IOException, BadArg {
        String path = normalize(stringArg(arg, "path"));
        Entry entry = entries.get(path);
        if (entry == null || entry.folder) {
            String reason = entry == null ? "not_found" : "not_file";
            routeError(exchange, "path/" + reason + "/", StandInHttp.obj(".tag", "path", "path", StandInHttp.obj(".tag", reason)));
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", StandInHttp.asciiJson(json(metadata(entry, false))));
        StandInServer.reply(exchange, 200, "application/octet-stream", entry.content);
    }

    /** Modes add (the default), overwrite and update, with autorename, as files/upload does. */
    private void upload(HttpExchange exchange, JSONObject arg, byte[] body) throws IOException, BadArg {
        // The body size is not limited. Dropbox's files/upload refuses a file larger than 150 MB.
        String display = displayPath(stringArg(arg, "path"));
        String path = lower(display);
        Object modeArg = arg.get("mode");
        String mode = modeArg instanceof String ? (String) modeArg
                : modeArg instanceof JSONObject ? (String) ((JSONObject) modeArg).get(".tag") : "add";
        String updateRev = modeArg instanceof JSONObject ? (String) ((JSONObject) modeArg).get("update") : null;
        boolean autorename = Boolean.TRUE.equals(arg.get("autorename"));
        long clientModified = arg.get("client_modified") instanceof String
                ? StandInHttp.parseIsoSeconds((String) arg.get("client_modified")) : -1;
        if (path.isEmpty() || mode == null) {
            throw new BadArg("invalid path or mode");
        }
        Entry existing = entries.get(path);
        String conflict = null;
        if (blockingFile(path) != null) {
            conflict = "file";
        } else if (existing != null && existing.folder) {
            conflict = "folder";
        } else if (existing != null && mode.equals("add") && !java.util.Arrays.equals(existing.content, body)) {
            conflict = "file";
        } else if (existing != null && mode.equals("update") && !existing.rev.equals(updateRev)) {
            conflict = "file";
        }
        if (conflict != null && autorename) {
            display = freeName(display);
            path = lower(display);
            existing = null;
            conflict = blockingFile(path) != null ? "file" : null;
        }
        if (conflict != null) {
            routeError(exchange, "path/conflict/" + conflict + "/", StandInHttp.obj(".tag", "path",
                    "reason", StandInHttp.obj(".tag", "conflict", "conflict", StandInHttp.obj(".tag", conflict)),
                    "upload_session_id", "pid_upload_session:" + StandInHttp.randomId(20, "")));
            return;
        }
        Entry entry = existing != null && mode.equals("add") ? existing
                : store(display, body, clientModified > 0 ? clientModified : System.currentTimeMillis());
        StandInServer.reply(exchange, 200, json(metadata(entry, false)));
    }

    // ---- the store ----

    private static Entry store(String displayPath, byte[] content, long clientModified) {
        String display = displayPath(displayPath);
        int slash = display.lastIndexOf('/');
        if (slash > 0) {
            makeFolders(display.substring(0, slash));
        }
        Entry entry = entries.get(lower(display));
        if (entry == null) {
            entry = new Entry();
            entry.id = "id:" + StandInHttp.randomId(22, "_-");
            entry.pathDisplay = display;
            entries.put(lower(display), entry);
        }
        entry.content = content;
        entry.rev = String.format("%012x", ++revCounter);
        entry.clientModified = clientModified / 1000 * 1000;
        entry.serverModified = System.currentTimeMillis() / 1000 * 1000;
        return entry;
    }

    /** Makes the folder and any missing folders above it; returns the folder. */
    private static Entry makeFolders(String display) {
        Entry folder = null;
        int at = 0;
        while (at >= 0) {
            at = display.indexOf('/', at + 1);
            String prefix = at < 0 ? display : display.substring(0, at);
            folder = entries.get(lower(prefix));
            if (folder == null) {
                folder = new Entry();
                folder.folder = true;
                folder.id = "id:" + StandInHttp.randomId(22, "_-");
                folder.pathDisplay = prefix;
                entries.put(lower(prefix), folder);
            }
        }
        return folder;
    }

    /** A file standing where one of the path's folders should be, or null. */
    private static String blockingFile(String path) {
        for (int at = path.indexOf('/', 1); at > 0; at = path.indexOf('/', at + 1)) {
            Entry e = entries.get(path.substring(0, at));
            if (e != null && !e.folder) {
                return e.pathDisplay;
            }
        }
        return null;
    }

    /** "a/b.txt" -> "a/b (1).txt", the first name not taken. */
    private static String freeName(String display) {
        int slash = display.lastIndexOf('/');
        int dot = display.lastIndexOf('.');
        String base = dot > slash ? display.substring(0, dot) : display;
        String ext = dot > slash ? display.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + ext;
            if (!entries.containsKey(lower(candidate))) {
                return candidate;
            }
        }
    }

    private static Map<String, Object> metadata(Entry e, boolean tagged) {
        String name = e.pathDisplay.substring(e.pathDisplay.lastIndexOf('/') + 1);
        Map<String, Object> m = new LinkedHashMap<>();
        if (tagged) {
            m.put(".tag", e.folder ? "folder" : "file");
        }
        m.put("name", name);
        m.put("id", e.id);
        if (!e.folder) {
            m.put("client_modified", StandInHttp.isoSeconds(e.clientModified));
            m.put("server_modified", StandInHttp.isoSeconds(e.serverModified));
            m.put("rev", e.rev);
            m.put("size", (long) e.content.length);
        }
        m.put("path_lower", lower(e.pathDisplay));
        m.put("path_display", e.pathDisplay);
        if (!e.folder) {
            m.put("is_downloadable", true);
            m.put("content_hash", contentHash(e.content));
        }
        return m;
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
    static String contentHash(byte[] content) {
        try {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            for (int at = 0; at < content.length; at += 4 * 1024 * 1024) {
                MessageDigest block = MessageDigest.getInstance("SHA-256");
                block.update(content, at, Math.min(4 * 1024 * 1024, content.length - at));
                overall.update(block.digest());
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : overall.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "/A/b/" -> "/A/b"; "" and "/" are the root (""). */
    private static String displayPath(String path) {
        String p = path.trim();
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (!p.isEmpty() && !p.startsWith("/")) {
            p = "/" + p;
        }
        return p;
    }

    private static String normalize(String path) {
        return lower(displayPath(path));
    }

    private static String lower(String path) {
        return displayPath(path).toLowerCase(java.util.Locale.ROOT);
    }

    private static void routeError(HttpExchange exchange, String summary, Map<String, Object> error) throws IOException {
        StandInServer.reply(exchange, 409, json(StandInHttp.obj("error_summary", summary + "..", "error", error)));
    }

    private static String json(Map<String, Object> map) {
        return StandInHttp.json(map);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
