/*
 * Part of the stand-in server (see StandInServer), for the Cram.com API as app.deck.CramApi calls it on
 * api.cram.com:
 *   POST /oauth2/token                 Basic client auth; grant_type=authorization_code (code) or refresh_token
 *                                      -> access_token, refresh_token, expires_in, user_name
 *   GET  /v2/sets/<id>                 a set with its cards (Bearer token, or client_id for public sets)
 *   GET  /v2/search/sets?qstr&page&limit   public sets whose title, description or cards hold qstr
 *   POST /v2/sets, PUT /v2/sets/<id>   save a set (form: title, description, access, front[], back[], hint[],
 *                                      front_image_id[], image_id[], hint_image_id[]) -> set_id
 *   POST /v2/images                    multipart imageData[] -> {images: [{id}]}
 *   GET  /v2/images/<id>.jpg           the image bytes (the url given for uploaded images)
 * Errors are {error, error_description}. Sets, images and tokens are kept in memory; tests put sets in with
 * putSet (and putImage).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CramHandler implements HttpHandler {

    /** The one account that signs in here. */
    public static final String USER = "standin_user";
    private static final String IMAGE_BASE = "https://api.cram.com/v2/images/";
    private static final String[] SIDES = {"front", "back", "hint"};
    private static final String[] IMAGE_FIELDS = {"front_image_id[]", "image_id[]", "hint_image_id[]"};
    private static final String[] IMAGE_URLS = {"front_image_url", "image_url", "hint_image_url"};

    private static final class Card {
        String[] text = new String[3];
        String[] imageIds = new String[3];
    }

    private static final class CSet {
        long id;
        String title;
        String description = "";
        String createdBy;
        String access = "public";
        List<Card> cards = new ArrayList<>();
    }

    private static final Map<Long, CSet> sets = new TreeMap<>();
    private static final Map<String, byte[]> images = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static final Map<String, String> refreshTokens = new LinkedHashMap<>();
    private static long nextSetId = 7100000;

    // ---- for tests ----

    /**
     * Puts a public set in and returns its id. Each row is {front, back}, {front, back, hint} or {front, back, hint,
     * backImageId} (an id from putImage, or null).
     */
    public static synchronized long putSet(String title, String createdBy, String description, String[][] rows) {
        CSet set = new CSet();
        set.id = ++nextSetId;
        set.title = title;
        set.createdBy = createdBy;
        set.description = description == null ? "" : description;
        for (String[] row : rows) {
            Card card = card(row[0], row[1], row.length > 2 ? row[2] : "");
            card.imageIds[1] = row.length > 3 ? row[3] : null;
            set.cards.add(card);
        }
        sets.put(set.id, set);
        return set.id;
    }

    /** Stores image bytes as an upload would and returns the image id. */
    public static synchronized String putImage(byte[] data) {
        String id = String.valueOf(9000000 + images.size() + 1);
        images.put(id, data);
        return id;
    }

    /** A set as GET /v2/sets/<id> gives it, or null. */
    public static synchronized Map<String, Object> getSet(long id) {
        CSet set = sets.get(id);
        return set == null ? null : setJson(set, true);
    }

    public static synchronized List<Long> setIds() {
        return new ArrayList<>(sets.keySet());
    }

    public static synchronized void reset() {
        sets.clear();
        images.clear();
        tokens.clear();
        refreshTokens.clear();
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StandInServer.readBody(exchange);
        String route = StandInHttp.path(exchange);
        String method = exchange.getRequestMethod();
        synchronized (CramHandler.class) {
            if (route.equals("/oauth2/token") && method.equals("POST")) {
                token(exchange, body);
                return;
            }
            Map<String, List<String>> query = StandInHttp.query(exchange);
            String user = null;
            String token = StandInHttp.bearer(exchange);
            if (token != null) {
                user = tokens.get(token);
                if (user == null) {
                    error(exchange, 401, "invalid_token", "The access token is not valid or has expired.");
                    return;
                }
            }
            String[] parts = route.split("/");
            if (parts.length < 3 || !parts[1].equals("v2")) {
                error(exchange, 404, "not_found", "No such API path.");
                return;
            }
            String what = parts[2];
            String id = parts.length > 3 ? StandInHttp.decodePath(parts[3]) : null;
            if (method.equals("GET") && what.equals("images") && id != null) {
                byte[] data = images.get(id.replaceFirst("\\.[A-Za-z]+$", ""));
                if (data == null) {
                    error(exchange, 404, "not_found", "No such image.");
                } else {
                    StandInServer.reply(exchange, 200, "image/jpeg", data);
                }
                return;
            }
            if (method.equals("GET")) {
                // Only the presence of client_id is checked, not its value.
                if (user == null && StandInHttp.first(query, "client_id") == null) {
                    error(exchange, 401, "invalid_client", "Send a client_id or an access token.");
                } else if (what.equals("sets") && id != null) {
                    getSet(exchange, id, user);
                } else if (what.equals("search") && "sets".equals(id)) {
                    search(exchange, query);
                } else {
                    error(exchange, 404, "not_found", "No such API path.");
                }
                return;
            }
            if (user == null) {
                error(exchange, 401, "invalid_token", "This call needs an access token.");
            } else if (what.equals("sets") && id == null && method.equals("POST")) {
                saveSet(exchange, null, StandInHttp.formBody(body), user);
            } else if (what.equals("sets") && id != null && method.equals("PUT")) {
                saveSet(exchange, id, StandInHttp.formBody(body), user);
            } else if (what.equals("images") && id == null && method.equals("POST")) {
                uploadImages(exchange, body);
            } else {
                error(exchange, 404, "not_found", "No such API path.");
            }
        }
    }

    private void token(HttpExchange exchange, byte[] body) throws IOException {
        String client = StandInHttp.basic(exchange);
        // The client credentials are only checked for shape, so any id with a non-empty secret
        // passes. An OAuth 2.0 token endpoint authenticates the client against the ones it has
        // registered.
        if (client == null || client.indexOf(':') <= 0 || client.endsWith(":")) {
            error(exchange, 401, "invalid_client", "The client credentials are missing or wrong.");
            return;
        }
        Map<String, List<String>> form = StandInHttp.formBody(body);
        String grant = StandInHttp.first(form, "grant_type");
        String user;
        if ("authorization_code".equals(grant)) {
            String code = StandInHttp.first(form, "code");
            if (code == null || code.isEmpty() || StandInHttp.first(form, "redirect_uri") == null) {
                error(exchange, 400, "invalid_request", "code and redirect_uri are required.");
                return;
            }
            // Any non-empty code signs in the fixed USER, and redirect_uri only has to be present.
            // OAuth 2.0 requires the code to have been issued to this client and redirect_uri to
            // match the one used in the authorization request.
            user = USER;
        } else if ("refresh_token".equals(grant)) {
            user = refreshTokens.remove(String.valueOf(StandInHttp.first(form, "refresh_token")));
            if (user == null) {
                error(exchange, 400, "invalid_grant", "The refresh token is not valid.");
                return;
            }
        } else {
            error(exchange, 400, "unsupported_grant_type", "Unknown grant_type.");
            return;
        }
        String access = StandInHttp.randomId(40, "");
        String refresh = StandInHttp.randomId(40, "");
        // Tokens are kept without a time, so an access token keeps working after the expires_in of
        // 3600 seconds that is sent, unlike OAuth 2.0 access tokens, which stop working once they
        // expire.
        tokens.put(access, user);
        refreshTokens.put(refresh, user);
        StandInServer.reply(exchange, 200, StandInHttp.json(StandInHttp.obj("access_token", access,
                "expires_in", 3600L, "refresh_token", refresh, "user_name", user)));
    }

    private void getSet(HttpExchange exchange, String id, String user) throws IOException {
        CSet set = sets.get(StandInHttp.parseId(id));
        if (set == null) {
            error(exchange, 404, "not_found", "No set with id " + id + ".");
        } else if (!visible(set, user)) {
            error(exchange, 403, "access_denied", "This set is private.");
        } else {
            StandInServer.reply(exchange, 200, StandInHttp.json(setJson(set, true)));
        }
    }

    private void search(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String q = StandInHttp.first(query, "qstr");
        if (q == null || q.trim().isEmpty()) {
            error(exchange, 400, "invalid_request", "A search text (qstr) is required.");
            return;
        }
        int limit = StandInHttp.intParam(query, "limit", 25, 1, 100);
        int page = StandInHttp.intParam(query, "page", 1, 1, 1000);
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<CSet> found = new ArrayList<>();
        for (CSet set : sets.values()) {
            if (!set.access.equals("public")) {
                continue;
            }
            StringBuilder text = new StringBuilder(set.title).append('\n').append(set.description);
            for (Card c : set.cards) {
                text.append('\n').append(c.text[0]).append('\n').append(c.text[1]).append('\n').append(c.text[2]);
            }
            if (text.toString().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(set);
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            list.add(setJson(found.get(i), false));
        }
        StandInServer.reply(exchange, 200, StandInHttp.json(StandInHttp.obj("total_results", (long) found.size(), "sets", list)));
    }

    private void saveSet(HttpExchange exchange, String id, Map<String, List<String>> form, String user) throws IOException {
        CSet set = null;
        if (id != null) {
            set = sets.get(StandInHttp.parseId(id));
            if (set == null) {
                error(exchange, 404, "not_found", "No set with id " + id + ".");
                return;
            }
            if (!set.createdBy.equalsIgnoreCase(user)) {
                error(exchange, 403, "access_denied", "Only the set's creator can change it.");
                return;
            }
        }
        String title = StandInHttp.first(form, "title");
        if (set == null && (title == null || title.trim().isEmpty())) {
            error(exchange, 400, "invalid_request", "A set needs a title.");
            return;
        }
        List<String> fronts = StandInHttp.all(form, "front[]");
        List<String> backs = StandInHttp.all(form, "back[]");
        List<String> hints = StandInHttp.all(form, "hint[]");
        boolean newCards = set == null || !fronts.isEmpty() || !backs.isEmpty();
        if (newCards && (fronts.size() != backs.size() || fronts.isEmpty() || (!hints.isEmpty() && hints.size() != fronts.size()))) {
            error(exchange, 400, "invalid_request", "A set needs cards, each with a front and a back.");
            return;
        }
        for (String field : IMAGE_FIELDS) {
            List<String> ids = StandInHttp.all(form, field);
            if (!ids.isEmpty() && ids.size() != fronts.size()) {
                error(exchange, 400, "invalid_request", field + " must have one entry per card.");
                return;
            }
            for (String imageId : ids) {
                if (!imageId.isEmpty() && !images.containsKey(imageId)) {
                    error(exchange, 400, "invalid_request", "No uploaded image with id " + imageId + ".");
                    return;
                }
            }
        }
        String access = StandInHttp.first(form, "access");
        if (access != null && !access.equals("public") && !access.equals("private")) {
            error(exchange, 400, "invalid_request", "access is public or private.");
            return;
        }
        int status = 200;
        if (set == null) {
            set = new CSet();
            set.id = ++nextSetId;
            set.createdBy = user;
            sets.put(set.id, set);
            status = 201;
        }
        if (title != null) {
            set.title = title;
        }
        if (form.containsKey("description")) {
            set.description = StandInHttp.first(form, "description");
        }
        if (access != null) {
            set.access = access;
        }
        if (newCards) {
            set.cards.clear();
            for (int i = 0; i < fronts.size(); i++) {
                Card card = card(fronts.get(i), backs.get(i), i < hints.size() ? hints.get(i) : "");
                for (int side = 0; side < 3; side++) {
                    List<String> ids = StandInHttp.all(form, IMAGE_FIELDS[side]);
                    card.imageIds[side] = i < ids.size() && !ids.get(i).isEmpty() ? ids.get(i) : null;
                }
                set.cards.add(card);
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
            error(exchange, 400, "invalid_request", "Send the image as multipart imageData[].");
            return;
        }
        StandInServer.reply(exchange, 201, StandInHttp.json(StandInHttp.obj("images", list)));
    }

    // ---- JSON ----

    private static Map<String, Object> setJson(CSet set, boolean withCards) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("set_id", set.id);
        json.put("title", set.title);
        json.put("description", set.description);
        json.put("created_by", set.createdBy);
        json.put("card_count", (long) set.cards.size());
        if (withCards) {
            List<Object> cards = new ArrayList<>();
            for (Card c : set.cards) {
                Map<String, Object> card = new LinkedHashMap<>();
                for (int side = 0; side < 3; side++) {
                    card.put(SIDES[side], c.text[side]);
                }
                for (int side = 0; side < 3; side++) {
                    if (c.imageIds[side] != null && images.containsKey(c.imageIds[side])) {
                        card.put(IMAGE_URLS[side], IMAGE_BASE + c.imageIds[side] + ".jpg");
                    }
                }
                cards.add(card);
            }
            json.put("cards", cards);
        }
        return json;
    }

    // ---- helpers ----

    private static Card card(String front, String back, String hint) {
        Card c = new Card();
        c.text[0] = front == null ? "" : front;
        c.text[1] = back == null ? "" : back;
        c.text[2] = hint == null ? "" : hint;
        return c;
    }

    private static boolean visible(CSet set, String user) {
        return set.access.equals("public") || set.createdBy.equalsIgnoreCase(user == null ? "" : user);
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        StandInServer.reply(exchange, status, StandInHttp.json(StandInHttp.obj("error", error, "error_description", description)));
    }
}
