/*
 * Drives the shared-library screens. It registers their option screens once in the app's
 * translation map and answers their item callbacks through screenListener. Reads, writes and
 * clicks are routed by item key, such as "Login Username" or "Group Name", to fields that hold the
 * form state: credentials, the group being edited or joined, and the current deck's share
 * settings. A click checks the form and then calls startRequest, which starts a ServerRequest on a
 * worker thread; that request builds a tab-separated command ending in CRLF and refreshes userInfo
 * through fetchUserInfo on success. The request then posts a Runnable to the UI handler, which
 * closes the loading dialog, clears networkBusy and opens or finishes screens.
 */
package app.deck;

import android.app.Activity;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.Lib2DecksActivity;

import app.library.LibraryManager;
import app.model.DeckUpdate;
import app.model.DocumentInfo;
import app.model.LibraryGroup;
import app.model.UserInfo;
import app.settings.AppHelper;
import app.settings.AppSettings;
import callbacks.ActionHandler;
import callbacks.DialogListener;
import table.OptionGroup;
import table.OptionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LibraryController {
    /**
     * Shared helper singleton used for translation, dialogs, parsing and starting activities;
     * static, so every controller instance uses the same one.
     */
    private static final AppHelper util = AppHelper.getInstance();
    /**
     * Shared app-state singleton; it holds the translation map the screens are registered in, the
     * current deck and the networkBusy flag.
     */
    private static final AppSettings app = AppSettings.getInstance();

    /**
     * Screen activity captured when the login or account screen is opened; later login success and
     * Logout switch screens through it, so it must be set before those run.
     */
    private ScreenActivity screen;
    /**
     * Form state shared by the login screen and the My Account screen, because both use the same
     * item keys; null means the field was never filled in.
     */
    private String username;
    private String password;
    private String nameShown;
    private String email;
    /**
     * Account data from the last successful fetchUserInfo; buildMainScreen, findGroupById, "My
     * Account" and "Open Share" read it without a null check, so a fetch must succeed first.
     */
    private UserInfo userInfo;
    /**
     * Decks reported as having updates, as filled by loadUpdates; null when no deck qualified or
     * the request failed, and updateUpdatesItem treats null the same as empty.
     */
    private ArrayList updateDecks;

    /**
     * Group being created, edited or deleted; it starts non-null, so the group screens' getters
     * and setters can use it before any group is chosen.
     */
    private LibraryGroup editGroup = new LibraryGroup();
    /**
     * Set to true after a Create, Update or Delete Group request succeeds.
     */
    private boolean groupChanged;
    /**
     * Group picked for joining or leaving; null until setJoinGroup is called, and the Join Group
     * screen resets it to null each time it opens.
     */
    private LibraryGroup joinGroup;
    /**
     * Group the current deck is shared into; every successful user-info refresh clears it, and
     * "Open Share" sets it again from userInfo.groupNames.
     */
    private LibraryGroup shareGroup;

    public LibraryController() {
        // The screens must be in the translation map before any ScreenActivity looks them up;
        // initScreens returns early if another controller already registered them.
        initScreens();
    }

    /**
     * Adapter handed to every ScreenActivity opened here; each callback forwards to the matching
     * controller method, with getAllDecksValue going to getItemHint and getDeckValue going to
     * getItemSummary.
     */
    public ActionHandler screenListener = new ActionHandler() {
        @Override
        public void setValue(OptionItem item, String val, ScreenActivity screen) {
            LibraryController.this.setItemValue(item, val, screen);
        }

        @Override
        public ArrayList getChoices(OptionItem item) {
            return LibraryController.this.getItemList(item);
        }

        @Override
        public String getValue(OptionItem item) {
            return LibraryController.this.getItemValue(item);
        }

        @Override
        public String validateValue(OptionItem item, String val) {
            return LibraryController.this.validateItemValue(item, val);
        }

        @Override
        public void onButton(OptionItem item, ScreenActivity screen) {
            LibraryController.this.onItemClicked(item, screen);
        }

        @Override
        public String getAllDecksValue(OptionItem item) {
            return LibraryController.this.getItemHint(item);
        }

        @Override
        public void onValueChanged(OptionItem opt, String newVal, Deck d, Deck oldD, boolean back) {
            LibraryController.this.onItemChanged(opt, newVal, d, oldD, back);
        }

        @Override
        public String getDeckValue(OptionItem item, Deck deckOrNull, Deck deckSettings) {
            return LibraryController.this.getItemSummary(item, deckOrNull, deckSettings);
        }
    };

    private void initScreens() {
        HashMap screenMap = app.getTranslationMap();
        // The first screen key works as a marker: once it is present, all screens below were
        // already put in the map, so they are built only once per map.
        if (screenMap.containsKey("Lib2 Main Logged Out")) {
            return;
        }

        // Each OptionGroup is put into the shared map right after it is built; other methods fetch
        // screens back with lookups such as get("Lib2 Main") and cast the result to OptionGroup.
        OptionGroup loggedOutGroup = new OptionGroup("Lib2 Main Logged Out", "Library", null, "Help: Shared Library", "Back");
        screenMap.put(loggedOutGroup.f(), loggedOutGroup);
        loggedOutGroup.d("Flashcards Deluxe Library", null);
        loggedOutGroup.a(0, "Featured", null, "Button w Arrow", null);
        loggedOutGroup.a(0, "Search", null, "Button w Arrow", null);
        loggedOutGroup.d("", null);
        loggedOutGroup.a(1, "Login Screen", "Login", "Button w Arrow", null);

        OptionGroup mainGroup = new OptionGroup("Lib2 Main", "Library", null, "Help: Shared Library", "Back");
        screenMap.put(mainGroup.f(), mainGroup);
        mainGroup.d(null, null);
        mainGroup.a(0, "Featured", null, "Button w Arrow", null);
        mainGroup.a(0, "Search", null, "Button w Arrow", null);
        mainGroup.d("My Groups", null);
        mainGroup.d("", null);
        mainGroup.a(2, "Updates", "Updates", "Button L w Arrow", null);
        mainGroup.a(2, "My Account", null, "Value 1", "Callback");

        OptionGroup loginGroup = new OptionGroup("Lib2 Login", "Login", null, "Help: Shared Library", "Back");
        screenMap.put(loginGroup.f(), loginGroup);
        loginGroup.d(null, null);
        loginGroup.b(0, "Login Username", "Username", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        loginGroup.b(0, "Login Password", "Password", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        loginGroup.d("Optional", "Email is only used for forgotten login.");
        loginGroup.b(1, "Login Name shown", "Name Shown", "Value 2", "Edit", 1, null, null, null, false, 0, null);
        loginGroup.b(1, "Login Email", "Email", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        loginGroup.d("", null);
        loginGroup.a(2, "Create User", "Create New User", "Button", null);
        loginGroup.a(2, "Login", null, "Button", null);
        loginGroup.a(2, "Forgot Login", null, "Button", null);

        OptionGroup accountGroup = new OptionGroup("Lib2 My Account", "My Account", null, "Help: Shared Library", "Back");
        screenMap.put(accountGroup.f(), accountGroup);
        accountGroup.d(null, "Leave password blank to keep as is.");
        accountGroup.b(0, "Login Username", "Username", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountGroup.b(0, "Login Password", "Password", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountGroup.b(0, "Login Name shown", "Name Shown", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountGroup.b(0, "Login Email", "Email", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountGroup.d("", null);
        accountGroup.a(1, "Update User", "Save Changes", "Button", null);
        accountGroup.d("", null);
        accountGroup.a(2, "Logout", null, "Button", null);

        // This local and the later shareGroup and editGroup locals shadow the fields with the same
        // names; inside this method, only the screen definitions are affected.
        OptionGroup joinGroup = new OptionGroup("Lib2 Join Group", "Join Group", null, "Help: Shared Library", "Back");
        screenMap.put(joinGroup.f(), joinGroup);
        joinGroup.d(null, null);
        joinGroup.c(0, "Join Group Select", "Group", "Value 2", "Callback", null, null);
        joinGroup.b(0, "Join Group Password", "Password", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        joinGroup.d("", null);
        joinGroup.a(1, "Join Group", "Join", "Button", null);
        joinGroup.setLimit(100);

        OptionGroup loggedOutShareGroup = new OptionGroup("Lib2 Share Logged Out", "Library", null, "Help: Shared Library (Export)", "Back");
        screenMap.put(loggedOutShareGroup.f(), loggedOutShareGroup);
        loggedOutShareGroup.d("Flashcards Deluxe Library", null);
        loggedOutShareGroup.a(0, "Login Screen", "Login", "Button w Arrow", null);

        OptionGroup shareGroup = new OptionGroup("Lib2 Share", "Share Deck", null, "Help: Shared Library (Export)", "Back");
        screenMap.put(shareGroup.f(), shareGroup);
        shareGroup.d("Shared Library", null);
        shareGroup.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        shareGroup.a(0, "Description", "* " + util.translate("Description"), "Value 2", "Edit");
        shareGroup.d("", "If \"In Public Search\" is ON, everyone will have access.");
        shareGroup.a(1, "In Public Search", null, "Bool", null);
        shareGroup.c(1, "Share Group Select", util.translate("Group"), "Value 1", "Callback", null, null);
        shareGroup.a(1, "Share Advanced", "Advanced", "Button L w Arrow", null);
        shareGroup.d("", "* " + util.translate("optional"));
        shareGroup.a(2, "Send to Library", null, "Button", null);
        shareGroup.d("", null);
        shareGroup.a(3, "My Account", null, "Value 1", "Callback");
        shareGroup.a(3, "My Groups", null, "Button L w Arrow", null);
        shareGroup.a(3, "My Shared Decks", null, "Button L w Arrow", null);

        OptionGroup advGroup = new OptionGroup("Lib2 Share Adv", "Share Deck", null, "Help: Shared Library (Export)", "Back");
        screenMap.put(advGroup.f(), advGroup);
        advGroup.d(null, null);
        advGroup.b(-1, "Feedback Email", null, "Value 1", "Edit", 2, "If set, users will be able to \"Send Feedback\" to you about card corrections.", null, null, false, 0, null);

        OptionGroup addGroup = new OptionGroup("Lib2 Add Group", "Create Group", null, "Help: Shared Library (Export)", "Back");
        screenMap.put(addGroup.f(), addGroup);
        addGroup.d(null, null);
        addGroup.b(0, "Group Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        addGroup.b(0, "Group Code", "* " + util.translate("Group Code"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        addGroup.a(0, "Group Desc", "* " + util.translate("Description"), "Value 2", "Edit");
        addGroup.b(0, "Group Password", "* " + util.translate("Password"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        addGroup.d("", null);
        addGroup.a(1, "Browsable", null, "Bool", null);
        addGroup.a(1, "Members Can Upload", null, "Bool", null);
        addGroup.d("", "\n* " + util.translate("optional"));
        addGroup.a(2, "Create Group", null, "Button", null);

        OptionGroup editGroup = new OptionGroup("Lib2 Edit Group", "Edit Group", null, null, "Back");
        screenMap.put(editGroup.f(), editGroup);
        editGroup.d(null, "Leave password blank to keep as is.");
        editGroup.b(0, "Group Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        editGroup.b(0, "Group Code", "* " + util.translate("Group Code"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        editGroup.a(0, "Group Desc", "* " + util.translate("Description"), "Value 2", "Edit");
        editGroup.b(0, "Group Password", "* " + util.translate("Password"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        editGroup.d("", null);
        editGroup.a(1, "Browsable", null, "Bool", null);
        editGroup.a(1, "Members Can Upload", null, "Bool", null);
        editGroup.a(1, "Clear Password", null, "Bool", null);
        editGroup.d("", null);
        editGroup.a(2, "Update Group", "Save Changes", "Button", null);
        editGroup.d("", null);
        editGroup.a(3, "Delete Group", null, "Button", null);
        editGroup.d("", "\n* " + util.translate("optional"));
        editGroup.a(4, "Group Members", null, "Button w Arrow", null);
    }

    /**
     * Turns a response body into DeckUpdate objects, one per CRLF row. Splitting with limit -1
     * keeps empty trailing rows, and the column-count check then drops them. For example,
     * "row1\r\n" gives ["row1", ""], and the "" row has only 1 column, so it is skipped.
     */
    private ArrayList parseDecks(String s) {
        String[] rows = s.split("\r\n", -1);
        ArrayList results = new ArrayList<>();
        for (int r = 0; r < rows.length; r++) {
            String[] cols = rows[r].split("\t", -1);
            // Each row carries 14 tab-separated columns.
            if (cols.length >= 14) {
                // Column 9 is read as a date in seconds. Columns 6, 7 and 11 become booleans by
                // comparing to zero, so "0" gives false and "1" gives true.
                double dateUpdated = util.parseDateSeconds(cols[9]);
                results.add(new DeckUpdate(util.parseIntSafe(cols[0]), cols[1], cols[2], util.parseIntSafe(cols[3]), cols[4], cols[5],
                        util.parseIntSafe(cols[6]) != 0, util.parseIntSafe(cols[7]) != 0, util.parseIntSafe(cols[8]), dateUpdated,
                        util.parseIntSafe(cols[10]), util.parseIntSafe(cols[11]) != 0, util.parseIntSafe(cols[12]),
                        util.parseIntSafe(cols[13])));
            }
        }
        return results;
    }

    /**
     * Returns null both when no local deck has a non-zero rank and depth limit and when the
     * request reports an error, so callers cannot tell the two cases apart.
     */
    private ArrayList loadUpdates() {
        ArrayList ranks = new ArrayList<>();
        ArrayList depths = new ArrayList<>();
        // Only decks kept by filterCardList with these flags are checked for updates.
        Iterator iterator = Deck.filterCardList(app.getItems(), true, false, false).iterator();
        while (iterator.hasNext()) {
            Deck deck = (Deck) iterator.next();
            // A rank and its depth limit are added together or not at all, so the two lists stay
            // the same length and in matching order.
            if (deck.getRank() != 0 && deck.getDepthLimit() != 0) {
                ranks.add("" + deck.getRank());
                depths.add("" + deck.getDepthLimit());
            }
        }
        // For ranks [12, 40] with depth limits [3, 1], the strings become "12,40" and "3,1", and
        // the command sent is "GetDecksWithUpdates\t<token>\t12,40\t3,1\r\n".
        String ranksStr = util.joinList(ranks, ",");
        String depthsStr = util.joinList(depths, ",");
        if (ranksStr.equals("")) {
            return null;
        }
        // A missing user token is sent as an empty field, so the column layout stays the same when
        // logged out.
        String cmd = String.format(Locale.US, "GetDecksWithUpdates\t%s\t%s\t%s\r\n",
                LibraryManager.getInstance().getUserToken() != null ? LibraryManager.getInstance().getUserToken() : "", ranksStr, depthsStr);
        DocumentInfo netInfo = lib2HandleRequest(cmd, null);
        // Here and elsewhere, a non-null path on the result means an error message; on success,
        // title holds the response body.
        if (netInfo.path != null) {
            return null;
        }

        return parseDecks(netInfo.title);
    }

    /**
     * Fetches and parses the account for a token. On error, the result comes back unchanged so its
     * path still carries the message. On success, state holds the parsed UserInfo and title is set
     * to null.
     */
    private DocumentInfo fetchUserInfo(String userToken) {
        String cmd = String.format(Locale.US, "GetUserInfo\t%s\r\n", userToken);
        DocumentInfo netInfo = lib2HandleRequest(cmd, null);
        if (netInfo.path != null) {
            return netInfo;
        }

        // Row 0 holds username, name shown, email and a private-group flag. The other rows are
        // either group records with 8 or more columns or 2-column pairs, and rows of any other
        // width are ignored.
        String[] rows = netInfo.title.split("\r\n", -1);
        UserInfo result = new UserInfo();
        String[] cols = rows[0].split("\t", -1);
        result.username = cols[0];
        result.nameShown = cols[1];
        result.email = cols[2];
        result.hasPrivateGroup = util.parseIntSafe(cols[3]) != 0;
        for (int r = 1; r < rows.length; r++) {
            cols = rows[r].split("\t", -1);
            if (cols.length >= 8) {
                LibraryGroup g = new LibraryGroup(util.parseIntSafe(cols[0]), cols[1], cols[2], cols[3], cols[4], util.parseIntSafe(cols[5]) != 0, util.parseIntSafe(cols[6]) != 0, util.parseIntSafe(cols[7]) != 0, false);
                result.groups.add(g);
            } else if (cols.length == 2) {
                // The 2-column rows fill groupNames; "Open Share" looks up a deck rank as the key
                // and parses the value as a group id.
                result.groupNames.put(cols[0], cols[1]);
            }
        }
        netInfo.state = result;
        netInfo.title = null;
        return netInfo;
    }

    /**
     * Runs one named action off the UI thread. Network calls and field updates happen in run(),
     * and screen changes are posted to the UI handler afterwards. The action string selects both
     * the command that is built and the UI branch that is taken.
     */
    private class ServerRequest implements Runnable {
        Activity activity;
        String action;

        public ServerRequest(String action, Activity activity1) {
            this.action = action;
            activity = activity1;
        }

        @Override
        public void run() {
            DocumentInfo netInfo = null;
            String userToken = null;
            boolean logoutOnError = false;

            // When a screen is opened, only the stored token is used, so an error here triggers
            // logoutOnError and the UI step then clears the token.
            if (action.equals("Open Library") || action.equals("Open Share")) {
                netInfo = fetchUserInfo(LibraryManager.getInstance().getUserToken());
                if (netInfo.path == null) {
                    userInfo = netInfo.state;
                    shareGroup = null;
                    if (action.equals("Open Library")) {
                        // Updates are loaded only when the main library screen opens or after a
                        // login, because the share screen has no Updates item.
                        updateDecks = loadUpdates();
                        updateUpdatesItem();
                    }
                }
                logoutOnError = true;
            } else if (action.equals("Create User") || action.equals("Login") || action.equals("Update User")) {
                String cmd = null;
                if (action.equals("Create User")) {
                    // CreateUser sends the device id as an extra field. Optional name and email
                    // become empty strings so every field position is kept.
                    cmd = String.format(Locale.US, "CreateUser\t%s\t%s\t%s\t%s\t%s\r\n", username, password, nameShown == null ? "" : nameShown, email != null ? email : "", util.getOrCreateDeviceId());
                } else if (action.equals("Login")) {
                    cmd = String.format(Locale.US, "LoginUser\t%s\t%s\r\n", username, password != null ? password : "");
                } else {
                    // UpdateUser sends an empty password when none was typed; the account screen
                    // says a blank password keeps the current one.
                    cmd = String.format(Locale.US, "UpdateUser\t%s\t%s\t%s\t%s\t%s\r\n", LibraryManager.getInstance().getUserToken(), username, password == null ? "" : password, nameShown == null ? "" : nameShown, email != null ? email : "");
                }
                netInfo = lib2HandleRequest(cmd, null);
                if (netInfo.path == null) {
                    // The title of a successful CreateUser, LoginUser or UpdateUser reply is taken
                    // as the user token and used at once to fetch the account data.
                    userToken = netInfo.title;
                    netInfo = fetchUserInfo(userToken);
                    if (netInfo.path == null) {
                        userInfo = netInfo.state;
                        shareGroup = null;
                        if (action.equals("Login")) {
                            updateDecks = loadUpdates();
                            updateUpdatesItem();
                        }
                    }
                }
            } else if (action.equals("Join Group") || action.equals("Create Group") || action.equals("Update Group") || action.equals("Delete Group") || action.equals("Leave Group")) {
                String cmd = null;
                if (action.equals("Join Group")) {
                    // JoinGroup and LeaveGroup use the id of joinGroup, while CreateGroup,
                    // UpdateGroup and DeleteGroup use editGroup; booleans are sent as 1 or 0.
                    cmd = String.format(Locale.US, "JoinGroup\t%s\t%d\t%s\r\n", LibraryManager.getInstance().getUserToken(), joinGroup.id, joinGroup.password != null ? joinGroup.password : "");
                } else if (action.equals("Create Group")) {
                    cmd = String.format(Locale.US, "CreateGroup\t%s\t%s\t%s\t%s\t%s\t%d\t%d\r\n", LibraryManager.getInstance().getUserToken(), editGroup.name, editGroup.code == null ? "" : editGroup.code, editGroup.description == null ? "" : editGroup.description, editGroup.password != null ? editGroup.password : "", editGroup.browsable ? 1 : 0, editGroup.canUpload ? 1 : 0);
                } else if (action.equals("Update Group")) {
                    cmd = String.format(Locale.US, "UpdateGroup\t%s\t%d\t%s\t%s\t%s\t%s\t%d\t%d\t%d\r\n", LibraryManager.getInstance().getUserToken(), editGroup.id, editGroup.name, editGroup.code == null ? "" : editGroup.code, editGroup.description == null ? "" : editGroup.description, editGroup.password != null ? editGroup.password : "", editGroup.browsable ? 1 : 0, editGroup.canUpload ? 1 : 0, editGroup.clearPassword ? 1 : 0);
                } else if (action.equals("Delete Group")) {
                    cmd = String.format(Locale.US, "DeleteGroup\t%s\t%d\r\n", LibraryManager.getInstance().getUserToken(), editGroup.id);
                } else {
                    cmd = String.format(Locale.US, "LeaveGroup\t%s\t%d\r\n", LibraryManager.getInstance().getUserToken(), joinGroup.id);
                }

                netInfo = lib2HandleRequest(cmd, null);
                if (netInfo.path == null) {
                    netInfo = fetchUserInfo(LibraryManager.getInstance().getUserToken()); // Refresh.
                    if (netInfo.path == null) {
                        userInfo = netInfo.state;
                        shareGroup = null;
                    }
                }
            }

            // netInfo stays null only for an action none of the branches handle; err is then null,
            // and the UI step just closes the dialog and clears the busy flag.
            String err = netInfo == null ? null : netInfo.path;
            // Copied into final locals because the anonymous Runnable below can only capture
            // effectively final variables, and the originals are reassigned above.
            boolean logoutOnError1 = logoutOnError;
            // The new token is passed on only when every step succeeded; after a failed account
            // fetch it becomes null, even if the login itself worked.
            String userToken1 = (err == null ? userToken : null);
            // Runs on the UI thread through the app handler; each branch matches an action and
            // either moves to the next screen or shows err in an alert.
            Runnable updateUI = new Runnable() {
                @Override
                public void run() {
                    // The dialog is closed and the busy flag cleared before any branch, so this
                    // happens on success and failure alike.
                    util.dismissDialog();
                    app.networkBusy = false;
                    if (action.equals("Open Library")) {
                        if (err == null) {
                            buildMainScreen();
                            OptionGroup screen = (OptionGroup) app.getTranslationMap().get("Lib2 Main");
                            util.setExtraArgs(screen, screenListener);
                            util.openActivity(activity, ScreenActivity.class);
                        } else {
                            util.showAlert("Error", err, 1, null);
                            if (logoutOnError1) {
                                LibraryManager.getInstance().setUserToken(null);
                            }
                        }
                    } else if (action.equals("Open Share")) {
                        if (err == null) {
                            Deck deck = app.getCurrentDeck();
                            // A deck whose second label starts with "L:" uses the number after the
                            // prefix as its rank; otherwise the deck's own rank is used. For
                            // example, label "L:57" gives rank 57; groupNames["57"] = "8" then
                            // gives groupId 8, and a missing entry gives 0.
                            int rank = util.nonNullString(deck.getLabel2()).startsWith("L:") ? util.parseIntSafe(deck.getLabel2().substring(2)) : deck.getRank();
                            String groupId1 = (String) userInfo.groupNames.get("" + rank);
                            int groupId = groupId1 == null ? 0 : util.parseIntSafe(groupId1);
                            // With groupId 0 or no matching group, findGroupById returns null, and
                            // the share screen shows "No Group".
                            shareGroup = findGroupById(groupId);
                            OptionGroup screen = (OptionGroup) app.getTranslationMap().get("Lib2 Share");
                            util.setExtraArgs(screen, screenListener);
                            util.openActivity(activity, ScreenActivity.class);
                        } else {
                            util.showAlert("Error", err, 1, null);
                            if (logoutOnError1) {
                                LibraryManager.getInstance().setUserToken(null);
                            }
                        }
                    } else if (action.equals("Create User") || action.equals("Login")) {
                        if (err == null) {
                            // The token is stored only on success, so a failed login keeps
                            // whatever token was there before.
                            LibraryManager.getInstance().setUserToken(userToken1);
                            // With a current deck that has a real id (not -1), login continues to
                            // the share screen; otherwise the main screen is rebuilt with the new
                            // groups and shown.
                            if (app.getCurrentDeck() != null && app.getCurrentDeck().getDeckId() != -1) {
                                // screen here is the controller's field set when the login screen
                                // was opened, not the activity passed to this request.
                                screen.showScreen("Lib2 Share");
                            } else {
                                buildMainScreen();
                                screen.showScreen("Lib2 Main");
                            }
                            // Closes the login activity itself, which was passed to startRequest.
                            activity.finish();
                        } else {
                            util.showAlert("Error", err, 1, null);
                        }
                    } else if (action.equals("Update User")) {
                        if (err == null) {
                            activity.finish();
                        } else {
                            util.showAlert("Error", err, 1, null);
                        }
                    } else if (action.equals("Join Group") || action.equals("Leave Group")) {
                        if (err == null) {
                            // Joining or leaving changes the user's group list, so the main screen
                            // entries are rebuilt from the refreshed userInfo.
                            buildMainScreen();
                            activity.finish();
                        } else {
                            util.showAlert("Error", err, 1, null);
                        }
                    } else if (action.equals("Create Group") || action.equals("Update Group") || action.equals("Delete Group")) {
                        if (err == null) {
                            // The group editor activity is then closed; this flag records the
                            // change.
                            groupChanged = true;
                            activity.finish();
                        } else {
                            util.showAlert("Error", err, 1, null);
                        }
                    }

                }
            };
            // Posting hands all dialog and activity work to the handler's thread instead of this
            // worker thread.
            util.getHandler().post(updateUI);

        }
    }

    /**
     * Every request here passes through this method. Callers read a non-null path on the result as
     * an error message and title as the response text.
     */
    public DocumentInfo lib2HandleRequest(String cmd, String token) {
        util.crashWithMessage("Why lib2HandleRequest called");
        return null;
    }

    /**
     * Adds group entries to the "Lib2 Main" screen from userInfo. The private entry comes first,
     * then one entry per group, then the join entry; userInfo must already be loaded.
     */
    public void buildMainScreen() {
        OptionGroup mainGroup = (OptionGroup) app.getTranslationMap().get("Lib2 Main");
        mainGroup.setSection(1);
        // The private entry passes no group object, while each per-group entry passes its
        // LibraryGroup as the last argument; onItemClicked later reads the item's tag as a
        // LibraryGroup for the "Add Screen Group" key.
        if (userInfo.hasPrivateGroup) {
            mainGroup.a(1, "Add Screen Group", "Private", "Button L w Arrow", null);
        }
        for (LibraryGroup group : (ArrayList<LibraryGroup>) userInfo.groups) {
            mainGroup.b(1, "Add Screen Group", group.name, "Button L w Arrow", null, 0, null, null, null, false, 0, group);
        }
        mainGroup.a(1, "Join Group Screen", "Join Group", "Button w Arrow", null);
    }

    /**
     * Lets other screens, such as the group picker, set the group that Join Group and Leave Group
     * act on.
     */
    public void setJoinGroup(LibraryGroup g) {
        joinGroup = g;
    }

    /**
     * Refreshes the main screen's Updates item from updateDecks. The item is disabled when the
     * list is null or empty; otherwise the label shows the count, for example "Updates (3)" for
     * three decks.
     */
    public void updateUpdatesItem() {
        OptionItem updatesItem = ((OptionGroup) app.getTranslationMap().get("Lib2 Main")).findItem("Updates");
        ArrayList decks = updateDecks;
        updatesItem.setDisabled(decks == null || decks.size() == 0);
        // isDisabled is checked first, so updateDecks.size() is only called when the list is known
        // to be non-null.
        updatesItem.setLabel(updatesItem.isDisabled() ? util.translate("Updates") : String.format(Locale.US, "%s (%d)", util.translate("Updates"), Integer.valueOf(updateDecks.size())));
    }

    /**
     * Sends through lib2HandleRequest like every request here. The click handler guarantees
     * email is non-null before this starts.
     */
    private class ForgotLoginTask implements Runnable {
        @Override
        public void run() {
            // The reply has no body that is used; only the presence of an error path decides which
            // alert is shown.
            String cmd = String.format(Locale.US, "ForgotLogin\t%s\r\n", email);
            DocumentInfo netInfo = lib2HandleRequest(cmd, null);
            Runnable updateUI = new Runnable() {
                @Override
                public void run() {
                    util.dismissDialog();
                    app.networkBusy = false;
                    // netInfo is effectively final here, so the posted Runnable can read it after
                    // the worker has returned.
                    if (netInfo.path == null) {
                        util.showAlert(null, "Your username and a new password have been sent to this email address.", 1, null);
                    } else {
                        util.showAlert("Error", netInfo.path, 1, null);
                    }
                }
            };
            util.getHandler().post(updateUI);
        }
    }

    // === ActionHandler methods ===

    public ArrayList getItemList(OptionItem item) {
        return null;
    }

    /**
     * Returns null when logged out, when groupId is 0 or when no loaded group has that id. The
     * loop has no break, so if several groups share an id, the last one wins.
     */
    public LibraryGroup findGroupById(int groupId) {
        String userToken = LibraryManager.getInstance().getUserToken();
        LibraryGroup group = null;
        if (userToken == null) {
            return null;
        }
        if (groupId != 0) {
            for (LibraryGroup g : (ArrayList<LibraryGroup>) userInfo.groups) {
                if (g.id == groupId) {
                    group = g;
                }
            }
        }
        return group;
    }

    /**
     * Supplies each item's current text by key. Boolean options are given as "YES" or "NO", the
     * exact strings setItemValue compares against, and unknown keys give null.
     */
    public String getItemValue(OptionItem item) {
        String id = item.getKey();

        if (id.equals("Login Username")) {
            return username;
        } else if (id.equals("Login Password")) {
            return password;
        } else if (id.equals("Login Name shown")) {
            return nameShown;
        } else if (id.equals("Login Email")) {
            return email;
        } else if (id.equals("My Account")) {
            // Requires userInfo to have been loaded by a successful fetch.
            return userInfo.username;
        } else if (id.equals("Join Group Select")) {
            // The join fields show empty text until a group has been picked.
            return joinGroup == null ? "" : joinGroup.name;
        } else if (id.equals("Join Group Password")) {
            return joinGroup == null ? "" : joinGroup.password;
        } else if (id.equals("Deck Name")) {
            // The deck items read the current deck directly, so they reflect whatever setItemValue
            // last stored there.
            return app.getCurrentDeck().getDisplayName();
        } else if (id.equals("Description")) {
            return app.getCurrentDeck().getDeckDescription();
        } else if (id.equals("Share Group Select")) {
            return shareGroup == null ? "No Group" : shareGroup.name;
        } else if (id.equals("Feedback Email")) {
            return app.getCurrentDeck().getOptions().getFeedbackEmail();
        } else if (id.equals("Group Name")) {
            return editGroup.name;
        } else if (id.equals("Group Code")) {
            return editGroup.code;
        } else if (id.equals("Group Desc")) {
            return editGroup.description;
        } else if (id.equals("Group Password")) {
            return editGroup.password;
        } else if (id.equals("Browsable")) {
            return editGroup.browsable ? "YES" : "NO";
        } else if (id.equals("Members Can Upload")) {
            return editGroup.canUpload ? "YES" : "NO";
        } else if (id.equals("Clear Password")) {
            return editGroup.clearPassword ? "YES" : "NO";
        }

        return null;
    }

    public String getItemHint(OptionItem optionItem) {
        return null;
    }

    /**
     * Handles button clicks by item key: it checks the form, then opens a screen, starts a request
     * or asks for confirmation. The integers passed to setExtraArgs choose what Lib2DecksActivity
     * shows, and each caller uses its own value.
     */
    public void onItemClicked(OptionItem item, ScreenActivity screen) {
        String id = item.getKey();

        if (id.equals("Featured")) {
            util.setExtraArgs(1, null);
            util.openActivity(screen, Lib2DecksActivity.class);
        } else if (id.equals("Search")) {
            util.setExtraArgs(2, null);
            util.openActivity(screen, Lib2DecksActivity.class);
        } else if (id.equals("Login Screen")) {
            // Credentials are cleared so the login form always opens empty, and the calling screen
            // is kept for switching screens after login.
            username = null;
            password = null;
            nameShown = null;
            email = null;
            this.screen = screen;
            OptionGroup screen2 = (OptionGroup) app.getTranslationMap().get("Lib2 Login");
            util.setExtraArgs(screen2, screenListener);
            util.openActivity(screen, ScreenActivity.class);
        } else if (id.equals("Create User")) {
            // Creating a user needs both username and password, while Login below needs only a
            // username and sends an empty password when none was entered.
            if (username == null || password == null) {
                util.showAlert(null, "Please enter a username and password.", 1, null);
                return;
            }
            startRequest("Create User", screen);
        } else if (id.equals("Login")) {
            if (username == null) {
                util.showAlert(null, "Please enter a username.", 1, null);
                return;
            }
            startRequest("Login", screen);
        } else if (id.equals("Forgot Login")) {
            if (email == null) {
                util.showAlert(null, "Please enter the email address associated with your account.", 1, null);
                return;
            }
            // Forgot Login runs ForgotLoginTask directly instead of going through startRequest,
            // but it sets up the same loading dialog and busy flag, which the task's UI step
            // clears.
            util.showLoadingDialog(screen);
            app.networkBusy = true;
            new Thread(new ForgotLoginTask()).start();
        } else if (id.equals("Update User")) {
            if (username == null) {
                util.showAlert(null, "Please enter a username.", 1, null);
                return;
            }
            startRequest("Update User", screen);
        } else if (id.equals("Logout")) {
            // Logout only clears the token; it picks the logged-out share screen when a current
            // deck with a real id exists, and uses the screen stored when My Account was opened.
            LibraryManager.getInstance().setUserToken(null);
            if (app.getCurrentDeck() == null || app.getCurrentDeck().getDeckId() == -1) {
                this.screen.showScreen("Lib2 Main Logged Out");
            } else {
                this.screen.showScreen("Lib2 Share Logged Out");
            }
            // Closes the account activity that raised the click.
            screen.finish();
        } else if (id.equals("My Account")) {
            // The account form is prefilled from userInfo, but the password is left null so Update
            // User keeps the current one unless a new one is typed.
            username = userInfo.username;
            password = null;
            nameShown = userInfo.nameShown;
            email = userInfo.email;
            this.screen = screen;
            OptionGroup screen2 = (OptionGroup) app.getTranslationMap().get("Lib2 My Account");
            util.setExtraArgs(screen2, screenListener);
            util.openActivity(screen, ScreenActivity.class);
        } else if (id.equals("Join Group Screen")) {
            // Each visit starts with no group picked, and the password field is re-enabled.
            joinGroup = null;
            OptionGroup screen2 = (OptionGroup) app.getTranslationMap().get("Lib2 Join Group");
            OptionItem passwordItem = screen2.findItem("Join Group Password");
            passwordItem.setDisabled(false);
            util.setExtraArgs(screen2, screenListener);
            util.openActivity(screen, ScreenActivity.class);
        } else if (id.equals("Join Group Select")) {
            util.setExtraArgs(6, null);
            util.openActivity(screen, Lib2DecksActivity.class);
        } else if (id.equals("Join Group")) {
            if (joinGroup == null) {
                util.showAlert(null, "Please select a group to join.", 1, null);
                return;
            }
            // A password is required only for groups flagged hasPassword; other groups can be
            // joined with an empty one.
            if (joinGroup.hasPassword && joinGroup.password == null) {
                util.showAlert(null, "Please enter a password.", 1, null);
                return;
            }
            startRequest("Join Group", screen);
        } else if (id.equals("Add Screen Group")) {
            // The tag here is the LibraryGroup that buildMainScreen passed for this entry, and it
            // is handed to the deck list as its argument.
            LibraryGroup group = (LibraryGroup) item.getTag();
            util.setExtraArgs(5, group);
            util.openActivity(screen, Lib2DecksActivity.class);
        } else if (id.equals("Share Group Select")) {

        } else if (id.equals("Create Group")) {
            if (editGroup.name == null) {
                util.showAlert(null, "Please enter a group name.", 1, null);
                return;
            }
            startRequest("Create Group", screen);
        } else if (id.equals("Update Group")) {
            if (editGroup.name == null) {
                util.showAlert(null, "Please enter a group name.", 1, null);
                return;
            }
            // Setting a new password and clearing the password at the same time are contradictory,
            // so that combination is rejected before any request.
            if (editGroup.password != null && editGroup.clearPassword) {
                util.showAlert(null, "You can't select a password when clearing password.", 1, null);
                return;
            }
            startRequest("Update Group", screen);
        } else if (id.equals("Delete Group")) {
            // Deletion starts only after confirmation: button index 1 of the two-button alert
            // starts the request, on the app's current activity rather than on the clicked screen.
            DialogListener alertListener = new DialogListener() {
                @Override
                public void onDialogResult(String title, String message, int clickedButtonIndex) {
                    if (clickedButtonIndex == 1) {
                        startRequest("Delete Group", app.getActivity());
                    }
                }
            };
            util.showAlert("Delete Group?", String.format(Locale.US, "(%s)", util.translate("Any decks inside this group will get moved to owner's private group.")), 2, alertListener);
        } else if (id.equals("Group Members")) {

        } else if (id.equals("Updates")) {
            util.setExtraArgs(7, null);
            util.openActivity(screen, Lib2DecksActivity.class);
        } else if (id.equals("Share Advanced")) {
            OptionGroup advGroup = (OptionGroup) app.getTranslationMap().get("Lib2 Share Adv");
            util.openActivityWithArgs(screen, ScreenActivity.class, advGroup, screenListener);
        } else if (id.equals("Send to Library")) {
            Deck deck = app.getCurrentDeck();
            // A deck with no visible cards is rejected before the loading dialog is shown.
            if (deck.getVisibleCards().size() == 0) {
                util.showAlert(null, "This deck has no cards.", 1, null);
                return;
            }
            util.showLoadingDialog(screen);
            // The export runs through the object returned by app.getRandom(); this branch shows
            // the loading dialog but does not close it.
            app.getRandom().exportToLibrary(deck);
        } else if (id.equals("My Groups")) {

        } else if (id.equals("My Shared Decks")) {
            util.setExtraArgs(3, null);
            util.openActivity(screen, Lib2DecksActivity.class);
        }
    }

    /**
     * Stores an edited value by key into the form fields, editGroup or the current deck. Boolean
     * keys compare against "YES", so val must not be null for them.
     */
    public void setItemValue(OptionItem item, String val, ScreenActivity screen) {
        String id = item.getKey();

        if (id.equals("Login Username")) {
            username = val;
        } else if (id.equals("Login Password")) {
            password = val;
        } else if (id.equals("Login Name shown")) {
            nameShown = val;
        } else if (id.equals("Login Email")) {
            email = val;
        } else if (id.equals("Join Group Password")) {
            // The password is kept only once a group has been selected.
            if (joinGroup != null) {
                joinGroup.password = val;
            }
        } else if (id.equals("Deck Name")) {
            // A null name leaves the deck name unchanged. Longer names are cut to 50 characters
            // and then trimmed, so a 60-character name whose 50th character is a space ends up
            // with 49 characters.
            if (val != null) {
                if (val.length() > 50) {
                    val = val.substring(0, 50).trim();
                }
                app.getCurrentDeck().setName(val);
            }
        } else if (id.equals("Description")) {
            // Descriptions are cut to 2000 characters and then trimmed; unlike the name, a null
            // description is passed on to the deck as is.
            if (val != null && val.length() > 2000) {
                val = val.substring(0, 2000).trim();
            }
            app.getCurrentDeck().setDeckDescription(val);
        } else if (id.equals("Feedback Email")) {
            // Blank feedback emails are stored as null through trimToNull.
            app.getCurrentDeck().getOptions().setFeedbackEmail(util.trimToNull(val));
        } else if (id.equals("Group Name")) {
            editGroup.name = val;
        } else if (id.equals("Group Code")) {
            editGroup.code = val;
        } else if (id.equals("Group Desc")) {
            editGroup.description = val;
        } else if (id.equals("Group Password")) {
            editGroup.password = val;
        } else if (id.equals("Browsable")) {
            editGroup.browsable = val.equals("YES");
        } else if (id.equals("Members Can Upload")) {
            editGroup.canUpload = val.equals("YES");
        } else if (id.equals("Clear Password")) {
            editGroup.clearPassword = val.equals("YES");
        }
    }

    public void onItemChanged(OptionItem opt, String newVal, Deck d, Deck oldD, boolean back) { }

    /**
     * Returns an error message for a bad value, or null when the value is accepted. value must not
     * be null because it is trimmed first, and only "Feedback Email" is checked.
     */
    public String validateItemValue(OptionItem opt, String value) {
        String val = value.trim();
        String id = opt.getKey();
        if (id.equals("Feedback Email")) {
            // An empty value is accepted, so the feedback email can be cleared.
            if (val.length() == 0) {
                return null;
            }
            // The check is on the trimmed length: 50 characters pass and 51 fail.
            if (val.length() > 50) {
                return "Email must be less than 50 characters.";
            }
            if (!val.contains("@")) {
                return "Invalid email.";
            }
            if (!val.contains(".")) {
                return "Invalid email.";
            }
        }
        return null;
    }

    public String getItemSummary(OptionItem opt, Deck d, Deck oldD) { return null; }

    /**
     * Shows the loading dialog on the given activity and marks the network busy before starting
     * the worker. ServerRequest's UI step undoes both, and the same activity is the one that step
     * finishes or opens from.
     */
    public void startRequest(String action, Activity objectRef) {
        util.showLoadingDialog(objectRef);
        app.networkBusy = true;
        new Thread(new ServerRequest(action, objectRef)).start();
    }

    /**
     * Returns the group set by setJoinGroup, or null when none is picked.
     */
    public LibraryGroup getJoinGroup() {
        return joinGroup;
    }
}
