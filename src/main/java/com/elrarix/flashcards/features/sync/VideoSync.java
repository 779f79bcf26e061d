/*
 * Syncs flashcard decks and their card media with a server and a cloud folder. startSync starts a
 * background thread that checks the preconditions and then runs the steps in a fixed order.
 * uploadDecksStep obtains server ids, then verifyMedia, collectMedia, convertMedia and exportMedia
 * push media. downloadUpdates merges server changes through runDeckImport and applyDecks,
 * SyncManager.uploadDecks uploads decks, and downloadMedia or syncMediaFolder fetch files. Each
 * card has two sides of five media slots, and each slot's MediaRef stores a status number in its
 * index field that the media steps read and advance. Steps report failure by setting a
 * DocumentInfo's path to an error text, and the thread stops at the first one.
 */
package com.elrarix.flashcards.features.sync;

import callbacks.Callback;
import callbacks.ImageLoader;

import com.elrarix.flashcards.features.wordlist.WordListStore;

import app.settings.AppContext;
import app.settings.AppHelper;

import app.deck.Card;
import app.deck.Card2.MediaRef;
import app.deck.Category;
import app.deck.CloudStore;
import app.deck.Deck;

import app.model.BatchLoader;
import app.model.DocumentInfo;
import app.model.FileEntry;

import app.sync.CardRecord;
import app.sync.DeckRecord;
import app.sync.SyncLog;

import app.util.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every member is static, so the shared state is ctx and the deckInfos cache. Callers reach the
 * sync flow through these static entry points.
 */
public abstract class VideoSync {
    /**
     * Fetched once when the class loads. Every map parser and helper call here goes through this
     * instance, including parsers run on the background sync thread.
     */
    private static AppContext ctx = AppContext.getInstance();
    /**
     * Wire form of the GetVideos exchange. toMap writes only Action, so the videos list is filled
     * only when a reply is parsed.
     */
    public static class VideoList {
        public String action;
        public ArrayList videos;
        /**
         * videos stays null when the reply has no VideoArray key, and loadVideos then passes null
         * to its callback. Each array element is cast to HashMap, so any other element type throws
         * ClassCastException.
         */
        public static VideoList fromMap(HashMap in) {
            VideoList ret = new VideoList();
            ret.action = ctx.getString(in, "Action");
            ArrayList x = ctx.getList(in, "VideoArray");
            if (x != null) {
                ret.videos = new ArrayList();
                for (Object obj0 : x) {
                    HashMap in0 = (HashMap)obj0;
                    ret.videos.add(VideoEntry.fromMap(in0));
                }
            }
            return ret;
        }
        public HashMap toMap() {
            HashMap out = new HashMap();
            if (action != null)
                out.put("Action", action);
            return out;
        }
    }
    /**
     * One video row parsed from a GetVideos reply. It has no toMap because it only travels from
     * server to client.
     */
    public static class VideoEntry {
        public int id;
        public int sortOrder;
        public String name;
        public String url;
        public String desc;
        public String text;
        public static VideoEntry fromMap(HashMap in) {
            VideoEntry ret = new VideoEntry();
            ret.id = ctx.getInt(in, "Id");
            ret.sortOrder = ctx.getInt(in, "SortOrder");
            ret.name = ctx.getString(in, "Name");
            ret.url = ctx.getString(in, "Url");
            ret.desc = ctx.getString(in, "Desc");
            ret.text = ctx.getString(in, "Text");
            return ret;
        }
    }
    /**
     * Cached server deck list. fetchDeckInfo sets it to null and processDeckInfoResponse replaces
     * it with a new sorted list. It is volatile because the replies write it while the sync thread
     * reads it. Readers copy it into a local variable first, so one consistent list is iterated
     * even if a new reply swaps it mid-loop.
     */
    private static volatile ArrayList deckInfos;
    /**
     * One deck as listed by the server. deck is the local deck with the same cloud id, or null
     * when the deck exists only remotely. startSync and downloadUpdates request a remote-only deck
     * only when checked is true.
     */
    public static class DeckInfo {
        public int deckId;
        public String name;
        public boolean checked;
        public boolean markedForDelete;

        public Deck deck;

        /**
         * Sorts in place by name, ignoring case, using compareToIgnoreCase, so "apple" sorts
         * before "Banana".
         */
        public static void sort(ArrayList deckInfos) {
            Collections.sort(deckInfos, new NameComparator());
        }
        private static class NameComparator implements Comparator <DeckInfo> {
            public int compare(DeckInfo a, DeckInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        }
    }
    /**
     * Carries one media upload. The client fills deckId, hash and clientFileName. The reply's
     * errorCode decides the outcome in runMediaTask: 1 and 2 are distinct failures, and any other
     * value means success, with mediaName and fileLength set.
     */
    public static class UploadInfo {
        public int deckId;
        public String hash;
        public String clientFileName;
        public String mediaName;
        public int fileLength;
        public int errorCode;
        public static UploadInfo fromMap(HashMap in) {
            UploadInfo ret = new UploadInfo();
            ret.deckId = ctx.getInt(in, "DeckID");
            ret.hash = ctx.getString(in, "Hash");
            ret.clientFileName = ctx.getString(in, "ClientFileName");
            ret.mediaName = ctx.getString(in, "MediaName");
            ret.fileLength = ctx.getInt(in, "FileLength");
            ret.errorCode = ctx.getInt(in, "ErrorCode");
            return ret;
        }
        /**
         * The two ints and errorCode are always written. The strings are written only when
         * non-null, so an unset hash or file name is omitted rather than sent as null.
         */
        public HashMap toMap() {
            HashMap out = new HashMap();
            out.put("DeckID", deckId);
            if (hash != null)
                out.put("Hash", hash);
            if (clientFileName != null)
                out.put("ClientFileName", clientFileName);
            if (mediaName != null)
                out.put("MediaName", mediaName);
            out.put("FileLength", fileLength);
            out.put("ErrorCode", errorCode);
            return out;
        }
    }
    /**
     * Shared envelope for the MediaCheck and MediaUpload requests and their replies. toMap never
     * writes serverTimeInMsec or hashes because only the server supplies them.
     */
    public static class MediaRequest {
        public String userToken;
        public String action;
        public int serverTimeInMsec;
        public ArrayList debugArray;
        public ArrayList clientHashArray;
        public ArrayList hashes;
        public UploadInfo uploadInfo;
        public static MediaRequest fromMap(HashMap in) {
            MediaRequest ret = new MediaRequest();
            ret.userToken = ctx.getString(in, "UserToken");
            ret.action = ctx.getString(in, "Action");
            ret.serverTimeInMsec = ctx.getInt(in, "ServerTimeInMsec");
            ret.debugArray = ctx.getStringArray(in, "DebugArray");
            ret.clientHashArray = ctx.getStringArray(in, "ClientHashArray");
            // Each entry of HashMapArray becomes a MediaHash. hashes stays null when the key is
            // absent, and convertMedia treats that as an invalid reply.
            ArrayList x = ctx.getList(in, "HashMapArray");
            if (x != null) {
                ret.hashes = new ArrayList();
                for (Object obj0 : x) {
                    HashMap in0 = (HashMap)obj0;
                    ret.hashes.add(MediaHash.fromMap(in0));
                }
            }
            // The nested UploadInfo map is parsed only when present. runMediaTask rejects a reply
            // where it is missing.
            HashMap in1 = ctx.getHashMap(in, "UploadInfo");
            if (in1 != null)
                ret.uploadInfo = UploadInfo.fromMap(in1);
            return ret;
        }
        public HashMap toMap() {
            HashMap out = new HashMap();
            if (userToken != null)
                out.put("UserToken", userToken);
            if (action != null)
                out.put("Action", action);
            if (debugArray != null)
                out.put("DebugArray", debugArray);
            if (clientHashArray != null)
                out.put("ClientHashArray", clientHashArray);
            if (uploadInfo != null)
                out.put("UploadInfo", uploadInfo.toMap());
            return out;
        }
    }

    /**
     * Server answer for one client hash. A non-null postConvertHash means the server converted the
     * file, and convertMedia looks that hash up in the same reply to find the final mediaName and
     * fileLength.
     */
    public static class MediaHash {
        public String hash;
        public String postConvertHash;
        public String mediaName;
        public int fileLength;

        public static MediaHash fromMap(HashMap in) {
            MediaHash ret = new MediaHash();
            ret.hash = ctx.getString(in, "Hash");
            ret.postConvertHash = ctx.getString(in, "PostConvertHash");
            ret.mediaName = ctx.getString(in, "MediaName");
            ret.fileLength = ctx.getInt(in, "FileLength");
            return ret;
        }
    }

    /**
     * Out-parameter of checkMediaEntry. Every call overwrites all three fields, so one instance is
     * reused across a whole deck loop.
     */
    public static class CheckResult {
        public int size;
        public boolean keyMissing;
        public boolean sizeMatches;
    }

    /**
     * Addresses one media slot. side is 0 for the front (getMediaFile, getRawBlob) and 1 for the
     * back (getMediaName, getFieldData), and index is the slot number 0 to 4.
     */
    public static class MediaTarget {
        public Deck deck;
        public Card card;
        public int side;
        public int index;
    }
    /**
     * All slots that share one file, so the file is uploaded or downloaded once. key is the
     * content hash in exportMedia. In downloadMedia it is the server media name or a pipe-form
     * key.
     */
    public static class MediaGroup {
        public String key;
        public ArrayList targets;
    }

    /**
     * Finds the local file behind a slot and compares its size with the ref. The name's key is
     * appended to deckPrefix and measured. The size matches when it is non-zero and equals
     * ref.start (server length for status 4) or ref.end (local length recorded by collectMedia).
     * For example, with start 0 and end 2048, a 2048-byte file matches, while an absent file gives
     * size 0 and no match.
     */
    private static void checkMediaEntry(Card card, int side, int index, String deckPrefix, MediaRef ref, CheckResult result) {
        String mediaName = null;
        if (side == 0)
            mediaName = card.getMediaFile(index);
        else
            mediaName = card.getMediaName(index);

        String key = null;
        // Pipe-form names start with "|" and are longer than 30 characters. Their key is the 26
        // characters after the leading pipe. Any other name is reduced to its last path segment.
        if (mediaName.startsWith("|") && mediaName.length() > 30) {
            key = mediaName.substring(1, 27);
        } else {
            key = ctx.helper.lastPathSegment(mediaName);
        }
        if (key != null) {
            result.keyMissing = false;
            result.size = ctx.helper.fileLength(deckPrefix + key);
            // A size of 0 never counts as matching, so an absent or empty file always reads as a
            // mismatch. Callers test size separately when they need to tell absent from different.
            result.sizeMatches = (result.size != 0 && (result.size == ref.start || result.size == ref.end));
        } else {
            result.keyMissing = true;
            result.size = 0;
            result.sizeMatches = false;
        }
    }

    // Two-way sync of a deck's media files with its Dropbox media folder.
    public static void syncMediaFolder(Deck deck, DocumentInfo result) {
        // Cleared first so a caller sees only this call's outcome. Most early returns leave it
        // null. Only the missing login and an unreadable remote listing set an error, and
        // startSync stops on either.
        result.path = null;

        // Decks for which isImportant is false take no part in media sync and are left untouched.
        if (!deck.isImportant())
            return;

        // Local media directory for the deck. It is joined directly to leaf names below, as in
        // fullPathText + matchedName.
        String fullPathText = deck.getDeckPrefix(false);

        // Collect deck media file names
        ArrayList deckMediaNames = new ArrayList();
        // Scans two sides times five slots of every visible card. Front names come from
        // getMediaFile and back names from getMediaName.
        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    String mediaName = null;
                    if (j == 0)
                        mediaName = card.getMediaFile(k);
                    else
                        mediaName = card.getMediaName(k);
                    if (mediaName != null) {
                        // The first six lowercased characters are enough to detect "http:" or
                        // "https:", so remote URLs are skipped whatever their case. Back-side
                        // names starting with "tts_" are skipped too, so only ordinary local files
                        // are compared with the folder.
                        String left6 = ctx.helper.truncateString(mediaName, 6).toLowerCase();
                        boolean isTtsName = (j == 1) && mediaName.startsWith("tts_");
                        boolean isAwsName = (left6.startsWith("http:") || left6.startsWith("https:"));
                        if (isTtsName == false && isAwsName == false) {
                            String leaf = ctx.helper.lastPathSegment(mediaName);
                            // Names are reduced to their leaf and deduplicated, so two cards that
                            // use the same file add it once.
                            if (!deckMediaNames.contains(leaf))
                                deckMediaNames.add(leaf);
                        }
                    }
                }
            }
        }
        // Returns before the login check, so a deck with no local media never reports a login
        // error.
        if (deckMediaNames.size() == 0)
            return;

        if (ctx.settings.getAppStorage().isLoggedIn() == false) {
            result.path = ctx.helper.translate("Please log in to Dropbox to sync media.");
            return;
        }

        boolean success = ctx.helper.fileExists(fullPathText);
        if (success == false)
            success = ctx.helper.makeDirectories(fullPathText);
        // A failed directory creation only shows an alert. The method still goes on to list and
        // transfer files.
        if (success == false) {
            ctx.helper.showAlert(null, "Media directory could not be created during sync.\n\n" +
                    "This error may be from a bad install.  Fixing this may require you to " +
                    "delete and reinstall the app.  Before doing so, please backup/export any " +
                    "decks you want to keep/restore.  Please contact the developer for more " +
                    "assistance at support-site.example.", 1, null);
        }

        CloudStore cloudStore = ctx.settings.getAppStorage();
        String remoteKey = null;
        if (deck.getName() != null && deck.getName().contains(".") == false) {
            String slash = "";
            if (deck.getName().endsWith("/") == false)
                slash = "/";
            remoteKey = deck.getName() + slash;
        }
        if (remoteKey == null)
            remoteKey = String.format(Locale.US, "%s Media/", cloudStore.getFileName(deck, 1, null));

        // List what is on dropbox.
        DocumentInfo remoteInfo = cloudStore.readText(remoteKey);
        // A 404 or "not found" reply means the folder does not exist yet. It is treated as an
        // empty listing, so every local file is uploaded rather than reported as an error.
        if (remoteInfo.path != null && (remoteInfo.path.contains("404") || remoteInfo.path.contains("not found")))
            remoteInfo.path = null;
        if (remoteInfo.path != null) {
            result.path = String.format(Locale.US, "Media sync: Dropbox could not be read.\n(%s)", remoteInfo.path);
            return;
        }

        // Compare to see what to upload/download.
        FileEntry.FileMatchResult fr = FileEntry.classifyFiles(deckMediaNames, remoteInfo.links, fullPathText);

        // Split of classifyFiles output. Each changed entry is routed by the rule below, and
        // unmatched local names are added as uploads.
        ArrayList entriesLocalToDropbox = new ArrayList();
        ArrayList entriesDropboxToLocal = new ArrayList();

        // A remote size of 0 forces a download. Otherwise lastAccessed greater than newModified
        // also downloads, and anything else uploads. For example, lastAccessed 200 with
        // newModified 100 downloads, while 100 against 200 uploads.
        for (FileEntry x : (ArrayList<FileEntry>) fr.changed) {
            if (x.newSize == 0) {
                entriesDropboxToLocal.add(x);
            } else if (x.lastAccessed > x.newModified) {
                entriesDropboxToLocal.add(x);
            } else {
                entriesLocalToDropbox.add(x);
            }
        }

        // An unmatched name is uploaded only when its file exists locally. A name the cards use
        // with no file on either side is dropped without logging.
        for (String matchedName : (ArrayList<String>) fr.unmatched) {
            String localPath = fullPathText + matchedName;
            if (ctx.helper.fileExists(localPath)) {
                FileEntry fe = new FileEntry();
                fe.name = matchedName;
                fe.matchedName = matchedName;
                entriesLocalToDropbox.add(fe);
            }
        }

        // Nothing to transfer means no log header and no broadcast.
        if (entriesLocalToDropbox.size() == 0 && entriesDropboxToLocal.size() == 0)
            return;

        SyncLog.d(String.format(Locale.US, "\u2022 Media sync: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));

        // uploadMediaFiles and syncMediaFolder append each failed file name to cancelledFileNames.
        // The processed count is attempts minus failures, so 5 uploads with 2 failures logs
        // "exported: 3".
        ArrayList cancelledFileNames = new ArrayList();

        // Iterate over list and upload/download changed files.
        int processed = 0;
        if (entriesLocalToDropbox.size() != 0) {
            SyncManager.broadcastMessage(String.format(Locale.US, "\u2191 %s: [%s]", ctx.helper.translate("media"), SyncManager.abbreviateLong(deck.getDisplayName())));
            cloudStore.uploadMediaFiles(entriesLocalToDropbox, remoteKey, fullPathText, false, false, cancelledFileNames);
            processed = entriesLocalToDropbox.size() - cancelledFileNames.size();
            if (processed != 0)
                SyncLog.d(String.format(Locale.US, "   Media files exported: %d", processed));
            if (cancelledFileNames.size() != 0)
                SyncLog.d(String.format(Locale.US, "   Media files with upload error: %d", cancelledFileNames.size()));
        }

        if (entriesDropboxToLocal.size() != 0) {
            // Cleared so download failures are counted apart from upload failures.
            cancelledFileNames.clear();
            SyncManager.broadcastMessage(String.format(Locale.US, "\u2193 %s: [%s]", ctx.helper.translate("media"), SyncManager.abbreviateLong(deck.getDisplayName())));
            cloudStore.syncMediaFiles(entriesDropboxToLocal, remoteKey, fullPathText, false, cancelledFileNames);

            processed = entriesDropboxToLocal.size() - cancelledFileNames.size();
            if (processed != 0)
                SyncLog.d(String.format(Locale.US, "   Media files downloaded: %d", processed));
            if (cancelledFileNames.size() != 0)
                SyncLog.d(String.format(Locale.US, "   Media files with download error: %d", cancelledFileNames.size()));
        }
    }

    /**
     * Creates a MediaRef for each local-file slot that has none. The file is read and the ref gets
     * status 1 when it cannot be read, or status 2 with its MD5 key in file and byte count in end.
     * Slots that already have a ref are left alone, so a second run changes nothing until
     * verifyMedia clears refs. It returns true when it logged counts, otherwise haveWarning
     * unchanged, so the chained media steps print the deck header line only once.
     */
    public static boolean collectMedia(Deck deck, boolean haveWarning, DocumentInfo result) {
        result.path = null;

        boolean isChanged = false;
        int cntGood = 0;
        int cntMissing = 0;
        for (int i = 0; i < deck.getVisibleCards().size(); i++) {
            Card card = (Card) deck.getVisibleCards().get(i);
            boolean isCardChanged = false;
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    String mediaName = null;
                    if (j == 0)
                        mediaName = card.getMediaFile(k);
                    else
                        mediaName = card.getMediaName(k);

                    // Pipe-form names with a pipe at position 27 are not hashed here.
                    // downloadMedia fetches them by their 26-character key instead.
                    boolean isIgnoredMedia = (mediaName != null && mediaName.startsWith("|") && mediaName.length() > 30 && mediaName.substring(27, 28).equals("|"));
                    if (mediaName == null || isIgnoredMedia)
                        continue;
                    MediaRef ref = null;
                    if (j == 0)
                        ref = card.getRawBlob(k);
                    else
                        ref = card.getFieldData(k);
                    // An existing ref means the slot is already tracked at some status, so only
                    // slots without one are processed.
                    if (ref != null)
                        continue;

                    String mediaNameLeft6 = ctx.helper.truncateString(mediaName, 6).toLowerCase();
                    boolean isTtsName = (j == 1) && mediaName.startsWith("tts_");
                    boolean isAwsName = (mediaNameLeft6.startsWith("http:") || mediaNameLeft6.startsWith("https:"));
                    if (isTtsName == true || isAwsName == true)
                        continue;

                    // The "Preparing media" broadcast goes out once per deck, at the first slot
                    // that needs work.
                    if (isChanged == false) {
                        SyncManager.broadcastMessage(String.format(Locale.US, "%s: [%s]", ctx.helper.translate("Preparing media"), SyncManager.abbreviateLong(deck.getDisplayName())));
                        isChanged = true;
                    }

                    // Status 1: file missing on device, status 2: file present with its hash.
                    String path = null;
                    if (j == 0)
                        path = card.getMediaPath(k, true);
                    else
                        path = card.getMediaUri(k, true);
                    byte[] data = null;
                    if (path != null)
                        data = ctx.helper.readFileBytes(path);
                    ref = new MediaRef();
                    // Status 1 means the file is missing or unreadable, and status 2 means it was
                    // read and hashed. start and length are zeroed because no server length or
                    // retry count exists yet, and end keeps the local byte count that
                    // checkMediaEntry compares later.
                    ref.index = (data == null) ? 1 : 2;
                    ref.file = (data == null) ? null : ctx.helper.md5Key(data);
                    ref.start = 0;
                    ref.end = (data == null) ? 0 : data.length;
                    ref.length = 0;

                    // The new ref is written back through the side-specific setter so it persists
                    // on the card.
                    if (j == 0)
                        card.setFrontMedia(ref, k);
                    else
                        card.setBackMediaAt(ref, k);
                    if (ref.index == 1)
                        cntMissing++;
                    else
                        cntGood++;
                    isCardChanged = true;
                }
            }
            // markDirty runs once per changed card, and isChanged makes the deck flag call below
            // happen once per deck.
            if (isCardChanged) {
                card.markDirty();
            }
            if (isCardChanged)
                isChanged = true;
        }

        if (isChanged) {
            SyncManager.applyDeckFlag(deck, true);
        }

        // When nothing was processed the caller's haveWarning passes through, and no header or
        // counts are logged.
        if (cntGood == 0 && cntMissing == 0)
            return haveWarning;
        if (haveWarning == false)
            SyncLog.d(String.format(Locale.US, "\u2022 Media sync: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));
        if (cntGood != 0)
            SyncLog.d(String.format(Locale.US, "   Media pre-processed: %d", cntGood));
        if (cntMissing != 0)
            SyncLog.d(String.format(Locale.US, "   Media missing on device: %d", cntMissing));
        return true;
    }

    /**
     * Asks the server which hashed files it already holds. Every distinct hash of status 2 or 3
     * goes out in one MediaCheck request. A known hash becomes status 4 with the server media name
     * in file and its length in start, and an unknown one becomes status 3. The return value
     * follows the same header convention as collectMedia. isTocfl only picks which user token is
     * sent.
     */
    public static boolean convertMedia(Deck deck, boolean isTocfl, boolean isSilent, DocumentInfo result) {
        result.path = null;

        // Pass 1: ask the server which media it already knows by hash.
        ArrayList clientHashes = new ArrayList();
        for (int i = 0; i < deck.getVisibleCards().size(); i++) {
            Card card = (Card) deck.getVisibleCards().get(i);
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    MediaRef ref = null;
                    if (j == 0)
                        ref = card.getRawBlob(k);
                    else
                        ref = card.getFieldData(k);
                    if (ref == null)
                        continue;
                    // Status 3 hashes are re-sent too, so a file another client uploaded since the
                    // last run is found, and its ref moves to status 4 without a second upload.
                    if ((ref.index == 2 || ref.index == 3) && clientHashes.contains(ref.file) == false)
                        clientHashes.add(ref.file);
                }
            }
        }
        // No hashed media means no request and no broadcast.
        if (clientHashes.size() == 0)
            return isSilent;
        SyncManager.broadcastMessage(String.format(Locale.US, "%s: [%s]", ctx.helper.translate("Preparing media"), SyncManager.abbreviateLong(deck.getDisplayName())));
        SyncLog.f(String.format(Locale.US, "   Send client hashes to server: %d", clientHashes.size()));

        MediaRequest req1 = new MediaRequest();
        req1.userToken = (isTocfl == false) ? ctx.settings.accountId : ctx.settings.getKey(2);
        req1.action = "MediaCheck";
        req1.clientHashArray = clientHashes;

        DocumentInfo info = new DocumentInfo();
        // postToServer reports transport and server errors through info.path. The reply is parsed
        // only when that stays null.
        HashMap resp = SyncManager.postToServer(req1.toMap(), null, "/api/Media", req1.action, info);
        if (info.path != null) {
            result.path = info.path;
            return isSilent;
        }
        MediaRequest r1 = MediaRequest.fromMap(resp);
        // A reply without HashMapArray is rejected because the second pass below cannot map hashes
        // to server files.
        if (r1.hashes == null) {
            result.path = "Invalid response.  Media sync submit hashes to server.";
            return isSilent;
        }
        if (r1.debugArray != null) {
            for (Object obj0 : r1.debugArray) {
                String debugLine = (String)obj0;
                SyncLog.f("   (server) " + debugLine);
            }
        }
        // serverTimeInMsec is converted to seconds, so 1530 is logged as "1.53 sec". The byte
        // counts come from the helper's last request.
        SyncLog.f(String.format(Locale.US, "   Sent %d bytes, Received %d bytes, %.02f sec", ctx.helper.lastSentBytes, ctx.helper.lastReceivedBytes, (float)r1.serverTimeInMsec / 1000.0));

        // Pass 2: join received hashes to local refs and update status on cards.
        HashMap serverHashesMap = new HashMap();
        // Indexes the reply by hash for direct lookup in the second pass. A hash listed twice
        // keeps its last entry.
        for (Object obj0 : r1.hashes) {
            MediaHash mh = (MediaHash)obj0;
            serverHashesMap.put(mh.hash, mh);
        }

        // Counts each distinct file once even when several slots share it. A status 4 slot stores
        // the server name and a status 3 slot keeps its hash.
        ArrayList countedFiles = new ArrayList();
        int cntAlreadyOnServer = 0;
        int cntToUpload = 0;
        boolean cntChanged = false;

        for (int i = 0; i < deck.getVisibleCards().size(); i++) {
            Card card = (Card) deck.getVisibleCards().get(i);
            boolean isCardChanged = false;
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    MediaRef ref = null;
                    if (j == 0)
                        ref = card.getRawBlob(k);
                    else
                        ref = card.getFieldData(k);
                    if (ref == null)
                        continue;
                    // Only status 2 and 3 refs were sent, so other statuses have no server answer
                    // to apply.
                    if (ref.index != 2 && ref.index != 3)
                        continue;
                    MediaHash mh = (MediaHash)serverHashesMap.get(ref.file);
                    if (mh != null) {
                        // Follows postConvertHash one step to the converted file's entry. If that
                        // entry is absent from the reply, the method returns an error without
                        // calling applyDeckFlag for the deck.
                        if (mh.postConvertHash != null) {
                            mh = (MediaHash)serverHashesMap.get(mh.postConvertHash);
                            if (mh == null) {
                                result.path = "Converted picture not found in media sync part 2.";
                                return isSilent;
                            }
                        }
                        // Status 4 stores the server name in file and its length in start. These
                        // are the fields checkMediaEntry and downloadMedia compare against the
                        // local file.
                        ref.index = 4;
                        ref.file = mh.mediaName;
                        ref.start = mh.fileLength;
                        if (countedFiles.contains(ref.file) == false) {
                            cntAlreadyOnServer++;
                            countedFiles.add(ref.file);
                        }
                    } else {
                        // Hashes the server does not know become status 3, which exportMedia picks
                        // up.
                        ref.index = 3;
                        if (countedFiles.contains(ref.file) == false) {
                            cntToUpload++;
                            countedFiles.add(ref.file);
                        }
                    }
                    if (j == 0)
                        card.setFrontMedia(ref, k);
                    else
                        card.setBackMediaAt(ref, k);
                    isCardChanged = true;
                }
            }
            if (isCardChanged)
                card.markDirty();
            if (isCardChanged)
                cntChanged = true;
        }

        if (cntChanged) {
            SyncManager.applyDeckFlag(deck, true);
        }
        if (cntAlreadyOnServer != 0 || cntToUpload != 0) {
            if (isSilent == false)
                SyncLog.d(String.format(Locale.US, "\u2022 Media sync: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));
            if (cntAlreadyOnServer != 0)
                SyncLog.d(String.format(Locale.US, "   Media files already on server: %d", cntAlreadyOnServer));
            if (cntToUpload != 0)
                SyncLog.d(String.format(Locale.US, "   Media files to upload: %d", cntToUpload));
            return true;
        }
        return isSilent;
    }

    /**
     * Uploads every distinct status 3 file once. Slots are grouped by hash and BatchLoader runs
     * runMediaTask with task id 1 over the groups. The method blocks, polling every 500 ms, until
     * the batch finishes, so startSync calls it on its background thread. isCached only selects
     * the user token in runMediaTask. The method returns true whenever a batch ran.
     */
    public static boolean exportMedia(Deck deck, boolean isCached, boolean haveWarning, boolean isSilent, DocumentInfo result, App.ProgressCallback processDone) {
        result.path = null;

        ArrayList mediaGroups = new ArrayList();
        HashMap mediaFilesDic = new HashMap();
        for (int i = 0; i < deck.getVisibleCards().size(); i++) {
            Card card = (Card) deck.getVisibleCards().get(i);
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    MediaRef ref = null;
                    if (j == 0)
                        ref = card.getRawBlob(k);
                    else
                        ref = card.getFieldData(k);
                    if (ref == null || ref.index != 3)
                        continue;
                    // The first slot with a given hash creates the group, and later slots with the
                    // same hash only add targets, so a file shared by ten cards is uploaded once.
                    MediaGroup group = (MediaGroup)mediaFilesDic.get(ref.file);
                    if (group == null) {
                        group = new MediaGroup();
                        group.key = ref.file;
                        group.targets = new ArrayList();
                        mediaGroups.add(group);
                        mediaFilesDic.put(ref.file, group);
                    }
                    MediaTarget target = new MediaTarget();
                    target.deck = deck;
                    target.card = card;
                    target.side = j;
                    target.index = k;
                    group.targets.add(target);
                }
            }
        }
        // No status 3 slots means no upload, and the caller's isSilent passes through.
        if (mediaGroups.size() == 0)
            return isSilent;

        SyncManager.broadcastMessage(String.format(Locale.US, "\u2191 %s: [%s]", ctx.helper.translate("media"), SyncManager.abbreviateLong(deck.getDisplayName())));

        BatchLoader loader = new BatchLoader();

        // Adapter through which BatchLoader calls the shared worker for each group.
        ImageLoader slowFunc = new ImageLoader() {
            @Override
            public String load(BatchLoader loader, Object obj) {
                String ret = VideoSync.runMediaTask(loader, obj);
                return ret;
            }
        };
        // Run the batch on the main thread and wait here until it is finished.
        loader.setFinished(false);
        loader.cacheable = isCached;
        ctx.helper.getHandler().post(new Runnable() {
            public void run() {
                // Task id 1 selects the upload branch of runMediaTask. The batch runs on the
                // handler's thread while this thread waits.
                loader.start2(1, mediaGroups, null, null, 3, haveWarning, slowFunc, processDone);
            }
        });
        while (loader.isFinished() == false) {
            ctx.helper.sleepQuietly(500);
        }

        SyncManager.applyDeckFlag(deck, true);
        // runMediaTask raises priority, position and retries at most once per group, so
        // subtracting them and the failed items leaves the clean uploads. For example, 10 groups
        // with 1 failed, 1 missing file and 2 retry errors gives 6 uploaded.
        int cnt = mediaGroups.size() - loader.getFailedItems().size() - loader.priority - loader.position - loader.retries;
        if (isSilent == false)
            SyncLog.d(String.format(Locale.US, "\u2022 Media sync: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));
        if (cnt != 0)
            SyncLog.d(String.format(Locale.US, "   Media files uploaded: %d", cnt));
        if (loader.priority != 0)
            SyncLog.d(String.format(Locale.US, "   Media files to reprocess: %d", loader.priority));
        if (loader.position != 0)
            SyncLog.d(String.format(Locale.US, "   Media files with bad format: %d", loader.position));
        if (loader.retries != 0)
            SyncLog.d(String.format(Locale.US, "   Media files unable to process: %d", loader.retries));
        if (loader.getFailedItems().size() != 0) {
            SyncLog.d(String.format(Locale.US, "   Media files with generic upload error: %d", loader.getFailedItems().size()));
            // At most two error texts are written, whatever the number of failures.
            int lim2 = ctx.helper.minValue(loader.getErrors().size(), 2);
            for (int i = 0; i < lim2; i++) {
                SyncLog.d(String.format(Locale.US, "   Error #%d: %s", i + 1, loader.getErrors().get(i)));
            }
        }
        // Bad-format and unable-to-process counts also go to SyncLog.p, in addition to the detail
        // lines above.
        if (loader.position != 0)
            SyncLog.p(String.format(Locale.US, "Media files with bad format: %d", loader.position));
        if (loader.retries != 0)
            SyncLog.p(String.format(Locale.US, "Media files unable to process: %d", loader.retries));
        return true;
    }

    /**
     * Worker for both media batches. Task id 1 uploads one hash group and task id 2 downloads one
     * server file. It returns null or an error text for the loader, and on upload it also updates
     * every target slot's ref.
     */
    private static String runMediaTask(BatchLoader loader, Object obj) {
        if (loader.getTaskId() == 1) {
            MediaGroup group = (MediaGroup)obj;

            // Upload the file of the first target.
            MediaTarget target = (MediaTarget)group.targets.get(0);
            MediaRef ref = null;
            if (target.side == 0)
                ref = target.card.getRawBlob(target.index);
            else
                ref = target.card.getFieldData(target.index);
            String path = null;
            if (target.side == 0)
                path = target.card.getMediaPath(target.index, true);
            else
                path = target.card.getMediaUri(target.index, true);
            byte[] data = null;
            if (path != null)
                data = ctx.helper.readFileBytes(path);
            String clientFileName = (path == null) ? null : ctx.helper.lastPathSegment(path);
            String errorText = null;
            MediaRequest r1 = null;
            // With no readable data no request is sent, and the target loop below clears each ref
            // instead.
            if (data != null) {
                UploadInfo uploadInfo = new UploadInfo();
                uploadInfo.deckId = target.deck.getCloudDeckId();
                uploadInfo.hash = ref.file;
                uploadInfo.clientFileName = clientFileName;

                boolean isCached = loader.cacheable;
                r1 = new MediaRequest();
                // Same token choice as convertMedia: accountId normally, and getKey(2) when
                // cacheable was set on the loader.
                r1.userToken = (isCached == false) ? ctx.settings.accountId : ctx.settings.getKey(2);
                r1.uploadInfo = uploadInfo;
                DocumentInfo info = new DocumentInfo();
                HashMap resp1 = SyncManager.postToServer(r1.toMap(), data, "/api/MediaUpload", "UploadMedia", info);
                if (info.path == null) {
                    r1 = MediaRequest.fromMap(resp1);
                    // A reply without UploadInfo aborts before any target is updated.
                    if (r1.uploadInfo == null)
                        return "Invalid response in media upload (" + 1 +"): " + clientFileName;
                } else
                    errorText = info.path;
            }

            // Loop through the targets and update their card refs.
            int cntGood = 0;
            // The loader counters only change while cntGood is 0, that is on the first target, so
            // each group adds at most one to priority, position or retries however many slots
            // share it.
            for (Object obj0 : group.targets) {
                target = (MediaTarget)obj0;
                ref = null;
                if (target.side == 0)
                    ref = target.card.getRawBlob(target.index);
                else
                    ref = target.card.getFieldData(target.index);
                // A null ref is written back, so the next collectMedia treats the slot as new and
                // reads the file again.
                if (data == null) {
                    if (cntGood == 0)
                        loader.priority++;
                    ref = null;
                } else {
                    if (errorText != null) {
                        // ref.length counts failed attempts. The first three leave status 3 so the
                        // next sync retries. The fourth sets status 8 and resets the count, so the
                        // slot is no longer picked up by exportMedia.
                        ref.length++;
                        if (ref.length >= 4) {
                            ref.index = 8;
                            ref.length = 0;
                        }
                        if (cntGood == 0)
                            errorText = String.format(Locale.US, "%s (%s)", errorText.replace("\n", "  "), clientFileName);
                    } else {
                        UploadInfo r = r1.uploadInfo;
                        // errorCode 1 marks the slot status 6 at once and counts as bad format.
                        // errorCode 2 uses the same four-attempt counter as network errors and
                        // ends at status 7.
                        if (r.errorCode == 1) {
                            ref.index = 6;
                            if (cntGood == 0)
                                loader.position++;
                        } else if (r.errorCode == 2) {
                            ref.length++;
                            if (ref.length >= 4) {
                                ref.index = 7;
                                ref.length = 0;
                            }
                            if (cntGood == 0)
                                loader.retries++;
                        } else {
                            // The success path needs both a media name and a non-zero length. If
                            // either is missing the method returns midway, leaving later targets
                            // of the group unchanged.
                            String mediaName = r.mediaName;
                            if (mediaName == null)
                                return "Invalid response in media upload (2): " + clientFileName;
                            int length = r.fileLength;
                            if (length == 0)
                                return "Invalid response in media upload (3): " + clientFileName;
                            ref.index = 4;
                            ref.file = mediaName;
                            ref.start = length;
                            if (cntGood == 0) {
                                // Progress is broadcast every tenth item. When getCompleted is 9
                                // the message shows "10 of N".
                                if (loader.getCompleted() % 10 == 9) {
                                    SyncManager.broadcastMessage(String.format(Locale.US, "\u2191 %s: [%s] (%d %s %d)", ctx.helper.translate("media"), SyncManager.abbreviateLong(target.deck.getDisplayName()), loader.getCompleted() + 1, ctx.helper.translate("of"), loader.getTotal()));
                                }
                            }
                        }
                    }
                }
                // Every target is written back and marked dirty, including targets whose ref was
                // set to null above.
                if (target.side == 0)
                    target.card.setFrontMedia(ref, target.index);
                else
                    target.card.setBackMediaAt(ref, target.index);
                target.card.markDirty();
                cntGood++;
            }
            return errorText;
        }
        else if (loader.getTaskId() == 2) {
            MediaGroup group = (MediaGroup)obj;

            // Download the file once and write it for each target's file name.
            String urlText = "https://media-storage.example/media/" + group.key;
            // Downloads the group's file once by its key. A transport error or an empty body
            // returns an error text and writes nothing.
            DocumentInfo info = ctx.helper.getUrlNoCache(urlText);
            if (info.path != null)
                return info.path;
            if (info.data == null || info.data.length == 0)
                return "no data returned";
            // The set of written names exists only for groups with several targets, so two slots
            // with the same file name are written once. A single target needs no check.
            ArrayList clientFileNames = null;
            if (group.targets.size() > 1)
                clientFileNames = new ArrayList();

            int cntGood = 0;
            for (Object obj0 : group.targets) {
                MediaTarget target = (MediaTarget)obj0;
                String clientFileName = null;
                if (target.side == 0)
                    clientFileName = ctx.helper.lastPathSegment(target.card.getMediaFile(target.index));
                else
                    clientFileName = ctx.helper.lastPathSegment(target.card.getMediaName(target.index));
                if (clientFileName != null) {
                    // Pipe-form names reduce to the same 26-character key that downloadMedia uses
                    // for its existence check.
                    if (clientFileName.startsWith("|") && clientFileName.length() > 30 && clientFileName.substring(27, 28).equals("|"))
                        clientFileName = clientFileName.substring(1, 27);
                    if (clientFileNames == null || clientFileNames.contains(clientFileName) == false) {
                        // The bytes are saved under loader.getTitle() joined with the client file
                        // name.
                        ctx.helper.saveBytesToFile(info.data, loader.getTitle() + clientFileName);
                        if (clientFileNames != null)
                            clientFileNames.add(clientFileName);
                    }
                }
                if (cntGood == 0)
                    if (loader.getCompleted() % 10 == 9)
                        SyncManager.broadcastMessage(String.format(Locale.US, "\u2193 %s: [%s] (%d %s %d)", ctx.helper.translate("media"), SyncManager.abbreviateLong(target.deck.getDisplayName()), loader.getCompleted() + 1, ctx.helper.translate("of"), loader.getTotal()));
                cntGood++;
            }
            return null;
        }
        return null;
    }

    /**
     * Fetches media this device lacks. It gathers status 4 slots whose local file size differs
     * from the ref, and pipe-form slots whose key file is absent, groups them by key, and runs
     * BatchLoader task 2, blocking until the batch ends. It returns haveWarning when nothing is
     * needed and true after a batch ran.
     */
    public static boolean downloadMedia(Deck deck, boolean haveWarning, DocumentInfo result) {
        result.path = null;

        if (deck.isImportant() == false)
            return haveWarning;
        String fullPathText = deck.getDeckPrefix(false);

        // Build list of unique "missing hashes", grouping targets that share the same hash
        // so only one download is needed.
        ArrayList mediaGroups = new ArrayList();
        HashMap mediaFilesDic = new HashMap();
        CheckResult check = new CheckResult();
        for (int i = 0; i < deck.getVisibleCards().size(); i++) {
            Card card = (Card) deck.getVisibleCards().get(i);
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    MediaRef ref = null;
                    if (j == 0)
                        ref = card.getRawBlob(k);
                    else
                        ref = card.getFieldData(k);
                    String key = null;
                    // For status 4 the key is the server media name in ref.file. It is queued only
                    // when the local file is absent or has a different size, which checkMediaEntry
                    // reports as sizeMatches false.
                    if (ref != null && ref.index == 4) {
                        checkMediaEntry(card, j, k, fullPathText, ref, check);
                        if (check.sizeMatches == false && check.keyMissing == false)
                            key = ref.file;
                    } else {
                        String mediaName = null;
                        if (j == 0)
                            mediaName = card.getMediaFile(k);
                        else
                            mediaName = card.getMediaName(k);
                        boolean isIgnoredMedia = (mediaName != null && mediaName.startsWith("|") && mediaName.length() > 30 && mediaName.substring(27, 28).equals("|"));
                        if (isIgnoredMedia) {
                            // The pipe-form key is both the download key and the local file name,
                            // so a second run skips files that already exist.
                            key = mediaName.substring(1, 27);
                            if (ctx.helper.fileExists(fullPathText + key)) {  // if already downloaded, ignore
                                key = null;
                            }
                        }
                    }
                    if (key != null) {
                        MediaGroup group = (MediaGroup)mediaFilesDic.get(key);
                        if (group == null) {
                            group = new MediaGroup();
                            group.key = key;
                            group.targets = new ArrayList();
                            mediaGroups.add(group);
                            mediaFilesDic.put(key, group);
                        }
                        MediaTarget target = new MediaTarget();
                        target.deck = deck;
                        target.card = card;
                        target.side = j;
                        target.index = k;
                        group.targets.add(target);
                    }
                }
            }
        }
        if (mediaGroups.size() == 0)
            return haveWarning;

        SyncManager.broadcastMessage(String.format(Locale.US, "\u2193 %s: [%s]", ctx.helper.translate("media"), SyncManager.abbreviateLong(deck.getDisplayName())));

        boolean success = ctx.helper.fileExists(fullPathText);
        if (success == false)
            success = ctx.helper.makeDirectories(fullPathText);
        // As in syncMediaFolder, the alert does not stop the download attempt.
        if (success == false) {
            ctx.helper.showAlert(null, "Media directory could not be created during sync.\n\n" +
                    "This error may be from a bad install.  Fixing this may require you to " +
                    "delete and reinstall the app.  Before doing so, please backup/export any " +
                    "decks you want to keep/restore.  Please contact the developer for more " +
                    "assistance at support-site.example.", 1, null);
        }

        // Download each group's file and write it for its targets.
        BatchLoader loader = new BatchLoader();

        ImageLoader slowFunc = new ImageLoader() {
            @Override
            public String load(BatchLoader loader, Object obj) {
                String ret = VideoSync.runMediaTask(loader, obj);
                return ret;
            }
        };
        loader.setFinished(false);
        ctx.helper.getHandler().post(new Runnable() {
            public void run() {
                // Task id 2 selects the download branch, with fullPathText passed to the loader
                // and no progress callback.
                loader.start2(2, mediaGroups, fullPathText, null, 6, false, slowFunc, null);
            }
        });
        while (loader.isFinished() == false) {
            ctx.helper.sleepQuietly(500);
        }

        SyncManager.applyDeckFlag(deck, true);

        // The count is groups minus failed items, and it is logged even when it is 0.
        int cnt = mediaGroups.size() - loader.getFailedItems().size();
        if (haveWarning == false)
            SyncLog.d(String.format(Locale.US, "\u2022 Media sync: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));
        SyncLog.d(String.format(Locale.US, "   Media files downloaded: %d", cnt));
        if (loader.getFailedItems().size() != 0)
            SyncLog.d(String.format(Locale.US, "   Media files with download error: %d", loader.getFailedItems().size()));

        return true;
    }

    /**
     * Clears refs that no longer fit the local file, so collectMedia and convertMedia process
     * those slots again. Status 1 is cleared once a file exists. Status 4 is cleared only on decks
     * that are not reversed, and status 6 or 7 whenever a present file's size differs from the
     * ref. Status 2, 3 and 8 are never touched here. It returns true when it logged, otherwise
     * haveWarning.
     */
    public static boolean verifyMedia(Deck deck, boolean haveWarning, DocumentInfo result) {
        result.path = null;

        String fullPathText = deck.getDeckPrefix(false);

        // Clear media refs whose status no longer fits the local file.
        CheckResult check = new CheckResult();
        boolean isChanged = false;

        int cntNoLocal = 0;
        int cntCurrent = 0;
        int cntUploadError = 0;
        for (int i = 0; i < deck.getVisibleCards().size(); i++) {
            Card card = (Card) deck.getVisibleCards().get(i);
            boolean isCardChanged = false;
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 5; k++) {
                    MediaRef ref = null;
                    if (j == 0)
                        ref = card.getRawBlob(k);
                    else
                        ref = card.getFieldData(k);
                    if (ref == null)
                        continue;
                    boolean isChangedEntry = false;
                    // For example, a status 7 ref with end 2048 whose file is now 3000 bytes is
                    // cleared and rehashed on this sync. An absent file (size 0) never clears
                    // status 4, 6 or 7.
                    switch (ref.index) {
                        case 1:
                            checkMediaEntry(card, j, k, fullPathText, ref, check);
                            if (check.size != 0) {
                                ref = null;
                                isChangedEntry = true;
                                cntNoLocal++;
                            }
                            break;
                        case 4:
                            if (deck.isReversed() == false) {
                                checkMediaEntry(card, j, k, fullPathText, ref, check);
                                if (check.size != 0 && check.sizeMatches == false) {
                                    ref = null;
                                    isChangedEntry = true;
                                    cntCurrent++;
                                }
                            }
                            break;
                        case 6:
                        case 7:
                            checkMediaEntry(card, j, k, fullPathText, ref, check);
                            if (check.size != 0 && check.sizeMatches == false) {
                                ref = null;
                                isChangedEntry = true;
                                cntUploadError++;
                            }
                            break;
                    }

                    if (isChangedEntry == true) {
                        if (j == 0)
                            card.setFrontMedia(ref, k);
                        else
                            card.setBackMediaAt(ref, k);
                        isCardChanged = true;
                    }
                }
            }
            if (isCardChanged) {
                card.markDirty();
            }
            if (isCardChanged)
                isChanged = true;
        }

        if (isChanged) {
            SyncManager.applyDeckFlag(deck, true);
        }
        if (cntNoLocal != 0 || cntCurrent != 0 || cntUploadError != 0) {
            if (haveWarning == false)
                SyncLog.d(String.format(Locale.US, "\u2022 Media sync: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));
            if (cntNoLocal != 0)
                SyncLog.d(String.format(Locale.US, "   Media status: no local -> reset: %d", cntNoLocal));
            if (cntCurrent != 0)
                SyncLog.d(String.format(Locale.US, "   Media status: current -> reset: %d", cntCurrent));
            if (cntUploadError != 0)
                SyncLog.d(String.format(Locale.US, "   Media status: upload error -> reset: %d", cntUploadError));
            return true;
        }
        return haveWarning;
    }

    /**
     * Rebuilds the deckInfos cache from a DeckInfoArray reply. Each entry is a new DeckInfo with
     * checked false, so earlier selections are not carried over. It returns an error text only
     * when the array is missing.
     */
    public static String processDeckInfoResponse(String action, HashMap x) {
        ArrayList list = ctx.getList(x, "DeckInfoArray");
        if (list == null)
            return "Invalid response from server.";
        // Each response replaces the cached deck info list with a new list sorted by name ignoring
        // case.
        ArrayList newInfos = new ArrayList();
        for (Object obj0 : list) {
            HashMap x0 = (HashMap)obj0;
            DeckInfo deckInfo = new DeckInfo();
            deckInfo.deckId = ctx.getInt(x0, "DeckID");
            deckInfo.name = ctx.getString(x0, "Name");
            deckInfo.deck = Deck.findByCloudDeckId(ctx.settings.getItems(), deckInfo.deckId);
            newInfos.add(deckInfo);
        }
        DeckInfo.sort(newInfos);
        deckInfos = newInfos;

        // For a DeleteDecks reply each listed id that matches a local deck is disabled, unknown
        // ids are skipped, and settings are saved once at the end.
        if (action.equals("DeleteDecks")) {
            ArrayList list2 = ctx.getIntList(x, "DeletedDeckIdArray");
            if (list2 != null) {
                for (Object obj0 : list2) {
                    // The list holds boxed integers, and the cast unboxes each one.
                    int deckId = (int)obj0;
                    Deck deck = Deck.findByCloudDeckId(ctx.settings.getItems(), deckId);
                    if (deck != null)
                        SyncManager.disableDeck(deck, false);
                }
            }
            ctx.settings.saveDecks(false);
        }
        return null;
    }

    /**
     * Runs applyDecks on the handler's thread and polls every 100 ms until it sets info.selected.
     * The caller waits on the background thread and gets applyDecks' error text or null through
     * info.path.
     */
    public static String runDeckImport(final ArrayList responseDecks, final ArrayList importedDecks, final ArrayList wordLists, final String table) {
        final DocumentInfo info = new DocumentInfo();
        info.selected = false;
        info.path = null;
        ctx.helper.getHandler().post(new Runnable() {
            public void run() {
                info.path = applyDecks(responseDecks, importedDecks, wordLists, table);
                info.selected = true;
            }
        });
        while (info.selected == false) {
            ctx.helper.sleepQuietly(100);
        }
        return info.path;
    }
    /**
     * Merges downloaded decks into local ones in two passes. The first pass finds or creates a
     * local deck for each record and stores it in extra. The second merges categories, combo
     * children, sub-decks, cards and deck properties. When a local deck has pending changes,
     * deckRecord.isMarked records whether the local side wins, and a winning local side skips
     * renames, reordering and property updates. It returns the first error text or null and adds
     * each merged deck to importedDecks.
     */
    private static String applyDecks(ArrayList decks, ArrayList importedDecks, ArrayList wordLists, String table) {
        boolean isTocfl = (table != null && table.equals("Tocfl"));

        ArrayList entries = new ArrayList();
        int totCards = 0;
        for (Object obj0 : decks) {
            HashMap x0 = (HashMap)obj0;
            HashMap deckMap = ctx.getHashMap(x0, "Deck");
            ArrayList cardArray = ctx.getList(x0, "CardArray");
            // A record missing Deck or CardArray aborts the whole import before any local deck is
            // touched.
            if (deckMap == null || cardArray == null)
                return "Deck dictionary not returned from server.";

            DeckRecord deckRec = DeckRecord.parseDeck(deckMap);
            deckRec.cards = new ArrayList();

            for (Object obj1 : cardArray) {
                HashMap x1 = (HashMap)obj1;
                CardRecord cardRec = CardRecord.parseCard(x1);
                deckRec.cards.add(cardRec);
            }
            entries.add(deckRec);
            totCards += cardArray.size();
        }
        DeckRecord.sortDecks(entries);
        SyncLog.d(String.format(Locale.US, "   Received %d deck%s, %d card%s", entries.size(), (entries.size() == 1) ? "" : "s", totCards, (totCards == 1) ? "" : "s"));

        // First pass: find or create the local deck for each downloaded deck.
        for (Object obj0 : entries) {
            DeckRecord deckRecord = (DeckRecord)obj0;
            Deck deck = Deck.findByCloudDeckId(ctx.settings.getItems(), deckRecord.deckId);
            if (deck != null) {
                // For a locally changed deck, the local side wins when getReviewDue is later than
                // the server's clientModifiedDate. In Tocfl mode the local side never wins before
                // a first completed sync, when the timestamp is 0. A conflicting deck must come
                // with Group2 data or the import stops.
                if (deck.isMarked()) {
                    deckRecord.isMarked = (deck.getReviewDue() > deckRecord.clientModifiedDate);
                    if (isTocfl && deckRecord.isMarked) {
                        if (ctx.settings.getDeckDatabase().getSyncTimestamp() == 0L)
                            deckRecord.isMarked = false;
                    }
                    if (deckRecord.isMarked)
                        deck.setCloudDeckId(deck.getCloudDeckId());
                    if (deckRecord.hasGroup2 == false)
                        return String.format(Locale.US, "Conflict deck did not get Group2 from server: [%s] (%d)", SyncManager.abbreviateShort(deck.getDisplayName()), deck.getCloudDeckId());
                }
            } else {
                // A non-empty folderName is resolved to an existing folder by name or created, so
                // later records with the same folder reuse it.
                Deck folder = null;
                if (deckRecord.folderName != null && deckRecord.folderName.length() != 0) {
                    folder = Deck.findByName(ctx.settings.getItems(), deckRecord.folderName);
                    if (folder == null)
                        folder = ctx.settings.createCategory(deckRecord.folderName);
                }

                // Type 0 uses the plain createDeck. Other types use the overload whose flag is
                // true only for type 2.
                if (deckRecord.deckType == 0)
                    deck = ctx.settings.createDeck(deckRecord.name, folder);
                else
                    deck = ctx.settings.createDeck(deckRecord.name, deckRecord.deckType == 2, folder);
                // The server deck id is stored through setCloudDeckId. The deck is saved
                // before the second pass looks it up via deckRecord.extra.
                deck.setCloudDeckId(deckRecord.deckId);
                // The new deck gets its server id and is saved here, before the second pass.
                deck.saveIfDirty(true);
            }
            // Every record leaves the first pass with extra set, so the second pass can
            // dereference it without null checks.
            deckRecord.extra = deck;
        }

        // Second pass: merge categories, combo children, sub-decks and cards.
        for (Object obj0 : entries) {
            DeckRecord deckRecord = (DeckRecord)obj0;
            // A deck with getReviewDue 0 that is not the root deck is logged as new, and every
            // other deck as an update with its conflict state.
            if (deckRecord.extra.getReviewDue() == 0 && deckRecord.extra.isRootDeck == false)
                SyncLog.d(String.format(Locale.US, "   \u2193 new deck: [%s]", SyncManager.abbreviateShort(deckRecord.name)));
            else
                SyncLog.d(String.format(Locale.US, "   \u2193 deck: [%s] (%d)  conflict: %s", SyncManager.abbreviateShort(deckRecord.name), (deckRecord.hasGroup2)  ? 1 : 0, (deckRecord.extra.isMarked()) ? ((deckRecord.isMarked) ? "CLW" : "CSW") : "No"));
            if (isTocfl && deckRecord.dbOrderCloudIdBlob != null) {
                deckRecord.dbOrderCloudIdBlob = Deck.expandIds(deckRecord.dbOrderCloudIdBlob);
            }

            // Update categories from server, counting the rows sent per group.
            int[] maxCount = new int[4];
            // maxCount[k] ends as the number of rows the server sent for group k. Local categories
            // at or beyond that position are deletion candidates after the card merge.
            for (int k = 0; k < 4; k++)
                maxCount[k] = 0;
            if (deckRecord.categoryInfo != null && deckRecord.categoryInfo.length() != 0) {
                // Each line holds the group index, cloud id and name separated by tabs. Lines with
                // fewer than three fields are skipped, and the -1 limit keeps empty trailing
                // fields such as an empty name.
                String[] nodes = deckRecord.categoryInfo.split("\n", -1);
                int numAdded = 0;
                for (String s : nodes) {
                    String[] parts = s.split("\t", -1);
                    if (parts.length >= 3) {
                        int groupIndex = ctx.helper.parseIntSafe(parts[0]);
                        int cloudId = ctx.helper.parseIntSafe(parts[1]);
                        String name = parts[2];

                        // count is this row's position within its group, so the third row of group
                        // 1 gets count 2.
                        int count = maxCount[groupIndex];
                        maxCount[groupIndex]++;

                        Category cat = null;
                        cat = deckRecord.extra.findCardById(cloudId, groupIndex);
                        if (cat != null) {
                            if (cat.getName().equals(name) == false) {
                                // Renames apply only when the server wins.
                                if (deckRecord.isMarked == false) {
                                    cat.setName(name);
                                }
                            }
                        } else {
                            // A missing category is created at the end of its group, but it is
                            // added only while the group holds fewer than 500. Past that limit
                            // indexOf below returns -1 for it.
                            cat = new Category(-1, deckRecord.extra, groupIndex + 1, name, deckRecord.extra.getCardsOfLevel(groupIndex).size(), cloudId);
                            if (deckRecord.extra.getCardsOfLevel(groupIndex).size() < 500) {
                                deckRecord.extra.addCategory(cat, true);
                                numAdded++;
                            }
                        }
                        int index = deckRecord.extra.getCardsOfLevel(groupIndex).indexOf(cat);
                        // The category moves to the server's position only when the server wins
                        // and the group has an entry at that position. For example, a category
                        // found at index 4 whose row is second (count 1) moves from 4 to 1.
                        if (index != count && deckRecord.isMarked == false && deckRecord.extra.getCardsOfLevel(groupIndex).size() > count)
                            deckRecord.extra.moveCategory(groupIndex, index, count);
                    }
                }
                if (numAdded != 0)
                    SyncLog.d(String.format(Locale.US, "      Categories added: %d", numAdded));
            }
            if (deckRecord.isMarked == false) {
                // comboDeckInfo lists child cloud ids separated by commas. When it differs from
                // the current getCategoryIds, every current child is removed and then each listed
                // id that resolves to a local deck is added, in order. Unknown ids are skipped.
                if (deckRecord.comboDeckInfo != null && deckRecord.comboDeckInfo.length() != 0) {
                    String x = deckRecord.extra.getCategoryIds();
                    if (deckRecord.comboDeckInfo.equals(x) == false) {
                        SyncLog.d("      Refreshing combo deck's children");
                        ArrayList childDecks = new ArrayList();
                        if (deckRecord.extra.isSynced())
                            childDecks.addAll(deckRecord.extra.getRelatedCards());
                        else
                            childDecks.addAll(deckRecord.extra.getChildDecks());
                        for (Object obj1 : childDecks) {
                            Deck childDeck = (Deck)obj1;
                            deckRecord.extra.addRemoveDeckToCombo(childDeck, false);
                        }
                        deckRecord.extra.addRemoveDeckToCombo(null, true);
                        String[] nodes = deckRecord.comboDeckInfo.split(",", -1);
                        for (String node : nodes) {
                            Deck childDeck = Deck.findByCloudDeckId(ctx.settings.getItems(), ctx.helper.parseIntSafe(node));
                            if (childDeck != null)
                                deckRecord.extra.toggleComboDeck(childDeck, false);
                        }
                        deckRecord.extra.toggleComboDeck(null, true);
                        deckRecord.extra.recalcComboChildren();
                    }
                }
            }
            if (deckRecord.isMarked == false) {
                // Each sub-deck line needs at least six tab-separated fields. Existing sub-decks
                // are reused by position, new ones are created when they run out, and surplus ones
                // are deleted from the end. With three local sub-decks and two valid lines, two
                // are updated and one is deleted.
                if (deckRecord.subDeckInfo != null && deckRecord.subDeckInfo.length() != 0) {
                    String subText = deckRecord.extra.joinSubtexts();
                    if (deckRecord.subDeckInfo.equals(subText) == false) {
                        String[] nodes = deckRecord.subDeckInfo.split("\n", -1);
                        int numUpdated = 0;
                        int numAdded = 0;
                        int validCount = 0;
                        for (int k = 0; k < nodes.length; k++) {
                            String[] parts = nodes[k].split("\t", -1);
                            if (parts.length >= 6) {
                                String name = parts[0];
                                int deckType = ctx.helper.parseIntSafe(parts[1]);
                                String extraText = parts[2];
                                // The description arrives with tabs and newlines escaped as \t and
                                // \n, and both are unescaped before storing.
                                String description = parts[3].replace("\\t", "\t").replace("\\n", "\n");
                                byte[] sideScheme1 = ctx.decodeBlob(parts[4]);
                                byte[] sideScheme2 = ctx.decodeBlob(parts[5]);

                                Deck child = null;
                                if (deckRecord.extra.getMergedList().size() > validCount) {
                                    child = (Deck)deckRecord.extra.getMergedList().get(validCount);
                                    numUpdated++;
                                } else {
                                    child = deckRecord.extra.createSubDeck(name, true, extraText, null, 0);
                                    numAdded++;
                                }
                                child.updateSubDeckFromSync(name, deckType, extraText, description, sideScheme1, sideScheme2);
                                validCount++;
                            }
                        }

                        int numDeleted = 0;
                        while (deckRecord.extra.getMergedList().size() > validCount) {
                            Deck child = (Deck)deckRecord.extra.getMergedList().get(deckRecord.extra.getMergedList().size() - 1);
                            deckRecord.extra.deleteSubDeck(child);
                            numDeleted++;
                        }
                        SyncLog.d(String.format(Locale.US, "      Sub-decks updated: %d  added: %d  deleted %d", numUpdated, numAdded, numDeleted));
                    }
                }
            }

            // The card merge runs in one transaction. The mismatch return below ends it, and the
            // commit further down ends it on the normal path.
            ctx.settings.getDatabase2().beginTransaction();
            ArrayList existingCardsToAdd = new ArrayList();
            // Decks with mode 3 skip the card merge entirely but still pass through the commit
            // below.
            if (deckRecord.extra.getDeckMode() != 3) {
                // Group2 data and the order blob must come together, since the order blob drives
                // the server-order merge. Either one without the other aborts the import.
                if ((deckRecord.hasGroup2 && deckRecord.dbOrderCloudIdBlob == null) ||
                        (deckRecord.hasGroup2 == false && deckRecord.dbOrderCloudIdBlob != null)) {
                    ctx.settings.getDatabase2().endTransaction();
                    return String.format(Locale.US, "Downloaded deck has hasGroup2/dbOrderCloudIdBlob mismatch: [%s] (%d)", SyncManager.abbreviateShort(deckRecord.name), deckRecord.deckId);
                }
                // Server order, when the server wins. Cards already at the blob's position stay in
                // place. At the first mismatch, every local card from there on is moved into
                // remainingCards and deleted from the deck. Later ids are then found in
                // remainingCards or created, and appended in blob order.
                if (deckRecord.dbOrderCloudIdBlob != null && deckRecord.isMarked == false) {
                    SyncLog.f(String.format(Locale.US, "      #1: server sent order blob (G2) + server wins"));

                    ArrayList remainingCards = new ArrayList();
                    byte[] myDbOrderBlob = deckRecord.dbOrderCloudIdBlob;
                    int orderCount = myDbOrderBlob.length / 4;

                    // Loop through my order blob and reorder existing deck as necessary
                    int numAdded = 0;
                    int numUpdated = 0;
                    int numConflict = 0;
                    int blankGoodCount = 0;
                    int blankBadCount = 0;
                    int blankCardCount = 0;
                    boolean wasReordered = false;
                    boolean setDeckState = false;
                    for (int j = 0; j < orderCount; j++) {
                        // Each id is four bytes, low byte first. Bytes 0x01 0x02 0x00 0x00 give 1
                        // + (2 << 8) = 513. The 0xFF masks keep negative byte values from
                        // spreading sign bits.
                        int cloudId = (0xFF & (int)myDbOrderBlob[j * 4]) + ((0xFF & (int)myDbOrderBlob[j * 4 + 1]) << 8) +
                                ((0xFF & (int)myDbOrderBlob[j * 4 + 2]) << 16) + ((0xFF & (int)myDbOrderBlob[j * 4 + 3]) << 24);

                        if (wasReordered == false && j < deckRecord.extra.getVisibleCards().size() &&
                                ((Card)deckRecord.extra.getVisibleCards().get(j)).getCardNumber() != cloudId) {
                            for (int i = j; i < deckRecord.extra.getVisibleCards().size(); i++) {
                                remainingCards.add(deckRecord.extra.getVisibleCards().get(i));
                            }
                            deckRecord.extra.deleteCardsFrom(j);
                            SyncLog.f(String.format(Locale.US, "      Cards reordered starting at %d", j + 1));
                            wasReordered = true;
                        } else if (wasReordered == false && j == deckRecord.extra.getVisibleCards().size()) {
                            wasReordered = true;
                        }
                        int remainingIndex = 0;
                        Card clientCard = null;
                        if (wasReordered) {
                            for (Object x : remainingCards) {
                                Card e = (Card)x;
                                if (e.getCardNumber() == cloudId) {
                                    clientCard = e;
                                    break;
                                }
                                remainingIndex++;
                            }
                        } else {
                            clientCard = (Card)deckRecord.extra.getVisibleCards().get(j);
                            remainingIndex = j;
                        }
                        int index = 0;
                        CardRecord serverCard = null;
                        // index is kept so the matched server record can be removed afterwards.
                        // The records left over are those the blob did not list.
                        if (deckRecord.cards != null) {
                            for (Object x : deckRecord.cards) {
                                CardRecord e = (CardRecord)x;
                                if (e.cardId == cloudId) {
                                    serverCard = e;
                                    break;
                                }
                                index++;
                            }
                        }

                        if (clientCard == null) {
                            Card myCard = null;
                            // An id without complete server data becomes a blank card carrying
                            // that id. For the root deck the TocflContentCheck preference is also
                            // reset to 0.
                            if (serverCard == null || serverCard.hasGroup1 == false || serverCard.hasGroup2 == false) {
                                myCard = Card.newEmpty(deckRecord.extra);
                                myCard.resetState(cloudId);
                                if (deckRecord.extra.isRootDeck)
                                    ctx.helper.putLongSave("TocflContentCheck", 0L);
                                blankCardCount++;
                            } else {
                                myCard = new Card(deckRecord.extra, serverCard.sideText, serverCard.mediaNotes, serverCard.numericBlob);
                                numAdded++;
                            }
                            // resetState runs at most once per deck, before the first structural
                            // change, and is skipped in Tocfl mode.
                            if (setDeckState == false) {
                                if (isTocfl == false)
                                    deckRecord.extra.resetState();
                                setDeckState = true;
                            }
                            deckRecord.extra.addCard(myCard, true);
                        } else {
                            if (serverCard != null) {
                                // The local card wins when it has content and its getLapseCount is
                                // later than the server's clientModifiedDate. Otherwise the server
                                // fields are applied, except that side text is never taken from
                                // the server in Tocfl mode.
                                boolean isClientWinner = ((clientCard.hasSideText() || clientCard.hasNumericBlob()) && clientCard.getLapseCount() > serverCard.clientModifiedDate);
                                if (isClientWinner == false) {
                                    clientCard.update((serverCard.hasGroup1) ? ((isTocfl == false) ? serverCard.sideText : null) : null, (serverCard.hasGroup1) ? serverCard.mediaNotes : null, (serverCard.hasGroup2) ? serverCard.numericBlob : null);
                                }
                                if (isClientWinner)
                                    numConflict++;
                                else {
                                    numUpdated++;
                                    if (serverCard.hasGroup1)
                                        blankGoodCount++;
                                    if (serverCard.hasGroup2)
                                        blankBadCount++;
                                }
                            }
                            if (wasReordered) {
                                if (setDeckState == false) {
                                    if (isTocfl == false)
                                        deckRecord.extra.resetState();
                                    setDeckState = true;
                                }
                                deckRecord.extra.addCard(clientCard, true);
                                // The card is re-added in blob order and removed from
                                // remainingCards, so what remains at the end are local cards the
                                // blob omitted.
                                remainingCards.remove(remainingIndex);
                            }
                        }
                        if (serverCard != null) {
                            deckRecord.cards.remove(index);
                        }
                    }
                    SyncLog.d(String.format(Locale.US, "      Cards added: %d  updated: %d (%d-%d)", numAdded, numUpdated, blankGoodCount, blankBadCount));
                    if (numConflict != 0)
                        SyncLog.d(String.format(Locale.US, "      Card conflict and local wins: %d", numConflict));
                    if (blankCardCount != 0)
                        SyncLog.d(String.format(Locale.US, "      Error: blank cards added: %d", blankCardCount));
                    // Server records not listed in the blob are only logged. They were removed
                    // from nothing locally and are dropped.
                    if (deckRecord.cards.size() != 0)
                        SyncLog.f(String.format(Locale.US, "      Server sent deleted cards (ignore): %d", deckRecord.cards.size()));
                    int numAdded3 = 0;
                    int numAdded4 = 0;
                    // When no reorder happened but the local deck is longer than the blob, the
                    // extra cards are removed. Those with side text, or all of them in Tocfl mode,
                    // are queued to be added back after the deck properties are applied.
                    if (wasReordered == false && deckRecord.extra.getVisibleCards().size() > orderCount) {
                        ArrayList extraCards = new ArrayList();
                        for (int i = orderCount; i < deckRecord.extra.getVisibleCards().size(); i++)
                            extraCards.add(deckRecord.extra.getVisibleCards().get(i));
                        if (setDeckState == false) {
                            if (isTocfl == false)
                                deckRecord.extra.resetState();
                            setDeckState = true;
                        }
                        for (Object obj1 : extraCards) {
                            Card card = (Card) obj1;
                            if (card.hasSideText() || isTocfl) {
                                existingCardsToAdd.add(card);
                            }
                            deckRecord.extra.removeCard(card, true);
                            numAdded3++;
                        }
                    } else {
                        // After a reorder, cards left in remainingCards were already deleted by
                        // deleteCardsFrom. Those with side text are queued to be added back.
                        if (wasReordered) {
                            if (remainingCards.size() != 0) {
                                for (Object x : remainingCards) {
                                    Card e = (Card)x;
                                    if (e.hasSideText() || isTocfl)
                                        existingCardsToAdd.add(e);
                                    numAdded4++;
                                }
                            }
                        }
                    }
                    remainingCards.clear();
                    if (setDeckState)
                        deckRecord.extra.refreshCounts(true, true);
                    if (numAdded3 != 0 || numAdded4 != 0)
                        SyncLog.d(String.format(Locale.US, "      Cards deleted: %d", numAdded3 + numAdded4));
                } else {
                    // No server order to apply: keep the local order.
                    SyncLog.f(String.format(Locale.US, "      #2: use local order blob"));
                    // This branch also runs when the local side wins, so the blob can be non-null
                    // here. orderCount is 0 when it is null.
                    byte[] myDbOrderBlob = deckRecord.dbOrderCloudIdBlob;
                    int orderCount = (myDbOrderBlob == null) ? 0 : myDbOrderBlob.length / 4;

                    // Loop through server cards and update values in place of existing client cards
                    if (deckRecord.cards != null) {
                        int numUpdated = 0;
                        int numConflict = 0;
                        // Updates cards in place by id and removes each matched server record, so
                        // the leftovers are cards this device does not have.
                        for (Object obj1 : deckRecord.extra.getVisibleCards()) {
                            Card card = (Card) obj1;
                            int cloudId = card.getCardNumber();

                            int index = 0;
                            CardRecord serverCard = null;
                            for (Object x : deckRecord.cards) {
                                CardRecord e = (CardRecord)x;
                                if (e.cardId == cloudId) {
                                    serverCard = e;
                                    break;
                                }
                                index++;
                            }
                            if (serverCard == null)
                                continue;

                            boolean isClientWinner = ((card.hasSideText() || card.hasNumericBlob()) && card.getLapseCount() > serverCard.clientModifiedDate);
                            if (isClientWinner == false) {
                                card.update((serverCard.hasGroup1) ? ((isTocfl == false) ? serverCard.sideText : null) : null, (serverCard.hasGroup1) ? serverCard.mediaNotes : null, (serverCard.hasGroup2) ? serverCard.numericBlob : null);
                            }

                            deckRecord.cards.remove(index);

                            if (isClientWinner)
                                numConflict++;
                            else
                                numUpdated++;
                        }

                        // Add leftover server cards that appear in the order blob.
                        int numAdded = 0;
                        int numDeletedIgnored = 0;
                        int numExtraIgnored = 0;
                        // Without a blob every leftover is ignored. With one, complete leftovers
                        // listed in the blob are appended at the end, complete ones not listed are
                        // counted as deleted, and incomplete ones as extra.
                        if (deckRecord.cards.size() != 0) {
                            if (deckRecord.dbOrderCloudIdBlob == null) {
                                numExtraIgnored = deckRecord.cards.size();
                            } else {
                                if (isTocfl == false)
                                    deckRecord.extra.resetState();
                                for (Object x : deckRecord.cards) {
                                    CardRecord e = (CardRecord)x;
                                    if (e.hasGroup1 && e.hasGroup2) {
                                        boolean isCardFound = false;
                                        for (int j = 0; j < orderCount; j++) {
                                            int cloudId = (0xFF & (int)myDbOrderBlob[j * 4]) + ((0xFF & (int)myDbOrderBlob[j * 4 + 1]) << 8) +
                                                    ((0xFF & (int)myDbOrderBlob[j * 4 + 2]) << 16) + ((0xFF & (int)myDbOrderBlob[j * 4 + 3]) << 24);
                                            if (cloudId == e.cardId) {
                                                Card newCard = new Card(deckRecord.extra, e.sideText, e.mediaNotes, e.numericBlob);
                                                deckRecord.extra.addCard(newCard, true);
                                                numAdded++;
                                                isCardFound = true;
                                                break;
                                            }
                                        }
                                        if (isCardFound == false)
                                            numDeletedIgnored++;
                                    } else
                                        numExtraIgnored++;
                                }
                                deckRecord.extra.refreshCounts(true, true);
                            }
                        }
                        SyncLog.d(String.format(Locale.US, "      Cards added: %d  updated: %d", numAdded, numUpdated));
                        if (numConflict != 0)
                            SyncLog.d(String.format(Locale.US, "      Card conflict and local wins: %d", numConflict));
                        if (numDeletedIgnored != 0)
                            SyncLog.f(String.format(Locale.US, "      Server sent deleted cards (ignore): %d", numDeletedIgnored));
                        if (numExtraIgnored != 0)
                            SyncLog.d(String.format(Locale.US, "      Error: extra cards ignored: %d", numExtraIgnored));
                    }
                    // Local cards without side text that the blob does not list are removed,
                    // except in Tocfl mode.
                    if (deckRecord.dbOrderCloudIdBlob != null) {
                        // Delete local cards without side text that are missing from the server order.
                        ArrayList joinCardsIdsToDelete = new ArrayList();
                        for (Object obj1 : deckRecord.extra.getVisibleCards()) {
                            Card card = (Card) obj1;
                            if (card.hasSideText())
                                continue;

                            boolean isClientCardFound = false;
                            for (int j = 0; j < orderCount; j++) {
                                int clientCardId = (0xFF & (int)myDbOrderBlob[j * 4]) + ((0xFF & (int)myDbOrderBlob[j * 4 + 1]) << 8) +
                                        ((0xFF & (int)myDbOrderBlob[j * 4 + 2]) << 16) + ((0xFF & (int)myDbOrderBlob[j * 4 + 3]) << 24);
                                if (card.getCardNumber() == clientCardId) {
                                    isClientCardFound = true;
                                    break;
                                }
                            }
                            if (isClientCardFound == false && isTocfl == false)
                                joinCardsIdsToDelete.add(card);
                        }
                        if (joinCardsIdsToDelete.size() != 0) {
                            if (isTocfl == false)
                                deckRecord.extra.resetState();
                            for (Object obj1 : joinCardsIdsToDelete) {
                                Card card = (Card) obj1;
                                deckRecord.extra.removeCard(card, true);
                            }
                            deckRecord.extra.refreshCounts(true, false);
                            SyncLog.d(String.format(Locale.US, "      Cards deleted: %d", joinCardsIdsToDelete.size()));
                        }
                    }
                }
            }
            // Commits the card merge. The finally block ends the transaction even if the commit
            // call throws.
            try {
                ctx.settings.getDatabase2().setTransactionSuccessful();
            } finally {
                ctx.settings.getDatabase2().endTransaction();
            }

            // Deck properties apply only when the server wins. The card order blob is passed only
            // with Group2 data.
            if (deckRecord.isMarked == false) {
                deckRecord.extra.updateFromSync(deckRecord.properties1, deckRecord.properties2, deckRecord.properties3, deckRecord.properties4,
                        deckRecord.studyCardInBlob, deckRecord.studyAnswerBlob, deckRecord.browseCardBlob, deckRecord.showCounter1Blob, deckRecord.showCounter2Blob,
                        deckRecord.showCounter3Blob, deckRecord.showCounter4Blob, (deckRecord.hasGroup2) ? deckRecord.cardOrderBlob : null,
                        deckRecord.studyCatExcludeBlob, deckRecord.numericBlob, deckRecord.deckStatsBlob);

                if (deckRecord.extra.getDeckMode() != 3) {
                    // Add back local cards removed above.
                    if (existingCardsToAdd.size() != 0) {
                        if (isTocfl == false)
                            deckRecord.extra.resetState();
                        ctx.settings.getDatabase2().beginTransaction();
                        for (Object obj1 : existingCardsToAdd) {
                            Card card = (Card) obj1;
                            deckRecord.extra.addCard(card, true);
                            card.resetState(card.getCardNumber());
                        }
                        try {
                            ctx.settings.getDatabase2().setTransactionSuccessful();
                        } finally {
                            ctx.settings.getDatabase2().endTransaction();
                        }
                        deckRecord.extra.refreshCounts(true, true);
                        deckRecord.extra.setCloudDeckId(deckRecord.extra.getCloudDeckId());
                        SyncLog.d(String.format(Locale.US, "      Local cards added back: %d", existingCardsToAdd.size()));
                    }
                    // Delete deleted deck categories when there are no cards still referencing them
                    boolean isCategoryChanged = false;
                    int deleteCount = 0;
                    for (int k = 0; k < 4; k++) {
                        if (deckRecord.extra.getCardsOfLevel(k).size() > maxCount[k]) {
                            ArrayList list = new ArrayList();
                            for (int i = maxCount[k]; i < deckRecord.extra.getCardsOfLevel(k).size(); i++) {
                                list.add(deckRecord.extra.getCardsOfLevel(k).get(i));
                            }
                            for (Object obj1 : list) {
                                Category category = (Category) obj1;
                                boolean isReferenced = false;
                                for (Object obj2 : deckRecord.extra.getVisibleCards()) {
                                    Card card = (Card) obj2;
                                    if (card.hasEntry(k, category))
                                        isReferenced = true;
                                }
                                if (isReferenced == false) {
                                    deckRecord.extra.removeCategory(category);
                                    deleteCount++;
                                }
                            }
                            isCategoryChanged = true;
                        }
                    }
                    if (isCategoryChanged)
                        SyncLog.d(String.format(Locale.US, "      Categories deleted: %d", deleteCount));
                }
            }
            // Every merged deck is reported to the caller, including decks where the local side
            // won.
            importedDecks.add(deckRecord.extra);
        }

        // Word lists are decoded only in Tocfl mode and marked as not yet synced.
        if (isTocfl && wordLists != null) {
            SyncLog.d("   \u2193 word lists");
            WordListStore.decodeLists(wordLists);
            ctx.settings.getDeckDatabase().setWordListsSynced(false);
        }
        return null;
    }

    /**
     * Returns null until a deck info reply has arrived, or after fetchDeckInfo has reset the
     * cache.
     */
    public static ArrayList<DeckInfo> getDeckInfos() {
        return deckInfos;
    }

    /**
     * Asynchronous. The callback receives an error text or null and always a null second argument.
     * On success the reply's deck list replaces deckInfos and matching local decks are disabled.
     */
    public static void deleteDecks(ArrayList deckIds, final Callback callback) {
        SyncManager.SyncRequest req1 = new SyncManager.SyncRequest();
        req1.userToken = ctx.settings.accountId;
        req1.deletedDeckIdArray = deckIds;
        Callback xcallback = new Callback() {
            public void onResult(Object obj0, Object obj1) {
                String errorText = (String)obj0;
                HashMap res = (HashMap)obj1;
                if (errorText != null) {
                    callback.onResult(errorText, null);
                    return;
                }
                errorText = processDeckInfoResponse("DeleteDecks", res);
                callback.onResult(errorText, null);
            }
        };
        AppHelper.startApiRequest("DeleteDecks", req1.toMap(), "Decks", ctx.helper.getServerUrl(), xcallback);
    }

    /**
     * Asynchronous refresh of the deck info cache. The callback receives the error text or null,
     * with a null second argument.
     */
    public static void fetchDeckInfo(final Callback callback) {
        // The cached list is null until the reply arrives, so getDeckInfos returns null
        // meanwhile.
        deckInfos = null;
        SyncManager.SyncRequest req1 = new SyncManager.SyncRequest();
        req1.userToken = ctx.settings.accountId;
        Callback xcallback = new Callback() {
            public void onResult(Object obj0, Object obj1) {
                String errorText = (String)obj0;
                HashMap res = (HashMap)obj1;
                if (errorText != null) {
                    callback.onResult(errorText, null);
                    return;
                }
                errorText = processDeckInfoResponse("GetDeckInfo", res);
                callback.onResult(errorText, null);
            }
        };
        AppHelper.startApiRequest("GetDeckInfo", req1.toMap(), "Decks", ctx.helper.getServerUrl(), xcallback);
    }

    /**
     * Sends an empty request, since action is unset. The callback receives the list of VideoEntry,
     * or null when the reply has no VideoArray.
     */
    public static void loadVideos(final Callback callback) {
        VideoList req1 = new VideoList();
        Callback xcallback = new Callback() {
            public void onResult(Object obj0, Object obj1) {
                String errorText = (String)obj0;
                HashMap res = (HashMap)obj1;
                if (errorText != null) {
                    callback.onResult(errorText, null);
                    return;
                }
                VideoList videoList = VideoList.fromMap(res);
                callback.onResult(null, videoList.videos);
            }
        };
        AppHelper.startApiRequest("GetVideos", req1.toMap(), "Misc", ctx.helper.getServerUrl(), xcallback);
    }

    /**
     * toggleDeckSync runs on the calling thread before the worker starts. Every failure path and
     * the success path end in reportError, which posts the finish to the handler's thread.
     */
    public static void startSync() {
        SyncManager.startSync();
        final ArrayList allDecks = Deck.filterCardList(ctx.settings.getItems(), true, false, true);
        toggleDeckSync(allDecks);

        new Thread(new Runnable() {
            public void run() {
                if (ctx.helper.isNetworkAvailable() == false) {
                    reportError("Internet not available.");
                    return;
                }
                if (ctx.helper.isOnWifiOnly() && ctx.settings.getDeckDatabase().isSyncWifiOnly()) {
                    reportError("No Wi-Fi available.");
                    return;
                }
                if (ctx.settings.cloudSyncOn == false) {
                    reportError("Sync not active.");
                    return;
                }
                if (ctx.settings.accountId == null) {
                    reportError("Sync token missing.");
                    return;
                }
                // With no local database changes, the sync goes ahead only if a local deck takes
                // part or a checked remote-only deck exists. Otherwise it logs "Nothing to sync"
                // and finishes after half a second.
                if (ctx.settings.getDeckDatabase().hasChanges() == false) {
                    // See if there are any synced local or remote decks.
                    boolean isSyncedDeckFound = false;
                    for (Object obj0 : allDecks) {
                        Deck deck = (Deck)obj0;
                        if (deck.isImportant()) {
                            isSyncedDeckFound = true;
                            break;
                        }
                    }
                    ArrayList infos = deckInfos;
                    if (isSyncedDeckFound == false && infos != null) {
                        for (Object obj0 : infos) {
                            DeckInfo deckInfo = (DeckInfo)obj0;
                            if (deckInfo.deck == null && deckInfo.checked) {
                                isSyncedDeckFound = true;
                                break;
                            }
                        }
                    }
                    if (isSyncedDeckFound == false) {
                        SyncLog.p(ctx.helper.translate("Nothing to sync"));
                        ctx.helper.sleepQuietly(500);
                        reportError(null);
                        return;
                    }
                }

                DocumentInfo info = new DocumentInfo();
                uploadDecksStep(allDecks, null, info);
                if (info.path != null) {
                    reportError(info.path);
                    return;
                }

                // Upload media before downloading deck changes.
                if (ctx.settings.getDeckDatabase().getSyncMode() == 0) {
                    // In sync mode 0 media steps run per eligible deck. Each step's return value
                    // becomes the next step's header flag, so the deck's log header is printed
                    // once. exportMedia's return value is not used.
                    for (Object obj0 : allDecks) {
                        Deck deck = (Deck)obj0;
                        if (deck.isImportant() && deck.getDeckMode() != 3 && deck.getSharedState() == 0) {
                            boolean isSilent = verifyMedia(deck, false, info);
                            if (info.path != null) {
                                reportError(info.path);
                                return;
                            }
                            isSilent = collectMedia(deck, isSilent, info);
                            if (info.path != null) {
                                reportError(info.path);
                                return;
                            }
                            isSilent = convertMedia(deck, false, isSilent, info);
                            if (info.path != null) {
                                reportError(info.path);
                                return;
                            }
                            exportMedia(deck, false, false, isSilent, info, null);
                            if (info.path != null) {
                                reportError(info.path);
                                return;
                            }
                        }
                    }
                }

                // Download changes
                downloadUpdates(allDecks, null, info);
                // Deck uploads follow the download, so server changes are merged before local ones
                // are sent.
                if (info.path != null) {
                    reportError(info.path);
                    return;
                }

                SyncManager.uploadDecks(allDecks, null, info);
                if (info.path != null) {
                    reportError(info.path);
                    return;
                }
                SyncManager.broadcastMessage("Refresh Deck List");

                // The deck list is read again because the import may have created decks. Media
                // then comes from the media server in mode 0, and from the cloud folder otherwise.
                for (Object obj0 : Deck.filterCardList(ctx.settings.getItems(), true, false, true)) {
                    Deck deck = (Deck)obj0;
                    if (deck.isImportant() && deck.getDeckMode() != 3 && deck.getSharedState() == 0) {
                        if (ctx.settings.getDeckDatabase().getSyncMode() == 0) {
                            downloadMedia(deck, false, info);
                            if (info.path != null) {
                                reportError(info.path);
                                return;
                            }
                        } else {
                            syncMediaFolder(deck, info);
                            if (info.path != null) {
                                reportError(info.path);
                                return;
                            }
                        }
                    }
                }
                reportError(null);
            }
        }).start();
    }

    /**
     * Posts the finish to the handler's thread. When the stored SyncErrorCount exceeds 4, cloud
     * sync is switched off, the count reset to 0 and an alert shown. This method only reads and
     * resets the count.
     */
    private static void reportError(final String errorText) {
        ctx.helper.getHandler().post(new Runnable() {
            public void run() {
                SyncManager.finishSync(errorText);

                // Turn sync off after too many errors.
                int x = ctx.helper.getPrefInt("SyncErrorCount");
                if (x > 4) {
                    ctx.settings.cloudSyncOn = false;
                    ctx.helper.putIntSave("SyncErrorCount", 0);
                    ctx.helper.showAlert(null, ctx.helper.translate("Sync has been turned off.") + "\n" +
                            ctx.helper.translate("(too many errors)"), 1, null);
                }
            }
        });
    }

    /**
     * Two passes over the top-level decks. For each taking-part deck with mode 3, every child that
     * does not take part, and each non-participating child of a mode-3 child, gets
     * setHidden2(true), logged as turning it on. Then non-mode-3 decks with more than 15000 cards
     * get setHidden2(false). Settings are saved once if anything changed.
     */
    public static void toggleDeckSync(ArrayList allDecks) {
        SyncLog.m("\u2022 Turning on/off sync for decks");
        boolean isSettingsChanged = false;
        for (Object obj0 : allDecks) {
            Deck topDeck = (Deck)obj0;
            if (topDeck.isImportant() == false || topDeck.getDeckMode() != 3)
                continue;
            boolean isSynced = topDeck.isSynced();
            ArrayList list = (isSynced) ? topDeck.getRelatedCards() : topDeck.getChildDecks();
            for (Object obj1 : list) {
                Deck child = (Deck)obj1;

                if (child.isImportant() == false) {
                    child.setHidden2(true);
                    SyncLog.d(String.format(Locale.US, "   Turning ON deck inside combo: [%s]", SyncManager.abbreviateShort(child.getDisplayName())));
                    isSettingsChanged = true;
                }
                if (child.getDeckMode() == 3) {
                    for (Object obj2 : child.getChildDecks()) {
                        Deck child2 = (Deck)obj2;

                        if (child2.isImportant())
                            continue;
                        child2.setHidden2(true);
                        SyncLog.d(String.format(Locale.US, "   Turning ON deck inside combo: [%s]", SyncManager.abbreviateShort(child2.getDisplayName())));
                        isSettingsChanged = true;
                    }
                }
            }
        }
        for (Object obj0 : allDecks) {
            Deck topDeck = (Deck)obj0;
            if (topDeck.isImportant() && topDeck.getDeckMode() != 3) {
                if (topDeck.getVisibleCards().size() > 15000) {
                    topDeck.setHidden2(false);
                    SyncLog.p(String.format(Locale.US, "Turning OFF deck. Over max 15,000 cards: [%s]", SyncManager.abbreviateShort(topDeck.getDisplayName())));
                    isSettingsChanged = true;
                }
            }
        }
        if (isSettingsChanged)
            ctx.settings.saveAll();
        SyncLog.m(null);
    }

    /**
     * Gets server ids before anything is uploaded. A taking-part deck is listed when it has no
     * cloud id, or when it has cards or categories with id 0. One Sync1 request covers all listed
     * decks, and the reply's start ids are handed out in order. For example, newCardCount 3 with
     * card1IdOut 500 gives the id-0 cards 500, 501 and 502 in visible order.
     */
    public static void uploadDecksStep(ArrayList decks, String table, DocumentInfo info) {
        info.path = null;
        boolean isTocfl = (table != null && table.equals("Tocfl"));

        // Step 1: ask the server for new IDs where needed.
        ArrayList newIds = new ArrayList();
        for (Object obj0 : decks) {
            Deck deck = (Deck)obj0;
            if (deck.isImportant() == false)
                continue;

            int newCardCount = 0;
            if (deck.getDeckMode() != 3) {
                for (Object obj1 : deck.getVisibleCards()) {
                    Card card = (Card)obj1;
                    if (card.getCardNumber() == 0)
                        newCardCount++;
                }
            }
            int newCategoryCount = 0;
            if (deck.getDeckMode() != 3) {
                for (int j = 0; j < 4; j++) {
                    for (Object obj1 : deck.getCardsOfLevel(j)) {
                        Category category = (Category)obj1;
                        if (category.getCloudId() == 0)
                            newCategoryCount++;
                    }
                }
            }
            if (deck.getCloudDeckId() == 0 || newCardCount != 0 || newCategoryCount != 0) {
                SyncManager.DeckIdMapping mapping = new SyncManager.DeckIdMapping();
                mapping.clientDeckId = deck.getDeckId();
                mapping.serverDeckId = deck.getCloudDeckId();
                mapping.deckName = deck.getDisplayName();
                mapping.deckType = deck.getDeckMode();
                mapping.newCardCount = newCardCount;
                mapping.newCategoryCount = newCategoryCount;
                newIds.add(mapping);
            }
        }
        if (newIds.size() != 0) {
            SyncLog.d("\u2022 Prepare new objects");
            SyncManager.SyncRequest reqObj1 = new SyncManager.SyncRequest();
            reqObj1.userToken = ctx.settings.accountId;
            reqObj1.action = "Sync1";
            reqObj1.newIdsArray = newIds;

            DocumentInfo resInfo1 = new DocumentInfo();
            HashMap resp1 = SyncManager.postToServer(reqObj1.toMap(), null, "/api/Decks", reqObj1.action, resInfo1);
            if (resInfo1.path != null) {
                info.path = resInfo1.path;
                return;
            }
            SyncManager.SyncRequest response1 = SyncManager.SyncRequest.fromMap(resp1);
            // The reply must contain exactly one mapping per request entry.
            if (response1.newIdsArray == null || response1.newIdsArray.size() != newIds.size()) {
                info.path = "Wrong number of new IDs returned.";
                return;
            }

            if (response1.debugArray != null) {
                for (Object obj1 : response1.debugArray) {
                    String debugLine = (String)obj1;
                    SyncLog.f("   (server) " + debugLine);
                }
            }

            int cntNewDecks = 0;
            int cntNewCards = 0;
            int cntNewCategories = 0;
            for (Object obj0 : response1.newIdsArray) {
                SyncManager.DeckIdMapping mapping = (SyncManager.DeckIdMapping)obj0;
                Deck deck = Deck.findByOrd(ctx.settings.getItems(), mapping.clientDeckId, true);
                if (deck == null) {
                    info.path = "Returned deck ID not found.";
                    return;
                }
                // A deck the server deleted or denies is disabled, or in Tocfl mode aborts the
                // step. A duplicate name turns the deck off. Zero ids, or a start id of 0 for a
                // non-zero count, abort the step.
                if (mapping.deletedOrNoAccess) {
                    if (isTocfl) {
                        info.path = "Deck not found on server.";
                        return;
                    }
                    SyncManager.disableDeck(deck, true);
                } else if (mapping.duplicateName) {
                    deck.setHidden2(false);
                    SyncLog.p(String.format(Locale.US, "%s [%s]", ctx.helper.translate("Turning OFF deck. Deck name already exists on server:"), SyncManager.abbreviateShort(deck.getDisplayName())));
                } else if (mapping.serverDeckId == 0 || mapping.clientDeckId == 0) {
                    info.path = "New IDs returned invalid.";
                    return;
                }
                else if (mapping.newCardCount != 0 && mapping.card1IdOut == 0 || mapping.newCategoryCount != 0 && mapping.category1IdOut == 0) {
                    info.path = "New IDs returned invalid.";
                    return;
                } else {
                    if (deck.getCloudDeckId() == 0) {
                        cntNewDecks++;
                    }
                    cntNewCards += mapping.newCardCount;
                    cntNewCategories += mapping.newCategoryCount;

                    if (deck.getCloudDeckId() == 0) {
                        deck.setCloudDeckId(mapping.serverDeckId);
                        SyncManager.applyDeckFlag(deck, true);
                    }

                    if (mapping.newCardCount != 0) {
                        // Only the first newCardCount cards with number 0 get ids. Cards added
                        // since counting keep 0 and are counted on the next sync.
                        int visibleIndex = 0;
                        for (Object obj1 : deck.getVisibleCards()) {
                            Card card = (Card)obj1;
                            if (card.getCardNumber() == 0) {
                                if (visibleIndex < mapping.newCardCount)
                                    card.resetState(mapping.card1IdOut + visibleIndex);
                                visibleIndex++;
                            }
                        }
                    }
                    if (mapping.newCategoryCount != 0) {
                        int index = 0;
                        // Categories are numbered across all four groups in one run. With
                        // category1IdOut 40, two new in group 0 and one in group 2, they get 40,
                        // 41 and 42.
                        for (int j = 0; j < 4; j++) {
                            for (Object obj1 : deck.getCardsOfLevel(j)) {
                                Category category = (Category)obj1;
                                if (category.getCloudId() == 0) {
                                    if (index < mapping.newCategoryCount)
                                        category.setCloudId(mapping.category1IdOut + index);
                                    index++;
                                }
                            }
                        }
                    }
                }
                SyncManager.applyDeckFlag(deck, true);
            }
            SyncLog.d(String.format(Locale.US, "   New decks: %d   new cards: %d   new categories: %d", cntNewDecks, cntNewCards, cntNewCategories));
        }
    }

    /**
     * Builds the deck/date list, sends one Sync2 request and merges the reply. The sync timestamp
     * is saved only after a successful merge, so an earlier failure leaves it unchanged and the
     * next sync asks from the same point.
     */
    public static void downloadUpdates(ArrayList decks, String table, DocumentInfo info) {
        info.path = null;
        boolean isTocfl = (table != null && table.equals("Tocfl"));

        // Get decks to download.
        SyncLog.d(String.format(Locale.US, "\u2022 \u2193 updates (since %s)", (ctx.settings.getDeckDatabase().getSyncTimestamp() == 0L) ? "anytime" : ctx.helper.formatSeconds((double)ctx.settings.getDeckDatabase().getSyncTimestamp() / 1000.0, 0)));
        ArrayList deckDates = new ArrayList();
        ArrayList arr = new ArrayList();
        // Taking-part decks are sent once per cloud id with their timestamp. Checked remote-only
        // decks follow with date 0, so the server returns them in full.
        for (int j = 0; j < decks.size(); j++) {
            Deck deck = (Deck)decks.get(j);
            if (deck.isImportant() && arr.contains(deck.getCloudDeckId()) == false) {
                SyncManager.DeckDate deckDate = new SyncManager.DeckDate();
                deckDate.deckId = deck.getCloudDeckId();
                deckDate.processDate = deck.getTimestamp();
                deckDates.add(deckDate);
                arr.add(deck.getCloudDeckId());
            }
        }
        ArrayList infos = deckInfos;
        if (infos != null) {
            for (int j = 0; j < infos.size(); j++) {
                DeckInfo deckInfo = (DeckInfo)infos.get(j);
                if (deckInfo.deck == null && deckInfo.checked) {
                    if (arr.contains(deckInfo.deckId) == false) {
                        SyncManager.DeckDate deckDate = new SyncManager.DeckDate();
                        deckDate.deckId = deckInfo.deckId;
                        deckDate.processDate = 0L;
                        deckDates.add(deckDate);
                        arr.add(deckInfo.deckId);
                    }
                }
            }
        }
        ArrayList dirtyIds = new ArrayList();
        for (int j = 0; j < decks.size(); j++) {
            Deck deck = (Deck)decks.get(j);
            if (deck.isImportant() && deck.isMarked())
                dirtyIds.add(deck.getCloudDeckId());
        }

        SyncManager.broadcastMessage("\u2193 flashcards");
        SyncLog.d(String.format(Locale.US, "   Get updates for %d deck%s. (dirty: %d)", deckDates.size(), (deckDates.size() == 1) ? "" : "s", dirtyIds.size()));
        SyncManager.SyncRequest reqObj1 = new SyncManager.SyncRequest();
        reqObj1.userToken = ctx.settings.accountId;
        reqObj1.action = "Sync2";
        // Debug lines are requested only for one package id with the Tocfl setting on.
        reqObj1.returnDebugInfo = (ctx.helper.getPackageId().equals("com.elrarix.flashcards") && ctx.settings.isTocfl);
        reqObj1.lastProcessDate = ctx.settings.getDeckDatabase().getSyncTimestamp();
        reqObj1.syncCount = ctx.settings.getDeckDatabase().getSomeCount();
        reqObj1.clientDeckDateArray = deckDates;
        reqObj1.toServerDirtyDeckIdArray = dirtyIds;
        reqObj1.returnNewDecks = ctx.settings.getDeckDatabase().hasChanges();

        DocumentInfo resInfo1 = new DocumentInfo();
        HashMap resp1 = SyncManager.postToServer(reqObj1.toMap(), null, "/api/Decks", reqObj1.action, resInfo1);
        if (resInfo1.path != null) {
            info.path = resInfo1.path;
            return;
        }
        SyncManager.SyncRequest response1 = SyncManager.SyncRequest.fromMap(resp1);
        // A missing deck array or a zero process date is rejected.
        if (response1.deckAndCardsArray == null || response1.lastProcessDate == 0L) {
            info.path = "Sync download returned invalid response.";
            return;
        }

        if (response1.debugArray != null) {
            for (Object obj0 : response1.debugArray) {
                String debugLine = (String)obj0;
                SyncLog.f("   (server) " + debugLine);
            }
        }
        SyncLog.f(String.format(Locale.US, "   Sent %d bytes, Received %d bytes, %.02f sec", ctx.helper.lastSentBytes, ctx.helper.lastReceivedBytes, (float)response1.serverTimeInMsec / 1000.0));

        ArrayList wordLists = null;
        // In Tocfl mode server deletions are ignored. Word lists are parsed and encoded, and a
        // non-null result from encodeLists is treated as an error text.
        if (isTocfl) {
            response1.deletedDeckIdArray = null;
            if (response1.userWordLists != null) {
                wordLists = WordListStore.parseDecks(response1.userWordLists);
                String s = WordListStore.encodeLists(wordLists);
                resInfo1.path = s;
                if (s != null) {
                    info.path = String.format(Locale.US, "%s\n%s", "Error downloading new word list.", s);
                    return;
                }
            }
        }

        if (isTocfl)
            response1.deletedDeckIdArray = null;
        // With nothing to apply, the timestamp is still advanced to the server's process date and
        // the deck list refreshed.
        if (response1.deckAndCardsArray.size() == 0 && (response1.deletedDeckIdArray == null || response1.deletedDeckIdArray.size() == 0) && response1.userWordLists == null) {
            SyncLog.d("   No updates from server.");
            ctx.settings.getDeckDatabase().setSyncTimestamp(response1.lastProcessDate);
            ctx.settings.getDeckDatabase().setSyncDone(true);
            SyncManager.refreshDeckList(true, true);
            return;
        }

        // Ask the user before applying downloaded changes, unless no prompt is needed.
        if (ctx.settings.changed == false && ctx.helper.isActivityFocused() == false) {
            // When settings are unchanged and the app is not focused, no prompt is shown and both
            // force flags are set. Otherwise declining the prompt cancels the sync.
            ctx.settings.syncPromptSkipped = true;
            SyncManager.forceUpload = true;
            SyncManager.forceDownload = true;
        } else {
            if (SyncManager.syncPrompted() == false) {
                info.path = "User canceled sync.";
                return;
            }
        }

        double timeFirstWaitStart = ctx.helper.nowSeconds();

        // Merge downloaded decks with local decks.
        if (response1.deckAndCardsArray.size() != 0 || (wordLists != null && wordLists.size() != 0)) {
            ArrayList  responseExternalList = new ArrayList();
            String importError = runDeckImport(response1.deckAndCardsArray, responseExternalList, wordLists, table);
            resInfo1.path = importError;
            if (importError != null) {
                info.path = importError;
                SyncManager.waitForMinimumDelay(timeFirstWaitStart);
                return;
            }
            // Each imported deck is stamped with the server's process date and flagged for
            // re-sorting.
            for (Object obj0 : responseExternalList) {
                Deck e = (Deck)obj0;
                e.setLastModified(response1.lastProcessDate);
                e.setNeedsResort(true);
            }
        }

        SyncManager.disableDecks(response1.deletedDeckIdArray);

        // The minimum-delay wait is skipped when forceUpload is set, which includes the no-prompt
        // path above.
        if (SyncManager.forceUpload == false) {
            SyncManager.waitForMinimumDelay(timeFirstWaitStart);
        }
        SyncManager.forceDownload = false;

        ctx.settings.getDeckDatabase().setSyncTimestamp(response1.lastProcessDate);
        ctx.settings.getDeckDatabase().setSyncDone(true);
        SyncManager.refreshDeckList(true, true);
    }


}
