/*
 * Wraps one cloud backend, chosen by a numeric type, and turns deck and media requests into
 * backend calls on paths prefixed with a per-type root folder. loadFolder lists a folder on a
 * background thread into pendingLists, and getFiles, getFolderNames and findDeckFile read those
 * cached lists afterwards, so they see nothing until a load has filled them. Media transfers post
 * a list to BatchLoader on the handler thread and poll until it finishes, with processFile doing
 * each file's read or write. Errors travel as strings, and null means success.
 */
package app.deck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.util.App;
import callbacks.Callback;
import callbacks.ImageLoader;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.model.AesCipher;
import app.model.BatchLoader;
import app.model.DocumentInfo;
import app.model.FileEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CloudStore {
    private static final AppHelper utils = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();
    /**
     * Deck database options. They choose the type 2 listing sort and feed the audio mode check in
     * readDeckFile.
     */
    private static final GlobalOptions prefsLocal = AppSettings.getInstance().getDeckDatabase();
    private CloudBackend backend;
    /**
     * Maps a root-relative folder name to a two-item list: item 0 holds deck FileEntry objects and
     * item 1 holds subfolder name strings.
     */
    private HashMap pendingLists;
    /**
     * Must be 1, 2 or 3. Any other value leaves backend and typeCode null, and every later backend
     * call then throws a NullPointerException.
     */
    private int type;
    /**
     * Set to true when login begins; nothing in this class resets it.
     */
    public boolean loginStarted;
    /**
     * One-letter code (D, G or O) that getFileName looks for as a prefix on deck labels.
     */
    private String typeCode;
    /**
     * The meaning of the lists depends on the caller. loadMediaFolder puts unmatched names in
     * files and failed names in folders. exportMedia leaves files null and puts failed names in
     * folders.
     */
    public class ListResult
    {
        public ArrayList files;
        public ArrayList folders;
        public String errorMessage;
        public int transferredCount;
        public ListResult(String errorMessage, int transferred, ArrayList files, ArrayList folders)
        {
            this.errorMessage = errorMessage;
            this.transferredCount = transferred;
            this.files = files;
            this.folders = folders;
        }
    }

    public CloudStore(int type, Context activity)
    {
        this.type = type;
        if (type == 1) {
            backend = new DropboxStorage(settings.customLite, activity);
            typeCode = "D";
        }
        else if (type == 2) {
            backend = new GoogleDriveStorage(settings.customLite, activity);
            typeCode = "G";
        }
        else if (type == 3) {
            backend = new OneDriveProvider(settings.customLite, activity);
            typeCode = "O";
        }
        pendingLists = new HashMap();
    }

    /**
     * Quotes one field for CSV. A field is wrapped in double quotes only when it contains a comma,
     * a quote, or a pipe (pipes count only when allowDelimiter is false). Inner quotes are
     * doubled, and pipes become CRLF breaks inside the quotes. Example: a"b becomes "a""b", and
     * x|y with allowDelimiter false becomes x and y on two lines inside quotes. Null returns null.
     */
    private String quoteField(String s, boolean allowDelimiter)
    {
        if (s == null) return null;

        // Values shaped like "|...(pos 23 '.')...(pos 27 '|')" are left untouched
        if (s.startsWith("|") && s.length() > 30 && App.getInstance().text.substringLength(s, 23, 1).equals(".") && App.getInstance().text.substringLength(s, 27, 1).equals("|"))
        {
            return s;
        }

        boolean isQuote = false;
        boolean isDelimiter = false;
        boolean isComma = s.indexOf(",") != -1;
        isQuote = s.indexOf("\"") != -1;
        if (!allowDelimiter && s.indexOf("|") != -1) isDelimiter = true;
        if (!isComma && !isQuote && !isDelimiter) return s;

        if (isQuote) s = s.replace("\"", "\"\"");
        if (isDelimiter) s = s.replace("|", "\r\n");
        return String.format(Locale.US, "\"%s\"", s);
    }

    /**
     * Handles one BatchLoader item. Task 1 downloads cloudFolder + name to localFolder +
     * matchedName. Tasks 2 and 3 upload localFolder + matchedName to cloudFolder + name, and task
     * 3 encrypts first. The folders are joined to the names directly. Any other task id does
     * nothing and returns null.
     */
    private String processFile(int taskId, Object item, String localFolder, String cloudFolder)
    {
        String errorMessage = null;

        if (taskId == 1) {
            FileEntry src = (FileEntry)item;
            String cloudPath = cloudFolder + src.name;
            String localPath = localFolder + src.matchedName;
            CloudBackend.FileResult resp = backend.readFile(cloudPath, src, 4);
            if (resp.error != null) { errorMessage = resp.error; }
            else { errorMessage = utils.saveBytesToFile(resp.content, localPath); }
        }
        else if (taskId == 2 || taskId == 3)
        {
            FileEntry dst = (FileEntry)item;
            String localPath = localFolder + dst.matchedName;
            String cloudPath = cloudFolder + dst.name;
            byte[] data = utils.readFileBytes(localPath);
            if (taskId == 3 ) {
                data = AesCipher.encrypt(data, settings.getCipherKey());
            }
            if (data == null) errorMessage = "Read from file failed.";
            else errorMessage = backend.writeFile(data, cloudPath, (dst.payload != null) ? dst : null, 4);
        }

        return errorMessage;
    }

    /**
     * Every public path method prefixes this value. Type 3 has an empty root, so its paths are
     * used exactly as given.
     */
    private String getRootFolder()
    {
        if (type == 1) {
            return settings.getFolderPath();
        }
        if (type == 2) {
            return settings.getFolderName();
        }
        return "";
    }

    /**
     * Converts tab-separated text to CSV. CRLF is first folded to LF, each line is split on tabs,
     * every cell goes through quoteField, and cells are joined with commas and rows with CRLF. The
     * -1 split limits keep trailing empty cells and rows. Example: a, tab, b,c becomes a,"b,c".
     */
    private String convertTsvToCsv(String value) {
        value = value.replace("\r\n", "\n");

        ArrayList listCsv = new ArrayList();
        ArrayList list = new ArrayList();

        boolean isPipe = false;
        String[] rows = value.split("\n", -1);
        for (String row: rows) {
            String[] cols = row.split("\t", -1);
            list.clear();
            // Rows starting with "*" keep '|' as is
            isPipe = cols[0].equals("*");
            for (String s: cols) {
                list.add(quoteField(s, isPipe));
            }
            listCsv.add(utils.joinList(list, ","));
        }
        return utils.joinList(listCsv, "\r\n");
    }

    /**
     * Only lists root + cloudPath; no file content is read. Raw entries go in links, or the error
     * goes in path with links null.
     */
    public DocumentInfo readText(String cloudPath) {
        String cloudFolder = getRootFolder();
        String fullPath = cloudFolder + cloudPath;
        CloudBackend.ListingResult resp = backend.listFolder(fullPath);

        DocumentInfo returnValue = new DocumentInfo();
        returnValue.links = (resp.error == null) ? resp.entries : null;
        returnValue.path = resp.error;
        return returnValue;
    }

    /**
     * Keeps only entries that are not hidden and end in .txt, plus .sql when excel is set. On
     * error, links is null and path holds the message.
     */
    public DocumentInfo listFiles(String cloudPath, boolean excel) {
        String cloudFolder = getRootFolder();
        String fullPath = cloudFolder + cloudPath;
        CloudBackend.ListingResult resp = backend.listFolder(fullPath);

        ArrayList groupedList = new ArrayList();

        if (resp.error == null) {
            for (FileEntry entry : (ArrayList<FileEntry>) resp.entries) {
                if (!entry.hidden && (entry.name.endsWith(".txt") || (excel && entry.name.endsWith(".sql")))) {
                    groupedList.add(entry);
                }
            }
        }

        DocumentInfo returnValue = new DocumentInfo();
        returnValue.links = (resp.error != null) ? null : groupedList;
        returnValue.path = resp.error;
        return returnValue;
    }

    public boolean isLoggedIn()
    {
        return backend.isLoggedIn();
    }

    /**
     * Returns item 1 (subfolder names) of the cached listing, or a new empty list when loadFolder
     * has never run for this name. The list returned is the same one the load task appends to.
     */
    public ArrayList getFolderNames(String folderName) {
        Object id = pendingLists.get(folderName);
        if (id == null) return new ArrayList();
        return (ArrayList) ((ArrayList)id).get(1);
    }
    /**
     * Returns item 0 (deck files) of the cached listing, or a new empty list when nothing is
     * cached for this name.
     */
    public ArrayList getFiles(String folderName) {
        Object id = pendingLists.get(folderName);
        if (id == null) return new ArrayList();
        return (ArrayList) ((ArrayList)id).get(0);
    }


    public void login(Activity activity, boolean enableSupportLogin, final Callback callback)
    {
        loginStarted = true;
        // Backend messages reach the caller's callback as its first argument, with null as the
        // second.
        backend.login(activity, enableSupportLogin, new CloudBackend.MessageCallback() {
            public void onMessage(String message) {
                callback.onResult(message, null);
            }
        });
    }

    public void disconnect()
    {
        backend.logout();
    }

    /**
     * Looks up a deck's mode-2 file name in the cached listing. A name is split at its first
     * slash, and the folder part keeps the slash: Spanish/verbs.txt searches folder "Spanish/" for
     * verbs.txt. The entry is returned only when exactly one cached file matches both name and
     * folder. No match, several matches or a folder that was never loaded all give null.
     */
    public FileEntry findDeckFile(Deck deck, String relPath) {
        String targetName = getFileName(deck, 2, relPath);
        String currentFolder = "";
        if (targetName.contains("/")) {
            int idx = targetName.indexOf("/") + 1;
            currentFolder = targetName.substring(0, idx);
            targetName = targetName.substring(idx);
        }

        Object id = pendingLists.get(currentFolder);
        if (id == null) { return null; }

        ArrayList list1 = (ArrayList)((ArrayList)id).get(0);

        int matchCount = 0;
        FileEntry lastMatch = null;
        for (FileEntry fe : (ArrayList<FileEntry>)list1) {
            if (fe.name.equals(targetName) && fe.extra.equals(currentFolder)) {
                matchCount++;
                lastMatch = fe;
            }
        }
        return (matchCount == 1) ? lastMatch : null;
    }

    public String getTypeCode()
    {
        return typeCode;
    }

    /**
     * Builds a deck's cloud file name. Mode 1 is the bare name, mode 2 adds .txt or .xlsx
     * according to relPath, and mode 3 is the backup form; any other mode gives null. The base is
     * label2 minus its two-character prefix when label2 starts with this store's code and a colon;
     * otherwise it is the display name.
     */
    public String getFileName(Deck record, int mode, String relPath) {
        String fileName = null;
        if (type == 1 || type == 3) {
            String checkPrefix = typeCode + ":";
            // With no relPath the extension comes from label2: xlsx when label2 ends in .xlsx,
            // otherwise txt.
            if (relPath == null ) {
                if (record.getLabel2() != null && record.getLabel2().endsWith(".xlsx")) {
                    relPath = "xlsx";
                }
                else {
                    relPath = "txt";
                }
            }
            fileName = (record.getLabel2() != null && record.getLabel2().length() >= 3 && record.getLabel2().startsWith(checkPrefix)) ?
                    record.getLabel2().substring(2) : record.getDisplayName();
            // Sanitizing is skipped for .xlsx names and for a prefixed label2 that contains a
            // slash, so a folder path stored in the label survives.
            if ((record.getLabel2() == null || !record.getLabel2().startsWith(checkPrefix) || record.getLabel2().indexOf("/") == -1) &&
                    !(fileName.endsWith(".xlsx"))) {
                fileName = utils.sanitizeFileName(fileName);
            }

            // For .xlsx names the extension is stripped first. Example: label2 D:Words.xlsx with
            // relPath null gives Words in mode 1, Words.xlsx in mode 2 and Words.xlsx.txt in mode
            // 3.
            if (fileName.endsWith(".xlsx")) {
                String baseName = fileName.substring(0, fileName.length() - 5);
                if (mode== 1) {
                    fileName = baseName;
                }
                else if (mode == 2) {
                    fileName = relPath.equals("xlsx") ? baseName + ".xlsx" : baseName + ".txt";
                }
                else if (mode == 3) {
                    fileName = baseName + ".xlsx.txt";
                }
                else {
                    fileName = null;
                }
                return fileName;
            }
        }
        else if (type == 2) {
            // Type 2 never sanitizes or adds an extension, and it ignores relPath. Mode 3 only
            // turns each slash into " ~~ ", so Lang/Verbs becomes "Lang ~~ Verbs"; every other
            // mode returns the name unchanged.
            fileName = (record.getLabel2() != null && record.getLabel2().length() >= 3 && record.getLabel2().startsWith("G:")) ?
                    record.getLabel2().substring(2) : record.getDisplayName();
            fileName = (mode == 3) ? fileName.replace("/", " ~~ ") : fileName;
            return fileName;
        }
        else {
            return null;
        }

        // Only type 1 and 3 names without .xlsx reach this point. Example: display name Verbs with
        // relPath txt gives Verbs.txt in both mode 2 and mode 3.
        if (mode == 1) {
            return fileName;
        }
        if (mode == 2) {
            return relPath.equals("xlsx") ? fileName + ".xlsx" : fileName + ".txt";
        }
        if (mode == 3) {
            return fileName + ".txt";
        }
        return null;
    }

    /**
     * Lists one folder off the UI thread and fills the two lists that loadFolder put in
     * pendingLists. The constructor reads that entry, so it must be stored before the task is
     * created; otherwise lists is null.
     */
    private class FolderLoadTask implements Runnable {
        Callback callback;
        String folderName;
        ArrayList lists;
        public FolderLoadTask(String folderName, Callback callbackProgress) {
            callback = callbackProgress;
            this.folderName = folderName;
            lists = (ArrayList)pendingLists.get(folderName);
        }

        public void run() {
            String cloudFolder = getRootFolder();
            String relPath = cloudFolder + folderName;
            CloudBackend.ListingResult resp = backend.listFolder(relPath);
            String errorMessage = resp.error;

            // Only when the root itself is missing: the error mentions 404 or not found,
            // folderName is empty, the root is longer than one character, and the type is not 3.
            // The root is then created and the listing is not repeated.
            if (type != 3 && errorMessage != null && (errorMessage.contains("404") || errorMessage.contains("not found")) && getRootFolder().length() > 1 && folderName.length() == 0) {
                errorMessage = backend.createFolder(getRootFolder());
                if (errorMessage != null) {
                    errorMessage = String.format("Unable to create the %s subfolder.\n\n%s", getRootFolder(), errorMessage);
                }
            }

            if (errorMessage == null && resp.entries != null) {
                // The map entry was looked up when the task was created, not when the listing
                // returns.
                ArrayList list1 = (ArrayList)lists.get(0);
                ArrayList list2 = (ArrayList)lists.get(1);

                for (FileEntry fe: (ArrayList<FileEntry>)resp.entries) {
                    // Non-hidden entries that fail the file test are dropped. Only hidden entries
                    // can become subfolder names.
                    if (fe.hidden || (!fe.name.endsWith(".txt") && !fe.name.endsWith(".xlsx") && !fe.selected))
                    {
                        // Subfolders, except media and reserved folders
                        if (fe.hidden && !fe.name.toLowerCase().endsWith(" media") && !fe.name.equals("Backups") && !fe.name.equals("_Sync") && !fe.name.equals("_Themes")) {
                            list2.add(fe.name);
                        }
                    }
                    else {
                        // findDeckFile matches on this folder tag as well as on the name.
                        fe.extra = folderName;
                        list1.add(fe);
                    }
                }

                // Type 2 deck files are sorted by last access only when this option is set;
                // otherwise they keep the backend's order.
                if (type == 2 && prefsLocal.getUseDarkTheme()) {
                    FileEntry.sortByLastAccessed(list1);
                }
            }

            final String result = errorMessage;
            // The callback runs on the handler's thread after the lists are filled, and receives
            // null on success or the error text.
            utils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
        }
    }

    /**
     * Stores two fresh empty lists before anything else, so lookups never see the previous result.
     * A task still running for the same folder keeps appending to the replaced lists, which the
     * map no longer reaches. When not logged in, the callback fires at once on the calling thread.
     */
    public void loadFolder(final String folderName, final Callback callback) {
        pendingLists.remove(folderName);

        ArrayList groupedList = new ArrayList();
        groupedList.add(new ArrayList());
        groupedList.add(new ArrayList());
        pendingLists.put(folderName, groupedList);

        if (!backend.isLoggedIn()) {
            callback.onResult("User is not logged in.", null);
            return;
        }
        (new Thread(new FolderLoadTask(folderName, callback))).start();
    }

    public boolean usesAppFolder() {
        return backend.usesAppFolder();
    }

    /**
     * Exports every deck in turn into a Before Update backup folder, under Backups or _Sync
     * depending on excel. It stops at the first failure and returns that message with a prefix. It
     * returns null when all decks succeed or records is empty.
     */
    public String backupText(final ArrayList records, final boolean excel)
    {
        String msg = null;
        // Only type 2 lists its existing backups, and only once, so each deck can be matched
        // against an earlier backup entry.
        final ArrayList folderGrouped = (type != 2) ? null : backend.listFolder(getRootFolder() + "Backups/Deck Before Update/").entries;

        int counter = 0;
        for (Deck deck : (ArrayList<Deck>) records) {
            final int counterFinal = counter;
            utils.getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Posted before each deck is exported, so 4 decks show 0, 25, 50 and
                            // 75 percent.
                            utils.updateProgressDialog(settings.getActivity(), "Backing up text...", counterFinal * 100 / records.size());
                        }
                    }
            );

            FileEntry luckyMatch = null;
            if (type == 2 && folderGrouped != null) {
                // A match needs the mode-3 name plus " (pre-update)" and the selected flag; it is
                // then passed to exportCloudDeck.
                String devName = getFileName(deck, 3, null) + " (pre-update)";
                for (FileEntry fe : (ArrayList<FileEntry>) folderGrouped) {
                    if (fe.selected && fe.name.equals(devName)) {
                        luckyMatch = fe;
                        break;
                    }
                }
            }

            msg = settings.getRandom().exportCloudDeck(this, deck, !excel ? "Backups/Deck Before Update/" : "_Sync/Deck Before Update/", true, false, excel, true, luckyMatch);
            if (msg != null) {
                msg = "Error backing up text:\n" + msg;
                break;
            }
            counter++;
        }
        return msg;
    }

    public void close()
    {
        backend.close();
    }

    public int getType()
    {
        return type;
    }

    /**
     * Forwards to the backend, whose default hook ignores it.
     */
    public void handleResult(Object resp)
    {
        backend.onResult(resp);
    }

    public void handleIntent(Intent resp)
    {
        backend.onIntent(resp);
    }

    public String createFolder(String cloudPath) {
        cloudPath = getRootFolder() + cloudPath;
        String error = backend.createFolder(cloudPath);
        return error;
    }

    public String deleteFile(String cloudPath, FileEntry existingFile)
    {
        cloudPath = getRootFolder() + cloudPath;
        String returnValue = backend.deleteFile(cloudPath, existingFile);
        return returnValue;
    }

    /**
     * A status error is not reported; the method returns exists exactly as the backend set it.
     */
    public boolean folderExists(String cloudPath)
    {
        cloudPath = getRootFolder() + cloudPath;
        CloudBackend.StatusResult response = backend.checkFolder(cloudPath);
        return response.exists;
    }

    /**
     * Downloads the changed entries (task 1) through BatchLoader, then adds failed entries' names
     * to failed. processFile reads the loader's title and subtitle as the local and cloud folders.
     * The caller must not be on the handler's thread: start2 is posted there, and this method
     * blocks until the loader finishes.
     */
    public void syncMediaFiles(final ArrayList changed, final String cloudPath, final String prefix, final boolean upload, final ArrayList failed) {
        final String fullPath = getRootFolder() + cloudPath;
        final BatchLoader loader = new BatchLoader();

        final ImageLoader translate = new ImageLoader() {
            @Override
            public String load(BatchLoader source, Object item) {
                return processFile(source.getTaskId(), item, source.getTitle(), source.getSubtitle());
            }
        };

        // Cleared before posting so the wait loop cannot exit before start2 has run.
        loader.setFinished(false);
        utils.getHandler().post( new Runnable() { public void run() {
            loader.start2(1, changed, prefix, fullPath, 5, upload, translate, null);
        }
        });

        while (!loader.isFinished()) { utils.sleepQuietly(200); }
        ArrayList failedItems = loader.getFailedItems();
        for (FileEntry item : (ArrayList<FileEntry>)failedItems) {
            failed.add(item.name);
        }
    }

    /**
     * Returns the read error if there is one; otherwise the save result, so null means the bytes
     * reached localPath.
     */
    public String downloadFile(String cloudPath, FileEntry srcFile, String localPath) {
        cloudPath = getRootFolder() + cloudPath;
        String errorMessage;
        CloudBackend.FileResult resp = backend.readFile(cloudPath, srcFile, 4);
        errorMessage = resp.error;
        if (errorMessage != null) {
            return errorMessage;
        }

        return utils.saveBytesToFile(resp.content, localPath);
    }

    /**
     * Compares changed with the cloud media folder using classifyFiles. Unmatched names are
     * returned in files, changed entries are downloaded, and successful transfers are counted. A
     * 406 error is rewritten as a limit message. Any other listing error is cleared when every
     * requested name starts with tts_, or when changed is empty; otherwise it reports a missing
     * folder.
     */
    public ListResult loadMediaFolder(ArrayList changed, String cloudPath, String prefix, boolean upload) {
        String fullPath = getRootFolder() + cloudPath;

        int count = 0;
        CloudBackend.ListingResult resp = backend.listFolder(fullPath);
        String errorMessage = resp.error;

        ArrayList filteredList = new ArrayList();
        ArrayList failed = new ArrayList();

        if (errorMessage == null) {
            FileEntry.FileMatchResult result = FileEntry.classifyFiles(changed, resp.entries, prefix);
            filteredList.addAll(result.unmatched);
            // If any tts_ name is present, drop all tts_ names
            for (String f2: (ArrayList<String>)filteredList) {
                if (f2.startsWith("tts_")) {
                    ArrayList works = new ArrayList();
                    for (String f3 : (ArrayList<String>) filteredList) {
                        if (!f3.startsWith("tts_")) {
                            works.add(f3);
                        }
                    }
                    filteredList.clear();
                    filteredList.addAll(works);
                    break;
                }
            }
            if (result.changed.size() != 0) {
                syncMediaFiles(result.changed, cloudPath, prefix, upload, failed);

                // The number of changed items transferred. For example, 10 changed and 3 failed
                // gives 7.
                count = result.changed.size() - failed.size();
            }
        }
        else if (errorMessage.contains("error 406_"))
        {
            errorMessage = utils.translate("Media subfolder contains too many files.\n(Dropbox has limit of 10,000.)");
        }
        else
        {
            // A missing folder is not an error when only tts_ files are wanted
            boolean isTts = true;
            for (String f2: (ArrayList<String>)changed) {
                if (!f2.startsWith("tts_")) {
                    isTts = false;
                    break;
                }
            }
            if (isTts) {
                errorMessage = null;
            }
            else {
                errorMessage = String.format(Locale.US, "%s\n%s", utils.translate("Media subfolder not found:"), cloudPath);
            }
        }

        return new ListResult(errorMessage, count, filteredList, failed);
    }

    /**
     * Downloads a deck file. Text goes in title, or the error goes in path. A .txt ending in
     * __e.txt is decrypted before decoding. An .xlsx file, or a selected entry, is parsed as a
     * workbook. Any other file returns an empty DocumentInfo.
     */
    public DocumentInfo readDeckFile(String cloudPath, FileEntry srcFile) {
        cloudPath = getRootFolder() + cloudPath;

        String text = null;
        CloudBackend.FileResult resp = null;

        DocumentInfo returnValue = new DocumentInfo();

        resp = backend.readFile(cloudPath, srcFile, 4);
        if (resp.error != null) {
            returnValue.path = resp.error;
            return returnValue;
        }

        if (cloudPath.endsWith(".txt")) {
            boolean encrypt = cloudPath.endsWith("__e.txt");
            if (encrypt) {
                byte[] temp = AesCipher.decrypt(resp.content, settings.getCipherKey());
                text = utils.decodeTextBytes(temp);
            }
            else {
                text = utils.decodeTextBytes(resp.content);
            }
            if (text == null) {
                returnValue.path = "Text file could not be read.\n\nDid you save as UTF-8 or Unicode format?";
                return returnValue;
            }

            boolean isTabular = false;
            boolean ankiBasic;

            // The text is converted from CSV to tabs when it has the tsv true marker, or when it
            // has neither the basic nor the anki marker and the audio mode is not 1. Otherwise it
            // is kept as read.
            isTabular = text.indexOf("*\ttsv\ttrue") != -1 || text.indexOf("*\ttsv\tTRUE") != -1;
            ankiBasic = text.indexOf("*\ttsv\tbasic") != -1 || text.indexOf("*\tanki") != -1 || prefsLocal.getAudioMode() == 1;
            if (isTabular || !ankiBasic) {
                text = utils.csvToTabText(text, true);
            }

            returnValue.title = text;
            return returnValue;
        }

        if (cloudPath.endsWith(".xlsx") || srcFile.selected) {
            // readWorkbook takes a path, so the bytes are first saved to a fixed temp file under
            // the base path.
            String tempName = settings.getBasePath() + "Temp/Excel.xlsx";
            String saveError = utils.saveBytesToFile(resp.content, tempName);
            if (saveError != null) { returnValue.path = saveError; return returnValue; }

            returnValue = new XlsxWriter().readWorkbook(tempName);
        }

        return returnValue;
    }


    /**
     * For type 2 the destination folder is checked and created first. A check or create error is
     * returned at once, and nothing is uploaded.
     */
    public String uploadMediaFiles(ArrayList files, String cloudPath, String prefix, boolean upload, boolean encrypt, ArrayList failedNames) {
        final String fullPath = getRootFolder() + cloudPath;
        String errorMessage = null;

        if (type == 2) {
            CloudBackend.StatusResult create = backend.checkFolder(fullPath);
            errorMessage = create.error;
            if (errorMessage == null) {
                if (!create.exists) {
                    errorMessage = backend.createFolder(fullPath);
                }
            }
        }

        if (errorMessage == null) {
            final BatchLoader loader = new BatchLoader();
            final ImageLoader translate = new ImageLoader() {
                @Override
                public String load(BatchLoader source, Object item) {
                    return processFile(source.getTaskId(), item, source.getTitle(), source.getSubtitle());
                }
            };

            loader.setFinished(false);
            utils.getHandler().post( new Runnable() { public void run() {
                // Task 2 writes plain bytes and task 3 encrypts them. Only a folder error is
                // returned, so per-file failures show only as names in failedNames.
                loader.start2(encrypt == false ? 2 : 3, files, prefix, fullPath, 5, upload, translate, null);
            }
            });
            while (!loader.isFinished()) { utils.sleepQuietly(200); }

            ArrayList failedItems = loader.getFailedItems();
            for (FileEntry old: (ArrayList<FileEntry>)failedItems) {
                failedNames.add(old.name);
            }
        }

        return errorMessage;
    }

    /**
     * Uploads a local file unchanged to root + cloudPath with exportFile as metadata; null means
     * success.
     */
    public String writeFile(String localPath, String cloudPath, FileEntry exportFile) {
        cloudPath = getRootFolder() + cloudPath;
        byte[] content = utils.readFileBytesFast(localPath);
        if (content == null) {
            return "Read from file failed.";
        }
        return backend.writeFile(content, cloudPath, exportFile, 4);
    }

    /**
     * Uploads local media that is new or changed. A missing folder (404 or not found) counts as
     * empty rather than as an error. Changed entries are sent as they are. Each unmatched name
     * becomes a new entry whose cloud and local names are the same. Partial failures still return
     * a count alongside the message.
     */
    public ListResult exportMedia(ArrayList localMedia, String cloudPath, String prefix, boolean upload, boolean encrypt) {
        String fullPath = getRootFolder() + cloudPath;
        int count = 0;
        ArrayList failed = new ArrayList();

        CloudBackend.ListingResult resp = backend.listFolder(fullPath);
        String errorMessage = resp.error;
        if (errorMessage != null && (errorMessage.contains("404") || errorMessage.contains("not found"))) {
            errorMessage = null;
        }
        if (errorMessage == null) {
            FileEntry.FileMatchResult result = FileEntry.classifyFiles(localMedia, resp.entries, prefix);
            ArrayList filteredList = new ArrayList();
            filteredList.addAll(result.changed);
            if (result.unmatched.size() != 0) {
                for (String s2: (ArrayList<String>)result.unmatched) {
                    FileEntry f2 = new FileEntry();
                    f2.name = s2;
                    f2.matchedName = s2;
                    filteredList.add(f2);
                }
            }
            if (filteredList.size() != 0) {
                errorMessage = uploadMediaFiles(filteredList, cloudPath, prefix, upload, encrypt, failed);
                if (errorMessage == null) {
                    // Files queued minus files failed. For example, 5 queued and 5 failed gives 0.
                    count = filteredList.size() - failed.size();
                    if (failed.size() != 0) {
                        errorMessage = "One or more media files were not exported due to an error.  Try exporting again.";
                    }
                }
            }
        }
        return new ListResult(errorMessage, count, null, failed);
    }

    /**
     * Type 2 uploads the text converted to CSV as cloudPath + .gsheet, whatever cloudPath ends
     * with. Other types choose by extension: .txt is written as UTF-8, and .xlsx goes through a
     * temp workbook. Any other extension writes nothing and returns null. encrypt matters only in
     * the .txt branch.
     */
    public String exportFile(String text, String cloudPath, FileEntry exportFile, boolean encrypt) {
        cloudPath = getRootFolder() + cloudPath;
        String errorMessage = null;

        if (type == 2) {
            String content = convertTsvToCsv(text);
            byte[] sheet = utils.toUtf8Bytes(content);
            errorMessage = backend.writeFile(sheet, cloudPath + ".gsheet", exportFile, 4);
        }
        else {
            if (cloudPath.endsWith(".txt")) {
                byte[] content = utils.toUtf8Bytes(text);
                if (encrypt) {
                    content = AesCipher.encrypt(content, settings.getCipherKey());
                }
                errorMessage = backend.writeFile(content, cloudPath, exportFile, 4);
            }
            else if (cloudPath.endsWith(".xlsx")) {
                String tempName = settings.getBasePath() + "Temp/Excel.xlsx";
                errorMessage = new XlsxWriter().createWorkbook(text, tempName);
                if (errorMessage == null) {
                    byte[] temp = utils.readFileBytes(tempName);

                    errorMessage = backend.writeFile(temp, cloudPath, exportFile, 4);
                }
            }
        }

        return errorMessage;
    }
}
