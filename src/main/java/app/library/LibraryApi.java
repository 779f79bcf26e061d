/*
 * Client for a remote library service that exchanges decks, groups, promo codes and quiz results.
 * Each public method fills a Request with only the fields its action needs. sendRequest then
 * stamps the user token, action name and client version, serializes the Request with toMap, and
 * posts it as JSON. It parses the reply map back into a Request with fromMap and wraps it in a
 * Response that carries either an error string or the parsed data. Every method except getDeck and
 * postToLibrary does the blocking call on a new thread and posts the Callback through app.handler.
 */
package app.library;

import app.model.DocumentInfo;
import app.util.App;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryApi {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LibraryApi _instance = null;

    /**
     * Shared by the instance methods and the nested classes for the JSON mapper, the HTTP client,
     * the result handler and the device id.
     */
    private static final App app = App.getInstance();

    /**
     * Used both for outgoing requests and for parsed replies. Outgoing calls set the scalar and
     * object fields, while replies mainly fill the list fields and hasDeckInLib.
     */
    public static class Request {

        /**
         * Always overwritten with 2 by sendRequest. It is written to the map only when non-zero.
         */
        public int clientVersion;

        /**
         * userToken and action set by callers are overwritten in sendRequest, so setting them
         * before send has no effect.
         */
        public String userToken;
        public String action;

        public User user;
        public Group group;
        public Deck deck;
        public PromoCode code;
        public QuizResult quizResult;

        /**
         * Filled only by fromMap and never written by toMap. Each list stays null when the reply
         * lacks its key.
         */
        public ArrayList groups;
        public ArrayList items;
        /**
         * Unlike the other lists, this holds the raw "memberArray" entries with no per-entry
         * parsing.
         */
        public ArrayList members;
        public ArrayList links;
        /**
         * Holds PromoCode objects parsed from "codeArray".
         */
        public ArrayList cards;
        public ArrayList sharedGroups;

        public String deviceId;

        public String searchText;
        /**
         * A value of 0 means no order is sent, because toMap skips zero ints.
         */
        public int searchOrderBy;

        public String deckIdList;
        public String versionList;

        public int createCodeCount;

        /**
         * Read from replies only; toMap never writes it.
         */
        public boolean hasDeckInLib;

        /**
         * Omits null fields and zero ints, so the server sees a missing key rather than a default
         * value. For example, a request with only searchText "cat" and searchOrderBy 0 yields
         * searchText, action and clientVersion, plus userToken if the token is non-null. Nested
         * objects go through their own toMap. The list fields, deviceId-free defaults and
         * hasDeckInLib are never written.
         */
        private HashMap toMap() {
            HashMap map = new HashMap();
            if (userToken != null) {
                map.put("userToken", userToken);
            }
            if (action != null) {
                map.put("action", action);
            }
            if (user != null) {
                map.put("user", user.toMap());
            }
            if (group != null) {
                map.put("group", group.toMap());
            }
            if (deck != null) {
                map.put("deck", deck.toMap());
            }
            if (code != null) {
                map.put("code", code.toMap());
            }
            if (quizResult != null) {
                map.put("quizResult", quizResult.toMap());
            }
            if (deviceId != null) {
                map.put("deviceId", deviceId);
            }
            if (searchText != null) {
                map.put("searchText", searchText);
            }
            if (searchOrderBy != 0) {
                map.put("searchOrderBy", searchOrderBy);
            }
            if (deckIdList != null) {
                map.put("deckIdList", deckIdList);
            }
            if (versionList != null) {
                map.put("versionList", versionList);
            }
            if (createCodeCount != 0) {
                map.put("createCodeCount", createCodeCount);
            }
            if (clientVersion != 0) {
                map.put("clientVersion", clientVersion);
            }
            return map;
        }

        /**
         * Parses a server reply back into a Request. The list keys differ from the field names:
         * "groupArray" fills groups, "deckArray" fills items, and so on. A list field stays
         * null when its key is absent, which is not the same as an empty list. quizResult, code,
         * the search fields and the deck id/version strings are not read back.
         */
        private static Request fromMap(HashMap map) {
            Request r = new Request();
            r.userToken = app.mapper.getString(map, "userToken");
            r.action = app.mapper.getString(map, "action");
            // The result of getHashMap is passed straight to each fromMap, including when the key
            // is absent.
            r.user = User.fromMap(app.mapper.getHashMap(map, "user"));
            r.group = Group.fromMap(app.mapper.getHashMap(map, "group"));
            r.deck = Deck.fromMap(app.mapper.getHashMap(map, "deck"));

            {
                // Each entry is cast to HashMap, so a non-map entry in the reply throws
                // ClassCastException on the worker thread.
                ArrayList l = app.mapper.getList(map, "groupArray");
                if (l != null) {
                    r.groups = new ArrayList();
                    for (Object obj : l) {
                        HashMap m = (HashMap)obj;
                        r.groups.add(Group.fromMap(m));
                    }
                }
            }

            {
                ArrayList l = app.mapper.getList(map, "deckArray");
                if (l != null) {
                    r.items = new ArrayList();
                    for (Object obj : l) {
                        HashMap m = (HashMap)obj;
                        r.items.add(Deck.fromMap(m));
                    }
                }
            }

            // Stored as the mapper returns it, with no conversion of its entries.
            r.members = app.mapper.getList(map, "memberArray");

            {
                ArrayList l = app.mapper.getList(map, "groupDeckArray");
                if (l != null) {
                    r.links = new ArrayList();
                    for (Object obj : l) {
                        HashMap m = (HashMap)obj;
                        // Uses GroupDeck.loadFromMap for each entry, where the other lists use
                        // fromMap.
                        r.links.add(GroupDeck.loadFromMap(m));
                    }
                }
            }

            {
                ArrayList l = app.mapper.getList(map, "codeArray");
                if (l != null) {
                    r.cards = new ArrayList();
                    for (Object obj : l) {
                        HashMap m = (HashMap)obj;
                        r.cards.add(PromoCode.fromMap(m));
                    }
                }
            }

            {
                ArrayList l = app.mapper.getList(map, "groupWithCodeArray");
                if (l != null) {
                    r.sharedGroups = new ArrayList();
                    for (Object obj : l) {
                        HashMap m = (HashMap)obj;
                        r.sharedGroups.add(Group.fromMap(m));
                    }
                }
            }

            // Set from the mapper's boolean lookup, even when the reply has no such key.
            r.hasDeckInLib = app.mapper.getBoolean(map, "hasDeckInLib");

            return r;
        }

        /**
         * Pairs a group id with a deck id from "groupDeckArray" entries. A missing key yields
         * whatever app.mapper.getInt returns for absent values.
         */
        public static class GroupDeck {

            public int groupId;
            public int deckId;

            /**
             * Reads only groupId and deckId. Any other keys in the entry are ignored.
             */
            private static GroupDeck loadFromMap(HashMap map) {
                GroupDeck r = new GroupDeck();
                r.groupId = app.mapper.getInt(map, "groupId");
                r.deckId = app.mapper.getInt(map, "deckId");
                return r;
            }

        }
    }

    /**
     * After sendRequest, exactly one of these is set. On a transport error or an invalid reply,
     * error is non-null and data is null; otherwise data is non-null and error is null.
     */
    public static class Response {

        /**
         * Holds either the text from the client's error slot or the fixed "Invalid response from
         * server." message.
         */
        public String error;
        public Request data;

    }

    /**
     * Blocks the calling thread for the HTTP round trip. The URL is the base URL plus
     * "/api/LibUser" when inLibUser is true, otherwise "/api/Library". The DocumentInfo's path
     * field is copied into the holder as the error, and its attributes are returned as the reply
     * map.
     */
    public HashMap postToLibrary(HashMap map, boolean inLibUser, App.ErrorHolder errorHolder) {
        String path = app.client.getApiBaseUrl() + "/api/" + (inLibUser ? "LibUser" : "Library");
        DocumentInfo res = app.client.postJson(path, app.mapper.toJsonString(map));
        errorHolder.error = res.path;
        return res.attributes;
    }

    /**
     * Always targets the Library endpoint; only sendUserRequest reaches LibUser.
     */
    private Response send(String action, Request request) {
        return sendRequest(action, request, false);
    }

    /**
     * Mutates the passed request before serializing it, so the token, action and version 2 are
     * always the ones sent. The steps must run in this order: the stamps must be in place before
     * toMap, and the error check must come before fromMap.
     */
    private Response sendRequest(String action, Request request, boolean inLibUser) {
        request.userToken = LibraryManager.getInstance().getUserToken();
        request.action = action;
        request.clientVersion = 2;
        HashMap requestMap = request.toMap();
        App.ErrorHolder holder = new App.ErrorHolder();
        HashMap responseMap = this.postToLibrary(requestMap, inLibUser, holder);

        Response response = new Response();
        // Any non-null value that postToLibrary leaves in the holder ends the call here. The reply
        // body is not parsed, and response.data stays null.
        if (holder.error != null) {
            response.error = holder.error;
            return response;
        }

        // The reply must echo a non-null action. A reply without one is rejected even when no
        // transport error was reported.
        Request responseRequest = Request.fromMap(responseMap);
        if (responseRequest.action == null) {
            response.error = "Invalid response from server.";
            return response;
        }

        response.data = responseRequest;
        return response;
    }

    /**
     * Creates the instance lazily on first use and returns the same one afterward.
     */
    public static LibraryApi getInstance() {
        if (_instance == null)
            _instance = new LibraryApi();
        return _instance;
    }

    /**
     * Sends no payload beyond the fields sendRequest stamps.
     */
    public void getFeaturedDecks(Callback cb) {
        new Thread(() -> {
            Request request = new Request();
            Response response = this.send("GetFeaturedDecks", request);
            app.handler.post(() -> cb.onResult(response));
        }).start();
    }

    /**
     * The only method that posts to the LibUser endpoint, with the action name supplied by the
     * caller.
     */
    public void sendUserRequest(String action, User user, Callback cb) {
        new Thread(() -> {
            Request request = new Request();
            request.user = user;
            Response response = this.sendRequest(action, request, true);
            app.handler.post(() -> cb.onResult(response));
        }).start();
    }

    /**
     * Sends the caller's Deck through Deck.toMap as the whole payload.
     */
    public void uploadDeck(Deck deck, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.deck = deck;
                Response response = LibraryApi.this.send("UploadDeck", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    public void getInfoForUpload(Callback cb) {
        new Thread(() -> {
            Request request = new Request();
            Response response = this.send("GetInfoForUpload", request);
            app.handler.post(() -> cb.onResult(response));
        }).start();
    }

    /**
     * deckIdList and versionList are sent as opaque strings, along with the device id; their
     * format is up to the callers.
     */
    public void getInfoForDownload(String deckIdList, String versionList, Callback cb) {
        new Thread(() -> {
            Request request = new Request();
            request.deckIdList = deckIdList;
            request.versionList = versionList;
            request.deviceId = app.deviceId();
            Response response = this.send("GetInfoForDownload", request);
            app.handler.post(() -> cb.onResult(response));
        }).start();
    }

    /**
     * Sends the same fields as getInfoForDownload under a different action name.
     */
    public void getInfoForDownloadLoggedOut(String deckIdList, String versionList, Callback cb) {
        new Thread(() -> {
            Request request = new Request();
            request.deckIdList = deckIdList;
            request.versionList = versionList;
            request.deviceId = app.deviceId();
            Response response = this.send("GetInfoForDownloadLoggedOut", request);
            app.handler.post(() -> cb.onResult(response));
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread, unlike the callback methods. The sample flag wins
     * over forUpdate: (true, true) sends "GetDeckSample", (false, true) sends "GetDeckForUpdate",
     * and (false, false) sends "GetDeck".
     */
    public Response getDeck(int deckId, boolean sample, boolean forUpdate) {
        Request request = new Request();
        request.deck = new Deck();
        request.deck.id = deckId;
        request.deviceId = app.deviceId();
        String action = sample ? "GetDeckSample" : forUpdate ? "GetDeckForUpdate" : "GetDeck";
        Response response = this.send(action, request);
        return response;
    }

    /**
     * Builds a fresh Deck carrying only the id and model, rather than sending a caller-supplied
     * object.
     */
    public void doesDeckForUserExist(int deckId, String deckModel, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.deck = new Deck();
                request.deck.id = deckId;
                request.deck.model = deckModel;
                Response response = LibraryApi.this.send("DoesDeckForUserExist", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Moves the blocking getDeck onto a worker thread and delivers its Response through
     * app.handler.
     */
    public void getDeckAsync(int deckId, boolean sample, boolean forUpdate, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = LibraryApi.this.getDeck(deckId, sample, forUpdate);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Only the deck id is set on the fresh Deck sent for deletion.
     */
    public void deleteDeck(int deckId, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.deck = new Deck();
                request.deck.id = deckId;
                Response response = LibraryApi.this.send("DeleteDeck", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * With searchOrderBy 0, toMap drops the order, so the server receives no ordering key.
     */
    public void searchDecks(String searchText, int searchOrderBy, Callback cb) {
        new Thread(() -> {
            Request request = new Request();
            request.searchText = searchText;
            request.searchOrderBy = searchOrderBy;
            Response response = this.send("SearchDecks", request);
            app.handler.post(() -> cb.onResult(response));
        }).start();
    }

    /**
     * Sends the caller's whole PromoCode.
     */
    public void updateCode(PromoCode code, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.code = code;
                Response response = LibraryApi.this.send("UpdateCode", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * A codeCount of 0 is not sent at all, because toMap skips zero ints.
     */
    public void createCodes(PromoCode code, int codeCount, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.code = code;
                request.createCodeCount = codeCount;
                Response response = LibraryApi.this.send("CreateCodes", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Wraps the id in a new PromoCode so it serializes under the "code" key.
     */
    public void deleteCode(int id, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.code = new PromoCode();
                request.code.id = id;
                Response response = LibraryApi.this.send("DeleteCode", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Only the group id is sent, inside a new Group.
     */
    public void getCodesForGroup(int groupId, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.group = new Group();
                request.group.id = groupId;
                Response response = LibraryApi.this.send("GetCodesForGroup", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    public void uploadQuizResult(QuizResult quizResult, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.quizResult = quizResult;
                // Writes the device id into the caller's own QuizResult on the worker thread, so
                // the caller's object changes as a side effect.
                request.quizResult.deviceId = app.deviceId();
                Response response = LibraryApi.this.send("UploadQuizResult", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    public void getOwnedAndRelatedDecks(Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                Response response = LibraryApi.this.send("GetOwnedAndRelatedDecks", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * The group's hasPicture flag picks the action; only the picture case also sends the device
     * id. Either way, just the group id is copied into a new Group.
     */
    public void getDecksInGroup(Group group, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.group = new Group();
                request.group.id = group.id;
                Response response;
                if (!group.hasPicture) {
                    response = LibraryApi.this.send("GetDecksInGroup", request);
                }
                else {
                    request.deviceId = app.deviceId();
                    response = LibraryApi.this.send("GetDecksInGroupWithDeviceId", request);
                }
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the caller's full Group under an action name the caller chooses.
     */
    public void sendGroupAction(String actionName, Group group, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.group = group;
                Response response = LibraryApi.this.send(actionName, request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Puts the code string into a new PromoCode and adds the device id.
     */
    public void joinGroupWithCode(String code, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.code = new PromoCode();
                request.code.code = code;
                request.deviceId = app.deviceId();
                Response response = LibraryApi.this.send("JoinGroupWithCode", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the caller's Group along with the device id.
     */
    public void leaveGroupWithCode(Group group, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.group = group;
                request.deviceId = app.deviceId();
                Response response = LibraryApi.this.send("LeaveGroupWithCode", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    public void getGroupNameAndValidate(QuizResult quizResult, Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.quizResult = quizResult;
                // As in uploadQuizResult, this overwrites the deviceId on the caller's QuizResult.
                request.quizResult.deviceId = app.deviceId();
                Response response = LibraryApi.this.send("QuizGetGroupNameAndValidate", request);
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response);
                    }
                });
            }
        }).start();
    }

    /**
     * In every asynchronous method, onResult is called once on the thread behind app.handler.
     * Implementations should check response.error before using response.data, which is null
     * whenever error is set.
     */
    public static abstract class Callback {
        public abstract void onResult(Response response);
    }

}
