/*
 * Syncs local decks with a "_Sync/" server folder and can restore the local database from a device
 * database file kept there. startSync sets shared state on the calling thread and starts
 * SyncRunnable in the background. SyncRunnable may first export the database by posting
 * exportDatabase to the handler and blocking in appState.awaitResult until onExportResult calls
 * setTerminated; it then calls performSync and posts the result flags back to finishSync.
 * performSync compares each deck's server lastAccessed with its getRetention and getTotalWeight
 * values to choose downloads, exports and conflicts, and fills shared lists that a later media
 * pass reads without clearing. startRestore runs RestoreTask, then MediaDownloadTask, and ends in
 * onRestoreComplete.
 */
package app.deck;

import android.os.Build;

import app.model.DocumentInfo;
import app.model.FileEntry;
import callbacks.Callback;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

//////////////////////////////////////////////////
// Sync
//////////////////////////////////////////////////

public class SyncManager {
    private static final AppHelper platform = AppHelper.getInstance();
    private static final AppSettings appState = AppSettings.getInstance();
    public volatile double serverModified; // Last modified date of this device's sync database on the server
    public ArrayList syncSqlFiles; // Server sync database files
    /**
     * A non-media performSync fills these lists and a later media pass reads them as they were
     * left; startSync creates them on first use, so they must exist before performSync runs.
     */
    public ArrayList unusedTxtFiles, pendingUploads, conflictDecks, serverConflicts;
    /**
     * After a sync, showLog mirrors error bit 1 or a failed export, hasPackUpdate mirrors conflict
     * bit 2 and hasUpdate mirrors pending bit 4; silent and finishActivity copy the startSync
     * arguments.
     */
    public boolean silent, finishActivity, hasUpdate, hasPackUpdate, syncActive, showLog, resultPending, stateChanged;
    public String lastError;
    /**
     * Holds detail lines for one download or export at a time; it is cleared before each operation
     * and copied into syncLogList only when that operation succeeds.
     */
    private ArrayList pendingLog;
    /**
     * Volatile because addLog can set it from the background sync thread and from handler
     * callbacks; performSync resets it and turns it into result bit 1.
     */
    private volatile boolean syncErrored;
    /**
     * Kept only for the restore path, which finishes in onRestoreComplete instead of receiving a
     * callback as an argument.
     */
    private Callback callback;

    /**
     * Runs on the handler thread and does the common teardown: it persists SyncRunning as 0, hides
     * progress, clears both running flags and then notifies the caller with null arguments.
     */
    private void finishSync(Callback callback) {
        addLog("Sync finished", false);
        platform.putIntSave("SyncRunning", 0);
        platform.dismissProgress();
        syncActive = false;
        appState.syncInProgress = false;
        callback.onResult(null, null);
    }

    /**
     * Returns true only when the value was new, so a repeated server conflict is neither listed
     * twice nor reported twice.
     */
    private boolean addUnique(String value, ArrayList list) {
        if (list.contains(value))
            return false; // It already exists
        list.add(value);
        return true;
    }

    /**
     * Trims the oldest entries before appending, which leaves 80 lines; the blank separator added
     * after a "Sync finished" or "App closing" line comes after the trim.
     */
    private void addLog(String info, boolean isError) {
        while (appState.syncLogList.size() > 79) // list keeps 80
            appState.syncLogList.remove(0);
        // The stamp has only the day of the month and the time, for example "07 14:03:09".
        SimpleDateFormat sdf = new SimpleDateFormat("dd HH:mm:ss");
        appState.syncLogList.add(sdf.format(new Date()) + "   " + info);
        if (info.endsWith("Sync finished") || info.endsWith("App closing"))
            appState.syncLogList.add("");
        // Any error line sets syncErrored, and lastError keeps only the most recent error text.
        if (isError) {
            syncErrored = true;
            lastError = info;
        }
    }

    /**
     * Counts decks whose sync path equals keyPath; with hidden set, only decks where isHidden is
     * true are counted, so a result above one means a duplicate local deck.
     */
    public static int countLocalDecks(String keyPath, ArrayList items, boolean hidden) {
        int total = 0;
        for (Deck item : (ArrayList<Deck>) items)
            if (getDeckPath(item).equals(keyPath))
                if (!hidden || item.isHidden())
                    total++;
        return total;
    }

    /**
     * Exact name match; callers treat 0 as absent from the server, 1 as usable and more than 1 as
     * a duplicate.
     */
    public static int countServerFiles(String keyPath, ArrayList files) {
        int total = 0;
        for (FileEntry file : (ArrayList<FileEntry>) files)
            if (file.name.equals(keyPath))
                total++;
        return total;
    }

    /**
     * Flattens folders and tags spreadsheets, for example "Lang/Spanish.xlsx" becomes "Lang ~~
     * Spanish.xlsx.txt"; fromServerPath undoes both steps.
     */
    public static String toServerPath(String filePath) // Path to a universal server type path
    {
        filePath = filePath.replace("/", " ~~ ");
        if (filePath.endsWith(".xlsx"))
            filePath += ".txt";
        return filePath;
    }

    /**
     * Returns the first match or null; in performSync it is only reached after a count of exactly
     * one.
     */
    public static FileEntry findServerFile(String filePath, ArrayList files) {
        for (FileEntry file : (ArrayList<FileEntry>) files)
            if (file.name.equals(filePath))
                return file;
        return null;
    }

    private void onExportResult(String result) {
        // This gets null on success or the error text; SyncRunnable treats a non-null awaitResult()
        // after the export as a failure.
        appState.setSearchText(result);
        appState.setTerminated();
    }

    /**
     * Uploads the copy made by exportDatabase as this device's "_Sync/" database file on a
     * background thread, then posts the outcome to the handler. On success it writes nowSeconds
     * into appState.minSpeed and persists it as SyncMyDbExportDate; SyncRunnable compares that
     * value with syncModifiedDate to decide whether the next run exports again.
     */
    private class ExportDbTask implements Runnable {
        public void run() {
            String filePath = appState.getBasePath() + "Sync Flashcards Export.sql";
            final String error = appState.getAppStorage().writeFile(filePath, "_Sync/" + getDeviceSyncFileName(), null);
            platform.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        addLog("↑ Database", false);
                        appState.minSpeed = platform.nowSeconds();
                        platform.putFloatSave("SyncMyDbExportDate", (float) appState.minSpeed);
                    } else
                        addLog("Export database error: " + error, true);
                    onExportResult(error);
                }
            });
        }
    }

    // Returns result about sync, combined bitwise: errors = 1, conflicts = 2, pending changes = 4
    public int performSync(boolean full, boolean media, double minExportWeight) {
        // The error flag is per run; errors from earlier runs do not carry into this result.
        syncErrored = false;
        ArrayList syncServerConflict = null;
        // Before the shared lists are cleared, conflict decks whose cardTotalSaved is 1 are kept
        // in syncServerConflict so they can be uploaded in this pass; a media pass leaves every
        // list as the previous pass left it.
        if (!media) {
            syncServerConflict = new ArrayList();
            for (Deck deck : (ArrayList<Deck>) conflictDecks)
                if (deck.cardTotalSaved == 1)
                    syncServerConflict.add(deck);

            syncSqlFiles.clear();
            unusedTxtFiles.clear();
            pendingUploads.clear();
            conflictDecks.clear();
            serverConflicts.clear();
            serverModified = 0;
        }
        ArrayList items = Deck.filterCardList(appState.getItems(), true, false, false);
        ArrayList finalExport = new ArrayList();
        // A non-zero minExportWeight is the previous database export time; decks whose weight is
        // above it are queued for the media export at the end. For example, with 1000 passed in, a
        // deck at 1200 is queued and a deck at 900 is not.
        if (!media && minExportWeight != 0)
            for (Deck item : (ArrayList<Deck>) items)
                if (item.getTotalWeight() > minExportWeight)
                    finalExport.add(item);

        // In a non-media pass the server is listed only if some deck is hidden, new decks are
        // being added, the run is not full, the database is exported or appState.selectedFont
        // holds pending deletions.
        boolean showMainProgress = false;
        if (!media) {
            for (Deck item : (ArrayList<Deck>) items)
                if (item.isHidden())
                    showMainProgress = true;
            if (appState.getDeckDatabase().isAddNewDecks())
                showMainProgress = true;
            if (!full)
                showMainProgress = true;
            if (appState.getDeckDatabase().isExportDatabase())
                showMainProgress = true;
            if (appState.selectedFont != null)
                showMainProgress = true;
        }
        // In a media pass the server is listed only if a pending deck is flagged or a conflict
        // deck has a non-zero cardTotalSaved.
        boolean itemLookup = false; // No items to lookup in the server
        if (media) {
            for (Deck deck : (ArrayList<Deck>) pendingUploads)
                if (deck.isFlagged())
                    itemLookup = true;
            for (Deck deck : (ArrayList<Deck>) conflictDecks)
                if (deck.cardTotalSaved != 0)
                    itemLookup = true;
        }
        HashMap importAndText = new HashMap(); // key = deck, value = server file to download
        HashMap exportAndText = new HashMap(); // key = deck, value = server file (or null when not on server), to export
        ArrayList mediaDownload = new ArrayList(); // new server files to download
        // These hold bit 2 for conflicts and bit 4 for pending work, and are added to the error
        // bit at the end.
        int conflictResult = 0;
        int pendingResult = 0;

        // Sync mode 1 lists the folder through fetchLocalFolder and makes no download or export
        // calls below; getDeckPath uses the same mode test.
        boolean cloudMode = appState.getDeckDatabase().getSyncMode() != 1;
        // Because && binds tighter than ||, this reads as (media && !itemLookup) || (!media &&
        // !showMainProgress).
        if (media && !itemLookup || !media && !showMainProgress) {
        } // skip server lookup
        else {
            // Only this first listing passes true, so a missing cloud folder is created here.
            DocumentInfo languageResult = cloudMode ? fetchSyncFolder(true, true) : fetchLocalFolder(true);
            ArrayList syncSyncedFiles = languageResult.links;
            // A null path means the listing succeeded; otherwise it holds the error text that is
            // logged further down.
            if (languageResult.path == null) {
                if (!media && appState.selectedFont != null) // Tab separated list of deleted files
                {
                    boolean abort = false;
                    // The -1 limit keeps empty trailing fields, so "a.txt\t" gives "a.txt" and "".
                    for (String deletedFile : appState.selectedFont.split("\t", -1)) {
                        int fileCount = countLocalDecks(deletedFile, items, false);
                        int serverCount = countServerFiles(toServerPath(deletedFile), syncSyncedFiles);
                        // A server file is deleted only when no local deck uses that path and
                        // exactly one server file matches; duplicates and paths still in use stay
                        // on the server.
                        if (fileCount == 0 && serverCount == 1) {
                            syncSyncedFiles.remove(findServerFile(toServerPath(deletedFile), syncSyncedFiles)); // Remove from server list, so not noted as a new pending download
                            if (appState.getAppStorage().deleteFile("_Sync/" + toServerPath(deletedFile), null) != null) {
                                abort = true;
                                addLog("Cannot delete file: " + deletedFile, true);
                            } else
                                addLog("Deleted: " + deletedFile, false);
                        }
                    }
                    // The pending deletion list is cleared and its saved copy removed only if
                    // every deletion succeeded, so any failure is retried on the next run.
                    if (!abort) {
                        appState.selectedFont = null; // Clear so deletion is not attempted the next time
                        platform.saveString("SyncDeletedCodeList", null);
                    }
                }

                if (!media) // Handle db sync
                {
                    // The device file name has the form "_Sync <model>.sql", so the same model
                    // gives the same name.
                    String deviceFilePath = getDeviceSyncFileName();
                    for (FileEntry fileUrl : (ArrayList<FileEntry>) syncSyncedFiles) {
                        // Server database files are collected for the restore list; this device's
                        // own file is marked checked and its lastAccessed becomes serverModified.
                        if (fileUrl.name.startsWith("_Sync ") && fileUrl.name.endsWith(".sql")) {
                            syncSqlFiles.add(fileUrl);
                            if (fileUrl.name.equals(deviceFilePath)) {
                                serverModified = fileUrl.lastAccessed;
                                fileUrl.checked = true;
                            } else
                                fileUrl.checked = false;
                        } else if (appState.getDeckDatabase().isAddNewDecks() && fileUrl.name.endsWith(".txt") && countLocalDecks(fromServerPath(fileUrl.name), items, false) == 0) {
                            if (countServerFiles(fileUrl.name, syncSyncedFiles) > 1) {
                                if (addUnique(String.format(Locale.US, "Server: %s", fileUrl.name), serverConflicts))
                                    conflictResult = 2;
                            } else // No local deck for this server file
                            {
                                unusedTxtFiles.add(fileUrl);
                                pendingResult = 4;
                            }
                        }
                    }

                    if (syncSqlFiles.size() != 0) {
                        // After the newest-first sort, pending work is reported if the newest
                        // database belongs to another device and its lastAccessed differs from
                        // appState.brightnessLevel, which RestoreTask sets after a restore.
                        // substring(6) drops the "_Sync " prefix.
                        Collections.sort(syncSqlFiles, new NewestFirstComparator()); // Newest first
                        if (!((FileEntry) syncSqlFiles.get(0)).checked && ((FileEntry) syncSqlFiles.get(0)).lastAccessed != appState.brightnessLevel) // Newest database is from another device and not yet downloaded
                        {
                            addLog("Pending ↓: " + ((FileEntry) syncSqlFiles.get(0)).name.substring(6), false);
                            pendingResult = 4;
                        } else if (!full && syncSqlFiles.size() > 1) {
                            pendingResult = 4;
                        }
                    }
                }

                // Each deck takes one or more roles. releaseOnly means a hidden deck in a
                // non-media pass. importOnly means a flagged pending deck in a media pass.
                // downloadOrVanishOnly and conflictExportOnly mean a conflict deck with
                // cardTotalSaved 1 or 2. uploadOnly means a deck kept in syncServerConflict. In a
                // media pass syncServerConflict is null, but !media is false first, so contains is
                // never called.
                for (Deck deckName : (ArrayList<Deck>) items) {
                    boolean releaseOnly = !media && deckName.isHidden();
                    boolean importOnly = media && pendingUploads.contains(deckName) && deckName.isFlagged();
                    boolean downloadOrVanishOnly = conflictDecks.contains(deckName) && deckName.cardTotalSaved == 1;
                    boolean conflictExportOnly = media && conflictDecks.contains(deckName) && deckName.cardTotalSaved == 2;
                    boolean uploadOnly = !media && syncServerConflict.contains(deckName);
                    if (releaseOnly || importOnly || downloadOrVanishOnly || conflictExportOnly || uploadOnly) {
                        String deckPath = getDeckPath(deckName);
                        // Only hidden decks are counted, so a duplicate is logged only among
                        // hidden decks, and it is logged without setting the error bit.
                        int localParts = countLocalDecks(deckPath, items, true);
                        int serverParts = countServerFiles(toServerPath(deckPath), syncSyncedFiles);
                        if (localParts > 1) {
                            addLog("Duplicate local deck: " + deckName.getDisplayName(), false);
                        }

                        // A duplicate server file is an error and the deck is skipped this run.
                        if (serverParts > 1) // Has duplicate
                        {
                            addLog("Duplicate server file: " + toServerPath(deckPath), true);
                        } else if (serverParts == 0) // Doesn't exist on server
                        {
                            // Only releaseOnly decks are exported when the server has no file for
                            // them, and the null value marks a new upload.
                            if (releaseOnly) {
                                exportAndText.put(deckName, null);
                                if (!finalExport.contains(deckName))
                                    finalExport.add(deckName);
                            }
                        } else {
                            FileEntry url = findServerFile(toServerPath(deckPath), syncSyncedFiles);
                            // With server lastAccessed 500 and retention 500 the server copy is
                            // unchanged; if the deck weight is 600, a releaseOnly deck is
                            // exported.
                            if (url.lastAccessed <= deckName.getRetention()) // Unmodified on server
                            {
                                if (deckName.getTotalWeight() > deckName.getRetention() && releaseOnly) {
                                    exportAndText.put(deckName, url);
                                    if (!finalExport.contains(deckName))
                                        finalExport.add(deckName);
                                }
                            } else if (url.lastAccessed > deckName.getRetention()) // Modified on server
                            {
                                // A weight at or below retention means there are no local changes.
                                // A non-media pass only queues the deck in pendingUploads; the
                                // media pass downloads it if it is flagged.
                                if (deckName.getTotalWeight() <= deckName.getRetention()) // No local changes, can safely download
                                {
                                    if (!media) {
                                        pendingUploads.add(deckName);
                                        addLog("Pending ↓: " + deckName.getDisplayName(), false);
                                        pendingResult = 4;
                                    } else if (importOnly) {
                                        importAndText.put(deckName, url);
                                    }
                                } else if (deckName.getTotalWeight() > deckName.getRetention()) {
                                    if (downloadOrVanishOnly || uploadOnly) // Conflict resolved by keeping local changes
                                    {
                                        exportAndText.put(deckName, url);
                                        if (!finalExport.contains(deckName))
                                            finalExport.add(deckName);
                                        addLog("Conflict resolved: " + deckName.getDisplayName(), false);
                                    } else if (conflictExportOnly) // Conflict resolved by downloading the server version
                                    {
                                        importAndText.put(deckName, url);
                                        addLog("Conflict resolved: " + deckName.getDisplayName(), false);
                                    } else if (!media) {
                                        // A new conflict starts with cardTotalSaved set to 0 and
                                        // stores the server's lastAccessed in averageEase before
                                        // the deck is listed in conflictDecks.
                                        deckName.cardTotalSaved = 0;
                                        deckName.averageEase = url.lastAccessed;
                                        conflictDecks.add(deckName);
                                        conflictResult = 2;
                                        addLog("Conflict: " + deckName.getDisplayName(), false);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                addLog("Server error: " + languageResult.path, true);
            }
        }

        // A media pass downloads only the unused server files whose checked flag is set.
        if (media && unusedTxtFiles.size() != 0 && appState.getDeckDatabase().isAddNewDecks()) // Server files selected for download
        {
            for (FileEntry mediaFile : (ArrayList<FileEntry>) unusedTxtFiles) {
                if (mediaFile.checked)
                    mediaDownload.add(mediaFile);
            }
        }

        // The total drives the progress percentage, j * 100 / t; for example item index 1 of 4
        // shows 25. Progress is posted only on non-full runs, because full runs are silent.
        int count = mediaDownload.size() + importAndText.size() + exportAndText.size();
        int number = 0;
        if (mediaDownload.size() != 0) {
            for (FileEntry fileUrl : (ArrayList<FileEntry>) mediaDownload) {
                final String item = fileUrl.name;

                // j and t are copied into finals so the posted Runnable sees this iteration's
                // values.
                final int j = number;
                if (!full) {
                    final int t = count;
                    platform.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            platform.updateProgressDialog(appState.getActivity(), platform.translate("Syncing...") + "\n" + platform.translate("Adding") + ": " + fromServerPath(item), j * 100 / t);
                        }
                    });
                }
                // Clearing here means only this download's detail lines are added to the log when
                // it succeeds.
                pendingLog.clear();

                fileUrl.extra = "_Sync/";
                DocumentInfo result = appState.getRandom().downloadFromStorage(appState.getAppStorage(), fileUrl, true);
                if (result.path == null) {
                    addLog("↓ (New): " + fromServerPath(item), false);
                    appState.syncLogList.addAll(pendingLog);
                    // The new deck is saved, marked with setReverse, stamped with the server's
                    // lastAccessed through setMinRetention and setTimeCutoff, and then saved
                    // again.
                    result.source.saveIfDirty(false);
                    result.source.setReverse(true);
                    result.source.setMinRetention(fileUrl.lastAccessed);
                    result.source.setTimeCutoff(fileUrl.lastAccessed);
                    result.source.saveIfDirty(false);
                } else {
                    addLog("Download error: " + fromServerPath(item) + " - " + result.path, true);
                }

                number++;
            }
        }

        if (importAndText.size() != 0) {
            // Conflicting decks that are about to be overwritten by the server copy are backed up
            // first.
            ArrayList conflictDown = new ArrayList(); // Back up local changes of conflicting decks before they are overwritten
            for (Map.Entry importUrlDetals : (Set<Map.Entry>) importAndText.entrySet())
                if (conflictDecks.contains((Deck) importUrlDetals.getKey()))
                    conflictDown.add((Deck) importUrlDetals.getKey());
            appState.getAppStorage().backupText(conflictDown, true);
        }
        for (Map.Entry importUrlDetails : (Set<Map.Entry>) importAndText.entrySet()) {
            final Deck item = (Deck) importUrlDetails.getKey();
            FileEntry importUrl = (FileEntry) importUrlDetails.getValue();
            final String deckName = item.getDisplayName();
            final int j = number;
            if (!full) {
                final int t = count;
                platform.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        platform.updateProgressDialog(appState.getActivity(), platform.translate("Syncing...") + "\n" + platform.translate("Downloading") + ": " + deckName, j * 100 / t);
                    }
                });
            }
            // In sync mode 1 no download call is made, so result stays null and the success branch
            // runs.
            String result = null;
            pendingLog.clear();

            if (cloudMode) {
                importUrl.extra = "_Sync/";
                result = appState.getRandom().updateFromStorage(appState.getAppStorage(), item, importUrl, true, false);
            }

            if (result == null) {
                addLog("↓ " + item.getDisplayName(), false);
                appState.syncLogList.addAll(pendingLog);
                item.saveIfDirty(false);
                // Stamping the deck with the server's lastAccessed is what lets a later run see
                // the server copy as unchanged.
                item.setMinRetention(importUrl.lastAccessed);
                item.setTimeCutoff(importUrl.lastAccessed);
                item.saveIfDirty(false);
            } else
                addLog("Download error: " + item.getDisplayName() + " - " + result, true);

            number++;
        }
        ArrayList databaseDecks = new ArrayList(); // Exported decks whose server dates must be read back
        for (Map.Entry exportDetail : (Set<Map.Entry>) exportAndText.entrySet()) {
            final Deck item = (Deck) exportDetail.getKey();
            final String deckName = item.getDisplayName();
            final int j = number;
            if (!full) {
                final int t = count;
                platform.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        platform.updateProgressDialog(appState.getActivity(), platform.translate("Syncing...") + "\n" + platform.translate("Exporting") + ": " + deckName, j * 100 / t);
                    }
                });
            }
            pendingLog.clear();

            String result = null;
            // In sync mode 1 the deck is added for the date read-back without any export call.
            if (cloudMode) {
                result = appState.getRandom().exportCloudDeck(appState.getAppStorage(), item, "", false, false, true, true, null);
                if (result == null)
                    databaseDecks.add(item);
            } else
                databaseDecks.add(item);
            if (result == null) {
                addLog("↑ " + item.getDisplayName(), false);
                appState.syncLogList.addAll(pendingLog);
            } else
                addLog("Export error: " + item.getDisplayName() + " - " + result, true);

            number++;
        }

        // The folder is listed again, without folder creation or subfolders, to read the new
        // lastAccessed of each exported file. It is applied only when exactly one file matches,
        // and setTimeCutoff then takes getRetention if the deck still has a higher weight.
        if (databaseDecks.size() != 0)
        {
            DocumentInfo result1 = cloudMode ? fetchSyncFolder(false, false) : fetchLocalFolder(false);
            ArrayList syncSyncedFiles2 = result1.links;
            if (result1.path == null) {
                for (Deck item : (ArrayList<Deck>) databaseDecks) {
                    String deckPath = getDeckPath(item);
                    if (countServerFiles(toServerPath(deckPath), syncSyncedFiles2) == 1) {
                        FileEntry url = findServerFile(toServerPath(deckPath), syncSyncedFiles2);
                        item.setMinRetention(url.lastAccessed);
                        if (item.getTotalWeight() > item.getRetention())
                            item.setTimeCutoff(item.getRetention());
                    }
                }
            }
        }

        // This media export passes true as the fifth argument where the export at 417 passes
        // false. allowCustomChoices is true only during full runs and is reset after each deck.
        for (Deck item : (ArrayList<Deck>) finalExport) {
            if (full)
                appState.allowCustomChoices = true;
            String result = appState.getRandom().exportCloudDeck(appState.getAppStorage(), item, "", false, true, true, true, null);
            if (result != null)
                addLog("Export media error: " + item.getDisplayName() + " - " + result, true);
            appState.allowCustomChoices = false;
        }

        // For example, an error together with pending work and no conflict returns 1 + 0 + 4 = 5.
        return (syncErrored ? 1 : 0) + conflictResult + pendingResult;
    }

    public void logInfo(String info) {
        addLog(info, false);
    }

    /**
     * The eight-space separator marks staged lines; MediaDownloadTask narrows it to three spaces,
     * the width addLog uses.
     */
    public void addPendingLog(String info) {
        DateFormat format = new SimpleDateFormat("dd HH:mm:ss");
        pendingLog.add(format.format(new Date()) + "        " + info);
    }

    /**
     * Downloads the chosen server database to FlashcardsRestore.sql in the background, then swaps
     * files on the handler thread. It first records each deck's weight under "name|id", closes the
     * database, backs up Flashcards.sql and copies the restore file in. If any copy fails, the
     * database is reopened, and after a failed replacement the backup is copied back first.
     */
    private class RestoreTask implements Runnable {
        FileEntry file;

        public RestoreTask(FileEntry fileUrl) {
            file = fileUrl;
        }

        public void run() {
            final String error = appState.getAppStorage().downloadFile("_Sync/" + file.name, null, appState.getBasePath() + "FlashcardsRestore.sql");

            platform.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    String errorMessage = error;
                    if (errorMessage == null) {
                        HashMap map = new HashMap();
                        for (Deck item : (ArrayList<Deck>) Deck.filterCardList(appState.getItems(), true, false, false))
                            map.put(item.getDisplayName() + "|" + item.getDeckId(), item.getTotalWeight());
                        appState.close();
                        String path = appState.getBasePath();

                        String filePath = path + "Flashcards.sql";
                        String restorePath = path + "FlashcardsRestore.sql";
                        String backupPath = path + "Sync Flashcards Backup.sql";

                        // The old backup is removed first so the copy writes a fresh one.
                        platform.deleteFile(backupPath);
                        String backup = platform.copyFile(filePath, backupPath);
                        // If the backup fails, the current database is reopened untouched and the
                        // restore stops with an error.
                        if (backup != null) {
                            appState.openDatabase();
                            errorMessage = "Database backup could not be created.\n\n" + backup;
                        } else {
                            platform.deleteFile(filePath);
                            String copy = platform.copyFile(restorePath, filePath);
                            // If the replacement fails, the backup is copied back before the
                            // database is reopened.
                            if (copy != null) {
                                platform.deleteFile(filePath);
                                platform.copyFile(backupPath, filePath);
                                appState.openDatabase();
                                errorMessage = "Database could not be restored.\n\n" + copy;
                            } else {
                                // Storing the restored file's lastAccessed in brightnessLevel
                                // stops performSync from reporting that database as pending again.
                                appState.brightnessLevel = file.lastAccessed;
                                addLog("↓ " + file.name, false);
                                appState.setDebugMode(true);
                                appState.setup(null);

                                // Re-download media of decks that have changed since exporting the db, on a background thread
                                new Thread(new MediaDownloadTask(map)).start();
                                // The return skips onRestoreComplete here; MediaDownloadTask calls
                                // it once media downloads finish.
                                return;
                            }
                        }
                    }
                    onRestoreComplete(errorMessage);
                }
            });
        }
    }

    /**
     * Downloads media for each deck that is missing from the pre-restore snapshot or whose weight
     * changed. It continues past failures but keeps only the last error message, then posts
     * onRestoreComplete to the handler.
     */
    private class MediaDownloadTask implements Runnable {
        HashMap previousModified;

        public MediaDownloadTask(HashMap map) {
            previousModified = map;
        }

        public void run() {
            String errorMessage = null;
            for (Deck item : (ArrayList<Deck>) Deck.filterCardList(appState.getItems(), true, false, false)) {
                Double modified = (Double) previousModified.get(item.getDisplayName() + "|" + item.getDeckId());
                if (modified == null || modified.doubleValue() != item.getTotalWeight()) // If new or changed
                {
                    pendingLog.clear();
                    String error = appState.getRandom().downloadMediaFor(appState.getAppStorage(), item, true);
                    if (error != null) {
                        errorMessage = "Download media error: " + item.getDisplayName() + " - " + error;
                    } else {
                        for (String log : (ArrayList<String>) pendingLog)
                            appState.syncLogList.add(String.format(Locale.US, "%s: %s", log.replace("        ", "   "), item.getDisplayName()));
                    }
                }
            }

            final String finalMessage = errorMessage;
            platform.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onRestoreComplete(finalMessage);
                }
            });
        }
    }

    /**
     * On success it gives every hidden deck setMinRetention(nowSeconds) and sets minSpeed to now;
     * on failure it logs the error and shows the log. It then repeats finishSync's teardown using
     * the stored callback.
     */
    private void onRestoreComplete(String error) {
        appState.saveAll();
        if (error == null) {
            for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(appState.getItems(), true, false, false)) {
                if (deck.isHidden())
                    deck.setMinRetention(platform.nowSeconds());
            }
            appState.minSpeed = platform.nowSeconds();
        } else {
            addLog(error, true);
            showLog = true;
        }
        addLog("Sync finished", false);
        platform.putIntSave("SyncRunning", 0);
        platform.dismissProgress();
        syncActive = false;
        appState.syncInProgress = false;

        callback.onResult(null, null);
    }

    private String getDeviceSyncFileName() {
        String deviceName = platform.sanitizeFileName(Build.MODEL);
        return "_Sync " + deviceName + ".sql";
    }

    /**
     * Prepares a visible, non-silent restore: SyncRunning is persisted as 1, the result flags and
     * lastError are cleared, and RestoreTask is started on a new thread.
     */
    public void startRestore(FileEntry file, Callback callback) {
        this.callback = callback;

        platform.updateProgressDialog(appState.getActivity(), "Downloading Database...", 0);
        appState.syncInProgress = true;
        addLog("Sync started", false);
        platform.putIntSave("SyncRunning", 1);
        silent = false;
        finishActivity = true;
        showLog = false;
        hasPackUpdate = false;
        hasUpdate = false;
        lastError = null;

        new Thread(new RestoreTask(file)).start();
    }

    /**
     * The shared lists are created once and reused. Only manual runs persist SyncRunning as 1.
     * saveAll runs before the background thread starts so performSync reads saved state.
     */
    public void startSync(boolean full, boolean manual, boolean media, Callback callback) {
        if (!full)
            platform.updateProgressDialog(appState.getActivity(), "Syncing...", 0);

        appState.syncInProgress = true;
        if (syncSqlFiles == null) {
            syncSqlFiles = new ArrayList();
            unusedTxtFiles = new ArrayList();
            pendingUploads = new ArrayList();
            conflictDecks = new ArrayList();
            serverConflicts = new ArrayList();
            pendingLog = new ArrayList();
        }
        addLog("Sync started", false);
        platform.putIntSave("SyncRunning", manual ? 1 : 0);
        silent = full;
        finishActivity = media;
        lastError = null;

        appState.saveAll();

        new Thread(new SyncRunnable(full, media, callback)).start();
    }

    private class SyncRunnable implements Runnable {
        boolean full, media;
        Callback callback;

        public SyncRunnable(boolean full, boolean media, Callback callback) {
            this.full = full;
            this.media = media;
            this.callback = callback;
        }

        public void run() {
            boolean networkAvailable = platform.isNetworkAvailable();
            boolean exportFailed = false;
            final int finalFlags;

            // When wifi-only sync is set and isOnWifiOnly reports true, the run is cancelled with
            // the error flag only.
            if (networkAvailable && platform.isOnWifiOnly() && appState.getDeckDatabase().isSyncWifiOnly()) {
                addLog("No Wi-Fi.  Sync canceled.", true);
                finalFlags = 1;
            } else if (networkAvailable) {
                double exportWeight;
                // The database is exported only in a non-media pass when the setting is on and
                // syncModifiedDate is later than minSpeed. minSpeed is passed on as the export
                // weight, so decks changed since the last export get their media exported as well.
                if (!media && appState.getDeckDatabase().isExportDatabase() && appState.syncModifiedDate > appState.minSpeed) {
                    exportWeight = appState.minSpeed;
                    if (!full) {
                        platform.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                platform.updateProgressDialog(appState.getActivity(), platform.translate("Syncing...") + "\n" + platform.translate("Exporting Database"), 0);
                            }
                        });
                    }

                    // beginRequest is called before the export is posted, and awaitResult blocks
                    // this thread until onExportResult runs. performSync still runs when the
                    // export failed.
                    appState.beginRequest();
                    platform.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            exportDatabase();
                        }
                    });

                    if (appState.awaitResult() != null)
                        exportFailed = true;
                } else
                    exportWeight = 0;

                finalFlags = performSync(full, media, exportWeight);
            } else {
                addLog("No internet connection", true);
                finalFlags = 1;
            }

            final boolean finalExportFailed = exportFailed;
            // Flags are applied on the handler thread; for example, 6 sets hasPackUpdate and
            // hasUpdate and leaves showLog false unless the export failed.
            platform.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    appState.saveAll();
                    showLog = (finalFlags & 1) != 0 || finalExportFailed;
                    hasPackUpdate = (finalFlags & 2) != 0;
                    hasUpdate = (finalFlags & 4) != 0;
                    finishSync(callback);
                }
            });
        }
    }

    /**
     * Runs on the handler thread. It vacuums when minSpeed is 0 or deletions are pending, then
     * copies the database while it is closed and reopens it. If the copy fails it passes "error"
     * to onExportResult so the waiting sync thread is released; otherwise ExportDbTask uploads the
     * copy.
     */
    public void exportDatabase() {
        if (appState.minSpeed == 0 || appState.selectedFont != null)
        {
            appState.getDatabase2().execSQL("vacuum");
        }
        String dbFile = appState.getBasePath() + "Flashcards.sql";
        String saveFile = appState.getBasePath() + "Sync Flashcards Export.sql";
        AppHelper platform = AppHelper.getInstance();

        platform.deleteFile(saveFile);
        appState.close();
        String error = platform.copyFile(dbFile, saveFile);
        appState.openDatabase();

        if (error != null) {
            addLog("Copy database error: " + error, true);
            onExportResult("error");
        } else
            new Thread(new ExportDbTask()).start();
    }

    /**
     * Uses the same sync mode test as performSync, so local paths match the listing from
     * fetchLocalFolder or fetchSyncFolder.
     */
    public static String getDeckPath(Deck deck) {
        AppSettings appState = AppSettings.getInstance();
        if (appState.getDeckDatabase().getSyncMode() == 1)
            return appState.getAudioManager().getFileName(deck, 2, null);
        else
            return appState.getAppStorage().getFileName(deck, 2, null);
    }

    /**
     * For example, "Lang ~~ Spanish.xlsx.txt" becomes "Lang/Spanish.xlsx", while "Lang ~~
     * Words.txt" keeps its extension.
     */
    public static String fromServerPath(String filePath) // Universal server type path back to a local path
    {
        filePath = filePath.replace(" ~~ ", "/");
        if (filePath.endsWith(".xlsx.txt"))
            filePath = filePath.substring(0, filePath.length() - 4);
        return filePath;
    }

    public DocumentInfo fetchLocalFolder(boolean includeSubfolders) {
        return appState.getAudioManager().listFiles("_Sync/", includeSubfolders);
    }

    /**
     * Only when matchSpaces is true and the listing error contains "404" is the folder created. On
     * success it returns an empty list so callers treat the server as empty.
     */
    public DocumentInfo fetchSyncFolder(boolean matchSpaces, boolean includeSubfolders) // Result path is null if no error
    {
        DocumentInfo syncDirectory = appState.getAppStorage().listFiles("_Sync/", includeSubfolders);
        if (syncDirectory.path != null && syncDirectory.path.contains("404") && matchSpaces) {
            syncDirectory.path = appState.getAppStorage().createFolder("_Sync/"); // Folder is missing
            if (syncDirectory.path == null) // Success
                syncDirectory.links = new ArrayList();
        }
        return syncDirectory;
    }

    private static class NewestFirstComparator implements Comparator<FileEntry> {
        @Override
        public int compare(FileEntry url1, FileEntry url2) {
            return compareNewestFirst(url1, url2);
        }

        /**
         * Sorts by descending lastAccessed; equal times compare as 0, so their order is left to
         * the sort.
         */
        public int compareNewestFirst(FileEntry u1, FileEntry u2) {
            if (u1.lastAccessed > u2.lastAccessed)
                return -1;
            if (u1.lastAccessed < u2.lastAccessed)
                return 1;
            return 0;
        }
    }
}
