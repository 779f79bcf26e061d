/*
 * Turns a deck into tab-separated export text and delivers it to a cloud drive, local storage, the
 * app server, two set-upload services or a share intent. buildDeckLines writes "*\tkey\tvalue"
 * setting lines, then scanFieldUsage and buildColumnHeaders choose the columns and buildCardRow
 * writes one row per card in header order; buildExportText joins the lines with CRLF. runExport
 * reads its options from a HashMap, usually on the thread started by startExport, and picks the
 * target, with collectMediaFiles gathering media names. The multiDeck field is set by runExport
 * and read afterwards, when the result is posted back to the handler thread.
 */
package app.deck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.model.DeckStats;
import app.model.DocumentInfo;
import app.model.FileEntry;
import callbacks.Callback;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DeckExporter {

    private static final AppHelper appUtils = AppHelper.getInstance();
    private static final AppSettings appState = AppSettings.getInstance();

    /**
     * Set from the "MultiDeck" option at the start of each runExport. When true, runExport skips
     * the "Exporting Text..." dialog and the finishing runnable leaves the progress dialog open,
     * so a caller exporting several decks in turn keeps one dialog.
     */
    private boolean multiDeck;

    /**
     * One flag per optional export column, true when any visible card fills it. Array lengths
     * match the header counts: 9 texts, 5 pictures, 5 sounds, 4 wrong answers, 4 categories and 4
     * statistics slots.
     */
    private class ExportColumns {
        public boolean[] textUsed = new boolean[9];
        public boolean[] pictureUsed = new boolean[5];
        public boolean[] soundUsed = new boolean[5];
        public boolean[] wrongAnswerUsed = new boolean[4];
        public boolean[] categoryUsed = new boolean[4];
        public boolean[] statisticsUsed = new boolean[4];
        public boolean notesUsed;
        public boolean extraInfoUsed;
        public boolean extraInfo2Used;
        public boolean idUsed;
    }

    /**
     * A flag turns true once any visible card has a non-null text, media or extra text, tags for a
     * category, a nonzero ease for statistics or a nonzero card ID. A deck with no visible cards
     * leaves every flag false, so only columns named in the deck note appear. Flags never go back
     * to false, so the !flag tests only skip repeat lookups.
     */
    private ExportColumns scanFieldUsage(Deck deck) {
        ExportColumns cols = new ExportColumns();
        for (int k = 0; k < 9; k++) cols.textUsed[k] = false;
        for (int k = 0; k < 5; k++) cols.pictureUsed[k] = false;
        for (int k = 0; k < 5; k++) cols.soundUsed[k] = false;
        for (int k = 0; k < 4; k++) cols.wrongAnswerUsed[k] = false;
        for (int k = 0; k < 4; k++) cols.categoryUsed[k] = false;
        for (int k = 0; k < 4; k++) cols.statisticsUsed[k] = false;
        cols.notesUsed = false; cols.extraInfoUsed = false; cols.extraInfo2Used = false; cols.idUsed = false;
        // Only visible cards are scanned, while buildDeckLines writes rows for getCardList2, so
        // column choice follows what visible cards hold.
        for (Card card : deck.getVisibleCards()) {
            for (int i = 0; i < 9; i++) {
                if (!cols.textUsed[i] && card.getRenderedFieldAt(i) != null)
                    cols.textUsed[i] = true;
            }
            for (int i = 0; i < 5; i++) {
                if (!cols.pictureUsed[i] && card.getMediaFile(i) != null)
                    cols.pictureUsed[i] = true;
                if (!cols.soundUsed[i] && card.getMediaName(i) != null)
                    cols.soundUsed[i] = true;
            }
            for (int i = 0; i < 4; i++) {
                if (!cols.wrongAnswerUsed[i] && card.getRawFieldAt(i) != null)
                    cols.wrongAnswerUsed[i] = true;
                if (!cols.categoryUsed[i] && card.hasTags(i))
                    cols.categoryUsed[i] = true;
                if (!cols.statisticsUsed[i] && card.getEaseAt(i) != 0)
                    cols.statisticsUsed[i] = true;
            }
            if (!cols.notesUsed && card.getMediaText() != null)
                cols.notesUsed = true;
            if (!cols.extraInfoUsed && card.getFrontText() != null)
                cols.extraInfoUsed = true;
            if (!cols.extraInfo2Used && card.getBackText() != null)
                cols.extraInfo2Used = true;
            if (!cols.idUsed && card.getCardId() != 0)
                cols.idUsed = true;
        }
        return cols;
    }

    /**
     * Wraps buildDeckLines with card-set number 0 and joins with CRLF; a protected deck yields its
     * single notice line as the whole text.
     */
    private String buildExportText(Deck deck, boolean exportStats,
                                   boolean basicTsv, boolean libraryExport, boolean fileFormat,
                                   boolean googleDocs, boolean excelFormat, boolean encoded,
                                   ExportState state) {
        ArrayList<String> lines = buildDeckLines(deck, exportStats, basicTsv,
                libraryExport, 0, fileFormat, googleDocs, excelFormat, encoded, state);
        return appUtils.joinList(lines, "\r\n");
    }

    /**
     * The header starts with the deck note split on "|" with limit -1, so empty names survive: a
     * note "Front|Back|" gives "Front", "Back" and "" as the first three columns. Standard names
     * follow in fixed order (texts, pictures, sounds, wrong answers, categories, statistics,
     * Notes, Extra Info, Extra Info 2, ID), each only if used and not already named, so a note
     * listing "Text 1" keeps that column at its note position instead of adding it twice.
     */
    private ArrayList<String> buildColumnHeaders(Deck deck, ExportColumns cols, boolean exportStats) {
        ArrayList<String> header = new ArrayList<>();
        if (deck.getNote() != null) {
            for (String noteColumn : deck.getNote().split("\\|", -1)) header.add(noteColumn);
        }
        for (int i = 0; i < 9; i++) {
            String x = String.format(Locale.US, "Text %d", i + 1);
            if (cols.textUsed[i] && !header.contains(x)) header.add(x);
        }
        for (int i = 0; i < 5; i++) {
            String x = String.format(Locale.US, "Picture %d", i + 1);
            if (cols.pictureUsed[i] && !header.contains(x)) header.add(x);
        }
        for (int i = 0; i < 5; i++) {
            String x = String.format(Locale.US, "Sound %d", i + 1);
            if (cols.soundUsed[i] && !header.contains(x)) header.add(x);
        }
        for (int i = 0; i < 4; i++) {
            String x = String.format(Locale.US, "Wrong Answer %d", i + 1);
            if (cols.wrongAnswerUsed[i] && !header.contains(x)) header.add(x);
        }
        for (int i = 0; i < 4; i++) {
            String x = String.format(Locale.US, "Category %d", i + 1);
            if (cols.categoryUsed[i] && !header.contains(x)) header.add(x);
        }
        // Statistics columns appear only when stats are exported and some visible card has a
        // nonzero ease in that slot.
        if (exportStats) {
            for (int i = 0; i < 4; i++) {
                String x = String.format(Locale.US, "Statistics %d", i + 1);
                if (cols.statisticsUsed[i] && !header.contains(x)) header.add(x);
            }
        }
        if (cols.notesUsed && !header.contains("Notes")) header.add("Notes");
        if (cols.extraInfoUsed && !header.contains("Extra Info")) header.add("Extra Info");
        if (cols.extraInfo2Used && !header.contains("Extra Info 2")) header.add("Extra Info 2");
        if (cols.idUsed && !header.contains("ID")) header.add("ID");
        return header;
    }

    private String exportToLibrary(Deck deck, int source) {
        appUtils.crashWithMessage("Why exportText_Library_b called.");
        return null;
    }

    /**
     * Sends the export text, then the deck's media, to url1. Every reply is checked the same way:
     * a non-null path is returned as the error text, and a title other than "Ok" is returned as
     * the message. Null means all was accepted, or nothing more needed sending because withMedia
     * is false or no media file qualifies.
     */
    private String uploadToAppServer(String text, String tag, Deck deck, boolean withMedia, boolean useTts) {
        String url1 = "https://server.example/Flashcards/HandleRequest.aspx";
        String devId = appUtils.getOrCreateDeviceId();
        int intR;
        // The first line of the posted body carries the request name, deck code and device ID
        // separated by "|"; the deck text follows after CRLF.
        DocumentInfo docInfo = appUtils.postText(url1, String.format(Locale.US, "UploadDeck|%s|%s\r\n", tag, devId) + text);
        if (docInfo.path != null) return docInfo.path;
        if (!docInfo.title.equals("Ok")) return docInfo.title;
        if (!withMedia) return null;
        ArrayList<String> mediaFileList = new ArrayList<>();
        // URL media is included and names are kept whole here, files missing from the deck's media
        // directory are left out, and useTts decides whether tts_ sounds go too.
        collectMediaFiles(deck, mediaFileList, true, useTts, true, true, false);
        if (mediaFileList.size() == 0) return null;
        // Progress updates are posted to the handler because this method runs on the export
        // thread.
        appUtils.getHandler().post(new Runnable() {
            public void run() {
                appUtils.updateProgressDialog(appState.getActivity(), "Exporting Media...", 25);
            }
        });
        intR = 0;
        // Progress runs from 25 toward 100 and is posted only on even indices. With 4 files, index
        // 0 posts 25 and index 2 posts 25 + 75*2/4 = 25 + 37 = 62 by integer division; the index
        // counts every file, including one whose bytes come back null and is skipped.
        for (String s : mediaFileList) {
            if (intR % 2 == 0) {
                final int intR1 = intR;
                appUtils.getHandler().post(new Runnable() {
                    public void run() {
                        appUtils.setProgressValue(25 + 75 * intR1 / mediaFileList.size());
                    }
                });
            }
            // Each file is read from the deck's media directory by its last path segment, whatever
            // folder the stored name carries.
            String mediaPath = deck.getDeckPrefix(false) + appUtils.lastPathSegment(s);
            // readFileWithPrefix gets a request line naming the deck code and file name along with
            // the path; a null result skips the file without counting as an error.
            byte[] imageBytes = appUtils.readFileWithPrefix(
                    String.format(Locale.US, "UploadPrivateMediaFile|%s|%s\r\n", tag, appUtils.lastPathSegment(s)), mediaPath);
            if (imageBytes != null) {
                DocumentInfo docInfo1 = appUtils.postOctetStream(url1, imageBytes);
                if (docInfo1.path != null) return docInfo1.path;
                if (!docInfo1.title.equals("Ok")) return docInfo1.title;
            }
            intR++;
        }
        return null;
    }

    /**
     * Fills mediaList with distinct media names from visible cards, picture before sound within
     * each of the five columns. The list is cleared first, so doMedia false leaves it empty.
     * includeTTS false drops sound names starting "tts_"; includeUrlMedia false drops names
     * starting "http:" in any case, "https:" or "|"; excludeMissing drops names whose last path
     * segment has no file in the deck's media directory.
     */
    private void collectMediaFiles(Deck deck, ArrayList<String> mediaList, boolean doMedia, boolean includeTTS, boolean includeUrlMedia,
                                   boolean excludeMissing, boolean removeHttpUrl) {
        mediaList.clear();
        if (!doMedia) return;
        String dirPath = deck.getDeckPrefix(false);
        for (Card card : deck.getVisibleCards()) {
            for (int col = 0; col < 5; col++) {
                for (int method = 0; method < 2; method++) {
                    String name;
                    if (method == 0) name = card.getMediaFile(col);
                    else name = card.getMediaName(col);
                    if (name == null) continue;
                    boolean ok = true;
                    if (!includeTTS && method == 1 && name.startsWith("tts_")) ok = false;
                    if (!includeUrlMedia && (name.toLowerCase().startsWith("http:") || name.startsWith("https:") || name.startsWith("|"))) ok = false;
                    // A "|" name longer than 30 chars is cut to chars 1 through 26, dropping the
                    // leading "|"; the existence check and the list then use the cut name.
                    if (name.startsWith("|") && name.length() > 30) name = name.substring(1, 27);
                    if (excludeMissing && !appUtils.fileExists(dirPath + appUtils.lastPathSegment(name))) ok = false;
                    // Duplicates are tested on the name before removeHttpUrl shortens it; with
                    // removeHttpUrl an http name is stored as only its last path segment.
                    if (ok && !mediaList.contains(name)) {
                        if (removeHttpUrl && name.startsWith("http"))
                            mediaList.add(appUtils.lastPathSegment(name));
                        else mediaList.add(name);
                    }
                }
            }
        }
    }

    /**
     * Builds one tab-joined row for a card, one cell per header name, so the header passed in
     * fixes both cell count and order. It may first rename picture files, so exporting can change
     * the card and files on disk.
     */
    private String buildCardRow(Card card, ArrayList<String> columns, boolean includeStats,
                              boolean basicTsv, boolean escapeCsv, boolean libraryExport,
                              ExportState state) {
        // Only picture names starting "_" are checked. A base name longer than 100 chars is cut to
        // 100 and trimmed, and an extension outside jpg, jpeg, png, gif, bmp, tif and tiff becomes
        // jpg: "_scan.webp" becomes "_scan.jpg". The file is copied to the new name under the deck
        // prefix; only when copyFile returns null is the card updated and the old file deleted, so
        // a failed copy leaves both unchanged.
        for (int icon = 0; icon < 5; icon++) {
            String image = card.getMediaFile(icon);
            if (image == null || !image.startsWith("_")) continue;
            String name = appUtils.stripExtension(image);
            String extension = appUtils.fileExtension(image).toLowerCase();
            boolean fix = false;
            if (name.length() > 100) {
                name = name.substring(0, 100).trim();
                fix = true;
            }
            if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png") && !extension.equals("gif") && !extension.equals("bmp") && !extension.equals("tif") && !extension.equals("tiff")) {
                extension = "jpg";
                fix = true;
            }
            if (fix) {
                Deck cardDeck = card.getDeck();
                String imageName = name + "." + extension;
                String path1 = cardDeck.getDeckPrefix(true) + image;
                String path2 = cardDeck.getDeckPrefix(true) + imageName;
                String error = appUtils.copyFile(path1, path2);
                if (error == null) {
                    card.setImageFile(imageName, icon);
                    appUtils.deleteFile(path1);
                }
            }
        }
        // The state flags are cleared in buildDeckLines and only set true here: hasText when any
        // of the first four picture slots holds a name, hasMedia when any of the first four sound
        // slots does. Slot five is not checked.
        if (state != null) {
            for (int mediaIndex = 0; mediaIndex < 4; mediaIndex++) {
                if (card.getMediaFile(mediaIndex) != null) state.hasText = true;
                if (card.getMediaName(mediaIndex) != null) state.hasMedia = true;
            }
        }
        ArrayList<String> values = new ArrayList<>();
        // Cells follow header order, and each name adds exactly one value. A header name with no
        // branch here, including an empty one, adds an empty cell so later cells stay under their
        // headers. Any new header name needs a branch here too.
        for (String columnName : columns) {
            // Text, Notes, Extra Info and Wrong Answer cells go through escapeField. Picture cells
            // hold the stored name, or the mediaValue form in a library export; sound cells also
            // go empty in a library export when the last path segment starts "tts_". Category
            // cells and the ID are written without escaping.
            if (columnName.equals("Text 1"))
                values.add(escapeField(card.getRenderedFieldAt(0), basicTsv));
            else if (columnName.equals("Text 2"))
                values.add(escapeField(card.getRenderedFieldAt(1), basicTsv));
            else if (columnName.equals("Text 3"))
                values.add(escapeField(card.getRenderedFieldAt(2), basicTsv));
            else if (columnName.equals("Text 4"))
                values.add(escapeField(card.getRenderedFieldAt(3), basicTsv));
            else if (columnName.equals("Text 5"))
                values.add(escapeField(card.getRenderedFieldAt(4), basicTsv));
            else if (columnName.equals("Text 6"))
                values.add(escapeField(card.getRenderedFieldAt(5), basicTsv));
            else if (columnName.equals("Text 7"))
                values.add(escapeField(card.getRenderedFieldAt(6), basicTsv));
            else if (columnName.equals("Text 8"))
                values.add(escapeField(card.getRenderedFieldAt(7), basicTsv));
            else if (columnName.equals("Text 9"))
                values.add(escapeField(card.getRenderedFieldAt(8), basicTsv));
            else if (columnName.equals("Picture 1"))
                values.add(card.getMediaFile(0) == null ? "" : (libraryExport ? mediaValue(card, 0, 0) : card.getMediaFile(0)));
            else if (columnName.equals("Picture 2"))
                values.add(card.getMediaFile(1) == null ? "" : (libraryExport ? mediaValue(card, 0, 1) : card.getMediaFile(1)));
            else if (columnName.equals("Picture 3"))
                values.add(card.getMediaFile(2) == null ? "" : (libraryExport ? mediaValue(card, 0, 2) : card.getMediaFile(2)));
            else if (columnName.equals("Picture 4"))
                values.add(card.getMediaFile(3) == null ? "" : (libraryExport ? mediaValue(card, 0, 3) : card.getMediaFile(3)));
            else if (columnName.equals("Picture 5"))
                values.add(card.getMediaFile(4) == null ? "" : (libraryExport ? mediaValue(card, 0, 4) : card.getMediaFile(4)));
            else if (columnName.equals("Sound 1"))
                values.add((card.getMediaName(0) == null || (libraryExport && appUtils.lastPathSegment(card.getMediaName(0)).startsWith("tts_"))) ? "" : (libraryExport ? mediaValue(card, 1, 0) : card.getMediaName(0)));
            else if (columnName.equals("Sound 2"))
                values.add((card.getMediaName(1) == null || (libraryExport && appUtils.lastPathSegment(card.getMediaName(1)).startsWith("tts_"))) ? "" : (libraryExport ? mediaValue(card, 1, 1) : card.getMediaName(1)));
            else if (columnName.equals("Sound 3"))
                values.add((card.getMediaName(2) == null || (libraryExport && appUtils.lastPathSegment(card.getMediaName(2)).startsWith("tts_"))) ? "" : (libraryExport ? mediaValue(card, 1, 2) : card.getMediaName(2)));
            else if (columnName.equals("Sound 4"))
                values.add((card.getMediaName(3) == null || (libraryExport && appUtils.lastPathSegment(card.getMediaName(3)).startsWith("tts_"))) ? "" : (libraryExport ? mediaValue(card, 1, 3) : card.getMediaName(3)));
            else if (columnName.equals("Sound 5"))
                values.add((card.getMediaName(4) == null || (libraryExport && appUtils.lastPathSegment(card.getMediaName(4)).startsWith("tts_"))) ? "" : (libraryExport ? mediaValue(card, 1, 4) : card.getMediaName(4)));
            else if (columnName.equals("Notes"))
                values.add(escapeField(card.getMediaText(), basicTsv));
            else if (columnName.equals("Extra Info"))
                values.add(escapeField(card.getFrontText(), basicTsv));
            else if (columnName.equals("Extra Info 2"))
                values.add(escapeField(card.getBackText(), basicTsv));
            else if (columnName.equals("Wrong Answer 1"))
                values.add(escapeField(card.getRawFieldAt(0), basicTsv));
            else if (columnName.equals("Wrong Answer 2"))
                values.add(escapeField(card.getRawFieldAt(1), basicTsv));
            else if (columnName.equals("Wrong Answer 3"))
                values.add(escapeField(card.getRawFieldAt(2), basicTsv));
            else if (columnName.equals("Wrong Answer 4"))
                values.add(escapeField(card.getRawFieldAt(3), basicTsv));
            else if (columnName.equals("ID"))
                values.add("" + card.getCardId());
            else if (columnName.equals("Category 1"))
                values.add(card.getEntriesText(0));
            else if (columnName.equals("Category 2"))
                values.add(card.getEntriesText(1));
            else if (columnName.equals("Category 3"))
                values.add(card.getEntriesText(2));
            else if (columnName.equals("Category 4"))
                values.add(card.getEntriesText(3));
            else if (columnName.equals("Statistics 1")) {
                // Statistics 1 is empty when stats are off or its ease is 0, unless, outside a
                // library export, the card is flagged in slot 0 or suspended; so a suspended card
                // exports its slot-1 data even with includeStats false.
                if ((!includeStats || card.getEaseAt(0) == 0) && (libraryExport || (!card.isFlaggedAt(0) && !card.isSuspended())))
                    values.add("");
                else {
                    String easeVal = appUtils.formatTimestampSeconds(card.getEaseAt(0));
                    String dueVal = appUtils.formatTimestampSeconds(card.getDueTime(0));
                    // Nine comma-separated values: getDisplayStage, suspended as "1" or "0",
                    // getReviewFlag, getCorrectAt, getStatusAt, getFieldLevel, getRepsAt, then
                    // ease and due time formatted as timestamps. Only this slot carries the
                    // suspended state; slots 2 to 4 always write "0" there.
                    values.add(String.format(Locale.US, "%d,%s,%d,%d,%d,%d,%d,%s,%s", card.getDisplayStage(0), card.isSuspended() ? "1" : "0", card.getReviewFlag(0), card.getCorrectAt(0), card.getStatusAt(0), card.getFieldLevel(0), card.getRepsAt(0), easeVal, dueVal));
                }
            } else if (columnName.equals("Statistics 2")) {
                // Slots 2 to 4 are empty unless stats are exported and that slot's ease is
                // nonzero; flags and suspension do not force them out.
                if (!includeStats || card.getEaseAt(1) == 0) values.add("");
                else {
                    String easeVal = appUtils.formatTimestampSeconds(card.getEaseAt(1));
                    String dueVal = appUtils.formatTimestampSeconds(card.getDueTime(1));
                    values.add(String.format(Locale.US, "%d,%s,%d,%d,%d,%d,%d,%s,%s", card.getDisplayStage(1), "0", card.getReviewFlag(1), card.getCorrectAt(1), card.getStatusAt(1), card.getFieldLevel(1), card.getRepsAt(1), easeVal, dueVal));
                }
            } else if (columnName.equals("Statistics 3")) {
                if (!includeStats || card.getEaseAt(2) == 0)
                    values.add("");
                else {
                    String easeVal = appUtils.formatTimestampSeconds(card.getEaseAt(2));
                    String dueVal = appUtils.formatTimestampSeconds(card.getDueTime(2));
                    values.add(String.format(Locale.US, "%d,%s,%d,%d,%d,%d,%d,%s,%s", card.getDisplayStage(2), "0", card.getReviewFlag(2), card.getCorrectAt(2), card.getStatusAt(2), card.getFieldLevel(2), card.getRepsAt(2), easeVal, dueVal));
                }
            } else if (columnName.equals("Statistics 4")) {
                if (!includeStats || card.getEaseAt(3) == 0) values.add("");
                else {
                    String easeVal = appUtils.formatTimestampSeconds(card.getEaseAt(3));
                    String dueVal = appUtils.formatTimestampSeconds(card.getDueTime(3));
                    values.add(String.format(Locale.US, "%d,%s,%d,%d,%d,%d,%d,%s,%s", card.getDisplayStage(3), "0", card.getReviewFlag(3), card.getCorrectAt(3), card.getStatusAt(3), card.getFieldLevel(3), card.getRepsAt(3), easeVal, dueVal));
                }
            } else if (columnName.equals("Ignore")) values.add("");
            else values.add("");
        }
        String cardLine = appUtils.joinList(values, "\t");
        // With escapeCsv, newlines that escapeField left unquoted become "|", keeping each card on
        // one line. buildDeckLines sets escapeCsv only when neither basicTsv nor Excel format is
        // on, so quoted basic-TSV fields keep their CRLF.
        if (escapeCsv) cardLine = cardLine.replace("\n", "|");
        return cardLine;
    }

    // mediaType 0 is a picture, anything else a sound
    private String mediaValue(Card card, int mediaType, int column) {
        // A name starting "http:" or "https:" is returned unchanged; otherwise the last path
        // segment, prefixed as "|file|name" when the card's data for that column (raw blob for
        // pictures, field data for sounds) has index 4. The prefix is skipped for a segment that
        // starts "|", is longer than 30 chars and has "|" at position 27.
        String mediaItem;
        if (mediaType == 0) mediaItem = card.getMediaFile(column);
        else mediaItem = card.getMediaName(column);
        if (mediaItem != null && (mediaItem.startsWith("http:") || mediaItem.startsWith("https:")))
            return mediaItem;
        String baseName = appUtils.lastPathSegment(mediaItem);
        Card2.MediaRef fileData;
        if (mediaType == 0) fileData = card.getRawBlob(column);
        else fileData = card.getFieldData(column);
        boolean knownBroken = false;
        if (baseName != null && baseName.startsWith("|") && baseName.length() > 30) {
            String prefix = baseName.substring(27, 28);
            if (prefix.equals("|")) knownBroken = true;
        }
        if (fileData != null && !knownBroken && fileData.index == 4) {
            baseName = String.format(Locale.US, "|%s|%s", fileData.file, baseName);
        }
        return baseName;
    }

    /**
     * Null gives an empty cell. Char 11 (vertical tab) becomes a newline in both modes. With
     * escape set, a value holding a quote or newline is wrapped in quotes, inner quotes doubled
     * and newlines made CRLF: a"b becomes "a""b"; a value with neither is returned as is.
     */
    private String escapeField(String s, boolean escape) {
        if (s == null) return "";
        s = s.replace((char) 11, '\n');
        if (!escape) return s;
        boolean quote = s.indexOf("\"") != -1;
        boolean nl = s.indexOf("\n") != -1;
        if (!quote && !nl) return s;
        if (quote) s = s.replace("\"", "\"\"");
        if (nl) s = s.replace("\n", "\r\n");
        return String.format(Locale.US, "\"%s\"", s);
    }

    /**
     * Filled by buildCardRow for callers of buildDeckLines that pass one; runExport, the share
     * path and exportAllStats pass null.
     */
    public static class ExportState {
        public boolean hasText;
        public boolean hasMedia;
    }

    /**
     * Returns at once; the export runs on a new thread, and the callback later gets the same map
     * on the handler's thread, with an "ErrorMsg" entry when runExport returned an error.
     */
    public void startExport(HashMap extras, Callback callback) {
        new Thread(new ExportTask(extras, callback)).start();
    }

    private class ExportTask implements Runnable {
        HashMap map;
        Callback callback;

        public ExportTask(HashMap m, Callback c) {
            map = m;
            callback = c;
        }

        /**
         * The UI steps are posted to the handler, so they run there after runExport has finished
         * and set multiDeck.
         */
        public void run() {
            String error = runExport(map);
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
     * "Deck" and "ExportTo" must be present, and so must "WithStats" whenever text is built, since
     * equals and the Boolean cast unbox without a null check; "ExportMedia" and "ExportTTS"
     * likewise on the paths that read them. Other flags default to false when absent. Text is
     * built first, then sent to a cloud drive if one is given, else local storage, else the app
     * server or library target. Returns null on success or the first error text.
     */
    public String runExport(HashMap p) {

        Deck deck = (Deck) p.get("Deck");
        String exportTo = (String) p.get("ExportTo");
        CloudStore cloudDrive = (CloudStore) p.get("CloudDrive");
        multiDeck = (p.get("MultiDeck") == null) ? false : (Boolean) (p.get("MultiDeck"));
        boolean excelFormat = (p.get("ExcelFormat") == null) ? false : (Boolean) (p.get("ExcelFormat"));
        // basicTsv stays true only for a Dropbox or OneDrive target with sharing mode other than
        // 1, no Excel format and no encryption; it decides both the "tsv" setting line and whether
        // fields are quoted.
        boolean basicTsv = true;
        if (exportTo.equals("Dropbox") || exportTo.equals("OneDrive")) {
            if ((appState.getDeckDatabase().getSharingMode() == 1) || excelFormat) basicTsv = false;
        } else basicTsv = false;
        // "MediaOnly" means media without text, so exportTxt is its negation; "ExportMedia", read
        // later, decides whether media goes at all.
        boolean exportMedia = (p.get("MediaOnly") == null) ? false : (Boolean) (p.get("MediaOnly"));
        boolean exportTxt = !exportMedia;
        boolean sync = (p.get("Sync") == null) ? false : (Boolean) (p.get("Sync"));
        boolean backup = (p.get("Backup") == null) ? false : (Boolean) (p.get("Backup"));
        FileEntry existingDoc = (FileEntry) p.get("ExistingDoc");
        boolean encode = (p.get("Encrypt") == null) ? false : (Boolean) (p.get("Encrypt"));
        if (encode) basicTsv = false;
        String text = null;
        String error;
        // Text is built for every target except Library and for every run except media-only ones;
        // otherwise text stays null.
        if (exportTxt && !exportTo.equals("Library")) {
            boolean includeStats = (Boolean) p.get("WithStats");
            boolean libraryExport = exportTo.equals("Library");
            boolean fileFormat = exportTo.equals("Dropbox") || exportTo.equals("OneDrive");
            boolean googleDocs = exportTo.equals("Google");
            text = buildExportText(deck, includeStats, basicTsv, libraryExport, fileFormat, googleDocs, excelFormat, encode, null);
        }
        // The progress dialog is posted after the text is built; multi-deck, media-only and
        // Library runs skip it.
        if (!multiDeck && !exportMedia && !exportTo.equals("Library")) {
            appUtils.getHandler().post(new Runnable() {
                public void run() {
                    appUtils.updateProgressDialog(appState.getActivity(), "Exporting Text...", 0);
                }
            });
        }
        // A supplied cloud drive decides where files go, whatever ExportTo says; ExportTo then
        // only adjusts Google naming.
        if (cloudDrive != null) {
            String fileName = "";
            if (exportTxt) {
                // File naming, last rule wins: a normal export uses drive name kind 2 with txt or
                // xlsx; sync uses "_Sync/" plus the deck's server path; backup without sync uses
                // kind 3, with " (pre-update)" for Google; sync with backup uses the server path
                // without "_Sync/"; encryption overrides all with a three-digit number and the
                // sanitized name, so number 7 and deck "Spanish" give "007 Spanish__e.txt".
                if (!sync) {
                    String ext = (excelFormat) ? "xlsx" : "txt";
                    fileName = cloudDrive.getFileName(deck, 2, ext);
                } else {
                    fileName = "_Sync/" + SyncManager.toServerPath(SyncManager.getDeckPath(deck));
                }
                if (!sync && backup) {
                    fileName = cloudDrive.getFileName(deck, 3, null);
                    if (exportTo.equals("Google")) fileName = fileName + " (pre-update)";
                }
                if (sync && backup) fileName = SyncManager.toServerPath(SyncManager.getDeckPath(deck));
                if (encode)
                    fileName = String.format(Locale.US, "%03d %s__e.txt", appState.getRandom().fileNumber, appUtils.sanitizeFileName(deck.getDisplayName()));
                error = cloudDrive.exportFile(text, p.get("RelativeDir") + fileName, existingDoc, encode);
                if (error != null) return error;
            }
            // On sync, media is collected only for a media-only run of a deck with no media-dir
            // name and no media parent, and URL media is left out; otherwise the list stays empty.
            // An empty list ends the export with null, any text already written.
            if ((Boolean) p.get("ExportMedia")) {
                ArrayList<String> mediaFileList = new ArrayList<>();
                boolean doMedia = true;
                if (sync && (deck.getName() != null || deck.getIndex() != 0 || !exportMedia))
                    doMedia = false;
                if (doMedia)
                    collectMediaFiles(deck, mediaFileList, true, (Boolean) p.get("ExportTTS"), !sync, true, true);
                if (mediaFileList.size() == 0) return null;
                String g = (excelFormat) ? "xlsx" : "txt";
                // The media folder is RelativeDir plus drive name kind 1 plus " Media/";
                // encryption swaps in the numbered "__e Media/" name to match the encrypted text
                // file.
                String folder = String.format(Locale.US, "%s%s Media/", p.get("RelativeDir"), cloudDrive.getFileName(deck, 1, g));
                if (encode)
                    folder = String.format(Locale.US, "%s%03d %s__e Media/", p.get("RelativeDir"), appState.getRandom().fileNumber, appUtils.sanitizeFileName(deck.getDisplayName()));
                // For Google, a folder name containing ".xlsx Media" is shortened to " Media"
                // unless the ".xlsx Media" folder already exists on the drive, in which case that
                // existing folder is kept.
                if (exportTo.equals("Google") && folder.contains(".xlsx Media")) {
                    String xlsxFolder = folder;
                    folder = folder.replace(".xlsx Media", " Media");
                    if (cloudDrive.folderExists(xlsxFolder))
                        folder = xlsxFolder;
                }
                appUtils.getHandler().post(new Runnable() {
                    public void run() {
                        appUtils.updateProgressDialog(appState.getActivity(), "Exporting Media...", 0);
                    }
                });
                CloudStore.ListResult r = cloudDrive.exportMedia(mediaFileList, folder,
                        deck.getDeckPrefix(false), true, encode);
                error = r.errorMessage;
                if (error != null) return error;
                // During sync, a non-zero transferredCount is logged together with the deck name.
                if (sync && r.transferredCount != 0)
                    appState.getSyncManager().logInfo("Media ↑ " + r.transferredCount + ": " + deck.getDisplayName());
            }
        } else if (exportTo.equals("LocalStorage")) {
            // Local storage uses file name kind 3; the ".xlsx" ending picks saveXlsx over
            // saveText, and a media-only run writes no text file.
            String ext = (excelFormat) ? "xlsx" : "txt";
            String fileName = appState.getFileStore().buildFileName(deck, 3, ext);
            if (!exportTxt) error = null;
            else if (fileName.endsWith(".xlsx"))
                error = appState.getFileStore().saveXlsx(text, p.get("RelativeDir") + fileName);
            else
                error = appState.getFileStore().saveText(text, p.get("RelativeDir") + fileName);
            if (error != null) return error;
            if ((Boolean) p.get("ExportMedia")) {
                ArrayList<String> mediaFileList = new ArrayList<>();
                // Unlike sync, local export always includes URL media, stored by last path
                // segment; an empty list returns null after the text is saved.
                collectMediaFiles(deck, mediaFileList, true, (Boolean) p.get("ExportTTS"), true, true, true);
                if (mediaFileList.size() == 0) return null;
                String folder = String.format(Locale.US, "%s%s Media/", p.get("RelativeDir"), appState.getFileStore().buildFileName(deck, 1, null));
                String pathPrefix = deck.getDeckPrefix(false);
                error = appState.getFileStore().saveMediaFiles(mediaFileList, folder, pathPrefix);
                if (error != null) return error;
            }
        } else {
            // With no cloud drive and a target other than LocalStorage, only "App Server" and
            // "Library" act; any other name returns null after the text is built.
            String tag;
            if (exportTo.equals("App Server")) {
                tag = (String) p.get("ExportDeckCode");
                return uploadToAppServer(text, tag, deck, (Boolean) p.get("ExportMedia"), (Boolean) p.get("ExportTTS"));
            } else if (exportTo.equals("Library")) {
                return exportToLibrary(deck, (Integer) p.get("ExportID"));
            }
        }
        return null;
    }

    /**
     * Uploads pictures from the first three picture columns of visible cards, then saves the set
     * with form-encoded fields and records the set ID on the deck. Errors return as the reply's
     * mimeType and path joined by a newline, and a missing image ID gives "Error reading image
     * id.". An existingSetId of 0 creates a set and reads "set_id" from the reply.
     */
    public String uploadCardSet(Deck deck, int existingSetId) {
        if (appState.feTokenString != null) CramApi.refreshToken();
        HashMap imageIdMap = new HashMap();
        ArrayList<String> mediaFileList = new ArrayList<>();
        String pathPrefix = deck.getDeckPrefix(false);
        for (Card card : deck.getVisibleCards()) {
            // Files are keyed by last path segment, counted once and kept only if present in the
            // deck's media directory, so a picture shared by several cards uploads once.
            for (int col = 0; col < 3; col++) {
                String mediaFile = appUtils.lastPathSegment(card.getMediaFile(col));
                if (mediaFile != null)
                    if (!mediaFileList.contains(mediaFile))
                        if (appUtils.fileExists(pathPrefix + mediaFile))
                            mediaFileList.add(mediaFile);
            }
        }
        if (mediaFileList.size() != 0) {
            int intR = 0;
            // Progress is intR*100/size before each upload: with 4 files it shows 0, 25, 50 and
            // 75; the loop stops at the first failed upload.
            for (String s : mediaFileList) {
                final int intR1 = intR;
                appUtils.getHandler().post(new Runnable() {
                    public void run() {
                        appUtils.setProgressValue(intR1 * 100 / mediaFileList.size());
                    }
                });
                DocumentInfo docInfo = CramApi.uploadImage(pathPrefix + s);
                String error = docInfo.path;
                if (error != null) return String.format(Locale.US, "%s\n%s", docInfo.mimeType, error);
                // The image ID is the "id" of the first entry in the reply's "images" list; an
                // empty list or a null converted ID both fail the upload.
                ArrayList<HashMap> imageList = (ArrayList) docInfo.attributes.get("images");
                if (imageList == null || imageList.size() == 0)
                    return "Error reading image id.";
                Object oTemp = imageList.get(0).get("id");
                String imageId = appUtils.toStringValue(oTemp);
                if (imageId == null) return "Error reading image id.";
                imageIdMap.put(s, imageId);
                intR++;
            }
        }
        ArrayList<String> fields = new ArrayList<>();
        fields.add("title=" + appUtils.urlEncodeUtf8(deck.getDisplayName()));
        if (deck.getDeckDescription() != null)
            fields.add("description=" + appUtils.urlEncodeUtf8(deck.getDeckDescription()));
        if (deck.getDescription() != null)
            for (String s : deck.getDescription().split(",", -1))
                fields.add("subjects[]=" + appUtils.urlEncodeUtf8(s));
        if (appState.getDeckDatabase().isPrivateAccess()) fields.add("access=private");
        else fields.add("access=public");
        // Rows come from getCardList2, while pictures were gathered from visible cards. Each card
        // adds front, back and hint from rendered fields 0 to 2; when any picture was uploaded,
        // every card also adds three image ID fields looked up by each picture's last path
        // segment, keeping the arrays the same length.
        for (Card card : deck.getCardList2()) {
            fields.add("front[]=" + appUtils.urlEncodeUtf8(card.getRenderedFieldAt(0)));
            fields.add("back[]=" + appUtils.urlEncodeUtf8(card.getRenderedFieldAt(1)));
            fields.add("hint[]=" + appUtils.urlEncodeUtf8(card.getRenderedFieldAt(2)));
            if (mediaFileList.size() != 0) {
                fields.add("front_image_id[]=" + appUtils.urlEncodeUtf8((String) imageIdMap.get(appUtils.lastPathSegment(card.getMediaFile(0)))));
                fields.add("image_id[]=" + appUtils.urlEncodeUtf8((String) imageIdMap.get(appUtils.lastPathSegment(card.getMediaFile(1)))));
                fields.add("hint_image_id[]=" + appUtils.urlEncodeUtf8((String) imageIdMap.get(appUtils.lastPathSegment(card.getMediaFile(2)))));
            }
        }
        String params = appUtils.joinList(fields, "&");
        DocumentInfo docInfo = CramApi.saveSet(params, existingSetId);
        String error = docInfo.path;
        if (error != null) return String.format(Locale.US, "%s\n%s", docInfo.mimeType, error);
        HashMap setInfo = docInfo.attributes;
        if (existingSetId == 0)
            existingSetId = appUtils.toIntValue(setInfo.get("set_id"));
        // The "C:" subtitle is written only when label2 is unset or already starts "C:", so any
        // other label2 is kept; level2 always gets the set ID.
        if (deck.getLabel2() == null || deck.getLabel2().startsWith("C:"))
            deck.setSubtitle("C:" + existingSetId);
        deck.setLevel2(existingSetId);
        return null;
    }

    /**
     * Writes each selected deck to Temp/ as .txt or .xlsx and offers all files in one
     * ACTION_SEND_MULTIPLE chooser. Temp/ is emptied first, removing files from earlier shares.
     * Two decks that resolve to the same file name write the same path, the later overwriting the
     * earlier, and its URI is listed twice.
     */
    public void shareExportFiles(ArrayList<Deck> selectedDecks, boolean exportStats, boolean excelFormat, Activity activity) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Flashcards Deluxe Export");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Attached are your flashcard text files from Flashcards Deluxe.");
        ArrayList<Uri> uriList = new ArrayList<>();
        appUtils.clearDirectory(appState.getBasePath() + "Temp/");
        for (Deck deckA : selectedDecks) {
            String fileName;
            // With label2 set, a name holding a dot is cut to its last path segment without
            // extension, a ":" as second of at least 3 chars drops the first two ("Q:98765"
            // becomes "98765"), and "/" becomes "_". Without label2 the sanitized display name is
            // used.
            if (deckA.getLabel2() == null) {
                fileName = appUtils.sanitizeFileName(deckA.getDisplayName());
            } else {
                fileName = deckA.getLabel2();
                if (fileName.indexOf(".") != -1) {
                    fileName = appUtils.stripExtension(appUtils.lastPathSegment(fileName));
                }
                if (fileName.length() >= 3 && fileName.indexOf(":") == 1)
                    fileName = fileName.substring(2);
                fileName = fileName.replace("/", "_");
            }
            // Exported with stats as asked, basicTsv off, file format on and no encryption, so the
            // txt form carries a "tsv basic" line and newlines in fields become "|".
            String text1 = buildExportText(deckA, exportStats, false, false, true, false, excelFormat, false, null);
            String fullPath = null;
            if (!excelFormat) {
                fullPath = appState.getBasePath() + "Temp/" + fileName + ".txt";
                appUtils.saveBytesToFile(appUtils.toUtf8Bytes(text1), fullPath);
            } else {
                fullPath = appState.getBasePath() + "Temp/" + fileName + ".xlsx";
                XlsxWriter xlsxWriter1 = new XlsxWriter();
                // A failed workbook write drops that deck from the share without a message; only
                // an entirely empty list raises the alert.
                String error = xlsxWriter1.createWorkbook(text1, fullPath);
                if (error != null) fullPath = null;
            }
            if (fullPath != null) {
                Uri u;
                // From API 24 a content URI comes from the app's FileProvider with authority
                // package id plus ".provider"; older versions use a plain file URI.
                if (appState.getSdkVersion() >= 24) {
                    u = FileProvider.getUriForFile(appState.getApplication(), appUtils.getPackageId() + ".provider", new File(fullPath));
                } else {
                    u = Uri.fromFile(new File(fullPath));
                }
                uriList.add(u);
            }
        }
        if (uriList.size() == 0) {
            appUtils.showAlert(null, "No files could be exported.", 1, null);
            return;
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // The stream URIs are also placed in ClipData, because the read grant covers URIs held
        // there; the chooser gets the flag too. An empty list, which happens when no decks are
        // passed or every xlsx write fails, is reported above and nothing is shared.
        ClipData clipData = ClipData.newRawUri(null, uriList.get(0));
        for (int uriIndex = 1; uriIndex < uriList.size(); uriIndex++) {
            ClipData.Item item1 = new ClipData.Item(uriList.get(uriIndex));
            clipData.addItem(item1);
        }
        sendIntent.setClipData(clipData);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Read permission is granted on both the send intent and the chooser; with no handler
            // installed, the email-client alert is shown.
            Intent intent = Intent.createChooser(sendIntent, "Send mail...");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            appUtils.showAlert(null, "There are no email clients installed.", 1, null);
        }
    }

    /**
     * Follows uploadCardSet with these differences: only picture column 1 of visible cards is
     * uploaded, the image ID is read straight from "id", no token refresh happens, rows come from
     * visible cards with terms and definitions from rendered fields 0 and 1, visibility replaces
     * access, the subtitle prefix is "Q:" and level2 is not set.
     */
    public String uploadTermSet(Deck deck, int existingSetId) {
        HashMap imageIdMap = new HashMap();
        ArrayList<String> mediaFileList = new ArrayList<>();
        String pathPrefix = deck.getDeckPrefix(false);
        ArrayList<Card> cardList = deck.getVisibleCards();
        for (Card card : cardList) {
            String mediaFile = appUtils.lastPathSegment(card.getMediaFile(1));
            if (mediaFile != null)
                if (!mediaFileList.contains(mediaFile))
                    if (appUtils.fileExists(pathPrefix + mediaFile))
                        mediaFileList.add(mediaFile);
        }
        if (mediaFileList.size() != 0) {
            int intR = 0;
            DocumentInfo docInfo;
            for (String s : mediaFileList) {
                final int intR1 = intR;
                appUtils.getHandler().post(new Runnable() {
                    public void run() {
                        appUtils.setProgressValue(intR1 * 100 / mediaFileList.size());
                    }
                });
                docInfo = QuizletApi.uploadImage(pathPrefix + s);
                String error = docInfo.path;
                if (error != null)
                    return String.format(Locale.US, "%s\n%s", docInfo.mimeType, error);
                imageIdMap.put(s, appUtils.toStringValue(docInfo.attributes.get("id")));
                intR++;
            }
        }
        ArrayList<String> fields = new ArrayList<>();
        fields.add("title=" + appUtils.urlEncodeUtf8(deck.getDisplayName()));
        if (deck.getDeckDescription() != null)
            fields.add("description=" + appUtils.urlEncodeUtf8(deck.getDeckDescription()));
        if (deck.getDescription() != null)
            for (String s : deck.getDescription().split(",", -1))
                fields.add("subjects[]=" + appUtils.urlEncodeUtf8(s));
        cardList = deck.getVisibleCards();
        if (appState.getDeckDatabase().isPrivateAccess()) fields.add("visibility=only_me");
        else fields.add("visibility=public");
        for (Card card : cardList) {
            fields.add("terms[]=" + appUtils.urlEncodeUtf8(card.getRenderedFieldAt(0)));
            fields.add("definitions[]=" + appUtils.urlEncodeUtf8(card.getRenderedFieldAt(1)));
            // When any image was uploaded, every card adds an images field looked up by its
            // column-1 picture's last path segment, so images stay aligned with terms.
            if (mediaFileList.size() != 0)
                fields.add("images[]=" + appUtils.urlEncodeUtf8((String) imageIdMap.get(appUtils.lastPathSegment(card.getMediaFile(1)))));
        }
        String params = appUtils.joinList(fields, "&");
        DocumentInfo docInfo = QuizletApi.saveSet(params, existingSetId);
        String error = docInfo.path;
        if (error != null) return String.format(Locale.US, "%s\n%s", docInfo.mimeType, error);
        HashMap setInfo = docInfo.attributes;
        if (existingSetId == 0)
            existingSetId = appUtils.toIntValue(setInfo.get("set_id"));
        if (deck.getLabel2() == null || deck.getLabel2().startsWith("Q:"))
            deck.setSubtitle("Q:" + existingSetId);
        return null;
    }

    /**
     * Setting lines "*\tkey\tvalue" come first, then for a non-combo deck (type 3 is combo) a
     * header row and one row per card. A protected deck gives only a notice line. Library exports
     * drop deck-id, version, media-dir, media-deck, flip-fade and deck-stats lines. cardSetNum is
     * passed through to option serialization.
     */
    public ArrayList<String> buildDeckLines(Deck deck, boolean exportStats,
                                            boolean basicTsv, boolean libraryExport, int cardSetNum,
                                            boolean fileFormat, boolean googleDocs, boolean excelFormat, boolean encoded,
                                            ExportState state) {
        ArrayList<String> lines = new ArrayList<>();
        if (deck.isAutoPlay()) {
            lines.add("This deck is protected and cannot be exported.");
            return lines;
        }
        // Clearing here means buildCardRow can only turn the flags on for this deck's cards.
        if (state != null) {
            state.hasText = false;
            state.hasMedia = false;
        }
        String deckName = deck.getDisplayName();
        // An encoded export of a deck whose priority2 finds a parent writes "Parent ~~ Child" as
        // its name; an unresolved parent keeps the plain name.
        if (encoded && deck.getPriority2() != 0) {
            Deck parentDeck = Deck.findByOrd(appState.getItems(), deck.getPriority2(), false);
            if (parentDeck != null)
                deckName = String.format(Locale.US, "%s ~~ %s", parentDeck.getDisplayName(), deck.getDisplayName());
        }
        lines.add(String.format(Locale.US, "*\tname\t%s", deckName));
        if (!libraryExport && deck.getTimeLimit() != 0)
            lines.add(String.format(Locale.US, "*\tdeck-id\t%d", deck.getTimeLimit()));
        if (!libraryExport && deck.getDepthLimit() != 0)
            lines.add(String.format(Locale.US, "*\tversion\t%d", deck.getDepthLimit()));
        if (!libraryExport && deck.getName() != null) {
            lines.add(String.format(Locale.US, "*\tmedia-dir\t%s", deck.getName()));
        }
        if (!libraryExport && deck.getIndex() != 0) {
            Deck mediaParent = Deck.findByOrd(appState.getItems(), deck.getIndex(), true);
            if (mediaParent != null)
                lines.add(String.format(Locale.US, "*\tmedia-deck\t%s", mediaParent.getDisplayName()));
        }
        if (deck.getDeckDescription() != null)
            lines.add(String.format(Locale.US, "*\tdescription\t%s", deck.getDeckDescription().replace("\n", "|")));
        if (deck.getDeckNote() != null)
            lines.add(String.format(Locale.US, "*\tnotes\t%s", deck.getDeckNote().replace("\n", "|")));
        if (deck.getDescription2() != null)
            lines.add(String.format(Locale.US, "*\tauthor\t%s", deck.getDescription2()));
        if (deck.getDescription() != null)
            lines.add(String.format(Locale.US, "*\tsubjects\t%s", deck.getDescription()));
        ArrayList<String> optionLines = deck.getOptions().toSettingLines(libraryExport, cardSetNum);
        for (String optionLine : optionLines) lines.add(optionLine);
        if (deck.getPrefOrder() != 0)
            lines.add(String.format(Locale.US, "*\tstudy-show-streak\t%d", deck.getPrefOrder()));
        if (deck.getNewCount() != 0)
            lines.add(String.format(Locale.US, "*\tstudy-show-percent\t%d", deck.getNewCount()));
        // The tsv line appears only for file-format, non-combo, non-Excel exports: "true" for
        // basic TSV, "basic" otherwise.
        if (fileFormat && (deck.getType() != 3)) {
            if (!excelFormat)
                lines.add(String.format(Locale.US, "*\ttsv\t%s", (basicTsv) ? "true" : "basic"));
        }
        if (deck.getType() == 3) lines.add("*\tdeck-type\tcombo");
        if (!libraryExport) {
            if (deck.isStarred()) {
                lines.add("*\tflip-fade\t1");
            }
        }
        // Non-library exports write any nonzero kind; library exports only kinds 1 and 2.
        if ((!libraryExport && (deck.getKind() != 0)) || (libraryExport && (deck.getKind() == 1 || deck.getKind() == 2))) {
            lines.add(String.format(Locale.US, "*\tcard-layout\t%d", deck.getKind()));
        }
        String layoutString = deck.getRenderer().serialize(false);
        // layout-string is left out when it equals the default pair of full presets.
        if (!layoutString.equals(String.format(Locale.US, "Custom 1:%s|||Custom 2:%s", TemplateSet.presetFull(), TemplateSet.presetFull())))
            lines.add(String.format(Locale.US, "*\tlayout-string\t%s", layoutString));
        for (int cat = 0; cat < 4; cat++) {
            if (deck.getCardsOfLevel(cat).size() != 0) {
                ArrayList<String> categoryNames = new ArrayList<>();
                for (Category categoryItem : deck.getCardsOfLevel(cat)) categoryNames.add(categoryItem.getName());
                lines.add(String.format(Locale.US, "*\tcategory-%d\t%s", cat + 1, appUtils.joinList(categoryNames, "|")));
            }
        }
        // For a grouped deck each merged deck becomes layout L1, L2 and so on. Its option lines
        // lose their leading "*\t" and gain the prefix, so "*\tkey\tvalue" becomes
        // "*\tL1-key\tvalue".
        if (!deck.isUngrouped()) {
            for (int i = 0; i < deck.getMergedList().size(); i++) {
                Deck childDeck = deck.getMergedList().get(i);
                String lpx = String.format(Locale.US, "L%d", i + 1);
                lines.add(String.format(Locale.US, "*\t%s-layout-name\t%s", lpx, childDeck.getDisplayName()));
                if (childDeck.getKind() == 1)
                    lines.add(String.format(Locale.US, "*\t%s-active\t1", lpx));
                lines.add(String.format(Locale.US, "*\t%s-layout-string\t%s", lpx, childDeck.getRenderer().formatRowSet(1, 1)));
                if (childDeck.getPrefOrder() != 0)
                    lines.add(String.format(Locale.US, "*\t%s-study-show-streak\t%d", lpx, childDeck.getPrefOrder()));
                ArrayList<String> childLines = childDeck.getOptions().toSettingLines(libraryExport, cardSetNum);
                for (String childLine : childLines)
                    lines.add(String.format(Locale.US, "*\t%s-%s", lpx, childLine.substring(2)));
                if (deck.getType() != 3) {
                    for (int j = 0; j < 4; j++) {
                        if (!childDeck.hasCategoryAt(j)) continue;
                        // setCategoryExclusions(childDeck) runs before isExpanded is read, so the
                        // 1-based positions listed are those not expanded after applying that
                        // child; categories 2 and 4 give "2,4". No line is written when every
                        // category is expanded.
                        deck.setCategoryExclusions(childDeck);
                        ArrayList<String> excludeList = new ArrayList<>();
                        for (int k = 0; k < deck.getCardsOfLevel(j).size(); k++)
                            if (!deck.getCardsOfLevel(j).get(k).isExpanded())
                                excludeList.add(String.format(Locale.US, "%d", k + 1));
                        if (excludeList.size() != 0)
                            lines.add(String.format(Locale.US, "*\t%s-category-%d-include\t%s", lpx, j + 1, appUtils.joinList(excludeList, ",")));
                    }
                }
            }
        }
        // Deck-stats lines need stats on, a non-library export and a stats object, and cover only
        // filled slots 1 to 4.
        if (exportStats && !libraryExport && deck.getStats() != null) {
            for (int statIndex = 0; statIndex < 4; statIndex++) {
                DeckStats d = deck.getStats().getSlot(statIndex);
                if (d != null) lines.add(String.format(Locale.US, "*\tdeck-stats-%d\t%s", statIndex + 1, d.serialize()));
            }
        }
        // Columns are fixed once per deck and every row follows that same header, so cells line up
        // with their names.
        if (deck.getType() != 3) {
            ExportColumns cols = scanFieldUsage(deck);
            ArrayList<String> header = buildColumnHeaders(deck, cols, exportStats);
            lines.add(appUtils.joinList(header, "\t"));
            for (Card card : deck.getCardList2()) {
                String cardLine = buildCardRow(card, header, exportStats, basicTsv, (!excelFormat && !basicTsv), libraryExport, state);
                lines.add(cardLine);
            }
        }
        return lines;
    }

    /**
     * Builds a statistics-only export over the decks from filterCardList, with fixed columns ID,
     * Statistics 1 to 4 and Notes. Each deck's block opens with one "*\tdeck-id" line, written
     * just before its first stats line or first kept row, so a deck with nothing to export adds no
     * lines.
     */
    public String exportAllStats() {
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<String> header = new ArrayList<String>();
        header.add("ID");
        header.add("Statistics 1");
        header.add("Statistics 2");
        header.add("Statistics 3");
        header.add("Statistics 4");
        header.add("Notes");
        ArrayList<Deck> items = appState.getItems();
        ArrayList<Deck> allDecks = Deck.filterCardList(items, true, false, false);
        for (Deck deck : allDecks) {
            boolean firstLine = true;
            if (deck.getStats() != null) {
                for (int i1 = 0; i1 < 4; i1++) {
                    DeckStats deckStats = deck.getStats().getSlot(i1);
                    if (deckStats == null) continue;
                    if (firstLine) {
                        lines.add(String.format(Locale.US, "*\tdeck-id\t%d", deck.getTimeLimit()));
                        firstLine = false;
                    }
                    lines.add(String.format(Locale.US, "*\tdeck-stats-%d\t%s", i1 + 1, deckStats.serialize()));
                }
            }
            ArrayList<Card> cardList = deck.getVisibleCards();
            for (Card card : cardList) {
                // Rows use includeStats, non-basic fields and escapeCsv, so notes stay on one
                // line. The ID cell is never empty, so a row ending in five tabs, such as
                // "42\t\t\t\t\t", has no stats and no notes and is skipped.
                String s = buildCardRow(card, header, true, false, true, false, null);
                if (s.endsWith("\t\t\t\t\t")) continue;
                if (firstLine) {
                    lines.add(String.format(Locale.US, "*\tdeck-id\t%d", deck.getTimeLimit()));
                    firstLine = false;
                }
                lines.add(s);
            }
        }
        // Lines join with CRLF and no header row is written; each row's cells follow the fixed
        // header order above.
        String text = appUtils.joinList(lines, "\r\n");
        return text;
    }

}
