/*
 * Part of the stand-in server (see StandInServer), for the Quizlet API as app.deck.QuizletApi calls it on
 * api.quizlet.com, and Quizlet's image host o.quizlet.com (register one instance per host; the data is shared):
 *   POST /oauth/token                     Basic client auth, grant_type=authorization_code -> access_token, user_id
 *   GET  /2.0/sets/<id>                   a set with its terms (Bearer token, or client_id for public sets)
 *   GET  /2.0/users/<username>            the user's sets, favorite_sets and groups (classes)
 *   GET  /2.0/groups/<id>                 a class with its sets
 *   GET  /2.0/search/sets?q&page&per_page public sets whose title, description or terms hold q
 *   POST /2.0/sets, PUT /2.0/sets/<id>    save a set (form: title, description, visibility, terms[], definitions[],
 *                                         images[]) -> set_id
 *   POST /2.0/images                      multipart imageData[] -> [{id}]
 *   GET  o.quizlet.com/i/<id>[_s|_m|_b|_z].jpg   the image bytes
 * Errors are {error, error_title, error_description}. Sets, images, classes and tokens are kept in
 * memory; tests put sets in with putSet (and putImage, putGroup).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class QuizletHandler implements HttpHandler {

    /** The one account that signs in here. */
    public static final String USER = "standin_user";
    private static final String IMAGE_BASE = "https://o.quizlet.com/i/";

    private static final class Term {
        String term;
        String definition;
        String imageId;
    }

    private static final class QSet {
        long id;
        String title;
        String description = "";
        String createdBy;
        String visibility = "public";
        long created;
        long modified;
        List<Term> terms = new ArrayList<>();
    }

    private static final class Group {
        long id;
        String name;
        List<Long> setIds = new ArrayList<>();
        List<String> members = new ArrayList<>();
    }

    private static final Map<Long, QSet> sets = new TreeMap<>();
    private static final Map<String, byte[]> images = new LinkedHashMap<>();
    private static final Map<Long, Group> groups = new TreeMap<>();
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static long nextSetId = 41500000;
    private static long nextGroupId = 300000;

    // ---- for tests ----

    /**
     * Puts a public set in and returns its id. Each row is {term, definition} or {term, definition, imageId} (an id
     * from putImage, or null).
     */
    public static synchronized long putSet(String title, String createdBy, String description, String[][] rows) {
        QSet set = new QSet();
        set.id = ++nextSetId;
        set.title = title;
        set.createdBy = createdBy;
        set.description = description == null ? "" : description;
        set.created = set.modified = System.currentTimeMillis() / 1000;
        for (String[] row : rows) {
            set.terms.add(term(row[0], row[1], row.length > 2 ? row[2] : null));
        }
        sets.put(set.id, set);
        return set.id;
    }

    /** Stores image bytes as an upload would and returns the image id. */
    public static synchronized String putImage(byte[] data) {
        String id = StandInHttp.randomId(22, "");
        images.put(id, data);
        return id;
    }

    /** Puts a class with the given sets, with USER as a member, and returns its id. */
    public static synchronized long putGroup(String name, long... setIds) {
        Group group = new Group();
        group.id = ++nextGroupId;
        group.name = name;
        for (long id : setIds) {
            group.setIds.add(id);
        }
        group.members.add(USER);
        groups.put(group.id, group);
        return group.id;
    }

    /** A set as GET /2.0/sets/<id> gives it, or null. */
    public static synchronized Map<String, Object> getSet(long id) {
        QSet set = sets.get(id);
        return set == null ? null : setJson(set, true);
    }

    /** The ids of every set, oldest first. */
    public static synchronized List<Long> setIds() {
        return new ArrayList<>(sets.keySet());
    }

    public static synchronized void reset() {
        sets.clear();
        images.clear();
        groups.clear();
        tokens.clear();
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StandInServer.readBody(exchange);
        String host = exchange.getRequestURI().getRawPath().split("/")[1];
        String route = StandInHttp.path(exchange);
        String method = exchange.getRequestMethod();
        synchronized (QuizletHandler.class) {
            if (host.equals("o.quizlet.com")) {
                image(exchange, route);
                return;
            }
            Map<String, List<String>> query = StandInHttp.query(exchange);
            String user = null;
            String token = StandInHttp.bearer(exchange);
            if (token != null) {
                user = tokens.get(token);
                if (user == null) {
                    error(exchange, 401, "invalid_token", "Invalid Token", "The access token is not valid.");
                    return;
                }
            }
            if (route.equals("/oauth/token") && method.equals("POST")) {
                token(exchange, body);
                return;
            }
            String[] parts = route.split("/");
            if (parts.length < 3 || !parts[1].equals("2.0")) {
                error(exchange, 404, "not_found", "Not Found", "No such API path.");
                return;
            }
            String what = parts[2];
            String id = parts.length > 3 ? StandInHttp.decodePath(parts[3]) : null;
            if (method.equals("GET")) {
                if (user == null && StandInHttp.first(query, "client_id") == null) {
                    error(exchange, 401, "missing_client_id", "Missing Client ID", "Send a client_id or an access token.");
                } else if (what.equals("sets") && id != null) {
                    getSet(exchange, id, user);
                } else if (what.equals("users") && id != null) {
                    getUser(exchange, id, user);
                } else if (what.equals("groups") && id != null) {
                    getGroup(exchange, id, user);
                } else if (what.equals("search") && "sets".equals(id)) {
                    search(exchange, query);
                } else {
                    error(exchange, 404, "not_found", "Not Found", "No such API path.");
                }
                return;
            }
            if (user == null) {
                error(exchange, 401, "invalid_scope", "Not Logged In", "This call needs an access token.");
            } else if (what.equals("sets") && id == null && method.equals("POST")) {
                saveSet(exchange, null, StandInHttp.formBody(body), user);
            } else if (what.equals("sets") && id != null && method.equals("PUT")) {
                saveSet(exchange, id, StandInHttp.formBody(body), user);
            } else if (what.equals("images") && id == null && method.equals("POST")) {
                uploadImages(exchange, body);
            } else {
                error(exchange, 404, "not_found", "Not Found", "No such API path.");
            }
        }
    }

    private void token(HttpExchange exchange, byte[] body) throws IOException {
        String client = StandInHttp.basic(exchange);
        // Any Basic credential with a non-empty client id and a non-empty secret passes here,
        // whereas Quizlet checks the client id and secret against a registered application.
        if (client == null || client.indexOf(':') <= 0 || client.endsWith(":")) {
            error(exchange, 401, "invalid_client", "Invalid Client", "The client credentials are missing or wrong.");
            return;
        }
        Map<String, List<String>> form = StandInHttp.formBody(body);
        String code = StandInHttp.first(form, "code");
        if (!"authorization_code".equals(StandInHttp.first(form, "grant_type")) || code == null || code.isEmpty()
                || StandInHttp.first(form, "redirect_uri") == null) {
            error(exchange, 400, "invalid_request", "Invalid Request", "grant_type, code and redirect_uri are required.");
            return;
        }
        // Any non-empty code is exchanged for a fresh token that always belongs to USER, unlike
        // Quizlet, which only redeems a code it issued and only for the account that authorized
        // it.
        String token = StandInHttp.randomId(40, "");
        tokens.put(token, USER);
        StandInServer.reply(exchange, 200, StandInHttp.json(StandInHttp.obj("access_token", token, "user_id", USER)));
    }

    private void getSet(HttpExchange exchange, String id, String user) throws IOException {
        QSet set = sets.get(StandInHttp.parseId(id));
        if (set == null) {
            error(exchange, 404, "item_not_found", "Set Not Found", "No set with id " + id + ".");
        } else if (!visible(set, user)) {
            error(exchange, 403, "access_denied", "Access Denied", "This set is private.");
        } else {
            StandInServer.reply(exchange, 200, StandInHttp.json(setJson(set, true)));
        }
    }

    private void getUser(HttpExchange exchange, String username, String user) throws IOException {
        List<Object> own = new ArrayList<>();
        boolean known = username.equalsIgnoreCase(USER);
        for (QSet set : sets.values()) {
            if (set.createdBy.equalsIgnoreCase(username)) {
                known = true;
                if (visible(set, user)) {
                    own.add(setJson(set, false));
                }
            }
        }
        if (!known) {
            error(exchange, 404, "item_not_found", "User Not Found", "No user " + username + ".");
            return;
        }
        List<Object> classes = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.stream().anyMatch(m -> m.equalsIgnoreCase(username))) {
                classes.add(groupJson(group, user, false));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("sets", own);
        // favorite_sets is always an empty list in this stub, while Quizlet's API lists the sets
        // the user has favorited.
        reply.put("favorite_sets", new ArrayList<>());
        reply.put("groups", classes);
        StandInServer.reply(exchange, 200, StandInHttp.json(reply));
    }

    private void getGroup(HttpExchange exchange, String id, String user) throws IOException {
        Group group = groups.get(StandInHttp.parseId(id));
        if (group == null) {
            error(exchange, 404, "item_not_found", "Class Not Found", "No class with id " + id + ".");
            return;
        }
        StandInServer.reply(exchange, 200, StandInHttp.json(groupJson(group, user, true)));
    }

    private void search(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String q = StandInHttp.first(query, "q");
        if (q == null || q.trim().isEmpty()) {
            error(exchange, 400, "invalid_params", "Missing Search Term", "You must specify a search term (q).");
            return;
        }
        int perPage = StandInHttp.intParam(query, "per_page", 30, 1, 50);
        int page = StandInHttp.intParam(query, "page", 1, 1, 1000);
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<QSet> found = new ArrayList<>();
        for (QSet set : sets.values()) {
            if (!set.visibility.equals("public")) {
                continue;
            }
            boolean hit = set.title.toLowerCase(Locale.ROOT).contains(needle) || set.description.toLowerCase(Locale.ROOT).contains(needle);
            for (Term t : set.terms) {
                hit = hit || (t.term + "\n" + t.definition).toLowerCase(Locale.ROOT).contains(needle);
            }
            if (hit) {
                found.add(set);
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            list.add(setJson(found.get(i), false));
        }
        StandInServer.reply(exchange, 200, StandInHttp.json(StandInHttp.obj("total_results", (long) found.size(),
                "total_pages", (long) Math.max(1, (found.size() + perPage - 1) / perPage), "sets", list)));
    }

    private void saveSet(HttpExchange exchange, String id, Map<String, List<String>> form, String user) throws IOException {
        QSet set = null;
        if (id != null) {
            set = sets.get(StandInHttp.parseId(id));
            if (set == null) {
                error(exchange, 404, "item_not_found", "Set Not Found", "No set with id " + id + ".");
                return;
            }
            if (!set.createdBy.equalsIgnoreCase(user)) {
                error(exchange, 403, "access_denied", "Access Denied", "Only the set's creator can change it.");
                return;
            }
        }
        String title = StandInHttp.first(form, "title");
        List<String> terms = StandInHttp.all(form, "terms[]");
        List<String> definitions = StandInHttp.all(form, "definitions[]");
        List<String> imageIds = StandInHttp.all(form, "images[]");
        boolean newTerms = set == null || !terms.isEmpty() || !definitions.isEmpty();
        if (set == null && (title == null || title.trim().isEmpty())) {
            error(exchange, 400, "invalid_params", "Missing Title", "A set needs a title.");
            return;
        }
        if (newTerms && (terms.size() != definitions.size() || terms.size() < 2)) {
            error(exchange, 400, "invalid_params", "Not Enough Terms", "A set needs at least 2 terms, each with a definition.");
            return;
        }
        if (!imageIds.isEmpty() && imageIds.size() != terms.size()) {
            error(exchange, 400, "invalid_params", "Bad Images", "images[] must have one entry per term.");
            return;
        }
        for (String imageId : imageIds) {
            if (!imageId.isEmpty() && !images.containsKey(imageId)) {
                error(exchange, 400, "invalid_params", "Bad Image", "No uploaded image with id " + imageId + ".");
                return;
            }
        }
        String visibility = StandInHttp.first(form, "visibility");
        if (visibility != null && !visibility.equals("public") && !visibility.equals("only_me")) {
            error(exchange, 400, "invalid_params", "Bad Visibility", "Unknown visibility " + visibility + ".");
            return;
        }
        int status = 200;
        if (set == null) {
            set = new QSet();
            set.id = ++nextSetId;
            set.createdBy = user;
            set.created = System.currentTimeMillis() / 1000;
            sets.put(set.id, set);
            status = 201;
        }
        set.modified = System.currentTimeMillis() / 1000;
        if (title != null) {
            set.title = title;
        }
        if (form.containsKey("description")) {
            set.description = StandInHttp.first(form, "description");
        }
        if (visibility != null) {
            set.visibility = visibility;
        }
        if (newTerms) {
            set.terms.clear();
            for (int i = 0; i < terms.size(); i++) {
                String imageId = i < imageIds.size() && !imageIds.get(i).isEmpty() ? imageIds.get(i) : null;
                set.terms.add(term(terms.get(i), definitions.get(i), imageId));
            }
        }
        StandInServer.reply(exchange, status, StandInHttp.json(StandInHttp.obj("set_id", set.id)));
    }

    private void uploadImages(HttpExchange exchange, byte[] body) throws IOException {
        List<StandInHttp.Part> parts = StandInHttp.multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        List<Object> list = new ArrayList<>();
        if (parts != null) {
            for (StandInHttp.Part part : parts) {
                if ("imageData[]".equals(part.disposition("name")) && part.body.length > 0) {
                    list.add(StandInHttp.obj("id", putImage(part.body)));
                }
            }
        }
        if (list.isEmpty()) {
            error(exchange, 400, "invalid_params", "No Image", "Send the image as multipart imageData[].");
            return;
        }
        StandInServer.reply(exchange, 201, StandInHttp.json(list));
    }

    private void image(HttpExchange exchange, String route) throws IOException {
        String name = route.startsWith("/i/") ? route.substring(3) : "";
        int dot = name.lastIndexOf('.');
        String id = dot < 0 ? name : name.substring(0, dot);
        // The size suffixes _s, _m, _b and _z are stripped, so every size returns the same stored
        // bytes unresized, unlike Quizlet's image host, which serves a different size for each
        // suffix.
        if (id.length() > 2 && id.charAt(id.length() - 2) == '_' && "smbz".indexOf(id.charAt(id.length() - 1)) >= 0) {
            id = id.substring(0, id.length() - 2);
        }
        byte[] data = images.get(id);
        if (data == null || !exchange.getRequestMethod().equals("GET")) {
            StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.reply(exchange, 200, "image/jpeg", data);
    }

    // ---- JSON ----

    private static Map<String, Object> setJson(QSet set, boolean withTerms) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", set.id);
        json.put("title", set.title);
        json.put("created_by", set.createdBy);
        json.put("term_count", (long) set.terms.size());
        json.put("created_date", set.created);
        json.put("modified_date", set.modified);
        json.put("description", set.description);
        if (withTerms) {
            List<Object> terms = new ArrayList<>();
            for (Term t : set.terms) {
                Map<String, Object> image = null;
                if (t.imageId != null && images.containsKey(t.imageId)) {
                    image = StandInHttp.obj("url", IMAGE_BASE + t.imageId + "_m.jpg");
                }
                terms.add(StandInHttp.obj("term", t.term, "definition", t.definition, "image", image));
            }
            json.put("terms", terms);
        }
        return json;
    }

    private static Map<String, Object> groupJson(Group group, String user, boolean withSets) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", group.id);
        json.put("name", group.name);
        json.put("set_count", (long) group.setIds.size());
        if (withSets) {
            List<Object> list = new ArrayList<>();
            for (long id : group.setIds) {
                QSet set = sets.get(id);
                if (set != null && visible(set, user)) {
                    list.add(setJson(set, false));
                }
            }
            json.put("sets", list);
        }
        return json;
    }

    // ---- helpers ----

    private static Term term(String term, String definition, String imageId) {
        Term t = new Term();
        t.term = term == null ? "" : term;
        t.definition = definition == null ? "" : definition;
        t.imageId = imageId;
        return t;
    }

    private static boolean visible(QSet set, String user) {
        return set.visibility.equals("public") || set.createdBy.equalsIgnoreCase(user == null ? "" : user);
    }

    private static void error(HttpExchange exchange, int status, String error, String title, String description) throws IOException {
        StandInServer.reply(exchange, status, StandInHttp.json(StandInHttp.obj("error", error,
                "error_title", title, "error_description", description)));
    }
}
