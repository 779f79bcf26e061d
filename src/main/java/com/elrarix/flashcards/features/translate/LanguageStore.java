/*
 * Keeps the app's translation state in static fields: the available languages, the string map for
 * the chosen language, the chosen language and the translator ID. The static initializer sets
 * these up once from saved preferences and local files. Languages and translations live as
 * CRLF-joined, tab-separated text files in a "Translations/" folder under the base path, which the
 * load methods parse into the shared collections and the save methods write back. fetchLanguages
 * and fetchTranslations send a request built from the translator ID and pass the parsed lists to
 * the caller's callback. hasUpdates compares the chosen language's dates with the date stored in
 * its translation file.
 */
package com.elrarix.flashcards.features.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import callbacks.Callback;
import app.settings.AppContext;
import app.settings.AppHelper;

public abstract class LanguageStore {
    /**
     * Set once in the static initializer; every parse, preference and file helper in this class,
     * including the nested fromMap methods, goes through it.
     */
    private static AppContext settings;

    /**
     * Raw list of Language objects. loadLanguageList replaces its contents, callers do the same
     * after a fetch, and findLanguageByCode and the initializer search it by code.
     */
    public static ArrayList languages = new ArrayList();
    /**
     * Maps English text to its translation for the current language, with escaped line breaks
     * already restored; loadTranslations empties it before each load.
     */
    public static HashMap translations = new HashMap();
    /**
     * Set by every setCurrentLanguage call, even one that picks the same language again; nothing
     * in this class clears it.
     */
    public static boolean needsReload = false;

    private static Language currentLanguage = null;
    /**
     * The "mod-date" value read from the loaded translation file, or 0 when the file has none;
     * hasUpdates measures the language's dates against it.
     */
    private static long translationsModDate = 0;
    /**
     * Persisted under the "TranslatorId" preference. When it is non-null, pending dates count in
     * hasUpdates, and it is sent with every request.
     */
    private static String translatorId = null;

    /**
     * One language entry, built from the server or from Languages.txt. Its two mod dates are
     * compared with translationsModDate to decide whether a download is due.
     */
    public static class Language {
        public int id;
        public String name;
        public String localName;
        public String code;
        public String translators;
        public boolean active;
        public boolean partial;
        public long prodModDate;
        public long pendModDate;

        /**
         * Reads each field from a server response map under its server key, using the typed
         * getters of settings.
         */
        public static Language fromMap(HashMap map) {
            Language obj = new Language();
            obj.id = settings.getInt(map, "Id");
            obj.name = settings.getString(map, "Language");
            obj.localName = settings.getString(map, "LanguageLocal");
            obj.code = settings.getString(map, "LanguageCode");
            obj.translators = settings.getString(map, "Translators");
            obj.active = settings.getBoolean(map, "Active");
            obj.partial = settings.getBoolean(map, "Partial");
            obj.prodModDate = settings.getLong(map, "ProdModLongDate");
            obj.pendModDate = settings.getLong(map, "PendModLongDate");
            return obj;
        }

        /**
         * For example, name "German" and localName "Deutsch" give "German / Deutsch".
         */
        public String getDisplayName() {
            return name + " / " + localName;
        }
    }

    public static class TranslationPair {
        public String english;
        public String translation;

        /**
         * One English source string and its translation, as found in each item of a
         * "TranslationArray" response.
         */
        public static TranslationPair fromMap(HashMap map) {
            TranslationPair obj = new TranslationPair();
            obj.english = settings.getString(map, "English");
            obj.translation = settings.getString(map, "Translation");
            return obj;
        }
    }

    public static class TranslationRequest {
        public String translatorId;
        public String action;
        public int languageId;
        ArrayList languages;
        ArrayList translations;

        /**
         * Converts the nested "LanguageArray" and "TranslationArray" lists only when they are
         * present, so languages or translations stay null for a response without them. The fetch
         * callbacks then pass that null on.
         */
        public static TranslationRequest fromMap(HashMap map) {
            TranslationRequest obj = new TranslationRequest();
            obj.translatorId = settings.getString(map, "TranslatorId");
            obj.action = settings.getString(map, "Action");
            obj.languageId = settings.getInt(map, "LanguageId");
            ArrayList languagesList = settings.getList(map, "LanguageArray");
            if (languagesList != null) {
                obj.languages = new ArrayList();
                for (Object item : languagesList) obj.languages.add(Language.fromMap((HashMap) item));
            }
            ArrayList translationsList = settings.getList(map, "TranslationArray");
            if (translationsList != null) {
                obj.translations = new ArrayList();
                for (Object item : translationsList) obj.translations.add(TranslationPair.fromMap((HashMap) item));
            }
            return obj;
        }

        /**
         * Only the request fields are sent. A null ID or action is left out, while languageId
         * always goes in, as 0 when unset, as in fetchLanguages.
         */
        public HashMap toMap() {
            HashMap dict = new HashMap();
            if (translatorId != null) dict.put("TranslatorId", translatorId);
            if (action != null) dict.put("Action", action);
            dict.put("LanguageId", languageId);
            return dict;
        }
    }

    static {
        // Restores the saved language when the class loads. It reads the list from disk, matches
        // the stored code, and loads that language's file. If the file yields no entries, the
        // choice is dropped and the saved code cleared, so the app falls back to default text.
        LanguageStore.settings = AppContext.getInstance();
        LanguageStore.currentLanguage = null;
        String code = settings.helper.getPrefString("CurLanguageCode");
        if (code != null) {
            loadLanguageList();
            for (Language language : (ArrayList<Language>) languages) {
                if (language.code.equals(code)) {
                    LanguageStore.currentLanguage = language;
                    break;
                }
            }
            if (LanguageStore.currentLanguage != null) {
                loadTranslations(LanguageStore.currentLanguage.code);
                // The mod-date line never enters the map, so a missing file and a file holding
                // only that line both count as empty here.
                if (translations.size() == 0) {
                    LanguageStore.currentLanguage = null;
                    saveCurrentLanguageCode(null);
                }
            }
        }
        // Read whether or not a language was restored.
        translatorId = settings.helper.getPrefString("TranslatorId");
    }

    public static Language getCurrentLanguage() { return currentLanguage; }

    /**
     * Returns true when the production date is newer than the file's date, or, for translators
     * only, when the pending date is. Example: file date 100, prodModDate 100, pendModDate 150
     * gives false without an ID and true with one. With no language chosen it is false.
     */
    public static boolean hasUpdates() {
        if (currentLanguage != null
                && (currentLanguage.prodModDate > translationsModDate
                || (translatorId != null && currentLanguage.pendModDate > translationsModDate))) return true;
        return false;
    }

    /**
     * Linear search by exact code over the in-memory list only, so the list must be loaded first;
     * returns the first match or null.
     */
    public static Language findLanguageByCode(String code) {
        for (Object obj : languages) {
            Language language = (Language) obj;
            if (language.code.equals(code)) return language;
        }
        return null;
    }

    public static void loadLanguageList() {
        // Each CRLF-separated line holds nine tab-separated fields in the order saveLanguageList
        // writes them, with active and partial stored as 1 or 0.
        String path = settings.settings.getBasePath() + "Translations/Languages.txt";
        String data = settings.helper.readTextFile(path);
        // Cleared before reading, so a missing or unreadable file leaves the list empty.
        languages.clear();
        if (data != null) {
            // The -1 limit keeps trailing empty fields, so a line whose last columns are blank
            // still splits into nine parts.
            String[] lines = data.split("\r\n", -1);
            for (String line : lines) {
                String[] parts = line.split("\t", -1);
                // Lines with fewer than nine fields, such as a blank final line, are skipped.
                if (parts.length < 9) continue;
                Language obj = new Language();
                obj.id = settings.helper.parseIntSafe(parts[0]);
                obj.name = parts[1];
                obj.localName = parts[2];
                obj.code = parts[3];
                obj.translators = parts[4];
                // Any number other than 1 reads as false.
                obj.active = settings.helper.parseIntSafe(parts[5]) == 1;
                obj.partial = settings.helper.parseIntSafe(parts[6]) == 1;
                obj.prodModDate = settings.helper.parseLongSafe(parts[7]);
                obj.pendModDate = settings.helper.parseLongSafe(parts[8]);
                languages.add(obj);
            }
        }
    }

    /**
     * Resets the map and the date first, so a missing file leaves no strings and date 0. In that
     * case hasUpdates is true whenever the language carries a later date.
     */
    public static void loadTranslations(String code) {
        translations.clear();
        translationsModDate = 0;
        String path = settings.settings.getBasePath() + String.format(Locale.US, "Translations/%s.txt", code);
        String data = settings.helper.readTextFile(path);
        if (data != null) {
            String[] lines = data.split("\r\n", -1);
            for (String line : lines) {
                String[] parts = line.split("\t", -1);
                // Lines without a tab are skipped; fields after the second are ignored.
                if (parts.length < 2) continue;
                // The "mod-date" line holds the date of the saved translations
                if (parts[0].equals("mod-date")) {
                    translationsModDate = settings.helper.parseLongSafe(parts[1]);
                } else {
                    // The two-character sequence backslash-n becomes a real newline in both key
                    // and value. A later duplicate English key overwrites the earlier one.
                    translations.put(parts[0].replace("\\n", "\n"), parts[1].replace("\\n", "\n"));
                }
            }
        }
    }

    private static void saveCurrentLanguageCode(String code) {
        settings.helper.saveString("CurLanguageCode", code);
    }

    /**
     * Writes the same nine-field, tab-separated layout that loadLanguageList reads, with booleans
     * as 1 or 0. The folder is created first when it is absent.
     */
    public static void saveLanguageList() {
        String basePath = settings.settings.getBasePath() + "Translations/";
        String path = basePath + "Languages.txt";
        ArrayList lines = new ArrayList();
        for (Object obj : languages) {
            Language language = (Language) obj;
            String parseStr = String.format(Locale.US, "%d\t%s\t%s\t%s\t%s\t%d\t%d\t%d\t%d",
                    language.id, language.name, language.localName, language.code, language.translators,
                    (int) (language.active ? 1 : 0), (int) (language.partial ? 1 : 0),
                    language.prodModDate, language.pendModDate);
            lines.add(parseStr);
        }
        String data = settings.helper.joinList(lines, "\r\n");
        if (!settings.helper.fileExists(basePath)) settings.helper.makeDirectories(basePath);
        byte[] bytes = settings.helper.toUtf8Bytes(data);
        settings.helper.saveBytesToFile(bytes, path);
    }

    /**
     * Writes the "mod-date" line first, then one "english<TAB>translation" line per pair, for the
     * given code. loadTranslations later turns that first line back into translationsModDate.
     */
    public static void saveTranslations(String code, ArrayList translations1, long modDate) {
        String basePath = settings.settings.getBasePath() + "Translations/";
        String path = basePath + code + ".txt";
        ArrayList lines = new ArrayList();
        // %s on the boxed long prints plain decimal digits, which parseLongSafe reads back.
        String parseStr = String.format(Locale.US, "%s\t%s", "mod-date", modDate);
        lines.add(parseStr);
        for (Object obj : translations1) {
            TranslationPair pair = (TranslationPair) obj;
            String line = String.format(Locale.US, "%s\t%s", pair.english, pair.translation);
            lines.add(line);
        }
        String data = settings.helper.joinList(lines, "\r\n");
        if (!settings.helper.fileExists(basePath)) settings.helper.makeDirectories(basePath);
        byte[] bytes = settings.helper.toUtf8Bytes(data);
        settings.helper.saveBytesToFile(bytes, path);
    }

    /**
     * Languages are compared by reference. Picking the same object only flags a reload, while a
     * different one, or null for the default, is also persisted by code.
     */
    public static void setCurrentLanguage(Language language) {
        if (currentLanguage == language) {
            needsReload = true;
        } else {
            currentLanguage = language;
            needsReload = true;
            saveCurrentLanguageCode(language == null ? null : language.code);
        }
    }

    /**
     * Swaps the object without flagging a reload or saving the preference. TranslateActivity uses
     * it after a fetched list replaces the entries, keeping later reference checks matching.
     */
    public static void setCurrentLanguageQuietly(Language language) {
        currentLanguage = language;
    }

    public static void setTranslatorId(String id) {
        // Null and empty compare equal, so switching between them neither changes the field nor
        // saves.
        if ((translatorId == null ? "" : translatorId).equals(id == null ? "" : id)) return;
        translatorId = id;
        settings.helper.saveString("TranslatorId", id);
    }

    /**
     * An error is passed on as (error, null). On success the callback gets the parsed Language
     * list, which is null if the response lacks "LanguageArray".
     */
    public static void fetchLanguages(final Callback callback) {
        TranslationRequest request = new TranslationRequest();
        request.translatorId = translatorId;
        HashMap params = request.toMap();
        Callback apiCallback = new Callback() {
            @Override
            public void onResult(Object errorObj, Object resultObj) {
                String error = (String) errorObj;
                HashMap map = (HashMap) resultObj;
                if (error != null) {
                    callback.onResult(error, null);
                } else {
                    TranslationRequest response = TranslationRequest.fromMap(map);
                    callback.onResult(null, response.languages);
                }
            }
        };
        AppHelper.startApiRequest("GetLanguages", params, "Translate", getServerUrl(), apiCallback);
    }

    /**
     * Works like fetchLanguages, but also sends the language id and returns the parsed
     * TranslationPair list.
     */
    public static void fetchTranslations(int languageId, final Callback callback) {
        TranslationRequest request = new TranslationRequest();
        request.translatorId = translatorId;
        request.languageId = languageId;
        HashMap params = request.toMap();
        Callback apiCallback = new Callback() {
            @Override
            public void onResult(Object errorObj, Object resultObj) {
                String error = (String) errorObj;
                HashMap map = (HashMap) resultObj;
                if (error != null) {
                    callback.onResult(error, null);
                } else {
                    TranslationRequest response = TranslationRequest.fromMap(map);
                    callback.onResult(null, response.translations);
                }
            }
        };
        AppHelper.startApiRequest("GetTranslations", params, "Translate", getServerUrl(), apiCallback);
    }

    public static String getServerUrl() {
        return "https://langhost.example";
    }

    /**
     * Checks only that the file exists, not what it holds.
     */
    public static boolean hasTranslationFile(String code) {
        String path = settings.settings.getBasePath() + String.format(Locale.US, "Translations/%s.txt", code);
        return settings.helper.fileExists(path);
    }

    public static String getTranslatorId() { return translatorId; }
}
