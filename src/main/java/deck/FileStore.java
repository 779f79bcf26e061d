package deck;

import android.media.MediaScannerConnection;

import app.deck.Deck;
import app.deck.DeckExporter;
import app.deck.XlsxWriter;
import app.model.AesCipher;
import app.model.DocumentInfo;
import app.model.FileEntry;
import app.settings.AppHelper;
import app.settings.AppSettings;
import callbacks.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The deck files on this device: the "Import Export/" folder that AppSettings.setup creates in the
 * data folder. It plays the part of a CloudStore for local storage: the .txt and .xlsx deck files
 * there are listed and matched to decks by name or "S:" code, exports are written there (each deck
 * file with its "<name> Media/" folder beside it), and a summary tells what the last export wrote.
 */
public class FileStore {
    private static final AppHelper helper = AppHelper.getInstance();
    private static final AppSettings appState = AppSettings.getInstance();

    private final ArrayList localDecks = new ArrayList();
    // Counts of what was written since the folder was last listed, for getSummary.
    private int savedFiles;
    private int savedMedia;

    public FileStore() {
    }

    /**
     * The folder path, ending in "/".
     */
    public String getFolderPath() {
        return appState.getBasePath() + "Import Export/";
    }

    /**
     * The deck files found by the last loadLocalDecks, sorted by name.
     */
    public ArrayList getLocalDecks() {
        return localDecks;
    }

    /**
     * Lists the .txt and .xlsx files of the folder into getLocalDecks and resets the counts that
     * getSummary reports. With createFolder set, a missing folder is made first, with the same
     * "Read me.txt" that setup writes, so that the user sees where to put files. The callback gets
     * an error text or null, posted through the handler like CloudStore.loadFolder's.
     */
    public void loadLocalDecks(final Callback callback, boolean createFolder) {
        localDecks.clear();
        savedFiles = 0;
        savedMedia = 0;
        String folder = getFolderPath();
        String error = null;
        if (!helper.fileExists(folder) && createFolder) {
            helper.makeDirectories(folder);
            if (!helper.fileExists(folder)) {
                error = helper.translate("Unable to create the folder:") + "\n" + folder;
            } else {
                String text = helper.translate("Put your .txt or .xlsx files to import in this folder.\r\nThis file (Read me.txt) can be deleted.");
                helper.saveBytesToFile(helper.toUtf8Bytes(text), folder + "Read me.txt");
                scanMediaFile(folder + "Read me.txt");
            }
        }
        if (error == null) {
            for (String name : (ArrayList<String>) helper.listFileNames(folder)) {
                File file = new File(folder + name);
                String lower = name.toLowerCase(Locale.US);
                // The folder's own "Read me.txt" is not a deck.
                if (file.isDirectory() || name.equals("Read me.txt") || (!lower.endsWith(".txt") && !lower.endsWith(".xlsx"))) {
                    continue;
                }
                FileEntry entry = new FileEntry();
                entry.name = name;
                entry.size = (int) file.length();
                entry.lastAccessed = file.lastModified() / 1000.0;
                entry.extra = "";
                localDecks.add(entry);
            }
            FileEntry.sortByName(localDecks);
        }
        final String result = error;
        helper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result, null);
            }
        });
    }

    /**
     * The deck's file in the last listing: the one named buildFileName(deck, 2, null), or null when
     * there is none.
     */
    public FileEntry findLocalEntry(Deck deck) {
        String targetName = buildFileName(deck, 2, null);
        for (FileEntry entry : (ArrayList<FileEntry>) localDecks) {
            if (entry.name.equals(targetName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The deck's file name in the folder: the path of an "S:" code (set when the deck was imported
     * from or exported to this folder), otherwise the sanitized deck name. Mode 1 is the bare name,
     * modes 2 and 3 add "." and ext; with ext null, mode 2 takes "xlsx" for an "S:" code ending in
     * ".xlsx" and "txt" otherwise, and mode 3 takes "txt". Any other mode gives null. For example,
     * code "S:Verbs.xlsx" gives "Verbs" in mode 1 and "Verbs.xlsx" in mode 2.
     */
    public String buildFileName(Deck deck, int mode, String ext) {
        String code = deck.getLabel2();
        String fileName = (code != null && code.length() >= 3 && code.startsWith("S:")) ? code.substring(2) : helper.sanitizeFileName(deck.getDisplayName());
        boolean excel = fileName.endsWith(".xlsx");
        if (excel) {
            fileName = fileName.substring(0, fileName.length() - 5);
        }
        if (mode == 1) {
            return fileName;
        }
        if (mode == 2) {
            return fileName + "." + (ext != null ? ext : (excel ? "xlsx" : "txt"));
        }
        if (mode == 3) {
            return fileName + "." + (ext != null ? ext : "txt");
        }
        return null;
    }

    /**
     * Before decks are updated from their files, each deck's current text (with statistics, no
     * media) is saved in "Backups/Deck Before Update/" of the folder, as CloudStore.backupText does
     * for the cloud. Returns null, or the first error.
     */
    public String updateDecks(final ArrayList decks) {
        String msg = null;
        int counter = 0;
        for (Deck deck : (ArrayList<Deck>) decks) {
            final int counterFinal = counter;
            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    helper.updateProgressDialog(appState.getActivity(), "Backing up text...", counterFinal * 100 / decks.size());
                }
            });
            HashMap params = new HashMap();
            params.put("Deck", deck);
            params.put("RelativeDir", "Backups/Deck Before Update/");
            params.put("WithStats", true);
            params.put("ExportMedia", false);
            params.put("ExportTTS", false);
            params.put("ExcelFormat", false);
            params.put("ExportTo", "LocalStorage");
            params.put("MultiDeck", Boolean.TRUE);
            msg = new DeckExporter().runExport(params);
            if (msg != null) {
                msg = "Error backing up text:\n" + msg;
                break;
            }
            counter++;
        }
        return msg;
    }

    /**
     * What was written since the folder was last listed, and where.
     */
    public String getSummary() {
        return String.format(Locale.US, "%s\n%s\n\n%s: %d\n%s: %d", helper.translate("Files saved in the folder:"), getFolderPath(),
                helper.translate("Deck files"), savedFiles, helper.translate("Media files"), savedMedia);
    }

    /**
     * Writes the text as UTF-8 to relPath in the folder, making the folders it needs. Returns null
     * or an error text.
     */
    public String saveText(String text, String relPath) {
        String path = getFolderPath() + relPath;
        helper.makeDirectories(helper.parentUrlPath(path));
        String error = helper.saveBytesToFile(helper.toUtf8Bytes(text), path);
        if (error == null) {
            savedFiles++;
            scanMediaFile(path);
        }
        return error;
    }

    /**
     * Writes the tab-delimited text as a workbook to relPath in the folder.
     */
    public String saveXlsx(String text, String relPath) {
        String path = getFolderPath() + relPath;
        helper.makeDirectories(helper.parentUrlPath(path));
        String error = new XlsxWriter().createWorkbook(text, path);
        if (error == null) {
            savedFiles++;
            scanMediaFile(path);
        }
        return error;
    }

    /**
     * Copies the named media files from the deck's media folder (pathPrefix) to the folder's
     * relative folder. A file already there with the same size is left as it is; a file missing
     * from the deck's folder is skipped. The first failing copy stops the rest.
     */
    public String saveMediaFiles(ArrayList mediaFiles, String folder, String pathPrefix) {
        String destination = getFolderPath() + folder;
        helper.makeDirectories(destination);
        for (String name : (ArrayList<String>) mediaFiles) {
            String fileName = helper.lastPathSegment(name);
            String source = pathPrefix + fileName;
            String target = destination + fileName;
            if (!helper.fileExists(source)) {
                continue;
            }
            if (helper.fileExists(target) && helper.fileLength(target) == helper.fileLength(source)) {
                continue;
            }
            String error = helper.copyFile(source, target);
            if (error != null) {
                return error;
            }
            savedMedia++;
            scanMediaFile(target);
        }
        return null;
    }

    /**
     * Reads a .txt or .xlsx deck file by its full path, as CloudStore.readDeckFile reads one from
     * the cloud: title holds the tab-delimited text, or path the error. Names ending in "__e.txt" are
     * decrypted first; marked tsv text (and text with no basic or anki marker, unless the import
     * format is basic) has its quoted cells unfolded; .xlsx files are read through XlsxWriter.
     */
    public DocumentInfo readDeckFile(String path) {
        DocumentInfo info = new DocumentInfo();
        if (!helper.fileExists(path)) {
            info.path = helper.translate("File not found:") + "\n" + path;
            return info;
        }
        if (helper.fileLength(path) == 0) {
            info.path = helper.translate("The file is empty:") + "\n" + helper.lastPathSegment(path);
            return info;
        }
        if (path.toLowerCase(Locale.US).endsWith(".xlsx")) {
            return new XlsxWriter().readWorkbook(path);
        }
        if (!path.toLowerCase(Locale.US).endsWith(".txt")) {
            info.path = helper.translate("Only .txt and .xlsx files can be imported:") + "\n" + helper.lastPathSegment(path);
            return info;
        }
        byte[] content = helper.readFileBytes(path);
        if (content == null) {
            info.path = "Read from file failed.";
            return info;
        }
        if (path.endsWith("__e.txt")) {
            content = AesCipher.decrypt(content, appState.getCipherKey());
        }
        String text = helper.decodeTextBytes(content);
        if (text == null) {
            info.path = "Text file could not be read.\n\nDid you save as UTF-8 or Unicode format?";
            return info;
        }
        boolean isTabular = text.indexOf("*\ttsv\ttrue") != -1 || text.indexOf("*\ttsv\tTRUE") != -1;
        boolean ankiBasic = text.indexOf("*\ttsv\tbasic") != -1 || text.indexOf("*\tanki") != -1 || appState.getDeckDatabase().getAudioMode() == 1;
        if (isTabular || !ankiBasic) {
            text = helper.csvToTabText(text, true);
        }
        info.title = text;
        return info;
    }

    /**
     * Makes a file written here visible to other apps and over USB.
     */
    public void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(appState.getApplication(), new String[] {path}, null, null);
    }
}
