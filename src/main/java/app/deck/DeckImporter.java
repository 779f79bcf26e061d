package app.deck;

import app.library.LibraryManager;
import app.model.DocumentInfo;
import app.model.FileEntry;
import app.model.SpellStore;
import callbacks.Callback;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads decks in the form DeckExporter writes them and stores them as decks, cards and categories.
 * The text is tab-delimited: "*\tkey\tvalue" deck lines, then one header row naming the columns
 * ("Text 1", "Picture 1", "Statistics 1", ...) and one row per card. A file without a header row
 * is read as "Text 1", "Text 2", ... Excel files are read through XlsxWriter into the same text.
 * Media comes from the "<deck> Media/" folder beside the deck file (or its cloud, server or URL
 * counterpart) into the deck's own media folder.
 */
public class DeckImporter {

    private static final AppHelper appUtils = AppHelper.getInstance();
    private static final AppSettings appState = AppSettings.getInstance();
    private static final String APP_SERVER_URL = "https://server.example/Flashcards/HandleRequest.aspx";
    private static final String MEDIA_STORE_URL = "https://media-store.example/media/";

    /**
     * Set by importDeck and read by ImportTask after importDeck returns, to decide whether to
     * dismiss the progress dialog, as in DeckExporter.
     */
    private boolean multiDeck;

    /**
     * The column names a header row may hold, as buildColumnHeaders writes them.
     */
    private static final ArrayList<String> COLUMN_NAMES = new ArrayList<>();

    static {
        for (int i = 1; i <= 9; i++) COLUMN_NAMES.add("Text " + i);
        for (int i = 1; i <= 5; i++) COLUMN_NAMES.add("Picture " + i);
        for (int i = 1; i <= 5; i++) COLUMN_NAMES.add("Sound " + i);
        for (int i = 1; i <= 4; i++) COLUMN_NAMES.add("Wrong Answer " + i);
        for (int i = 1; i <= 4; i++) COLUMN_NAMES.add("Category " + i);
        for (int i = 1; i <= 4; i++) COLUMN_NAMES.add("Statistics " + i);
        COLUMN_NAMES.add("Notes");
        COLUMN_NAMES.add("Extra Info");
        COLUMN_NAMES.add("Extra Info 2");
        COLUMN_NAMES.add("ID");
        COLUMN_NAMES.add("Ignore");
    }

    /**
     * Where the media named by the cards comes from.
     */
    private static class MediaSource {
        String localFolder;     // a folder on this device
        CloudStore cloudDrive;  // with cloudFolder, a folder of a cloud drive
        String cloudFolder;
        String serverCode;      // a private deck on the app server
        String urlFolder;       // a folder URL
    }

    /**
     * The statistics cell as buildCardRow writes it, nine comma-separated values: display stage
     * (rank, plus 3 when flagged), suspended 1/0 (slot 1 only), review count, correct count,
     * streak, show counter, interval, then last review and due time as formatted dates. They go
     * into slot `side` of stats: setTypeAndFlag, setVisible (suspended, slot 0), setIndex (review
     * count), setLevel (correct count), setOrder (streak), setStart (show counter), setPosition
     * (interval), setDuration (last review) and setDelay (due). A cell of another shape is ignored.
     */
    public static void parseStatistics(String text, int side, SpellStore stats) {
        String[] values = text.split(",", -1);
        if (values.length < 9) return;
        stats.setTypeAndFlag(appUtils.parseIntSafe(values[0].trim()), side);
        if (side == 0) stats.setVisible(values[1].trim().equals("1"), 0);
        stats.setIndex(appUtils.parseIntSafe(values[2].trim()), side);
        stats.setLevel(appUtils.parseIntSafe(values[3].trim()), side);
        stats.setOrder(appUtils.parseIntSafe(values[4].trim()), side);
        stats.setStart(appUtils.parseIntSafe(values[5].trim()), side);
        stats.setPosition(appUtils.parseIntSafe(values[6].trim()), side);
        stats.setDuration(appUtils.parseDateSeconds(values[7].trim()), side);
        stats.setDelay(appUtils.parseDateSeconds(values[8].trim()), side);
    }

    /**
     * Splits deck text into its "*" lines (key to value in params) and its cards (one SpellStore
     * each, in file order). Lines may end in CRLF or LF; blank rows are skipped. The first row
     * that is not a "*" line is the header when each of its cells names a column (or is blank),
     * otherwise it is the first card and the columns are "Text 1", "Text 2", ... Returns null, or
     * an error text for a text with neither deck lines nor cards.
     */
    public static String parseDeckText(String text, ArrayList<SpellStore> cards, HashMap params) {
        if (text == null || text.trim().length() == 0) {
            return appUtils.translate("The file is empty.");
        }
        String[] lines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        ArrayList<String> columns = null;
        for (String line : lines) {
            if (line.trim().length() == 0) continue;
            String[] cells = line.split("\t", -1);
            if (cells[0].equals("*")) {
                if (cells.length >= 2 && cells[1].length() != 0)
                    params.put(cells[1], cells.length >= 3 ? cells[2] : "");
                continue;
            }
            if (columns == null) {
                columns = readHeaderRow(cells);
                if (columns != null) continue;
                columns = new ArrayList<>();
                for (int i = 0; i < cells.length; i++) columns.add(i < 9 ? "Text " + (i + 1) : "Ignore");
            }
            SpellStore card = new SpellStore();
            boolean hasValue = false;
            for (int i = 0; i < cells.length && i < columns.size(); i++) {
                if (cells[i].length() == 0) continue;
                if (setColumn(card, columns.get(i), cells[i])) hasValue = true;
            }
            if (hasValue) cards.add(card);
        }
        if (cards.size() == 0 && params.size() == 0) {
            return appUtils.translate("No flashcards found in the file.");
        }
        return null;
    }

    // The header's column names, or null when a cell names no column.
    private static ArrayList<String> readHeaderRow(String[] cells) {
        ArrayList<String> columns = new ArrayList<>();
        boolean named = false;
        for (String cell : cells) {
            String name = null;
            for (String column : COLUMN_NAMES) {
                if (column.equalsIgnoreCase(cell.trim())) {
                    name = column;
                    break;
                }
            }
            if (name == null) {
                if (cell.trim().length() != 0) return null;
                columns.add("Ignore");
            } else {
                columns.add(name);
                named = true;
            }
        }
        return named ? columns : null;
    }

    // Puts one cell into the card; false for a column that holds nothing (Ignore).
    private static boolean setColumn(SpellStore card, String column, String value) {
        if (column.startsWith("Text ")) {
            card.setText(value, appUtils.parseIntSafe(column.substring(5)) - 1);
        } else if (column.startsWith("Picture ")) {
            card.setImageUrl(value, appUtils.parseIntSafe(column.substring(8)) - 1);
        } else if (column.startsWith("Sound ")) {
            card.setAudioUrl(value, appUtils.parseIntSafe(column.substring(6)) - 1);
        } else if (column.startsWith("Wrong Answer ")) {
            card.setCaption(value, appUtils.parseIntSafe(column.substring(13)) - 1);
        } else if (column.startsWith("Category ")) {
            card.setLabel(value, appUtils.parseIntSafe(column.substring(9)) - 1);
        } else if (column.startsWith("Statistics ")) {
            parseStatistics(value, appUtils.parseIntSafe(column.substring(11)) - 1, card);
        } else if (column.equals("Notes")) {
            card.setName(value);
        } else if (column.equals("Extra Info")) {
            card.setNotes(value);
        } else if (column.equals("Extra Info 2")) {
            card.setDescription(value);
        } else if (column.equals("ID")) {
            card.setVersion(appUtils.parseIntSafe(value.trim()));
        } else {
            return false;
        }
        return true;
    }

    public void importDeckAsync(HashMap params, Callback callback) {
        // Each call starts its own thread, and the result arrives only through the callback.
        new Thread(new ImportTask(params, callback)).start();
    }

    private class ImportTask implements Runnable {
        HashMap map;
        Callback callback;

        public ImportTask(HashMap m, Callback c) {
            map = m;
            callback = c;
        }

        /**
         * An error is stored in the caller's map under "ErrorMsg", and that same map goes to the
         * callback, posted to the handler.
         */
        public void run() {
            String error = importDeck(map);
            if (error != null) map.put("ErrorMsg", error);
            appUtils.getHandler().post(new Runnable() {
                public void run() {
                    if (!multiDeck)
                        appUtils.dismissProgress();
                    callback.onResult(map, null);
                }
            });
        }
    }

    /**
     * Imports one deck and returns null, or an error text. The keys of p:
     * SourceType ("LocalStorage", "File", "Dropbox", "OneDrive", "Google", "AppServer", "Url",
     * "Paid", "Library", "Quizlet", "FE") with SourceID (a file name in the local folder, a file
     * path, a cloud path, a deck code, a URL or an id) or Url; CloudDrive and SourceDoc for the
     * cloud; ExistingDeck to update (its cards are replaced unless Append is set) and
     * KeepExistingFiles to leave media files that are already there; FolderDeck for the new deck's
     * folder; DeckCode, DeckDescription, Notes (author) and VersionNumber for the deck; MediaOnly
     * to fetch only the existing deck's media; MultiDeck when the caller runs its own progress
     * dialog. A new deck is put back in p under "NewDeck".
     */
    public String importDeck(HashMap p) {
        String sourceType = (String) p.get("SourceType");
        String sourceId = (String) p.get("SourceID");
        CloudStore cloudDrive = (CloudStore) p.get("CloudDrive");
        Deck existingDeck = (Deck) p.get("ExistingDeck");
        multiDeck = flag(p, "MultiDeck");
        boolean keepExistingFiles = flag(p, "KeepExistingFiles");
        boolean append = flag(p, "Append");
        if (!multiDeck) {
            appUtils.getHandler().post(new Runnable() {
                public void run() {
                    appUtils.updateProgressDialog(appState.getActivity(), "Downloading Deck...", 0);
                }
            });
        }

        MediaSource media = new MediaSource();
        if (flag(p, "MediaOnly")) {
            // The deck's media folder on the drive is named as DeckExporter names it.
            media.cloudDrive = cloudDrive;
            media.cloudFolder = cloudDrive.getFileName(existingDeck, 1, null) + " Media/";
            ArrayList<String> names = new ArrayList<>();
            for (Card card : (ArrayList<Card>) existingDeck.getVisibleCards()) {
                for (int i = 0; i < 5; i++) {
                    if (card.getMediaFile(i) != null) names.add(card.getMediaFile(i));
                    if (card.getMediaName(i) != null) names.add(card.getMediaName(i));
                }
            }
            return downloadMedia(names, media, existingDeck, keepExistingFiles);
        }

        // The deck text, and a name for a new deck when the text has none.
        DocumentInfo source;
        String defaultName = null;
        String deckCode = (String) p.get("DeckCode");
        app.library.Deck libraryDeck = null;
        if (sourceType.equals("LocalStorage") || sourceType.equals("File")) {
            String path = sourceType.equals("File") ? sourceId : appState.getFileStore().getFolderPath() + sourceId;
            source = appState.getFileStore().readDeckFile(path);
            media.localFolder = baseName(path) + " Media/";
            defaultName = baseName(appUtils.lastPathSegment(path));
        } else if (sourceType.equals("Dropbox") || sourceType.equals("OneDrive") || sourceType.equals("Google")) {
            source = cloudDrive.readDeckFile(sourceId, (FileEntry) p.get("SourceDoc"));
            media.cloudDrive = cloudDrive;
            media.cloudFolder = baseName(sourceId) + " Media/";
            defaultName = baseName(appUtils.lastPathSegment(sourceId));
        } else if (sourceType.equals("AppServer")) {
            source = downloadFromAppServer(sourceId);
            media.serverCode = sourceId;
            defaultName = sourceId;
            if (deckCode == null) deckCode = sourceId;
        } else if (sourceType.equals("Url") || sourceType.equals("Paid")) {
            String url = sourceType.equals("Url") ? sourceId : (String) p.get("Url");
            source = downloadFromUrl(url);
            String fileName = appUtils.lastPathSegment(url.indexOf("?") == -1 ? url : url.substring(0, url.indexOf("?")));
            media.urlFolder = appUtils.parentUrlPath(url.indexOf("?") == -1 ? url : url.substring(0, url.indexOf("?"))) + baseName(fileName) + " Media/";
            defaultName = baseName(fileName);
            if (deckCode == null) deckCode = url;
        } else if (sourceType.equals("Library")) {
            LibraryManager.DeckLoadResult result = LibraryManager.getInstance().fetchDeck(appUtils.parseIntSafe(sourceId), false, existingDeck != null);
            source = new DocumentInfo();
            if (result.error != null) source.path = result.error;
            else {
                libraryDeck = result.deck;
                // The library keeps the "*" header lines (name, options, layout) apart from the cards.
                source.title = libraryDeck.headerText == null ? libraryDeck.text : libraryDeck.headerText + "\n" + libraryDeck.text;
                defaultName = libraryDeck.name;
            }
            deckCode = "L:" + sourceId;
        } else if (sourceType.equals("Quizlet")) {
            source = QuizletApi.fetchSet(sourceId);
            if (source.path == null) source.title = QuizletApi.buildExportText(source.attributes);
            deckCode = "Q:" + sourceId;
        } else if (sourceType.equals("FE")) {
            source = CramApi.fetchSet(sourceId);
            if (source.path == null) source.title = buildCramText(source.attributes);
            deckCode = "C:" + sourceId;
        } else {
            return "Unknown deck source: " + sourceType;
        }
        if (source.path != null) return source.path;

        HashMap header = new HashMap();
        ArrayList<SpellStore> rows = new ArrayList<>();
        String error = parseDeckText(source.title, rows, header);
        if (error != null) return error;
        boolean combo = "combo".equals(header.get("deck-type"));

        Deck deck = existingDeck;
        if (deck == null) {
            String name = (String) header.get("name");
            if (name == null || name.length() == 0) name = defaultName;
            if (name == null || name.length() == 0) name = appUtils.translate("New Deck");
            Deck parent = (Deck) p.get("FolderDeck");
            // "folder ~~ deck" names (encrypted and sync exports) go into that folder.
            if (parent == null && name.indexOf(" ~~ ") != -1) {
                String folderName = name.substring(0, name.indexOf(" ~~ "));
                name = name.substring(name.indexOf(" ~~ ") + 4);
                parent = Deck.findByName(appState.getItems(), folderName, false);
                if (parent == null || parent.getType() != 4) parent = appState.createCategory(folderName);
            }
            // A library deck goes into the folder picked for it (LibraryManager.chooseFolderForGroup).
            String libraryFolder = libraryDeck != null ? LibraryManager.getInstance().selectedFolder : null;
            if (parent == null && libraryFolder != null) {
                parent = Deck.findByName(appState.getItems(), libraryFolder, false);
                if (parent == null || parent.getType() != 4) parent = appState.createCategory(libraryFolder);
            }
            deck = combo ? appState.createDeck(name, false, parent) : appState.createDeck(name, parent);
            // The group's deck is remembered, so the next download from the group offers its folder.
            if (libraryDeck != null) LibraryManager.getInstance().saveDeckIdForGroup(LibraryManager.getInstance().currentGroup, deck.getDeckId());
        }
        // A combo deck holds no cards of its own.
        if (deck.getType() == 3) combo = true;

        applyDeckLines(deck, header);
        if (libraryDeck != null) {
            if (libraryDeck.description != null && header.get("description") == null) deck.setDeckDescription(libraryDeck.description);
            if (libraryDeck.author != null && header.get("author") == null) deck.setDescription(libraryDeck.author);
            deck.setVersion(libraryDeck.version);
            // The library id and, for a deck of a group, the group's id (getRank / getLimit2), which
            // updates and quiz results name.
            deck.setDeckIndex(libraryDeck.id);
            deck.setHighlight(libraryDeck.allowQuizUpload);
            if (existingDeck == null && LibraryManager.getInstance().currentGroup != null) deck.setLevel2(LibraryManager.getInstance().currentGroup.id);
            // "Send Feedback" on its cards goes to the address the author gave the library deck.
            if (libraryDeck.feedbackEmail != null && deck.getOptions() != null) deck.getOptions().setFeedbackEmail(libraryDeck.feedbackEmail);
        }
        if (p.get("DeckDescription") != null) deck.setDeckDescription((String) p.get("DeckDescription"));
        if (p.get("Notes") != null) deck.setDescription((String) p.get("Notes"));
        if (p.get("VersionNumber") != null) deck.setVersion(appUtils.parseIntSafe((String) p.get("VersionNumber")));
        if (deckCode != null) deck.setSubtitle(deckCode);

        ArrayList<String> mediaNames = new ArrayList<>();
        if (!combo) {
            addCategories(deck, header);
            appState.getDatabase().beginTransaction();
            try {
                if (existingDeck != null && !append) {
                    deck.resetState();
                    for (Card card : new ArrayList<Card>((ArrayList<Card>) deck.getVisibleCards())) deck.removeCard(card, true);
                }
                for (SpellStore row : rows) {
                    deck.addCard(buildCard(deck, row, !append), true);
                    for (int i = 0; i < 5; i++) {
                        if (row.getImageUrl(i) != null) mediaNames.add(row.getImageUrl(i));
                        if (row.getAudioUrl(i) != null) mediaNames.add(row.getAudioUrl(i));
                    }
                }
                appState.getDatabase().setTransactionSuccessful();
            } finally {
                appState.getDatabase().endTransaction();
            }
        }
        if (existingDeck == null) addSubLayouts(deck, header, combo);
        updateDeck(deck, true);
        deck.saveIfDirty(false);
        if (existingDeck == null) p.put("NewDeck", deck);
        DeckSyncController controller = appState.getRandom();
        controller.setPendingDeckCount(controller.getPendingDeckCount() + 1);
        controller.setPendingCardCount(controller.getPendingCardCount() + rows.size());

        return downloadMedia(mediaNames, media, deck, keepExistingFiles);
    }

    /**
     * After the cards of a deck changed in bulk (an import, or cards moved out of it): the counts
     * are refreshed and, with rebuildLists, the deck's study and browse lists are built again.
     */
    public static void updateDeck(Deck deck, boolean rebuildLists) {
        deck.refreshCounts(true, false);
        if (rebuildLists) deck.rebuildCardLists(false);
    }

    /**
     * "Enter Promo Code": the flashcards for a code come from the app server like a private deck.
     */
    public void requestFlashcards(String code) {
        appState.getRandom().downloadFromAppServer(code);
    }

    /**
     * Asks the licence server (the app server's HandleRequest.aspx, through the app's HTTP and so
     * through AppHelper.routeUrl) whether this install is licensed. Runs on its own thread and
     * ends by storing the result for the caller that waits in AppSettings (null when licensed,
     * otherwise the error or refusal). Only a reply "Licensed|<package>|<device id>" for this
     * install licenses the app, and it stays licensed (pref "ExportMsgShown", read at startup,
     * stops the check); a failed request or any other reply leaves it unlicensed, to be asked
     * again later.
     */
    public void checkLicense() {
        new Thread(new Runnable() {
            public void run() {
                String packageId = appUtils.getPackageId();
                String devId = appUtils.getOrCreateDeviceId();
                DocumentInfo docInfo = appUtils.postText(APP_SERVER_URL, String.format(Locale.US, "CheckLicense|%s|%s\r\n", packageId, devId));
                String result;
                if (docInfo.path != null) result = docInfo.path;
                else if (docInfo.title != null && docInfo.title.trim().equals(String.format(Locale.US, "Licensed|%s|%s", packageId, devId))) result = null;
                else result = docInfo.title == null || docInfo.title.length() == 0 ? "Not licensed." : docInfo.title;
                if (result == null) {
                    appState.exportMsgShown = true;
                    appUtils.putIntSave("ExportMsgShown", 1);
                }
                appState.setSearchText(result);
                appState.setTerminated();
            }
        }).start();
    }

    /**
     * A private deck by its code, from the app server that DeckExporter uploads to: the request
     * is "DownloadDeck|code|deviceId" and the reply "Ok" CRLF and the deck text; any other reply
     * is the error. title holds the text, or path the error.
     */
    private DocumentInfo downloadFromAppServer(String code) {
        String devId = appUtils.getOrCreateDeviceId();
        DocumentInfo docInfo = appUtils.postText(APP_SERVER_URL, String.format(Locale.US, "DownloadDeck|%s|%s\r\n", code, devId));
        DocumentInfo result = new DocumentInfo();
        if (docInfo.path != null) result.path = docInfo.path;
        else if (docInfo.title.equals("Ok")) result.title = "";
        else if (docInfo.title.startsWith("Ok\r\n")) result.title = docInfo.title.substring(4);
        else result.path = docInfo.title;
        return result;
    }

    /**
     * A deck file from a URL: saved in Temp/ and read like a local file (Dropbox share links are
     * asked for the file itself).
     */
    private DocumentInfo downloadFromUrl(String url) {
        if (url.startsWith("https://www.dropbox.com/") && url.indexOf("dl=0") != -1) url = url.replace("dl=0", "dl=1");
        DocumentInfo docInfo = appUtils.sendRequest(url, null, null, null, false, false);
        if (docInfo.path != null) return docInfo;
        String fileName = appUtils.lastPathSegment(url.indexOf("?") == -1 ? url : url.substring(0, url.indexOf("?")));
        String tempPath = appState.getBasePath() + "Temp/Download." + (fileName.toLowerCase(Locale.US).endsWith(".xlsx") ? "xlsx" : "txt");
        appUtils.makeDirectories(appState.getBasePath() + "Temp/");
        DocumentInfo result = new DocumentInfo();
        result.path = appUtils.saveBytesToFile(docInfo.data == null ? new byte[0] : docInfo.data, tempPath);
        if (result.path != null) return result;
        return appState.getFileStore().readDeckFile(tempPath);
    }

    // A Cram set (CramApi.fetchSet) in deck text form, as QuizletApi.buildExportText makes it for Quizlet.
    private String buildCramText(HashMap result) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.US, "*\tname\t%s", appUtils.nonNullString(appUtils.toStringValue(result.get("title")))));
        if (result.get("description") != null)
            lines.add(String.format(Locale.US, "*\tdescription\t%s", cellText(appUtils.toStringValue(result.get("description")))));
        if (result.get("created_by") != null)
            lines.add(String.format(Locale.US, "*\tauthor\t%s", cellText(appUtils.toStringValue(result.get("created_by")))));
        lines.add("Text 1\tText 2\tText 3\tPicture 1\tPicture 2\tPicture 3");
        ArrayList<HashMap> cards = (ArrayList<HashMap>) result.get("cards");
        if (cards != null) {
            for (HashMap card : cards) {
                lines.add(String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s", cellText(appUtils.toStringValue(card.get("front"))),
                        cellText(appUtils.toStringValue(card.get("back"))), cellText(appUtils.toStringValue(card.get("hint"))),
                        cellText(appUtils.toStringValue(card.get("front_image_url"))), cellText(appUtils.toStringValue(card.get("image_url"))),
                        cellText(appUtils.toStringValue(card.get("hint_image_url")))));
            }
        }
        return appUtils.joinList(lines, "\r\n");
    }

    private static String cellText(String s) {
        if (s == null) return "";
        return s.replace("\r", "").replace("\n", "|").replace("\t", " ");
    }

    /**
     * The deck lines DeckExporter writes, set on the deck. deck-id, media-dir, media-deck,
     * study-show-streak, study-show-percent and flip-fade are not set: the deck keeps its own id
     * and media folder, and the rest have no setter on Deck. Option lines go to the deck's
     * options; category lines, layout ("L1-") lines, tsv and deck-type are read elsewhere.
     */
    private void applyDeckLines(Deck deck, HashMap header) {
        for (Map.Entry entry : (java.util.Set<Map.Entry>) header.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key.equals("description")) deck.setDeckDescription(value.replace("|", "\n"));
            else if (key.equals("notes")) deck.setDeckNote(value.replace("|", "\n"));
            else if (key.equals("author")) deck.setDescription(value);
            else if (key.equals("subjects")) deck.setPath2(value);
            else if (key.equals("card-layout")) deck.setSubDeckIndex(appUtils.parseIntSafe(value));
            else if (key.equals("version")) deck.setVersion(appUtils.parseIntSafe(value));
            else if (key.equals("layout-string")) {
                deck.getRenderer().loadFrom(value);
                deck.getRenderer().setDirty(true);
            } else if (key.startsWith("deck-stats-")) {
                // One digit after the prefix, as DeckSyncController.importDeckText reads it.
                int index = appUtils.parseIntSafe(key.substring(key.length() - 1)) - 1;
                if (deck.getStats() != null && index >= 0 && index < 4) deck.getStats().setSlot(value, index);
            } else if (key.equals("name") || key.equals("deck-id") || key.equals("media-dir")
                    || key.equals("media-deck") || key.equals("study-show-streak") || key.equals("study-show-percent")
                    || key.equals("flip-fade") || key.equals("tsv") || key.equals("deck-type") || key.startsWith("category-")
                    || key.matches("L[0-9]+-.*")) {
                continue;
            } else if (deck.getOptions() != null) {
                deck.getOptions().setFromSettingLine(key, value);
            }
        }
    }

    /**
     * "category-N" lines name the categories of level N in their order; those the deck lacks are
     * added, so the cards' categories keep that order.
     */
    private void addCategories(Deck deck, HashMap header) {
        for (int level = 0; level < 4; level++) {
            String names = (String) header.get("category-" + (level + 1));
            if (names == null) continue;
            for (String name : names.split("\\|")) {
                name = name.trim();
                if (name.length() == 0 || deck.findCardByName(name, level) != null) continue;
                if (deck.getCardsOfLevel(level).size() >= 500) break;
                deck.addCategory(new Category(-1, deck, level + 1, name, deck.getCardsOfLevel(level).size(), 0), false);
            }
        }
    }

    /**
     * "L1-layout-name", "L1-active", "L1-layout-string", "L1-<option>" and
     * "L1-category-N-include" lines (L2-, ...) make the deck's sub-layouts. An include line lists
     * the 1-based positions of the level's categories the sub-layout leaves out; it holds the
     * others.
     */
    private void addSubLayouts(Deck deck, HashMap header, boolean combo) {
        for (int n = 1; header.containsKey("L" + n + "-layout-name"); n++) {
            String prefix = "L" + n + "-";
            Deck child = deck.createSubDeck((String) header.get(prefix + "layout-name"), "1".equals(header.get(prefix + "active")),
                    (String) header.get(prefix + "layout-string"), null, 0);
            for (Map.Entry entry : (java.util.Set<Map.Entry>) header.entrySet()) {
                String key = (String) entry.getKey();
                if (!key.startsWith(prefix)) continue;
                String rest = key.substring(prefix.length());
                if (rest.equals("layout-name") || rest.equals("active") || rest.equals("layout-string") || rest.equals("study-show-streak")
                        || rest.startsWith("category-")) continue;
                child.getOptions().setFromSettingLine(rest, (String) entry.getValue());
            }
            if (combo) continue;
            for (int level = 0; level < 4; level++) {
                String positions = (String) header.get(prefix + "category-" + (level + 1) + "-include");
                if (positions == null) continue;
                ArrayList<String> excluded = new ArrayList<>();
                for (String s : positions.split(",")) excluded.add(s.trim());
                ArrayList<Category> categories = deck.getCardsOfLevel(level);
                for (int k = 0; k < categories.size(); k++) {
                    if (!excluded.contains("" + (k + 1))) child.addToCategory(categories.get(k));
                }
            }
        }
    }

    /**
     * A card from a parsed row, through the constructor CardListActivity copies cards with. The
     * row's ID is kept unless the cards are appended to a deck that already has its own.
     */
    private Card buildCard(Deck deck, SpellStore s, boolean keepId) {
        return new Card(deck, s.getText(0), s.getText(1), s.getText(2), s.getText(3), s.getText(4), s.getText(5), s.getText(6),
                s.getText(7), s.getText(8),
                s.getImageUrl(0), s.getImageUrl(1), s.getImageUrl(2), s.getImageUrl(3), s.getImageUrl(4),
                s.getAudioUrl(0), s.getAudioUrl(1), s.getAudioUrl(2), s.getAudioUrl(3), s.getAudioUrl(4),
                s.getName(), s.getNotes(), s.getDescription(),
                s.getCaption(0), s.getCaption(1), s.getCaption(2), s.getCaption(3),
                s.getLabel(0), s.getLabel(1), s.getLabel(2), s.getLabel(3),
                stageOf(s, 0), s.isVisible(0), 0, s.getIndex(0), s.getOrder(0), s.getLevel(0), s.getPosition(0), s.getDuration(0), s.getDelay(0), s.getStart(0),
                stageOf(s, 1), 0, s.getIndex(1), s.getOrder(1), s.getLevel(1), s.getPosition(1), s.getDuration(1), s.getDelay(1), s.getStart(1),
                stageOf(s, 2), 0, s.getIndex(2), s.getOrder(2), s.getLevel(2), s.getPosition(2), s.getDuration(2), s.getDelay(2), s.getStart(2),
                stageOf(s, 3), 0, s.getIndex(3), s.getOrder(3), s.getLevel(3), s.getPosition(3), s.getDuration(3), s.getDelay(3), s.getStart(3),
                keepId ? s.getVersion() : 0);
    }

    // The stage in the constructor's encoding: the rank, plus 3 when flagged.
    private int stageOf(SpellStore s, int side) {
        return s.getType(side) + (s.isFlipped(side) ? 3 : 0);
    }

    /**
     * Brings the media the cards name into the deck's media folder. A local name is the last path
     * segment, or for a "|" + 26 characters + "|name" value those 26 characters (the shape
     * DeckExporter cuts); http(s) values are fetched from their URL and "|" values from the media
     * store, the rest from the source's media folder. With keepExisting, files already there are
     * left as they are; names the source lacks are skipped. Returns null, or the first error.
     */
    private String downloadMedia(ArrayList<String> names, MediaSource media, Deck deck, boolean keepExisting) {
        String prefix = deck.getDeckPrefix(false);
        ArrayList<String> fileNames = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (String name : names) {
            String fileName;
            String url = null;
            if (name.startsWith("http:") || name.startsWith("https:")) {
                fileName = appUtils.lastPathSegment(name);
                url = name;
            } else if (name.startsWith("|") && name.length() > 30) {
                fileName = name.substring(1, 27);
                url = MEDIA_STORE_URL + fileName;
            } else {
                fileName = appUtils.lastPathSegment(name);
            }
            if (fileName == null || fileName.length() == 0 || fileNames.contains(fileName)) continue;
            if (keepExisting && appUtils.fileExists(prefix + fileName)) continue;
            fileNames.add(fileName);
            urls.add(url);
        }
        if (fileNames.size() == 0) return null;
        if (!appUtils.fileExists(prefix)) appUtils.makeDirectories(prefix);
        if (!multiDeck) {
            appUtils.getHandler().post(new Runnable() {
                public void run() {
                    appUtils.updateProgressDialog(appState.getActivity(), "Downloading Media...", 0);
                }
            });
        }

        // Names for the cloud drive go in one batch, which skips files already there at the same size.
        ArrayList<String> cloudNames = new ArrayList<>();
        for (int i = 0; i < fileNames.size(); i++) {
            final int done = i;
            final int total = fileNames.size();
            if (!multiDeck && i % 2 == 0) {
                appUtils.getHandler().post(new Runnable() {
                    public void run() {
                        appUtils.setProgressValue(done * 100 / total);
                    }
                });
            }
            String fileName = fileNames.get(i);
            String target = prefix + fileName;
            String error = null;
            if (urls.get(i) != null) {
                error = fetchUrl(urls.get(i), target);
            } else if (media.localFolder != null) {
                if (appUtils.fileExists(media.localFolder + fileName)) error = appUtils.copyFile(media.localFolder + fileName, target);
            } else if (media.cloudDrive != null) {
                cloudNames.add(fileName);
            } else if (media.serverCode != null) {
                DocumentInfo info = appUtils.sendRequest(APP_SERVER_URL, String.format(Locale.US, "DownloadPrivateMediaFile|%s|%s\r\n",
                        media.serverCode, fileName), null, null, false, false);
                error = saveDownload(info, target);
            } else if (media.urlFolder != null) {
                error = fetchUrl(media.urlFolder + appUtils.urlEncodeUtf8(fileName).replace("+", "%20"), target);
            }
            if (error != null) return error;
        }
        if (cloudNames.size() != 0) {
            CloudStore.ListResult result = media.cloudDrive.loadMediaFolder(cloudNames, media.cloudFolder, prefix, false);
            if (result.errorMessage != null) return result.errorMessage;
        }
        return null;
    }

    private String fetchUrl(String url, String target) {
        return saveDownload(appUtils.sendRequest(url, null, null, null, false, false), target);
    }

    // A file the source does not have (404) is skipped; other failures are returned.
    private String saveDownload(DocumentInfo info, String target) {
        if (info.path != null) return info.count == 404 ? null : info.path;
        if (info.data == null || info.data.length == 0) return null;
        return appUtils.saveBytesToFile(info.data, target);
    }

    // The path without a ".txt" or ".xlsx" ending.
    private static String baseName(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".txt")) return path.substring(0, path.length() - 4);
        if (lower.endsWith(".xlsx")) return path.substring(0, path.length() - 5);
        return path;
    }

    private static boolean flag(HashMap p, String key) {
        return p.get(key) != null && (Boolean) p.get(key);
    }
}
