/*
 * Part of the stand-in server (see StandInServer): the app maker's Shared Library, POST /api/Library and
 * /api/LibUser on https://api-host.example (app.library.LibraryApi / LibraryManager; LibraryActivity,
 * LibUserActivity, Lib2DecksActivity, Lib2DeckActivity, DeckImporter "Library"). Requests carry userToken, action
 * and user / group / deck / code / quizResult maps; every reply echoes "action".
 * - LibUser: AddUser, Login, LoginWithTemp, Forgot (temporary password mailed, ServerStore.outbox), UpdateUser,
 *   UpdatePassword, DeleteAccount; replies carry user {id, userToken, username, publicName, email}.
 * - Decks: UploadDeck (new deck, or a new version when text is sent), GetDeck / GetDeckSample / GetDeckForUpdate,
 *   DoesDeckForUserExist, DeleteDeck, SearchDecks (text in name, description or cards; by name, popularity or
 *   card count), GetFeaturedDecks, GetOwnedAndRelatedDecks, GetInfoForUpload, GetInfoForDownload(LoggedOut)
 *   (updates of the decks the device has, joined groups).
 * - Groups: AddGroup, UpdateGroup, DeleteGroup, JoinGroup (name and password), LeaveGroup, GetGroupMembers,
 *   GetDecksInGroup(WithDeviceId); join codes: CreateCodes, UpdateCode, DeleteCode, GetCodesForGroup,
 *   JoinGroupWithCode / LeaveGroupWithCode (per device), QuizGetGroupNameAndValidate.
 * - UploadQuizResult: kept in ServerStore.quizResults.
 */
package stubs.server;

import stubs.server.ServerStore.Account;
import stubs.server.ServerStore.LibCode;
import stubs.server.ServerStore.LibDeck;
import stubs.server.ServerStore.LibGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryHandler extends ServiceHandler {

    private static final String SIGN_IN = "Please sign in to the Shared Library.";

    public LibraryHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        Map request = call.json();
        String action = text(request, "action");
        if (action == null) {
            return Reply.error("Invalid request.");
        }
        Account me = store.libTokens.get(str(request, "userToken"));
        Reply reply = call.path.toLowerCase().startsWith("/api/libuser") ? user(action, request, me) : library(action, request, me);
        return reply;
    }

    //-- /api/LibUser

    private Reply user(String action, Map request, Account me) {
        Map user = child(request, "user");
        String username = text(user, "username");
        String password = text(user, "password");
        String currentPassword = text(user, "currentPassword");
        Account named = username == null ? null : store.libUsers.get(ServerStore.key(username));
        switch (action) {
            case "AddUser":
                if (username == null || password == null) {
                    return Reply.error("Please enter a username and password.");
                }
                if (named != null) {
                    return Reply.error("This username is already taken.");
                }
                named = new Account();
                named.id = store.nextId();
                named.username = username.trim();
                named.password = password;
                named.publicName = text(user, "publicName") == null ? named.username : text(user, "publicName");
                named.email = text(user, "email");
                store.libUsers.put(ServerStore.key(username), named);
                return userReply(action, named, store.login(store.libTokens, named));
            case "Login":
                if (named == null || !named.password.equals(password)) {
                    return Reply.error("The username or password is incorrect.");
                }
                return userReply(action, named, store.login(store.libTokens, named));
            case "Forgot":
                Account forgot = byEmail(text(user, "email"));
                if (forgot != null) {
                    forgot.tempPassword = store.newTempPassword();
                    store.mail(forgot.email, "Shared Library password reset", "Username: " + forgot.username
                            + "\nTemporary password: " + forgot.tempPassword);
                }
                return Reply.json(map("action", action));
            case "LoginWithTemp":
                Account temp = byEmail(text(user, "email"));
                if (temp == null || temp.tempPassword == null || !temp.tempPassword.equals(currentPassword)) {
                    return Reply.error("The email address or temporary password is incorrect.");
                }
                if (password == null) {
                    return Reply.error("Please enter a new password.");
                }
                temp.password = password;
                temp.tempPassword = null;
                return userReply(action, temp, store.login(store.libTokens, temp));
            case "UpdateUser":
            case "UpdatePassword":
            case "DeleteAccount":
                if (me == null) {
                    return Reply.error(SIGN_IN);
                }
                if (currentPassword != null && !me.password.equals(currentPassword)
                        || currentPassword == null && !action.equals("DeleteAccount")) {
                    return Reply.error("The current password is incorrect.");
                }
                if (action.equals("DeleteAccount")) {
                    deleteUser(me);
                    return Reply.json(map("action", action));
                }
                if (action.equals("UpdatePassword")) {
                    if (password == null) {
                        return Reply.error("Please enter a new password.");
                    }
                    me.password = password;
                    store.libTokens.remove(str(request, "userToken"));
                    return userReply(action, me, store.login(store.libTokens, me));
                }
                if (username != null && named != null && named != me) {
                    return Reply.error("This username is already taken.");
                }
                if (username != null) {
                    store.libUsers.values().remove(me);
                    me.username = username.trim();
                    store.libUsers.put(ServerStore.key(username), me);
                }
                if (text(user, "publicName") != null) {
                    me.publicName = text(user, "publicName");
                }
                me.email = text(user, "email");
                return userReply(action, me, str(request, "userToken"));
            default:
                return Reply.error("Unknown action: " + action);
        }
    }

    private Account byEmail(String email) {
        for (Account account : store.libUsers.values()) {
            if (email != null && email.trim().equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private Reply userReply(String action, Account account, String token) {
        return Reply.json(map("action", action, "user", userMap(account, token)));
    }

    private Map userMap(Account account, String token) {
        return map("id", account.id, "userToken", token, "username", account.username, "publicName", account.publicName,
                "email", account.email);
    }

    private void deleteUser(Account account) {
        store.libUsers.values().remove(account);
        store.logoutAll(store.libTokens, account);
        for (LibDeck deck : store.libDecks.values()) {
            if (deck.ownerId == account.id) {
                deck.deleted = true;
            }
        }
        for (LibGroup group : new ArrayList<>(store.libGroups.values())) {
            group.members.remove(account.id);
            if (group.ownerId == account.id) {
                deleteGroup(group);
            }
        }
    }

    //-- /api/Library

    private Reply library(String action, Map request, Account me) {
        Map deckMap = child(request, "deck");
        Map groupMap = child(request, "group");
        Map codeMap = child(request, "code");
        String device = text(request, "deviceId");
        LibDeck deck = deckMap == null ? null : store.libDecks.get((int) num(deckMap, "id"));
        LibGroup group = groupMap == null ? null : store.libGroups.get((int) num(groupMap, "id"));
        Map reply = map("action", action);
        switch (action) {
            case "GetFeaturedDecks": {
                List<LibDeck> decks = new ArrayList<>();
                for (LibDeck d : store.libDecks.values()) {
                    if (!d.deleted && d.featured) {
                        decks.add(d);
                    }
                }
                if (decks.isEmpty()) {
                    for (LibDeck d : store.libDecks.values()) {
                        if (!d.deleted && flag(d.fields, "isPublic")) {
                            decks.add(d);
                        }
                    }
                    decks.sort(Comparator.comparingLong((LibDeck d) -> d.updatedSec).reversed());
                }
                reply.put("deckArray", deckList(decks.subList(0, Math.min(20, decks.size())), me));
                return Reply.json(reply);
            }
            case "SearchDecks": {
                String searched = text(request, "searchText") == null ? "" : text(request, "searchText").toLowerCase();
                List<LibDeck> decks = new ArrayList<>();
                for (LibDeck d : store.libDecks.values()) {
                    String words = (str(d.fields, "name") + "\n" + str(d.fields, "description") + "\n" + str(d.fields, "text")).toLowerCase();
                    if (!d.deleted && (flag(d.fields, "isPublic") || canRead(d, me, device)) && words.contains(searched)) {
                        decks.add(d);
                    }
                }
                long order = num(request, "searchOrderBy");
                decks.sort(order == 1 ? Comparator.comparingInt((LibDeck d) -> -d.downloadCount)
                        : order == 2 ? Comparator.comparingLong((LibDeck d) -> -num(d.fields, "cardCount"))
                        : Comparator.comparing((LibDeck d) -> String.valueOf(str(d.fields, "name")).toLowerCase()));
                reply.put("deckArray", deckList(decks.subList(0, Math.min(100, decks.size())), me));
                return Reply.json(reply);
            }
            case "GetDeck":
            case "GetDeckSample":
            case "GetDeckForUpdate": {
                if (deck == null || deck.deleted) {
                    return Reply.error("This deck is no longer in the Shared Library.");
                }
                if (!canRead(deck, me, device) && !(action.equals("GetDeckSample") && flag(deck.fields, "isPublic"))) {
                    return Reply.error("You do not have access to this deck.");
                }
                Map json = deckMap(deck, me);
                if (action.equals("GetDeckSample")) {
                    json.put("text", str(deck.fields, "sampleText"));
                } else {
                    json.put("text", str(deck.fields, "text"));
                    json.put("headerText", str(deck.fields, "headerText"));
                }
                if (action.equals("GetDeck")) {
                    deck.downloadCount++;
                }
                reply.put("deck", json);
                return Reply.json(reply);
            }
            case "GetInfoForDownloadLoggedOut":
                me = null;
            case "GetInfoForDownload": {
                if (me == null && action.equals("GetInfoForDownload")) {
                    return Reply.error(SIGN_IN);
                }
                List<LibDeck> updates = new ArrayList<>();
                String[] ids = text(request, "deckIdList") == null ? new String[0] : text(request, "deckIdList").split(",");
                String[] versions = text(request, "versionList") == null ? new String[0] : text(request, "versionList").split(",");
                for (int i = 0; i < ids.length; i++) {
                    LibDeck d = store.libDecks.get(toInt(ids[i]));
                    if (d != null && !d.deleted && d.version > (i < versions.length ? toInt(versions[i]) : 0) && canRead(d, me, device)) {
                        updates.add(d);
                    }
                }
                reply.put("deckArray", deckList(updates, me));
                List withCode = new ArrayList();
                for (LibGroup g : store.libGroups.values()) {
                    if (device != null && g.codeDevices.contains(device)) {
                        withCode.add(groupMap(g, me));
                    }
                }
                reply.put("groupWithCodeArray", withCode);
                if (me != null) {
                    reply.put("user", userMap(me, str(request, "userToken")));
                    reply.put("groupArray", myGroups(me));
                    reply.put("hasDeckInLib", !ownedDecks(me).isEmpty());
                }
                return Reply.json(reply);
            }
            case "UploadQuizResult": {
                Map result = new HashMap(child(request, "quizResult") == null ? request : child(request, "quizResult"));
                result.put("Service", "Library");
                store.quizResults.add(result);
                return Reply.json(reply);
            }
            case "JoinGroupWithCode": {
                String digits = str(codeMap, "code") == null ? "" : str(codeMap, "code").replace(" ", "");
                LibCode code = null;
                for (LibCode c : store.libCodes.values()) {
                    if (c.code.equals(digits)) {
                        code = c;
                    }
                }
                if (code == null || device == null) {
                    return Reply.error("This code is not valid.");
                }
                if (!code.devices.contains(device)) {
                    if (code.useLimit > 0 && code.useCount >= code.useLimit) {
                        return Reply.error("This code has already been used the maximum number of times.");
                    }
                    code.devices.add(device);
                    code.useCount++;
                }
                LibGroup joined = store.libGroups.get(code.groupId);
                joined.codeDevices.add(device);
                reply.put("group", groupMap(joined, me));
                return Reply.json(reply);
            }
            case "LeaveGroupWithCode":
                if (group != null && device != null) {
                    group.codeDevices.remove(device);
                }
                return Reply.json(reply);
            case "GetDecksInGroupWithDeviceId":
            case "GetDecksInGroup": {
                if (group == null) {
                    return Reply.error("This group no longer exists.");
                }
                if (!belongs(group, me) && !(device != null && group.codeDevices.contains(device))) {
                    return Reply.error("You do not belong to this group.");
                }
                List<LibDeck> decks = new ArrayList<>();
                for (LibDeck d : store.libDecks.values()) {
                    if (!d.deleted && d.groupIds.contains(group.id)) {
                        decks.add(d);
                    }
                }
                reply.put("deckArray", deckList(decks, me));
                return Reply.json(reply);
            }
            case "QuizGetGroupNameAndValidate": {
                Map quiz = child(request, "quizResult");
                LibGroup quizGroup = store.libGroups.get((int) num(quiz, "groupId"));
                LibDeck quizDeck = store.libDecks.get((int) num(quiz, "deckId"));
                String quizDevice = text(quiz, "deviceId");
                if (quizGroup == null || quizDeck == null || quizDeck.deleted || !quizDeck.groupIds.contains(quizGroup.id)
                        || !(belongs(quizGroup, me) || quizDevice != null && quizGroup.codeDevices.contains(quizDevice))) {
                    return Reply.error("This deck is not shared with you through a group.");
                }
                reply.put("group", groupMap(quizGroup, me));
                return Reply.json(reply);
            }
            default:
                break;
        }
        if (me == null) {
            return Reply.error(SIGN_IN);
        }
        switch (action) {
            case "UploadDeck":
                if (deckMap == null) {
                    return Reply.error("Invalid request.");
                }
                if (num(deckMap, "id") != 0 && (deck == null || deck.deleted || deck.ownerId != me.id)) {
                    return Reply.error("This deck is no longer in the Shared Library.");
                }
                if (deck == null) {
                    deck = new LibDeck();
                    deck.id = store.nextId();
                    deck.ownerId = me.id;
                    store.libDecks.put(deck.id, deck);
                }
                Map fields = new HashMap(deckMap);
                for (String kept : new String[] {"text", "headerText", "sampleText"}) {
                    if (!fields.containsKey(kept) && deck.fields.containsKey(kept)) {
                        fields.put(kept, deck.fields.get(kept));
                    }
                }
                fields.remove("id");
                fields.remove("groupIdArray");
                if (deckMap.containsKey("text") || deck.version == 0) {
                    deck.version++;
                    deck.updatedSec = System.currentTimeMillis() / 1000;
                }
                deck.fields = fields;
                deck.groupIds.clear();
                for (Object id : list(deckMap, "groupIdArray")) {
                    LibGroup g = id instanceof Number ? store.libGroups.get(((Number) id).intValue()) : null;
                    if (g != null && (g.ownerId == me.id || g.members.contains(me.id) && flag(g.fields, "membersCanUpload"))) {
                        deck.groupIds.add(g.id);
                    }
                }
                reply.put("deck", deckMap(deck, me));
                return Reply.json(reply);
            case "DoesDeckForUserExist":
                for (LibDeck d : ownedDecks(me)) {
                    if (deckMap != null && d.id == num(deckMap, "id")) {
                        reply.put("deck", deckMap(d, me));
                        return Reply.json(reply);
                    }
                }
                for (LibDeck d : ownedDecks(me)) {
                    String name = deckMap == null ? null : text(deckMap, "model") != null ? text(deckMap, "model") : text(deckMap, "name");
                    if (name != null && name.equalsIgnoreCase(str(d.fields, "name"))) {
                        reply.put("deck", deckMap(d, me));
                        return Reply.json(reply);
                    }
                }
                return Reply.json(reply);
            case "DeleteDeck":
                if (deck == null || deck.deleted || deck.ownerId != me.id) {
                    return Reply.error("This deck is no longer in the Shared Library.");
                }
                deck.deleted = true;
                deck.groupIds.clear();
                return Reply.json(reply);
            case "GetInfoForUpload": {
                List<LibDeck> mine = ownedDecks(me);
                List links = new ArrayList();
                for (LibDeck d : mine) {
                    for (int groupId : d.groupIds) {
                        links.add(map("groupId", groupId, "deckId", d.id));
                    }
                }
                reply.put("user", userMap(me, str(request, "userToken")));
                reply.put("groupArray", myGroups(me));
                reply.put("deckArray", deckList(mine, me));
                reply.put("groupDeckArray", links);
                reply.put("hasDeckInLib", !mine.isEmpty());
                return Reply.json(reply);
            }
            case "GetOwnedAndRelatedDecks": {
                List<LibDeck> decks = ownedDecks(me);
                for (LibDeck d : store.libDecks.values()) {
                    for (int groupId : d.groupIds) {
                        LibGroup g = store.libGroups.get(groupId);
                        if (!d.deleted && !decks.contains(d) && g != null && belongs(g, me)) {
                            decks.add(d);
                        }
                    }
                }
                reply.put("deckArray", deckList(decks, me));
                return Reply.json(reply);
            }
            case "AddGroup":
            case "UpdateGroup": {
                if (groupMap == null || text(groupMap, "name") == null) {
                    return Reply.error("Please enter a group name.");
                }
                if (action.equals("UpdateGroup") && (group == null || group.ownerId != me.id)) {
                    return Reply.error("This group no longer exists.");
                }
                for (LibGroup g : store.libGroups.values()) {
                    if (g != group && text(groupMap, "name").trim().equalsIgnoreCase(str(g.fields, "name"))) {
                        return Reply.error("A group with this name already exists.");
                    }
                }
                if (group == null) {
                    group = new LibGroup();
                    group.id = store.nextId();
                    group.ownerId = me.id;
                    store.libGroups.put(group.id, group);
                }
                Map groupFields = new HashMap(groupMap);
                for (String dropped : new String[] {"id", "password", "clearPassword", "deckIdArray"}) {
                    groupFields.remove(dropped);
                }
                groupFields.put("name", text(groupMap, "name").trim());
                group.fields = groupFields;
                if (flag(groupMap, "clearPassword")) {
                    group.password = null;
                } else if (text(groupMap, "password") != null) {
                    group.password = text(groupMap, "password");
                }
                List sent = list(groupMap, "deckIdArray");
                for (LibDeck d : ownedDecks(me)) {
                    boolean in = false;
                    for (Object id : sent) {
                        in |= id instanceof Number && ((Number) id).intValue() == d.id;
                    }
                    d.groupIds.remove((Integer) group.id);
                    if (in) {
                        d.groupIds.add(group.id);
                    }
                }
                reply.put("group", groupMap(group, me));
                return Reply.json(reply);
            }
            case "DeleteGroup":
                if (group == null || group.ownerId != me.id) {
                    return Reply.error("This group no longer exists.");
                }
                deleteGroup(group);
                return Reply.json(reply);
            case "JoinGroup": {
                String name = text(groupMap, "name");
                for (LibGroup g : store.libGroups.values()) {
                    if (name != null && name.trim().equalsIgnoreCase(str(g.fields, "name")) && g.password != null
                            && g.password.equals(text(groupMap, "password"))) {
                        g.members.add(me.id);
                        reply.put("group", groupMap(g, me));
                        return Reply.json(reply);
                    }
                }
                return Reply.error("The group name or password is incorrect.");
            }
            case "LeaveGroup":
                if (group != null) {
                    group.members.remove(me.id);
                }
                return Reply.json(reply);
            case "GetGroupMembers": {
                if (group == null || !belongs(group, me)) {
                    return Reply.error("You do not belong to this group.");
                }
                List names = new ArrayList();
                for (Account member : store.libUsers.values()) {
                    if (group.members.contains(member.id)) {
                        names.add(member.publicName);
                    }
                }
                reply.put("memberArray", names);
                return Reply.json(reply);
            }
            case "CreateCodes":
            case "GetCodesForGroup": {
                LibGroup owned = action.equals("CreateCodes") ? store.libGroups.get((int) num(codeMap, "groupId")) : group;
                if (owned == null || owned.ownerId != me.id) {
                    return Reply.error("This group no longer exists.");
                }
                List codes = new ArrayList();
                if (action.equals("CreateCodes")) {
                    long count = Math.min(1000, Math.max(1, num(request, "createCodeCount")));
                    for (int i = 0; i < count; i++) {
                        LibCode code = new LibCode();
                        code.id = store.nextId();
                        code.groupId = owned.id;
                        code.code = newCode();
                        code.useLimit = (int) num(codeMap, "useLimit");
                        code.notes = text(codeMap, "notes");
                        code.createDateStr = text(codeMap, "createDateStr");
                        store.libCodes.put(code.id, code);
                        codes.add(codeMap(code));
                    }
                } else {
                    for (LibCode code : store.libCodes.values()) {
                        if (code.groupId == owned.id) {
                            codes.add(codeMap(code));
                        }
                    }
                }
                reply.put("codeArray", codes);
                return Reply.json(reply);
            }
            case "UpdateCode":
            case "DeleteCode": {
                LibCode code = store.libCodes.get((int) num(codeMap, "id"));
                LibGroup owner = code == null ? null : store.libGroups.get(code.groupId);
                if (owner == null || owner.ownerId != me.id) {
                    return Reply.error("This code no longer exists.");
                }
                if (action.equals("DeleteCode")) {
                    store.libCodes.remove(code.id);
                } else {
                    code.useLimit = (int) num(codeMap, "useLimit");
                    code.notes = text(codeMap, "notes");
                }
                return Reply.json(reply);
            }
            default:
                return Reply.error("Unknown action: " + action);
        }
    }

    private void deleteGroup(LibGroup group) {
        store.libGroups.remove(group.id);
        store.libCodes.values().removeIf(code -> code.groupId == group.id);
        for (LibDeck deck : store.libDecks.values()) {
            deck.groupIds.remove((Integer) group.id);
        }
    }

    private boolean belongs(LibGroup group, Account me) {
        return me != null && (group.ownerId == me.id || group.members.contains(me.id));
    }

    private boolean canRead(LibDeck deck, Account me, String device) {
        if (flag(deck.fields, "isPublic") || me != null && deck.ownerId == me.id) {
            return true;
        }
        for (int groupId : deck.groupIds) {
            LibGroup group = store.libGroups.get(groupId);
            if (group != null && (belongs(group, me) || device != null && group.codeDevices.contains(device))) {
                return true;
            }
        }
        return false;
    }

    private List<LibDeck> ownedDecks(Account me) {
        List<LibDeck> decks = new ArrayList<>();
        for (LibDeck deck : store.libDecks.values()) {
            if (!deck.deleted && deck.ownerId == me.id) {
                decks.add(deck);
            }
        }
        return decks;
    }

    private List myGroups(Account me) {
        List groups = new ArrayList();
        for (LibGroup group : store.libGroups.values()) {
            if (belongs(group, me)) {
                groups.add(groupMap(group, me));
            }
        }
        return groups;
    }

    private List deckList(List<LibDeck> decks, Account me) {
        List list = new ArrayList();
        for (LibDeck deck : decks) {
            list.add(deckMap(deck, me));
        }
        return list;
    }

    private Map deckMap(LibDeck deck, Account me) {
        Map map = new HashMap(deck.fields);
        map.remove("text");
        map.remove("headerText");
        map.remove("sampleText");
        map.put("id", deck.id);
        map.put("version", deck.version);
        map.put("updatedOnUnixSec", deck.updatedSec);
        map.put("downloadCount", deck.downloadCount);
        map.put("featured", deck.featured);
        map.put("author", authorName(deck.ownerId));
        map.put("isOwner", me != null && deck.ownerId == me.id);
        return map;
    }

    private Map groupMap(LibGroup group, Account me) {
        Map map = new HashMap(group.fields);
        map.put("id", group.id);
        map.put("author", authorName(group.ownerId));
        map.put("isOwner", me != null && group.ownerId == me.id);
        map.put("belongs", me != null && group.members.contains(me.id));
        map.put("hasPassword", group.password != null);
        return map;
    }

    private Map codeMap(LibCode code) {
        return map("id", code.id, "groupId", code.groupId, "code", code.code, "useLimit", code.useLimit,
                "useCount", code.useCount, "notes", code.notes, "createDateStr", code.createDateStr);
    }

    private String authorName(int accountId) {
        for (Account account : store.libUsers.values()) {
            if (account.id == accountId) {
                return account.publicName;
            }
        }
        return "";
    }

    private String newCode() {
        while (true) {
            String code = store.newDigits(9);
            boolean used = false;
            for (LibCode other : store.libCodes.values()) {
                used |= other.code.equals(code);
            }
            if (!used && code.charAt(0) != '0') {
                return code;
            }
        }
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
