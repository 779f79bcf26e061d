/*
 * Holds the app's library session as a lazily created singleton: a login token, username and sort
 * order kept in App settings, plus cached lists of decks, groups, shared groups, pending decks,
 * search results and group members. Most public methods prepare or clear a cached list, send one
 * LibraryApi request, merge a successful response into the cache, and pass the response error
 * (null on success) to the caller's callback. Group membership is stored on both sides, in each
 * Group's deckIdList and each Deck's groups list, and syncGroupDecks and syncDeckGroups bring the
 * two back into agreement after edits. Uploading a deck first prepares its media on a worker
 * thread, then exports its lines, splits the header lines from the card lines and uploads the
 * result. fetchDeck is the one call that returns its result directly instead of through a
 * callback.
 */
package app.library;

import android.app.Activity;

import app.deck.DeckExporter;

import app.model.DocumentInfo;
import app.model.ItemEntry;

import app.settings.AppHelper;
import app.util.App;

import com.elrarix.flashcards.features.sync.VideoSync;

import app.settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LibraryManager {

    /**
     * Created by the first getInstance call and reused afterwards; clearCache empties the cached
     * lists but keeps this object.
     */
    private static LibraryManager instance;

    /**
     * Settings store used here for the persisted login and order values, the per-group deck ids,
     * error logging, string joining and posting work back through its handler.
     */
    static final App settings = App.getInstance();

    /**
     * Persisted under "LibUserToken"; set it through setUserToken so the stored copy stays in step
     * with this field.
     */
    public String userToken;
    public String username;
    public User currentUser;
    /**
     * Filled by loadRecentDecks from the featured-decks request and reset to null by clearCache.
     */
    public ArrayList recentDecks;
    /**
     * Filled by loadLibrary or loadDecks. findDeck and syncGroupDecks iterate it, so a load must
     * have created it before those run.
     */
    public ArrayList<Deck> decks;
    /**
     * Filled by loadLibrary or loadUserLibrary. findGroup and syncDeckGroups iterate it, so it
     * must exist before they are called.
     */
    public ArrayList<Group> groups;
    /**
     * addSharedGroup and removeSharedGroup change this list in place, so one of the load methods
     * must have created it first.
     */
    public ArrayList<Group> sharedGroups;
    public ArrayList<String> groupMembers;
    public Group currentGroup;
    public String selectedFolder;
    /**
     * Items returned by the download-info requests; entries are taken out one at a time through
     * removePendingDeck.
     */
    public ArrayList pendingDecks;
    public ArrayList searchResults;

    /**
     * Set true by loadUserLibrary and false by loadLibrary; deleteDeck changes the local lists
     * only when it is false.
     */
    private boolean usingGroups;
    /**
     * Reset to false at the start of loadUserLibrary, then set from the response's hasDeckInLib on
     * success.
     */
    public boolean readOnly;
    /**
     * Within this class it is only cleared, at the start of loadUserLibrary.
     */
    public boolean hasMore;
    public boolean sharedDecksLoaded;

    /**
     * Restored from "LibOrderBy" in the constructor; setOrderBy writes it back.
     */
    public int orderBy;

    public static LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }
        return instance;
    }

    /**
     * Reads the three persisted values. The constructor is public, so a separately built instance
     * shares the stored login but not the cached lists of the singleton.
     */
    public LibraryManager() {
        userToken = settings.getString("LibUserToken");
        username = settings.getString("LibUsername");
        orderBy = settings.getInt("LibOrderBy");
    }

    /**
     * Runs the four VideoSync steps in order on a new thread, each writing into one shared
     * DocumentInfo. A later step runs only while info.path is still null, so the first step that
     * sets it ends the chain. uploadDeckToLibrary receives that value as its error argument and
     * stops on any non-null value.
     */
    private void uploadMedia(final app.deck.Deck deck, final App.CompletionCallback callback, final App.ProgressCallback progress) {
        if (progress != null) {
            // Reported on the calling thread, before the worker thread starts.
            progress.onProgress("Exporting Media...", 0.f);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DocumentInfo info = new DocumentInfo();
                VideoSync.verifyMedia(deck, true, info);
                if (info.path == null) {
                    VideoSync.collectMedia(deck, true, info);
                }
                if (info.path == null) {
                    VideoSync.convertMedia(deck, true, true, info);
                }
                if (info.path == null) {
                    VideoSync.exportMedia(deck, true, true, true, info, progress);
                }
                // Posting through the settings handler makes the callback run on that handler's
                // thread instead of the worker thread.
                settings.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(info.path);
                    }
                });
            }
        }).start();
    }

    /**
     * Linear search of the cached decks by id. It returns the first match, or null when none
     * matches.
     */
    private Deck findDeck(int id) {
        for (Deck deck: (ArrayList<Deck>) decks) {
            if (deck.id == id) {
                return deck;
            }
        }
        return null;
    }

    /**
     * Same linear search over the cached groups, returning null when no id matches.
     */
    private Group findGroup(int id) {
        for (Group group: (ArrayList<Group>) groups) {
            if (group.id == id) {
                return group;
            }
        }
        return null;
    }

    /**
     * Formats the current date as four-digit year, two-digit month and two-digit day, separated by
     * hyphens. It uses the default time zone.
     */
    private String todayDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Both lists are cleared before the request, so stale entries are gone even when the request
     * fails. The ids and versions from collectDeckIds are sent with the logged-out download-info
     * call, and on success the items go to pendingDecks and the shared groups to sharedGroups.
     */
    public void loadSharedGroups(final App.CompletionCallback callback) {
        if (sharedGroups == null) {
            sharedGroups = new ArrayList();
        }
        sharedGroups.clear();
        if (pendingDecks == null) {
            pendingDecks = new ArrayList();
        }
        pendingDecks.clear();
        // Key and text are both null when no local deck has a non-zero rank and depth limit; they
        // are passed on as they are.
        ItemEntry col = collectDeckIds();
        LibraryApi.getInstance().getInfoForDownloadLoggedOut(col.key, col.text, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (apiResponse.data.items != null) {
                        pendingDecks.addAll(apiResponse.data.items);
                    }
                    if (apiResponse.data.sharedGroups != null) {
                        // Each returned shared group gets hasPicture set to true before it enters
                        // the cache.
                        for (Group group: (ArrayList<Group>) apiResponse.data.sharedGroups) {
                            group.hasPicture = true;
                        }
                        sharedGroups.addAll(apiResponse.data.sharedGroups);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Switches the manager into group mode and clears the user, groups, shared groups, pending
     * decks and readOnly before the authenticated download-info request. On error those lists stay
     * empty and currentUser stays null.
     */
    public void loadUserLibrary(final App.CompletionCallback callback) {
        currentUser = null;
        usingGroups = true;
        hasMore = false;
        if (groups == null) {
            groups = new ArrayList();
        }
        groups.clear();
        if (sharedGroups == null) {
            sharedGroups = new ArrayList();
        }
        sharedGroups.clear();
        if (pendingDecks == null) {
            pendingDecks = new ArrayList();
        }
        pendingDecks.clear();
        readOnly = false;
        ItemEntry col = collectDeckIds();
        LibraryApi.getInstance().getInfoForDownload(col.key, col.text, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    currentUser = apiResponse.data.user;
                    if (apiResponse.data.groups != null) {
                        groups.addAll(apiResponse.data.groups);
                    }
                    if (apiResponse.data.items != null) {
                        pendingDecks.addAll(apiResponse.data.items);
                    }
                    readOnly = apiResponse.data.hasDeckInLib;
                    if (apiResponse.data.sharedGroups != null) {
                        for (Group group: (ArrayList<Group>) apiResponse.data.sharedGroups) {
                            group.hasPicture = true;
                        }
                        sharedGroups.addAll(apiResponse.data.sharedGroups);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Switches out of group mode and clears groups and decks before the upload-info request. On
     * success it fills both lists and then links them using the response's group–deck pairs.
     */
    public void loadLibrary(final App.CompletionCallback callback) {
        currentUser = null;
        usingGroups = false;
        if (groups == null) {
            groups = new ArrayList();
        }
        groups.clear();
        if (decks == null) {
            decks = new ArrayList();
        }
        decks.clear();
        LibraryApi.getInstance().getInfoForUpload(new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    currentUser = apiResponse.data.user;
                    if (apiResponse.data.groups != null) {
                        groups.addAll(apiResponse.data.groups);
                    }
                    if (apiResponse.data.items != null) {
                        decks.addAll(apiResponse.data.items);
                    }
                    // A link is applied only when both its group id and its deck id resolve in the
                    // lists just filled. Both sides are updated, so each group's deckIdList and
                    // each deck's groups list agree.
                    if (apiResponse.data.links != null) {
                        for (LibraryApi.Request.GroupDeck link: (ArrayList<LibraryApi.Request.GroupDeck>) apiResponse.data.links) {
                            Group group = findGroup(link.groupId);
                            Deck deck = findDeck(link.deckId);
                            if (group != null && deck != null) {
                                group.deckIdList.add(deck);
                                deck.groups.add(group);
                            }
                        }
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Replaces only the cached decks. Groups and the links between groups and decks are left as
     * they were.
     */
    public void loadDecks(final App.CompletionCallback callback) {
        if (decks == null) {
            decks = new ArrayList();
        }
        decks.clear();
        LibraryApi.getInstance().getOwnedAndRelatedDecks(new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (apiResponse.data.items != null) {
                        decks.addAll(apiResponse.data.items);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    public static abstract class DeckResultCallback {
        public abstract void onResult(String error, Deck deck);
    }

    /**
     * The callback receives a null deck whenever the response carries an error.
     */
    public void loadDeck(final int deckId, boolean getCards, boolean withStats, final DeckResultCallback callback) {
        LibraryApi.getInstance().getDeckAsync(deckId, getCards, withStats, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                Deck deck = null;
                if (apiResponse.error == null) {
                    deck = apiResponse.data.deck;
                }
                callback.onResult(apiResponse.error, deck);
            }
        });
    }

    /**
     * The group's deckIdList is cleared before the request, so after an error the group holds no
     * decks. The returned decks are added without updating their groups back-links.
     */
    public void loadGroupDecks(final Group group, final App.CompletionCallback callback) {
        group.deckIdList.clear();
        LibraryApi.getInstance().getDecksInGroup(group, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (apiResponse.data.items != null) {
                        group.deckIdList.addAll(apiResponse.data.items);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The list is cleared before the request and holds only the returned items after success.
     */
    public void loadRecentDecks(final App.CompletionCallback callback) {
        if (recentDecks == null) {
            recentDecks = new ArrayList();
        }
        recentDecks.clear();
        LibraryApi.getInstance().getFeaturedDecks(new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (apiResponse.data.items != null) {
                        recentDecks.addAll(apiResponse.data.items);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Appends the returned codes to group.decks without clearing the list first. Each code's
     * status is set to its index in that list, so with three entries already present the new codes
     * get 3, 4 and so on.
     */
    public void loadGroupCards(final Group group, final App.CompletionCallback callback) {
        LibraryApi.getInstance().getCodesForGroup(group.id, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    for (PromoCode card: (ArrayList<PromoCode>) apiResponse.data.cards) {
                        card.status = group.decks.size();
                        group.decks.add(card);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Picks the default folder for the prompt from the group's stored default folder or from the
     * folder of the local deck last saved for this group. A null group, or no folder found, skips
     * the prompt and answers null at once.
     */
    public void chooseFolderForGroup(final Group group, final Deck deck, final Activity activity, final App.FolderCallback callback) {
        String folder = null;
        if (group != null) {

            // Same key format that saveDeckIdForGroup writes; for group 42 it reads
            // "DeckIdFromLibWithGroupId_42". Locale.US keeps the digits ASCII.
            String filename = String.format(Locale.US, "DeckIdFromLibWithGroupId_%d", group.id);
            int deckIndexFile = settings.getInt(filename);

            app.deck.Deck deckFile = app.deck.Deck.findByOrd(AppSettings.getInstance().getItems(), deckIndexFile, true);
            app.deck.Deck folderDeck = (deckFile == null ? null : app.deck.Deck.findByOrd(AppSettings.getInstance().getItems(), deckFile.getPriority2(), false));
            folder = group.defaultFolder;
            // Worked cases: default "A" with a saved local deck in folder "B" gives "B"; default
            // "A" with no saved deck gives "A"; no default and no saved deck gives null, so no
            // prompt is shown.
            if (folder == null || deckFile != null) {
                folder = (folderDeck != null ? folderDeck.getDisplayName() : null);
            }
        }
        if (folder != null) {
            AppHelper.getInstance().showFolderPrompt(null, "Add to folder:", folder, activity, new App.FolderCallback() {
                public void onResult(String folder) {
                    // An empty answer from the prompt is passed on as null, the same as a
                    // cancelled one.
                    callback.onResult((folder == null || folder.length() <= 0 ? null : folder));
                }
            });
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Replaces the group's deck objects with their ids for the request and stamps today's date. On
     * success it takes the server's id, marks the group owned, sets hasPassword from whether a
     * password was given, caches it and adds back-links through syncGroupDecks.
     */
    public void createGroup(Group group, final App.CompletionCallback callback) {
        ArrayList deckIdList = new ArrayList();
        for (Deck d: (ArrayList<Deck>) group.deckIdList) {
            deckIdList.add(d.id);
        }
        group.deckIds = deckIdList;
        group.createDateStr = todayDate();
        LibraryApi.getInstance().sendGroupAction("AddGroup", group, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    group.id = apiResponse.data.group.id;
                    group.owned = true;
                    group.hasPassword = (group.password != null);
                    groups.add(group);
                    syncGroupDecks(group);
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The edited group is copied into originalGroup only after the server accepts it, so the
     * cached object changes only on success. clearPassword takes precedence over a new password.
     * When neither is set, hasPassword keeps its value.
     */
    public void updateGroup(final Group group, final Group originalGroup, final App.CompletionCallback callback) {
        ArrayList deckIdList = new ArrayList();
        for (Deck d: (ArrayList<Deck>) group.deckIdList) {
            deckIdList.add(d.id);
        }
        group.deckIds = deckIdList;
        LibraryApi.getInstance().sendGroupAction("UpdateGroup", group, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (group.clearPassword) {
                        group.hasPassword = false;
                    } else if (group.password != null) {
                        group.hasPassword = true;
                    }
                    originalGroup.copyFrom(group);
                    syncGroupDecks(originalGroup);
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Sends any group action. For AddGroup and UpdateGroup it logs a message and still sends the
     * request, without the local bookkeeping that createGroup and updateGroup do.
     */
    public void groupAction(final String action, final Group group, final App.CompletionCallback callback) {
        if (action.equals("AddGroup")) {
            settings.logError("Don't call AddGroup here");
        } else if (action.equals("UpdateGroup")) {
            settings.logError("Don't call UpdateGroup here");
        } else if (action.equals("GetGroupMembers")) {
            if (groupMembers == null) {
                groupMembers = new ArrayList();
            }
            // Cleared before the request so the member list holds only this call's result.
            groupMembers.clear();
        }
        LibraryApi.getInstance().sendGroupAction(action, group, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    // On success, DeleteGroup removes back-links and then the group, JoinGroup
                    // caches the returned group, LeaveGroup removes the group, and GetGroupMembers
                    // fills groupMembers. Other actions only forward the error.
                    if (action.equals("DeleteGroup")) {
                        for (Deck deck: (ArrayList<Deck>) group.deckIdList) {
                            deck.groups.remove(group);
                        }
                        groups.remove(group);
                    } else if (action.equals("JoinGroup")) {
                        groups.add(apiResponse.data.group);
                    } else if (action.equals("LeaveGroup")) {
                        groups.remove(group);
                    } else if (action.equals("GetGroupMembers")) {
                        groupMembers.addAll(apiResponse.data.members);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Expects sharedGroups to exist from an earlier load. The joined group is flagged hasPicture
     * like the loaded shared groups.
     */
    public void addSharedGroup(String code, final App.CompletionCallback callback) {
        LibraryApi.getInstance().joinGroupWithCode(code, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    Group group = apiResponse.data.group;
                    group.hasPicture = true;
                    sharedGroups.add(group);
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The group is removed from the cache only after the server confirms the leave.
     */
    public void removeSharedGroup(final Group group, final App.CompletionCallback callback) {
        LibraryApi.getInstance().leaveGroupWithCode(group, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    sharedGroups.remove(group);
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The results are cleared on every call, so each page replaces the previous one rather than
     * adding to it.
     */
    public void searchDecks(String term, int page, final App.CompletionCallback callback) {
        if (searchResults == null) {
            searchResults = new ArrayList();
        }
        searchResults.clear();
        LibraryApi.getInstance().searchDecks(term, page, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (apiResponse.data.items != null) {
                        searchResults.addAll(apiResponse.data.items);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Stamps the group id and today's date on the template code before asking the server for count
     * codes. The returned codes are appended and numbered by list index, the same way
     * loadGroupCards does it.
     */
    public void addCardToGroup(final Group group, final PromoCode card, int count, final App.CompletionCallback callback) {
        card.groupId = group.id;
        card.createDateStr = todayDate();
        LibraryApi.getInstance().createCodes(card, count, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    // This loop variable shadows the card parameter; inside the loop it refers to
                    // each returned code.
                    for (PromoCode card: (ArrayList<PromoCode>) apiResponse.data.cards) {
                        card.status = group.decks.size();
                        group.decks.add(card);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * After removal the remaining codes are renumbered by position. For example, removing the one
     * at index 1 of three leaves statuses 0 and 1.
     */
    public void removeCardFromGroup(final Group group, final PromoCode card, final App.CompletionCallback callback) {
        LibraryApi.getInstance().deleteCode(card.id, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    group.decks.remove(card);
                    for (int i = 0; i < group.decks.size(); i++) {
                        PromoCode c = (PromoCode) group.decks.get(i);
                        c.status = i;
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The local deck's editing flag is set only when the quiz result upload succeeds.
     */
    public void updateDeckStatus(final app.deck.Deck appDeck, QuizResult result, final App.CompletionCallback callback) {
        LibraryApi.getInstance().uploadQuizResult(result, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    appDeck.editing = true;
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The update is sent with libCard, and its values are copied into otherCard only on success.
     */
    public void addCardToDeck(final PromoCode libCard, final PromoCode otherCard, final App.CompletionCallback callback) {
        LibraryApi.getInstance().updateCode(libCard, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    otherCard.copyFrom(libCard);
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * The server delete is sent in both modes. Only outside group mode is the deck removed from
     * each of its groups and from the cached decks; in group mode a message is logged instead.
     */
    public void deleteDeck(final Deck deck, final App.CompletionCallback callback) {
        LibraryApi.getInstance().deleteDeck(deck.id, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (usingGroups) {
                        settings.logError("Don't call DeleteDeck here");
                    } else {
                        for (Group group: (ArrayList<Group>) deck.groups) {
                            group.deckIdList.remove(deck);
                        }
                        decks.remove(deck);
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Does nothing before a load has created pendingDecks.
     */
    public void removePendingDeck(Deck deck) {
        if (pendingDecks == null) {
            return;
        }
        pendingDecks.remove(deck);
    }

    /**
     * Builds a QuizResult from the local deck's rank, depth limit and limit2 as deck id, deck
     * version and group id. The callback receives the returned group name on success and null
     * otherwise.
     */
    public void shareDeck(app.deck.Deck appDeck, final App.ShareCallback callback) {
        QuizResult result = new QuizResult();
        result.deckId = appDeck.getRank();
        result.deckVersion = appDeck.getDepthLimit();
        result.groupId = appDeck.getLimit2();
        LibraryApi.getInstance().getGroupNameAndValidate(result, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                String groupCode = null;
                if (apiResponse.error == null) {
                    groupCode = apiResponse.data.group.name;
                }
                callback.onResult(apiResponse.error, groupCode);
            }
        });
    }

    /**
     * Prepares media first and aborts with its error. Otherwise it exports the deck's lines, fills
     * the library deck's counts, flags and text fields, uploads it, and on success writes the
     * server id and version back to both the library deck and the local deck.
     */
    public void uploadDeckToLibrary(final app.deck.Deck appDeck, final Deck libDeck, final Deck existingDeck, final App.CompletionCallback callback,  final App.ProgressCallback progress) {
        if (progress != null) {
            progress.onProgress("Uploading to Library...", 0.f);
        }
        uploadMedia(appDeck, new App.CompletionCallback() {
            @Override
            public void onComplete(String error) {
                if (error != null) {
                    callback.onComplete(error);
                    return;
                }
                if (progress != null) {
                    progress.onProgress("Uploading to Library...", 0.f);
                }
                DeckExporter.ExportState deckExportState = new DeckExporter.ExportState();
                DeckExporter deckExporter = new DeckExporter();
                // Also fills deckExportState, whose flags are copied onto the library deck below.
                ArrayList lineList = deckExporter.buildDeckLines(appDeck, false, false, true, libDeck.extendedOptions, false, false, false, false, deckExportState);
                ArrayList headerLines = new ArrayList();
                ArrayList cardLines = new ArrayList();
                ArrayList sampleLines = new ArrayList();
                // Only the leading run of lines starting with "*\t" counts as header. Once another
                // line appears, every later line is card text, even one that starts the same way.
                boolean headerParsing = true;
                // Leading lines starting with "*\t" are header lines; everything after is card text
                for (String line: (ArrayList<String>) lineList) {
                    if (headerParsing && line.startsWith("*\t")) {
                        headerLines.add(line);
                    } else {
                        if (headerParsing) {
                            headerParsing = false;
                        }
                        cardLines.add(line);
                        // The sample keeps the first 21 card lines.
                        if (sampleLines.size() < 21) {
                            sampleLines.add(line);
                        }
                    }
                }
                // For example, 11 card lines give a cardCount of 10.
                libDeck.cardCount = cardLines.size() - 1;
                libDeck.hasPicture = deckExportState.hasText;
                libDeck.hasSound = deckExportState.hasMedia;
                libDeck.headerText = settings.text.join(headerLines, "\n");
                libDeck.text = settings.text.join(cardLines, "\n");
                libDeck.sampleText = settings.text.join(sampleLines, "\n");
                ArrayList groupIds = new ArrayList();
                for (Group group: (ArrayList<Group>) libDeck.groups) {
                    groupIds.add(group.id);
                }
                libDeck.groupIds = groupIds;
                // The local name and feedback email are changed before the upload, so they stay
                // changed even if it fails.
                appDeck.setName(libDeck.name);
                appDeck.getOptions().setFeedbackEmail(libDeck.feedbackEmail);
                LibraryApi.getInstance().uploadDeck(libDeck, new LibraryApi.Callback() {
                    public void onResult(LibraryApi.Response apiResponse) {
                        if (apiResponse.error == null) {
                            int deckId = apiResponse.data.deck.id;
                            int version = apiResponse.data.deck.version;
                            libDeck.id = deckId;
                            libDeck.updatedDate = new Date();
                            libDeck.version = version;
                            // Relies on currentUser having been set by an earlier load or an
                            // UpdateUser call.
                            libDeck.author = currentUser.publicName;
                            libDeck.isOwner = true;
                            // Rewrites the label only when it is null or already a library label.
                            // For id 57 it becomes "L:57", and any other existing label is kept.
                            if (appDeck.getLabel2() == null || appDeck.getLabel2().startsWith("L:")) {
                                appDeck.setSubtitle("L:" + deckId);
                            }
                            appDeck.setDeckIndex(deckId);
                            appDeck.setVersion(version);
                            appDeck.setDeckDescription(libDeck.description);
                            appDeck.setHighlight(libDeck.allowQuizUpload);
                            // A new deck is appended to the cache. An existing one is overwritten
                            // in place, so other holders of that object see the new values, and
                            // its group links are then resynced.
                            if (existingDeck == null) {
                                decks.add(libDeck);
                                syncDeckGroups(libDeck);
                            } else {
                                existingDeck.copyFrom(libDeck);
                                syncDeckGroups(existingDeck);
                            }
                        }
                        callback.onComplete(apiResponse.error);
                    }
                });
            }
        }, progress);
    }

    /**
     * Sends the deck with its current group ids and copies it into existingDeck on success.
     * existingDeck must be non-null, and group back-links are not resynced here.
     */
    public void publishDeck(final Deck deck, final Deck existingDeck, final App.CompletionCallback callback) {
        ArrayList groupIds = new ArrayList();
        for (Group group: (ArrayList<Group>) deck.groups) {
            groupIds.add(group.id);
        }
        deck.groupIds = groupIds;
        LibraryApi.getInstance().uploadDeck(deck, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    existingDeck.copyFrom(deck);
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * On success, the login-type and update actions store the returned token and username
     * persistently, and only UpdateUser also replaces currentUser. Other actions besides
     * DeleteAccount just forward the error.
     */
    public void updateAccount(final String action, User user, final App.CompletionCallback callback) {
        LibraryApi.getInstance().sendUserRequest(action, user, new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                if (apiResponse.error == null) {
                    if (action.equals("AddUser") || action.equals("Login") || action.equals("LoginWithTemp") || action.equals("UpdateUser") || action.equals("UpdatePassword")) {
                        setUserToken(apiResponse.data.user.userToken);
                        setUsername(apiResponse.data.user.username);
                        if (action.equals("UpdateUser")) {
                            currentUser = apiResponse.data.user;
                        }
                    } else if (action.equals("DeleteAccount")) {
                        // The deleted account's token is no longer valid.
                        logout();
                    }
                }
                callback.onComplete(apiResponse.error);
            }
        });
    }

    /**
     * Asks the server for a deck matching the local rank and name, using 0 for "none" or an error.
     * On success any id different from the local rank is stored, including 0 when no deck is found
     * for a deck with a non-zero rank. The callback's flag is true only for a non-zero id.
     */
    public void linkDeck(final app.deck.Deck appDeck, final App.UploadCallback callback) {
        LibraryApi.getInstance().doesDeckForUserExist(appDeck.getRank(), appDeck.getDisplayName(), new LibraryApi.Callback() {
            public void onResult(LibraryApi.Response apiResponse) {
                int deckId = (apiResponse.error != null || apiResponse.data.deck == null ? 0 : apiResponse.data.deck.id);
                if (apiResponse.error == null && deckId != appDeck.getRank()) {
                    appDeck.setDeckIndex(deckId);
                }
                callback.onResult(apiResponse.error, deckId != 0);
            }
        });
    }

    /**
     * Updates the field and the persisted value together.
     */
    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
        settings.putInt("LibOrderBy", orderBy);
    }

    /**
     * Passing null, as logout does, also stores null under the key.
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
        settings.putString("LibUserToken", userToken);
    }

    public void setUsername(String username) {
        this.username = username;
        settings.putString("LibUsername", username);
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Builds parallel comma lists of rank and depth limit for local decks where both are non-zero,
     * keeping the first deck seen for each rank. For decks (5,2), (7,1) and (5,3) the key is "5,7"
     * and the text is "2,1"; with no such deck both are null.
     */
    public ItemEntry collectDeckIds() {
        ArrayList rankList = new ArrayList();
        ArrayList limitList = new ArrayList();
        for (app.deck.Deck card: (ArrayList<app.deck.Deck>) app.deck.Deck.filterCardList(AppSettings.getInstance().getItems(), true, false, false)) {
            if (card.getRank() != 0 && card.getDepthLimit() != 0) {
                String key = "" + card.getRank();
                if (!rankList.contains(key)) {
                    rankList.add(key);
                    limitList.add("" + card.getDepthLimit());
                }
            }
        }
        String rankStr = (rankList.size() == 0 ? null : settings.text.join(rankList, ","));
        String limitStr = (limitList.size() == 0 ? null : settings.text.join(limitList, ","));
        ItemEntry col = new ItemEntry();
        col.key = rankStr;
        col.text = limitStr;
        return col;
    }

    /**
     * Clears the persisted login and the current user. Cached lists stay until clearCache.
     */
    public void logout() {
        setUserToken(null);
        setUsername(null);
        currentUser = null;
    }

    public int getOrderBy() {
        return orderBy;
    }

    /**
     * First adds the group to every listed deck's groups, then removes it from any cached deck
     * that is not listed. The cached decks must exist, and membership is tested with contains, so
     * object equality decides matches.
     */
    public void syncGroupDecks(Group group) {
        for (Deck deck: (ArrayList<Deck>) group.deckIdList) {
            if (!deck.groups.contains(group)) {
                deck.groups.add(group);
            }
        }
        for (Deck deck: (ArrayList<Deck>) decks) {
            if (!group.deckIdList.contains(deck) && deck.groups.contains(group)) {
                deck.groups.remove(group);
            }
        }
    }

    /**
     * Mirror of syncGroupDecks: adds the deck to each of its groups, then removes it from any
     * cached group it no longer names. The cached groups must exist.
     */
    public void syncDeckGroups(Deck deck) {
        for (Group group: (ArrayList<Group>) deck.groups) {
            if (!group.deckIdList.contains(deck)) {
                group.deckIdList.add(deck);
            }
        }
        for (Group group: (ArrayList<Group>) groups) {
            if (!deck.groups.contains(group) && group.deckIdList.contains(deck)) {
                group.deckIdList.remove(deck);
            }
        }
    }

    /**
     * Writes under the same per-group key that chooseFolderForGroup reads. A null group is
     * ignored.
     */
    public void saveDeckIdForGroup(Group group, int deckId) {
        if (group != null) {
            String filename = String.format(Locale.US, "DeckIdFromLibWithGroupId_%d", group.id);
            settings.putInt(filename, deckId);
        }
    }

    /**
     * Sets the cached lists to null so the next load re-creates them. The login, orderBy,
     * pendingDecks, searchResults and groupMembers are kept. Until a load runs again, calls that
     * iterate decks or groups without creating them need that load first.
     */
    public void clearCache() {
        currentUser = null;
        recentDecks = null;
        decks = null;
        sharedDecksLoaded = false;
        groups = null;
        sharedGroups = null;
        currentGroup = null;
        selectedFolder = null;
    }

    /**
     * Filled by fetchDeck: deck is set when the request succeeds, and error is set otherwise.
     */
    public static class DeckLoadResult {
        public Deck deck;
        public String error;
    }

    /**
     * Calls the direct form of getDeck and returns only once its response is available, so the
     * calling thread waits for it.
     */
    public DeckLoadResult fetchDeck(int id, boolean getCards, boolean withStats) {
        DeckLoadResult result = new DeckLoadResult();
        LibraryApi.Response apiResponse = LibraryApi.getInstance().getDeck(id, getCards, withStats);
        if (apiResponse.error == null) {
            result.deck = apiResponse.data.deck;
        } else {
            result.error = apiResponse.error;
        }
        return result;
    }
}
