/*
 * Part of the stand-in server (see StandInServer): the one in-memory store behind the app maker's services
 * (accounts, cloud sync, media, library, feedback, translations, word lists, private deck codes, paid decks,
 * students, reports). Handlers read and change it one call at a time (ServiceHandler holds it while serving).
 * StandIns.start makes a fresh one (reset); tests reach it as ServerStore.current to fill tables or read what
 * the app sent.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerStore {
    public static ServerStore current = new ServerStore();

    /** Starts over with an empty store (plus the few seeded rows) and returns it. */
    public static ServerStore reset() {
        current = new ServerStore();
        return current;
    }

    private final SecureRandom random = new SecureRandom();
    private int lastId = 100;
    private long lastProcessDate;

    public int nextId() {
        return ++lastId;
    }

    /** Reserves count consecutive ids and returns the first. */
    public int nextIds(int count) {
        int first = lastId + 1;
        lastId += count;
        return first;
    }

    /** Server time in ms, strictly rising from call to call, as the sync's process dates need. */
    public long processDate() {
        lastProcessDate = Math.max(System.currentTimeMillis(), lastProcessDate + 1);
        return lastProcessDate;
    }

    public String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append("0123456789abcdef".charAt(random.nextInt(16)));
        }
        return token.toString();
    }

    public String newTempPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        return password.toString();
    }

    public String newDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append((char) ('0' + random.nextInt(10)));
        }
        return digits.toString();
    }

    //-- accounts: the sync server's (/api/Users, keyed by e-mail) and the library's (/api/LibUser, by username)

    public static class Account {
        public int id;
        public String username;
        public String email;
        public String password;
        public String tempPassword;
        public String publicName;
        public String userWordLists;
        public long userWordListsDate;
        /**
         * Made through the TOCFL vocabulary service (TocflActivity). Its decks are the TOCFL edition's, which come with
         * their server ids (the edition's deck numbers): they are the account's own (tocflDecks), made on first use.
         */
        public boolean tocfl;
        public final Map<Integer, SyncDeck> tocflDecks = new LinkedHashMap<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> accountTokens = new HashMap<>();
    public final Map<String, Account> libUsers = new LinkedHashMap<>();
    public final Map<String, Account> libTokens = new HashMap<>();

    public static String key(String text) {
        return text == null ? null : text.trim().toLowerCase();
    }

    /** A new token for the account in tokens. */
    public String login(Map<String, Account> tokens, Account account) {
        String token = newToken();
        tokens.put(token, account);
        return token;
    }

    public void logoutAll(Map<String, Account> tokens, Account account) {
        tokens.values().removeIf(a -> a == account);
    }

    /** E-mails the services sent (temporary passwords, feedback to authors): {to, subject, text}. */
    public final List<String[]> outbox = new ArrayList<>();

    public void mail(String to, String subject, String text) {
        outbox.add(new String[] {to, subject, text});
    }

    //-- cloud sync (/api/Decks): decks and their cards per account

    public static class SyncDeck {
        public int id;
        public int ownerId;
        public String name;
        public boolean deleted;
        /** Server time of the last change; Sync2 sends what changed after the client's date. */
        public long processDate;
        public long clientModifiedDate;
        /** Group 1 as the client last sent it (Name, FolderName, blobs, CategoryInfo, ...); null until Sync3. */
        public Map fields;
        public boolean hasGroup2;
        public String cardOrderBlob;
        public String dbOrderCloudIdBlob;
        public final Map<Integer, SyncCard> cards = new LinkedHashMap<>();
    }

    public static class SyncCard {
        public int id;
        public long clientModifiedDate;
        public long processDate;
        public boolean hasGroup1;
        public String sideText;
        public String mediaNotes;
        public boolean hasGroup2;
        public String numericBlob;
    }

    public final Map<Integer, SyncDeck> syncDecks = new LinkedHashMap<>();

    public void deleteAccount(Account account) {
        accounts.values().remove(account);
        logoutAll(accountTokens, account);
        syncDecks.values().removeIf(deck -> deck.ownerId == account.id);
    }

    //-- media: known files by the hash the client sends; files the file hosts serve, by path

    /** hash -> {MediaName, FileLength} */
    public final Map<String, Map> mediaByHash = new HashMap<>();
    /** "/media/<name>", "/fonts/FontList.txt", "/Flashcards/PaidDecks/..." -> bytes */
    public final Map<String, byte[]> files = new HashMap<>();

    public void putFile(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    //-- failures tests ask for: the next request to a path ("/api/Decks") gets this HTTP status instead of an answer

    public final Map<String, Integer> failNext = new HashMap<>();

    //-- what the app reported, kept for tests

    public final List<Map> syncLogs = new ArrayList<>();
    public final List<Map> quizResults = new ArrayList<>();
    public final List<Map> feedback = new ArrayList<>();
    public final List<Map> studentStats = new ArrayList<>();
    public final List<String> ttsLog = new ArrayList<>();
    public final List<String> paidFeedback = new ArrayList<>();
    public final Map<String, Integer> codeUsedCounts = new HashMap<>();

    //-- help videos (/api/Misc) and image search (/api/ImageSearch: term -> image URLs)

    public final List<Map> videos = new ArrayList<>();
    public final Map<String, List<String>> images = new HashMap<>();

    public void addVideo(String name, String url, String desc) {
        Map video = new HashMap();
        video.put("Id", videos.size() + 1);
        video.put("SortOrder", videos.size() + 1);
        video.put("Name", name);
        video.put("Url", url);
        video.put("Desc", desc);
        video.put("Text", "");
        videos.add(video);
    }

    //-- students of partner builds (/api/Student): only registered student ids are accepted

    public final Set<String> students = new HashSet<>();
    public final Map<String, String> studentTokens = new HashMap<>();

    //-- UI translations (/api/Translate)

    public final List<Map> languages = new ArrayList<>();
    public final Map<Integer, Map<String, String>> translations = new HashMap<>();

    public Map addLanguage(int id, String name, String localName, String code) {
        Map language = new HashMap();
        language.put("Id", id);
        language.put("Language", name);
        language.put("LanguageLocal", localName);
        language.put("LanguageCode", code);
        language.put("Translators", "");
        language.put("Active", true);
        language.put("Partial", true);
        language.put("ProdModLongDate", processDate());
        language.put("PendModLongDate", 0L);
        languages.add(language);
        translations.put(id, new LinkedHashMap<>());
        return language;
    }

    public void addTranslation(int languageId, String english, String translation) {
        translations.computeIfAbsent(languageId, id -> new LinkedHashMap<>()).put(english, translation);
        for (Map language : languages) {
            if (((Number) language.get("Id")).intValue() == languageId) {
                language.put("ProdModLongDate", processDate());
            }
        }
    }

    //-- TOCFL word lists and content updates (/api/Vocab)

    /** Each: Id, DeckId, Name, ShortName, Desc, Group, Version, FileName, SortOrder, Active, Text. */
    public final List<Map> wordLists = new ArrayList<>();
    /** "VocabArray", "CharArray", "SentcArray" -> entries, each with a "ModifiedDate" (ISO, UTC). */
    public final Map<String, List<Map>> vocabUpdates = new HashMap<>();
    /** Server time (ms) each word list last changed, by id. */
    public final Map<Integer, Long> wordListDates = new HashMap<>();

    /** Adds an entry to "VocabArray", "CharArray" or "SentcArray", modified now. */
    public void addVocabUpdate(String arrayName, Map entry) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        entry.put("ModifiedDate", format.format(new java.util.Date(processDate())));
        vocabUpdates.computeIfAbsent(arrayName, name -> new ArrayList<>()).add(entry);
    }

    /** Adds (or replaces) a word list, changed now; its text is in the format the app parses (name, description, ...). */
    public Map addWordList(int id, int deckId, String name, String group, int version, String text) {
        Map list = new HashMap();
        list.put("Id", id);
        list.put("DeckId", deckId);
        list.put("Name", name);
        list.put("ShortName", name);
        // The list text's second line is its description (as the app reads list texts).
        String[] lines = text.split("\r\n", -1);
        list.put("Desc", lines.length > 1 ? lines[1] : "");
        list.put("Group", group);
        list.put("Version", version);
        list.put("FileName", "");
        list.put("SortOrder", wordLists.size() + 1);
        list.put("Active", true);
        list.put("Text", text);
        wordLists.removeIf(old -> ((Number) old.get("Id")).intValue() == id);
        wordLists.add(list);
        wordListDates.put(id, processDate());
        return list;
    }

    //-- private deck codes (HandleRequest.aspx)

    public static class PrivateDeck {
        public String code;
        public String deviceId;
        public String text;
        public final Map<String, byte[]> media = new HashMap<>();
    }

    /** by lower-case code */
    public final Map<String, PrivateDeck> privateDecks = new HashMap<>();

    //-- paid decks of partner builds (HandlePaid*.aspx)

    public static class PaidProduct {
        /** the app name the product is listed for (last part of the package id); null for every app */
        public String app;
        public String sku;
        /** title, description, price, iconUrl, thumbUrl, contentUrl, locale, features, autoRenew, trial, periodDays, graceDays */
        public String[] columns;
        /** each: deckId, version, deck file URL, name */
        public final List<String[]> decks = new ArrayList<>();
    }

    public final List<PaidProduct> paidProducts = new ArrayList<>();

    /**
     * Lists a product; its decks are added with addPaidDeck. price "" is bought through the store (a
     * non-empty price marks it free, as ProductInfo reads it).
     */
    public PaidProduct addPaidProduct(String app, String sku, String title, String description, String price,
                                      String category, String features) {
        PaidProduct product = new PaidProduct();
        product.app = app;
        product.sku = sku;
        product.columns = new String[] {title, description, price, category, "", "", "-", features, "0", "0", "0", "0"};
        paidProducts.add(product);
        return product;
    }

    /** A deck of the product, its text served at https://flashcards-server.example/Flashcards/PaidDecks/... */
    public void addPaidDeck(PaidProduct product, int deckId, int version, String name, String text) {
        String path = "/Flashcards/PaidDecks/" + product.sku + "/" + name + ".txt";
        putFile(path, text);
        product.decks.add(new String[] {"" + deckId, "" + version, "https://flashcards-server.example" + path, name});
        product.columns[11] = "" + (Integer.parseInt(product.columns[11]) + text.split("\r\n|\n").length);
    }

    //-- shared library (/api/Library)

    public static class LibDeck {
        public int id;
        public int ownerId;
        public boolean deleted;
        /** the fields as the app sends them (name, description, isPublic, cardCount, ..., text, headerText, sampleText) */
        public Map fields = new HashMap();
        public int version;
        public long updatedSec;
        public int downloadCount;
        public boolean featured;
        public final List<Integer> groupIds = new ArrayList<>();
    }

    public static class LibGroup {
        public int id;
        public int ownerId;
        /** name, altName, description, membersCanUpload, protect, defaultFolder, allowQuizUpload, createDateStr */
        public Map fields = new HashMap();
        public String password;
        public final Set<Integer> members = new HashSet<>();
        public final Set<String> codeDevices = new HashSet<>();
    }

    public static class LibCode {
        public int id;
        public int groupId;
        public String code;
        public int useLimit;
        public int useCount;
        public String notes;
        public String createDateStr;
        public final Set<String> devices = new HashSet<>();
    }

    public final Map<Integer, LibDeck> libDecks = new LinkedHashMap<>();
    public final Map<Integer, LibGroup> libGroups = new LinkedHashMap<>();
    public final Map<Integer, LibCode> libCodes = new LinkedHashMap<>();

    public ServerStore() {
        addLanguage(1, "Spanish", "Español", "es");
        addTranslation(1, "Sync", "Sincronizar");
        addTranslation(1, "Cancel", "Cancelar");
        addLanguage(2, "German", "Deutsch", "de");
        addTranslation(2, "Sync", "Synchronisieren");
        addTranslation(2, "Cancel", "Abbrechen");
        addVideo("Getting Started", "https://app-site.example/videos/getting-started", "A short tour of the app.");
        PaidProduct product = addPaidProduct(null, "sample1", "Sample Deck", "A sample paid deck.", "", "Samples", "2 cards");
        addPaidDeck(product, 501, 1, "Sample Deck", "Hello\tHola\r\nThank you\tGracias\r\n");
    }
}
