/*
 * Renders, searches and ranks the cards of two kinds of Chinese decks, and exchanges content
 * updates, feedback and sync data with a remote vocabulary service. Each card holds a 1-based
 * index into one of two lazily loaded entry lists, chosen by the deck kind that getTimeLimit
 * returns: DictEntry rows from getCardList for kind 1 and CharEntry rows from getVocabList for
 * kind 2. Display goes through getCellText, which produces HTML, or setCellText, which sets
 * Android spans; both turn numbered pinyin into tone marks and color hanzi by tone. applyFilter
 * first marks or unmarks cards and writes match weights into the shared entries, then sorts
 * deck.sharedCards with comparators that read those weights, so the weights must be set before
 * sorting. Network work runs on background threads and hands its results back through the helper's
 * handler.
 */
package app.dictionary;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import app.deck.Card;
import app.deck.CardTheme;
import app.deck.Deck;
import app.deck.DeckOptions;
import app.model.Color2;
import app.model.DocumentInfo;
import callbacks.Callback;
import callbacks.DialogListener;
import app.settings.AppContext;
import app.settings.AppHelper;

import com.elrarix.flashcards.features.sync.SyncManager;
import com.elrarix.flashcards.features.sync.VideoSync;
import com.elrarix.flashcards.features.wordlist.WordListStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members and shared static state, so every caller sees the same cached entry
 * lists, tone tables and settings instance; being abstract, it cannot be instantiated directly.
 */
public abstract class PinyinHelper {

    public static boolean devServer;
    public static boolean checkedForUpdate;

    /**
     * Maps each plain vowel, lower and upper case and including ü, to its five forms. Indexes 0 to
     * 3 carry tones 1 to 4, and index 4, used for tone 5, is the bare vowel. convertToneNumbers
     * indexes this table with the tone digit minus one.
     */
    private static HashMap<String, ArrayList<String>> toneVariants = new HashMap<>();
    /**
     * Dictionary entries, filled once by getCardList on first use and shared after that; null
     * means they are not loaded yet.
     */
    private static ArrayList cards = null;
    /**
     * Used as a set of the accepted toneless syllables. Only the keys matter; every value is null,
     * and isSyllable only calls containsKey.
     */
    private static HashMap syllableSet = new HashMap<String,Object>();
    /**
     * Settings singleton captured when the class loads; methods read deck database options and
     * helpers through it.
     */
    private static AppContext settings = AppContext.getInstance();
    /**
     * Read once from the stored preference at class load, with nonzero meaning on. setDevSync
     * writes both this field and the preference so the two stay equal.
     */
    public static boolean devSyncEnabled = settings.helper.getPrefInt("DevSyncTocfl") != 0;

    static {
        // Within each list the order is tone 1, 2, 3, 4, then the unmarked vowel for tone 5.
        toneVariants.put("a", new ArrayList<String>(Arrays.asList("ā", "á", "ǎ", "à", "a")));
        toneVariants.put("e", new ArrayList<String>(Arrays.asList("ē", "é", "ě", "è", "e")));
        toneVariants.put("i", new ArrayList<String>(Arrays.asList("ī", "í", "ǐ", "ì", "i")));
        toneVariants.put("o", new ArrayList<String>(Arrays.asList("ō", "ó", "ǒ", "ò", "o")));
        toneVariants.put("u", new ArrayList<String>(Arrays.asList("ū", "ú", "ǔ", "ù", "u")));
        toneVariants.put("ü", new ArrayList<String>(Arrays.asList("ǖ", "ǘ", "ǚ", "ǜ", "ü")));

        // The upper-case keys let capitalised pinyin keep its case, because convertToneNumbers
        // looks up the vowel as it is written.
        toneVariants.put("A", new ArrayList<String>(Arrays.asList("Ā", "Á", "Ǎ", "À", "A")));
        toneVariants.put("E", new ArrayList<String>(Arrays.asList("Ē", "É", "Ě", "È", "E")));
        toneVariants.put("I", new ArrayList<String>(Arrays.asList("Ī", "Í", "Ǐ", "Ì", "I")));
        toneVariants.put("O", new ArrayList<String>(Arrays.asList("Ō", "Ó", "Ǒ", "Ò", "O")));
        toneVariants.put("U", new ArrayList<String>(Arrays.asList("Ū", "Ú", "Ǔ", "Ù", "U")));
        toneVariants.put("Ü", new ArrayList<String>(Arrays.asList("Ǖ", "Ǘ", "Ǚ", "Ǜ", "Ü")));

        // Comma-separated toneless syllables, with ü spelled out as in lü and nüe, that isSyllable
        // accepts. A syllable that is not listed here is never treated as complete by
        // filterByText.
        String data = "a,ai,an,ang,ao,ba,bai,ban,bang,bao,bei,ben,beng,bi,bian,biao,bie,bin,bing,bo,bu,ca,cai,can,cang,cao,ce,cen,ceng,cha,chai,chan,chang,chao,che,chen,cheng,chi,chong,chou,chu,chua,chuai,chuan,chuang,chui,chun,chuo,ci,cong,cou,cu,cuan,cui,cun,cuo,da,dai,dan,dang,dao,de,dei,den,deng,di,dia,dian,diao,die,ding,diu,dong,dou,du,duan,dui,dun,duo,e,ei,en,eng,er,fa,fan,fang,fei,fen,feng,fo,fou,fu,ga,gai,gan,gang,gao,ge,gei,gen,geng,gong,gou,gu,gua,guai,guan,guang,gui,gun,guo,ha,hai,han,hang,hao,he,hei,hen,heng,hong,hou,hu,hua,huai,huan,huang,hui,hun,huo,ji,jia,jian,jiang,jiao,jie,jin,jing,jiong,jiu,ju,juan,jue,jun,ka,kai,kan,kang,kao,ke,kei,ken,keng,kong,kou,ku,kua,kuai,kuan,kuang,kui,kun,kuo,la,lai,lan,lang,lao,le,lei,leng,li,lia,lian,liang,liao,lie,lin,ling,liu,long,lou,lu,lü,luan,lüe,lun,luo,ma,mai,man,mang,mao,me,mei,men,meng,mi,mian,miao,mie,min,ming,miu,mo,mou,mu,na,nai,nan,nang,nao,ne,nei,nen,neng,ni,nian,niang,niao,nie,nin,ning,niu,nong,nou,nu,nü,nuan,nüe,nun,nuo,o,ou,pa,pai,pan,pang,pao,pei,pen,peng,pi,pian,piao,pie,pin,ping,po,pou,pu,qi,qia,qian,qiang,qiao,qie,qin,qing,qiong,qiu,qu,quan,que,qun,ran,rang,rao,re,ren,reng,ri,rong,rou,ru,rua,ruan,rui,run,ruo,sa,sai,san,sang,sao,se,sen,seng,sha,shai,shan,shang,shao,she,shei,shen,sheng,shi,shou,shu,shua,shuai,shuan,shuang,shui,shun,shuo,si,song,sou,su,suan,sui,sun,suo,ta,tai,tan,tang,tao,te,tei,teng,ti,tian,tiao,tie,ting,tong,tou,tu,tuan,tui,tun,tuo,wa,wai,wan,wang,wei,wen,weng,wo,wu,xi,xia,xian,xiang,xiao,xie,xin,xing,xiong,xiu,xu,xuan,xue,xun,ya,yan,yang,yao,ye,yi,yin,ying,yong,you,yu,yuan,yue,yun,za,zai,zan,zang,zao,ze,zei,zen,zeng,zha,zhai,zhan,zhang,zhao,zhe,zhei,zhen,zheng,zhi,zhong,zhou,zhu,zhua,zhuai,zhuan,zhuang,zhui,zhun,zhuo,zi,zong,zou,zu,zuan,zui,zun,zuo";

        // Each syllable becomes a key with a null value.
        for (String s : data.split(",")) syllableSet.put(s, null);
    }

    /**
     * Narrows the marked cards of the deck to those whose hanzi contain the query, and scores how
     * closely they match. Unmatched cards are unmarked. For dictionary decks weightA becomes 2
     * when the chosen form equals the query, 1 when it starts with the query, and 0 when the query
     * only appears later in it. Character decks keep a card only when its character equals the
     * query. Cards that are not marked are left untouched. The weights feed CardRankComparator
     * through applyFilter.
     */
    public static void markMatchesPrefix(Deck deck, String query) {
        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
            if (card.marked) {
                if (deck.getTimeLimit() == 1) {
                    // Card indices are 1-based while the entry list is 0-based, hence the minus
                    // one.
                    DictEntry entry = (DictEntry)getCardList().get(card.getIndex() - 1);
                    // Cleared first so that a weight left by an earlier search cannot survive when
                    // this query matches differently.
                    entry.weightA = 0;
                    int mode = settings.settings.getDeckDatabase().getTradSimpMode();
                    boolean simp = settings.settings.getDeckDatabase().isTraditional();
                    int match = 0;
                    // Without an optional form only the main character can match, and such a match
                    // is recorded as 1.
                    if (entry.optionalCharacter == null) {
                        if (entry.character.contains(query)) match = 1;
                    } else {
                        // Order of tries: when simp (read from isTraditional) is true the optional
                        // form is tried first, otherwise the main form. If that fails, mode 2
                        // falls back to the main form, modes above 2 fall back to the optional
                        // form, and modes below 2 have no fallback. Example: simp is true, the
                        // optional form lacks the query, mode is 2 and the main form contains the
                        // query, so match is 1.
                        if (simp && entry.optionalCharacter.contains(query)) match = 2;
                        else if (!simp && entry.character.contains(query)) match = 1;
                        else if (mode >= 2) {
                            if (mode == 2 && entry.character.contains(query))
                                match = 1;
                            else if (mode != 2 && entry.optionalCharacter.contains(query))
                                match = 2;
                        }
                    }

                    // No match unmarks the card, and its weight stays at 0.
                    if (match == 0)
                        card.marked = false;
                    else if (match == 1) { //regular Chinese
                        // The form is already known to contain the query, so equal length means
                        // the two are equal. Example with a one-character query X: form X scores
                        // 2, form XY scores 1 and form YX scores 0.
                        if (entry.character.length() == query.length())
                            entry.weightA = 2;
                        else if (entry.character.startsWith(query))
                            entry.weightA = 1;
                    } else { // alternate Chinese
                        // Same scoring as above, applied to the optional form.
                        if (entry.optionalCharacter.length() == query.length())
                            entry.weightA = 2;
                        else if (entry.optionalCharacter.startsWith(query))
                            entry.weightA = 1;
                    }
                } else if (deck.getTimeLimit() == 2) {
                    // Character decks only reset weightSimp and require an exact match on the
                    // character.
                    CharEntry entry = (CharEntry) getVocabList().get(card.getIndex() - 1);
                    entry.weightSimp = 0;
                    if (!entry.character.equals(query)) card.marked = false;
                } else if (deck.getTimeLimit() == 3) {
                    settings.helper.crashWithMessage("to do");
                }
            }
        }
    }

    /**
     * Builds the HTML shown for one field of a card. tabIndex chooses the field and the deck kind
     * from getTimeLimit chooses the entry list; setCellText is the span-based counterpart for list
     * rows. Bit 2 of pageIndex turns off tone coloring on both the hanzi field and the pinyin
     * field. Any tab or deck kind not handled below returns null.
     */
    public static String getCellText(Card card, int tabIndex, int pageIndex, DeckOptions options, boolean hideAlternateHanzi) { //cell text without span commands (see setCellText)
        // Flag 0 of the card theme selects the second set of palette colors: the coloring helpers
        // add 5 to the palette index when it is true.
        boolean showHistory = CardTheme.findById(card.getDeck().getOptions().getCardTheme()).hasFlag(0);

        if (card.getDeck().getTimeLimit() == 1) {
            DictEntry entry = (DictEntry) getCardList().get(card.getIndex() - 1);

            if (tabIndex == 0) { // traditional tab
                String data = entry.selectCharacter();
                // The hanzi stay plain when editing is not allowed or page bit 2 is set; otherwise
                // each hanzi is colored by the tone digits of the numbered word.
                if (!settings.settings.getDeckDatabase().getAllowEdit() || (pageIndex & 2) != 0) return data;
                else return colorizeHanzi(data,entry.selectWord(),showHistory);

            } else if (tabIndex == 1) { // pinyin tab
                String word = entry.selectWord();
                // Tone marks are applied first, so colorHanziByTone colors the marked syllables
                // while reading each tone from the still numbered word.
                String data = convertToneNumbers(word);
                if (settings.settings.getDeckDatabase().getShowAllWords() && (pageIndex & 2) == 0) data = colorHanziByTone(data, word, showHistory);

                // other words with the same characters that are in a word list
                ArrayList<String> cardWords = new ArrayList<>();
                // When the traditional option is on and this entry has an optional form, cards are
                // compared on their optional forms; otherwise they are compared on their main
                // forms.
                boolean hideAlt = (settings.settings.getDeckDatabase().isTraditional() && entry.optionalCharacter != null);
                String hanzi = (hideAlt ? entry.optionalCharacter : entry.character);
                for (Card c : (ArrayList<Card>) card.getDeck().getVisibleCards()) {
                    DictEntry d = (DictEntry) getCardList().get(c.getIndex() - 1);
                    // Collects other cards whose entry has the same hanzi and which belong to at
                    // least one word list, meaning their items are non-empty. When optional forms
                    // are compared, an entry without one never matches here.
                    if (c != card && c.items != null && c.items.size() != 0 && hanzi.equals(hideAlt ? d.optionalCharacter : d.character)) {
                        String relatedWord;
                        // The optional word is shown only when the setting is on and the entry has
                        // one.
                        if (settings.settings.getDeckDatabase().useOptionalWords() && d.optionalWord != null)
                            relatedWord = d.optionalWord;
                        else
                            relatedWord = d.word;
                        // Duplicates are skipped, so each related word appears once, in
                        // visible-card order.
                        if (!cardWords.contains(relatedWord)) cardWords.add(relatedWord);
                    }
                }

                // Each related word is appended after a non-breaking space, in the deck's field-3
                // text color. It sits inside an et tag that carries the numbered word and displays
                // its tone-marked form. Nothing is appended when hideAlternateHanzi is true.
                if (cardWords.size() != 0 && !hideAlternateHanzi) for (String relatedWord : cardWords) {
                    data = String.format(Locale.US, "%s &nbsp; <span style='color: %s;'><et %s>%s</span>", data, getColorHex(options), relatedWord, convertToneNumbers(relatedWord));
                }

                return data;

            } else if (tabIndex == 2) { // english tab
                String html = entry.gloss;
                // Senses in the gloss are separated by a semicolon and a space; the -1 limit keeps
                // empty trailing senses, which become empty rows.
                String[] lines = html.split("; ", -1);
                StringBuilder sb = new StringBuilder();

                // At most 99 senses are rendered.
                int max = Math.min(lines.length, 99);

                sb.append("<table style=\"\">");

                for (int i = 0; i < max; i++) {
                    String line = lines[i];
                    // A sense that starts with m: is shown entirely in the field-3 color.
                    if (line.startsWith("m:"))
                        line = String.format(Locale.US, "<span style='color: %s;'>%s</span>", getColorHex(options), line);
                    else if (line.endsWith("]_")) {
                        int pos = line.lastIndexOf("[");
                        if (pos != -1) {
                            String s1 = line.substring(0, pos - 1);
                            pos = pos + 1;
                            String s2 = line.substring(pos, pos + line.length() - pos - 1);
                            line = String.format(Locale.US, "%s&nbsp;&nbsp;<span style='color: %s;'>%s</span>", s1, getColorHex(options), s2);
                        }
                    }

                    // Each sense gets its own table row. The first row has no top padding and
                    // later rows have 10px, which separates the senses.
                    sb.append(String.format(Locale.US, "<tr><td align=\"left\" valign=\"top\" style=\"padding: %dpx 0 0 0;\">%s</td></tr>", (i == 0 ? 0 : 10), line));
                }

                sb.append("</table>");

                return sb.toString();
            }
        } else if (card.getDeck().getTimeLimit() == 2) {
            CharEntry entry = (CharEntry)getVocabList().get(card.getIndex() - 1);
            // Readings may be null; the tabs below then fall back to plain text or null.
            String[] readings = entry.selectReadings();

            if (tabIndex == 0) { // traditional tab
                String cellText = entry.character;
                // The character is colored by the first reading only. It stays plain when there
                // are no readings, editing is off or page bit 2 is set.
                if (!settings.settings.getDeckDatabase().getAllowEdit() || readings == null || (pageIndex & 2) != 0) return cellText;
                else return colorizeHanzi(cellText,readings[0],showHistory);
            } else if (tabIndex == 1) { // pinyin tab
                // All readings are joined and tone-marked here, whereas getColumnText returns them
                // still numbered.
                if (readings != null)
                    return convertToneNumbers(entry.joinedReadings());
                else
                    return null;
            } else if (tabIndex == 2) { // english tab
                return entry.note;
            } else if (tabIndex == 3) { // diagram tab
                // Component tree of the character; null when the entry has no component codes.
                String html = buildHtml(entry);
                return html;
            } else if (tabIndex == 4) { // related words tab
                // Up to six dictionary words that contain this character, one per line, or null
                // when there are none.
                return searchWordsContaining(entry.character);
            } else if (tabIndex == 5) { // usage tab
                String usage = entry.usage;
                if (usage != null) {
                    // Each space-separated token becomes a link whose target is link: followed by
                    // the token and whose label is the token itself. The -1 limit keeps the empty
                    // tokens produced by repeated spaces, and these become empty links. A null
                    // usage is returned as null.
                    String[] usageArray = usage.split(" ",-1);
                    ArrayList<String> linkText = new ArrayList<>();
                    for (String s : usageArray) {
                        String linkData = String.format(Locale.US,"<lnk href=\"link:%s\">%s</lnk>", s, s);
                        linkText.add(linkData);
                    }
                    usage = settings.helper.joinList(linkText," ");
                }
                return usage;
            }
        } else if (card.getDeck().getTimeLimit() == 3) {
            return null;
        }

        return null;
    }

    /**
     * Plain text of a dictionary card's field, as stored: 0 the hanzi, 1 the numbered pinyin, 2
     * the English. Other fields and other deck kinds give null.
     */
    public static String getColumnText(Deck deck, Card card, int index) {
        if (deck.getTimeLimit() == 1) {
            DictEntry entry = (DictEntry) getCardList().get(card.getIndex() - 1);
            if (index == 0) return entry.selectCharacter();
            if (index == 1) return entry.selectWord();
            if (index == 2) return entry.gloss;
        } else if (deck.getTimeLimit() == 2) {
            CharEntry entry = (CharEntry) getVocabList().get(card.getIndex() - 1);
            if (index == 0) return entry.character;
            // Readings are returned joined but still numbered, unlike the pinyin tab of
            // getCellText, which converts them to tone marks.
            if (index == 1) return entry.joinedReadings();
            if (index == 2) return entry.note;
        }
        return null;
    }

    /**
     * True when the card's field does not contain the filter text (case ignored).
     */
    public static boolean isExcluded(Card card, int index, String filter) {
        // A null field, which comes from an unhandled index or deck kind, counts as excluded, so
        // such a filter hides the card.
        String text = getColumnText(card.getDeck(), card, index);
        return text == null || !settings.helper.containsIgnoreCase(text, filter);
    }

    public static boolean isDevSync() {
        return devSyncEnabled;
    }

    /**
     * Fallback start date used when no vocab sync date has been stored yet; it is parsed again on
     * every call.
     */
    private static long defaultUpdateDate() {
        return settings.helper.parseDateSafe("2019-03-01T00:00:00Z").getTime();
    }

    /**
     * One type serves both directions of the update exchange. toMap writes the outgoing fields:
     * action, installed list ids, word list id, last sync date, the flag and the feedback. fromMap
     * reads the reply fields, so hasUpdate, the content lists and currentServerDate only have
     * meaning on a parsed reply.
     */
    public static class UpdateRequest {
        public String action;
        public String installedWordListIds;
        public int wordListId;
        public long lastSyncDate;
        /**
         * Always sent, so the service receives an explicit false rather than a missing key.
         */
        public boolean onlyIfNoWordListUpdate;
        public boolean hasUpdate;
        public boolean hasWordListUpdate;

        /**
         * These lists stay null when the reply has no matching array. When the array is present
         * but empty they are empty lists instead.
         */
        public ArrayList<VocabInfo> vocabs;
        public ArrayList<CharacterInfo> chars;
        public ArrayList<SentenceInfo> sentences;
        public ArrayList<WordListInfo> wordLists;

        public FeedbackData feedback;

        public long currentServerDate;

        /**
         * Each array element is cast to HashMap and parsed by the matching info type. The keys
         * must match the service's names exactly, including the shortened SentcArray.
         */
        public static UpdateRequest fromMap(HashMap map) {
            UpdateRequest data = new UpdateRequest();
            data.action = settings.getString(map, "Action");
            data.installedWordListIds = settings.getString(map, "InstalledWordListIdList");
            data.wordListId = settings.getInt(map, "WordListId");
            data.lastSyncDate = settings.getLong(map, "LastSyncServerDate");
            data.hasUpdate = settings.getBoolean(map, "HasUpdate");
            data.hasWordListUpdate = settings.getBoolean(map, "HasWordListUpdate");

            ArrayList vocabArray = settings.getList(map,"VocabArray");
            if (vocabArray != null) {
                data.vocabs = new ArrayList<>();
                for (Object obj : vocabArray)
                    data.vocabs.add(VocabInfo.fromMap((HashMap)obj));
            }

            ArrayList charArray = settings.getList(map,"CharArray");
            if (charArray != null) {
                data.chars = new ArrayList<>();
                for (Object obj : charArray)
                    data.chars.add(CharacterInfo.fromMap((HashMap)obj));
            }

            ArrayList sentenceArray = settings.getList(map,"SentcArray");
            if (sentenceArray != null) {
                data.sentences = new ArrayList<>();
                for (Object obj : sentenceArray)
                    data.sentences.add(SentenceInfo.fromMap((HashMap)obj));
            }

            ArrayList wordListArray = settings.getList(map,"WordListArray");
            if (wordListArray != null) {
                data.wordLists = new ArrayList<>();
                for (Object obj : wordListArray)
                    data.wordLists.add(WordListInfo.fromMap((HashMap)obj));
            }

            // UpdateTask stores this value as the new vocab sync date once the update has run.
            data.currentServerDate = settings.getLong(map, "CurrentServerDate");
            return data;
        }

        /**
         * Null strings and zero numbers are omitted, so 0 means unset for wordListId and
         * lastSyncDate; a real id or date of 0 cannot be sent.
         */
        public HashMap toMap() {
            HashMap map = new HashMap();
            if (action != null) map.put("Action", action);
            if (installedWordListIds != null) map.put("InstalledWordListIdList", installedWordListIds);
            if (wordListId != 0) map.put("WordListId", wordListId);
            if (lastSyncDate != 0) map.put("LastSyncServerDate", lastSyncDate);
            map.put("OnlyIfNoWordListUpdate", onlyIfNoWordListUpdate);
            // Feedback is nested as a map of its own.
            if (feedback != null) map.put("Feedback", feedback.toMap());

            return map;
        }
    }

    /**
     * Feedback payload that sendFeedback fills from the card's rendered fields.
     */
    public static class FeedbackData {
        public int deckId;
        public int cardId;
        public String userFeedback;
        public String deckName;
        public String traditional;
        public String pinyin;
        public String english;
        public String deviceId;
        public Date submitDate;

        /**
         * Both ids are always written, even when they are 0. Strings are written only when
         * non-null, and the date is written in ISO form.
         */
        public HashMap toMap() {
            HashMap map = new HashMap();
            map.put("DeckId", deckId);
            map.put("CardId", cardId);
            if (userFeedback != null) map.put("UserFeedback", userFeedback);
            if (deckName != null) map.put("DeckName", deckName);
            if (traditional != null) map.put("Traditional", traditional);
            if (pinyin != null) map.put("Pinyin", pinyin);
            if (english != null) map.put("English", english);
            if (deviceId != null) map.put("DeviceId", deviceId);
            if (submitDate != null) map.put("SubmitDate", settings.helper.formatIsoDate(submitDate));
            return map;
        }
    }

    /**
     * Character record parsed from an update reply; fromMap copies fields by key and parses
     * ModifiedDate with parseDateSafe.
     */
    public static class CharacterInfo {
        public int id;
        public String traditional;
        public String pinyinList;
        public String english;
        public String etymology;
        public String partList;
        public String altTts;
        public Date modifiedDate;

        public static CharacterInfo fromMap(HashMap map) {
            CharacterInfo data = new CharacterInfo();
            data.id = settings.getInt(map, "Id");
            data.traditional = settings.getString(map, "Traditional");
            data.pinyinList = settings.getString(map, "PinyinList");
            data.english = settings.getString(map, "English");
            data.etymology = settings.getString(map, "Etymology");
            data.partList = settings.getString(map, "PartList");
            data.altTts = settings.getString(map, "AltTTS");
            data.modifiedDate = settings.helper.parseDateSafe(settings.getString(map, "ModifiedDate"));
            return data;
        }
    }

    /**
     * Word list record from an update reply; the description arrives under the shorter Desc key.
     */
    public static class WordListInfo {
        public int id;
        public int deckId;
        public String name;
        public String shortName;
        public String description;
        public String group;
        public int version;
        public String fileName;
        public int sortOrder;
        public boolean active;
        public String text;

        public static WordListInfo fromMap(HashMap map) {
            WordListInfo data = new WordListInfo();
            data.id = settings.getInt(map, "Id");
            data.deckId = settings.getInt(map, "DeckId");
            data.name = settings.getString(map, "Name");
            data.shortName = settings.getString(map, "ShortName");
            data.description = settings.getString(map, "Desc");
            data.group = settings.getString(map, "Group");
            data.version = settings.getInt(map, "Version");
            data.fileName = settings.getString(map, "FileName");
            data.sortOrder = settings.getInt(map, "SortOrder");
            data.active = settings.getBoolean(map, "Active");
            data.text = settings.getString(map, "Text");
            return data;
        }
    }

    /**
     * Sentence record from an update reply, read by key in the same way as CharacterInfo.
     */
    public static class SentenceInfo {
        public int id;
        public String traditional;
        public String pinyin;
        public String english;
        public String grammar;
        public String altTts;
        public Date modifiedDate;

        public static SentenceInfo fromMap(HashMap map) {
            SentenceInfo data = new SentenceInfo();
            data.id = settings.getInt(map, "Id");
            data.traditional = settings.getString(map, "Traditional");
            data.pinyin = settings.getString(map, "Pinyin");
            data.english = settings.getString(map, "English");
            data.grammar = settings.getString(map, "Grammar");
            data.altTts = settings.getString(map, "AltTTS");
            data.modifiedDate = settings.helper.parseDateSafe(settings.getString(map, "ModifiedDate"));
            return data;
        }
    }

    /**
     * Vocabulary record from an update reply; it carries extra pinyin and related-vocab strings
     * next to the shared fields.
     */
    public static class VocabInfo {
        public int id;
        public String traditional;
        public String pinyin;
        public String english;
        public String posLevelTocfl;
        public String otherPinyin;
        public String relatedVocab;
        public String altTts;
        public Date modifiedDate;

        public static VocabInfo fromMap(HashMap map) {
            VocabInfo data = new VocabInfo();
            data.id = settings.getInt(map, "Id");
            data.traditional = settings.getString(map, "Traditional");
            data.pinyin = settings.getString(map, "Pinyin");
            data.english = settings.getString(map, "English");
            data.posLevelTocfl = settings.getString(map, "PosLevelTocfl");
            data.otherPinyin = settings.getString(map, "OtherPinyin");
            data.relatedVocab = settings.getString(map, "RelatedVocab");
            data.altTts = settings.getString(map, "AltTTS");
            data.modifiedDate = settings.helper.parseDateSafe(settings.getString(map, "ModifiedDate"));
            return data;
        }
    }

    /**
     * Writes the preference only when the value changes. It stores 1 or 0, which matches the
     * nonzero test used when the field is first read.
     */
    public static void setDevSync(boolean enabled) {
        if (devSyncEnabled != enabled) {
            devSyncEnabled = enabled;
            settings.helper.putIntSave("DevSyncTocfl", (enabled ? 1 : 0));
        }
    }

    /**
     * Reads options flag slot 6 for the packet. Like every accessor below, it shifts the packet id
     * up by one, and setSubDeckFlag writes this same slot.
     */
    public static boolean isSoundFlagSet(Deck deck, int packetID) {
        return deck.getOptions().getFlag(1,1, packetID+1, 6) != 0;
    }

    /**
     * 0 maps to None and 1 to Chinese. Every other stored value maps to English, including the 3
     * that setSoundNum accepts.
     */
    public static String getSoundLabel(Deck deck, int packetID) {
        int i = getSoundNum(deck, packetID);
        if (i == 0) return "None";
        else if (i == 1) return "Chinese";
        else return "English";
    }

    /**
     * The sound choice is stored in slot 7 of the same options flags.
     */
    public static int getSoundNum(Deck deck, int packetID) {
        int val = deck.getOptions().getFlag(1,1, packetID+1, 7);
        return val;
    }

    public static void setSubDeckFlag(Deck deck, int packetID, boolean val) {
        deck.getOptions().setFlag(1,1, packetID+1, 6, (val ? 1 : 0));
    }

    /**
     * Accepts 0, 1 and 3; any other value is reported through crashWithMessage before the write.
     */
    public static void setSoundNum(Deck deck, int packetID, int value) {
        if (value != 0 && value != 1 && value != 3)
            settings.helper.crashWithMessage("Invalid soundNum in setSoundNumForSubDeck");

        deck.getOptions().setFlag(1,1, packetID+1, 7, value);
    }

    /**
     * Writes one field of a card into a list-row TextView as styled spans. It mirrors getCellText
     * but has no HTML, related words or page bits. Index 3 shows rank labels through
     * showToneCounts, and unhandled indices clear the view. The dark-theme setting picks the
     * second palette set.
     */
    public static void setCellText(Deck deck, Card card, int index, TextView textView) {
        if (deck.getTimeLimit() == 1) {
            DictEntry entry = (DictEntry)getCardList().get(card.getIndex() - 1);

            if (index == 0) { //traditional tab
                String data = entry.selectCharacter();
                if (!settings.settings.getDeckDatabase().getAllowEdit()) textView.setText(data);
                else textView.setText(spanColoredHanzi(data, entry.selectWord(), settings.settings.getDeckDatabase().getUseDarkTheme()));

            } else if (index == 1) { //pinyin tab
                String word = entry.selectWord();
                String data = convertToneNumbers(word);
                if (!settings.settings.getDeckDatabase().getShowAllWords()) textView.setText(data);
                else textView.setText(spanHanziByTone(data, word, settings.settings.getDeckDatabase().getUseDarkTheme()));

            } else if (index == 2) { //english tab
                textView.setText(entry.gloss);

            } else if (index == 3) { //ranking tab
                // Passes rankA to rankD as one to four; showToneCounts builds its first line from
                // two and four and its second line from one and three.
                showToneCounts(card, entry.rankA, entry.rankB, entry.rankC, entry.rankD, textView);

            } else {
                textView.setText(null);
            }

        } else if (deck.getTimeLimit() == 2) {
            CharEntry entry = (CharEntry) getVocabList().get(card.getIndex() - 1);
            String[] readings = entry.selectReadings();

            if (index == 0) { //traditional tab
                String cellText = entry.character;
                if (!settings.settings.getDeckDatabase().getAllowEdit() || readings == null) {
                    textView.setText(cellText);
                } else {
                    textView.setText(spanColoredHanzi(cellText, readings[0], settings.settings.getDeckDatabase().getUseDarkTheme()));
                }

            } else if (index == 1) { //pinyin tab
                if (readings != null) {
                    String cellText = convertToneNumbers(entry.joinedReadings());
                    textView.setText(cellText);
                } else {
                    textView.setText(null);
                }

            } else if (index == 2) { //english tab
                String cellText = entry.note;
                textView.setText(cellText);

            } else if (index == 3) { //ranking tab
                // Character decks pass their simplified, traditional and alternate ranks in the
                // same four positions.
                showToneCounts(card, entry.rankSimp, entry.rankTrad, entry.rankSimpAlt, entry.rankTradAlt, textView);

            } else {
                textView.setText(null);
            }

        } else if (deck.getTimeLimit() == 3) { //idiom
            // Kind 3 decks always show an empty field.
            textView.setText(null);
        }
    }

    /**
     * Interactive update check. It shows a loading dialog and asks the service for updates with
     * onlyIfNoWordListUpdate false, so word list updates are included. It then reports an error,
     * reports that nothing is available, or asks for confirmation before applying the update
     * through runUpdate. The loading dialog is dismissed before every alert so the two never
     * overlap.
     */
    public static void checkForUpdatesWithDialog(Activity activity) {
        settings.helper.showLoadingDialogFor(activity);

        PinyinHelper.requestUpdates(false, new Callback() {
            public void onResult(Object error, Object result) {
                final String serverError = (String)error;
                final UpdateRequest request = (UpdateRequest)result;
                settings.helper.dismissDialogs();

                if (serverError != null) {
                    settings.helper.showAlert("Error", serverError, 1, null);
                    return;
                }

                // Reaching this point means there was no error, so a parsed request is present.
                if (!request.hasUpdate) {
                    settings.helper.showAlert(null, "No updates available.\n\n(Content updates are generally applied automatically when using Wi-Fi.)", 1, null);
                    return;
                }

                settings.helper.showAlert("Updates Available", "Apply?", 2, new DialogListener() {
                    public void onDialogResult(String title, String textField, int choice) {
                        // Only choice 1 applies the update; any other choice leaves everything
                        // unchanged.
                        if (choice != 1) return;
                        settings.helper.showLoadingDialogFor(activity);

                        // install update
                        PinyinHelper.runUpdate(request, new Callback() {
                            public void onResult(Object error, Object data) {
                                String error2 = (String)error;
                                settings.helper.dismissDialogs();

                                if (error2 != null) {
                                    settings.helper.showAlert("Error", error2, 1, null);
                                    return;
                                }

                                // The description that runUpdate passes is not shown; success is
                                // reported simply as Done.
                                settings.helper.showAlert(null, "Done", 1, null);
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Silent background check. It is skipped unless checkRateLimit allows its key with a window of
     * 345600 seconds, which is 4 days of 24 hours of 3600 seconds. Updates without a word list
     * change are installed without asking. When a word list update exists, only an alert is shown,
     * and it points the user to the interactive check. Errors are ignored.
     */
    public static void checkForUpdates() {
        if (!settings.helper.checkRateLimit("TocflContentCheck", 4 * 24 * 60 * 60)) return;
        Log.v("ept", "checking for updates");

        PinyinHelper.requestUpdates(true, new Callback() {
            public void onResult(Object error, Object result) {
                String serverError = (String)error;
                UpdateRequest data = (UpdateRequest)result;
                if (serverError == null && data.hasUpdate) {
                    if (!data.hasWordListUpdate) {
                        Log.v("ept", "installing updates");

                        // The result of the install is ignored.
                        PinyinHelper.runUpdate(data, new Callback() {
                            public void onResult(Object error2, Object result2) {
                            }
                        });
                    } else {
                        settings.helper.showAlert(null, "A word list update is available.\n\nTo install, " +
                                "go to\nGlobal Options > Check for Updates.", 1, null);
                    }
                }
            }
        });
    }

    /**
     * Builds an update request from three inputs: the stored vocab sync date (the fixed default
     * when it is 0), the ids of the installed word lists, and the flag. It sends the request as
     * the GetUpdates action of the Vocab API. The callback receives either (error, null) or (null,
     * parsed reply).
     */
    public static void requestUpdates(boolean onlyIfNoWordListUpdate, Callback callback) {
        String serverURL = PinyinHelper.getServerUrl();
        String apiAction = "GetUpdates";
        String domain = "Vocab";

        long lastUpdateDate = settings.settings.getDeckDatabase().getVocabSyncDate();
        if (lastUpdateDate == 0) lastUpdateDate = PinyinHelper.defaultUpdateDate();

        PinyinHelper.UpdateRequest updateRequest = new PinyinHelper.UpdateRequest();
        updateRequest.lastSyncDate = lastUpdateDate;
        updateRequest.installedWordListIds = PinyinHelper.getWordListIds();
        updateRequest.onlyIfNoWordListUpdate = onlyIfNoWordListUpdate;
        HashMap userData = updateRequest.toMap();

        AppHelper.startApiRequest(apiAction, userData, domain, serverURL, new Callback() {
            public void onResult(Object result, Object data) {
                String error = (String)result;
                HashMap returnData = (HashMap)data;

                // On error the reply is not parsed, and the second callback argument is null.
                if (error != null) {
                    callback.onResult(error, null);
                    return;
                }

                UpdateRequest updateRequest = UpdateRequest.fromMap(returnData);
                callback.onResult(null, updateRequest);
            }
        });
    }

    // ids of the installed word lists of the decks, comma separated
    private static String getWordListIds() {
        ArrayList<String> ids = new ArrayList<>();
        // Visits only the decks with ord 1 and 3. Ids of 2 or below are skipped, so lists 1, 2, 5
        // and 7 give the string 5,7.
        for (int i = 0; i < 2; i++) {
            Deck deck = Deck.findByOrd(settings.settings.getItems(), (i == 0 ? 1 : 3), true);
            for (WordListStore.WordList wordList : (ArrayList<WordListStore.WordList>) deck.getWordListSync().getLists()) {
                if (wordList.id > 2) ids.add("" + wordList.id);
            }
        }
        return settings.helper.joinList(ids, ",");
    }

    /**
     * prepareForUpdate runs on the caller's thread before the update task starts on a new thread;
     * the callback later runs through the helper's handler.
     */
    public static void runUpdate(final PinyinHelper.UpdateRequest data, final Callback callback) {
        settings.settings.prepareForUpdate();
        new Thread(new PinyinHelper.UpdateTask(data, callback)).start();
    }

    /**
     * Applies a parsed update reply on a worker thread, then finishes the work on the helper's
     * handler.
     */
    private static class UpdateTask implements Runnable {
        UpdateRequest data;
        Callback callback;

        public UpdateTask(UpdateRequest data, Callback callback) {
            this.data = data;
            this.callback = callback;
        }

        public void run() {
            // The description is only logged here, with newlines shown as bars, and is later
            // handed to the callback.
            String descResult = buildUpdateDesc(data.vocabs, data.chars, data.sentences, data.wordLists);
            Log.v("ept", "updateDesc: " + (descResult == null ? null : descResult.replace("\n","|")));

            // Stored before the handler step, so the saveSettings that follows persists it. The
            // next requestUpdates then asks only for changes after this server date.
            settings.settings.getDeckDatabase().setVocabSyncDate(data.currentServerDate);

            // Marking sync dirty, saving and calling back happen through the helper's handler,
            // after the worker's steps above.
            settings.helper.getHandler().post(new Runnable() {
                public void run() {
                    settings.settings.markSyncDirty(true);
                    settings.settings.getDeckDatabase().saveSettings();
                    callback.onResult(null, descResult);
                }
            });
        }
    }

    /**
     * Sends one feedback message about a card and reads the reply from the getJson result in the
     * same call. It returns null on success or an error text otherwise. The deck kind, the card
     * index and the card's first three rendered fields go along with the message. Newlines in the
     * user's text become semicolons so the text stays on one line. The request is posted directly
     * to the service's API path rather than through startApiRequest.
     */
    public static String sendFeedback(Deck deck, Card card, String userFeedback) {
        PinyinHelper.UpdateRequest updateRequest = new PinyinHelper.UpdateRequest();
        updateRequest.action = "Feedback";

        PinyinHelper.FeedbackData feedback = new PinyinHelper.FeedbackData();
        feedback.deckId = deck.getTimeLimit();
        feedback.cardId = card.getIndex();
        feedback.userFeedback = userFeedback.replace("\n", "; ");
        feedback.deckName =  deck.getDisplayName();
        feedback.traditional = card.getRenderedFieldAt(0);
        feedback.pinyin = card.getRenderedFieldAt(1);
        feedback.english = card.getRenderedFieldAt(2);
        feedback.deviceId = settings.helper.getOrCreateDeviceId();
        feedback.submitDate = new Date();
        updateRequest.feedback = feedback;

        HashMap userData = updateRequest.toMap();

        String url = PinyinHelper.getServerUrl() + "/api/Vocab";
        DocumentInfo docInfo = settings.helper.getJson(url, settings.helper.toJsonString(userData));
        // getJson reports failure through the path field and returns the reply map in attributes.
        String error = docInfo.path;

        if (error != null) {
            return error;
        } else {
            PinyinHelper.UpdateRequest returnedData = PinyinHelper.UpdateRequest.fromMap(docInfo.attributes);
            // A reply without an Action value is treated as invalid.
            if (returnedData.action == null) return "Invalid response from server.";
        }

        return null;
    }

    /**
     * Runs a full sync of the decks with ord 1 to 3. SyncManager is started on the caller's
     * thread. A worker thread then checks network, the Wi-Fi-only setting, cloud sync and the
     * account id. It performs three steps in a fixed order: upload through VideoSync, download of
     * updates, then upload through SyncManager. Every exit, whether success or failure, goes
     * through finishSync once.
     */
    public static void syncTocfl() {
        SyncManager.startSync();

        new Thread(new Runnable() {
            public void run() {
                if (!settings.helper.isNetworkAvailable()) { finishSync("Internet not available."); return; }
                // Sync stops here only when both the helper's isOnWifiOnly and the database's
                // Wi-Fi-only setting are true.
                if (settings.helper.isOnWifiOnly() && settings.settings.getDeckDatabase().isSyncWifiOnly())
                    { finishSync("No Wi-Fi available."); return; }
                if (!settings.settings.cloudSyncOn) { finishSync("Sync not active."); return; }
                if (settings.settings.accountId == null) { finishSync("Sync token missing."); return; }

                String syncName = "Tocfl";
                final ArrayList<Deck> decks = new ArrayList<>();

                for (int i = 0; i < 3; i++) {
                    Deck currentDeck = Deck.findByOrd(settings.settings.getItems(), i + 1, true);
                    decks.add(currentDeck);
                }

                // One DocumentInfo is shared by the three steps. A non-null path after any step is
                // that step's error, and the sync ends with that text.
                DocumentInfo docInfo = new DocumentInfo();

                VideoSync.uploadDecksStep(decks, syncName, docInfo);
                if (docInfo.path != null) { finishSync(docInfo.path); return; }

                VideoSync.downloadUpdates(decks, syncName, docInfo);
                if (docInfo.path != null) { finishSync(docInfo.path); return; }

                SyncManager.uploadDecks(decks, syncName, docInfo);
                if (docInfo.path != null) { finishSync(docInfo.path); return; }

                // The refresh message is sent only after all three steps succeed.
                SyncManager.broadcastMessage("Refresh Deck List");

                finishSync(null);
            }
        }).start();
    }

    /**
     * Completes a sync on the helper's handler. It tells SyncManager the outcome, then reads the
     * stored error count. A count above 4 turns cloud sync off, resets the count to 0 and alerts
     * the user. Otherwise, a pending sync triggers the rate-limited checkForUpdates.
     */
    private static void finishSync(String error) {
        settings.helper.getHandler().post(new Runnable() {
            public void run() {
                SyncManager.finishSync(error);

                int errorCount = settings.helper.getPrefInt("SyncErrorCount");
                if (errorCount > 4) {
                    settings.settings.cloudSyncOn = false;
                    settings.helper.putIntSave("SyncErrorCount", 0);
                    settings.helper.showAlert(null, settings.helper.translate("Sync has been turned off.") + "\n" + settings.helper.translate("(too many errors)"), 1, null);
                } else if (settings.settings.syncPending) {
                    PinyinHelper.checkForUpdates();
                }

                Log.v("ept", "Sync finished");
            }
        });
    }

    /**
     * Review filter, in four steps. First, it seeds deck.sharedCards from the visible cards, but
     * only while that list is empty, and makes sure word list counts exist. Second, it drops
     * excluded character categories. Third, it filters by the text: text starting with a hanzi
     * goes to markMatchesPrefix and other text goes to filterByText. Finally, it sorts the matches
     * in sharedCards. The return value tells whether definition matching (true) or pinyin or hanzi
     * matching (false) won. Null or empty text skips text filtering and sorting and returns
     * alreadyValid unchanged.
     */
    public static boolean applyFilter(Deck deck, String chineseText, boolean hideAlt, boolean alreadyValid) { //review filter
        if (deck.sharedCards == null) deck.sharedCards = new ArrayList<>();
        if (deck.sharedCards.size() == 0) deck.sharedCards.addAll(deck.getVisibleCards());

        if (!deck.getWordListSync().listsProcessed) deck.getWordListSync().processListsCountOnly();

        int hICanCallThisUnlike = deck.getTimeLimit();
        if (hICanCallThisUnlike == 2) {

            for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
                if (card.marked) {
                    CharEntry entry = (CharEntry) getVocabList().get(card.getIndex() - 1);
                    boolean useOptional = settings.settings.getDeckDatabase().isTraditional();
                    // Category P is always hidden. T is hidden when the traditional option is on,
                    // and S when it is off.
                    if (entry.category.equals("P") || (useOptional && entry.category.equals("T")) || (!useOptional && entry.category.equals("S")))
                        card.marked = false;
                }
            }

        }

        boolean hasChineseFilter = (chineseText != null && chineseText.length() != 0);
        if (hasChineseFilter) {
            // Only the first character decides: a code point at or above 0x3400 counts as hanzi.
            boolean hasHanzi = (chineseText.length() != 0 && ((int)chineseText.charAt(0) >= 0x3400));
            if (hasHanzi) {
                markMatchesPrefix(deck, chineseText);
                // Hanzi searches always report false.
                alreadyValid = false;
            } else {
                alreadyValid = filterByText(deck, chineseText, hideAlt, alreadyValid);
            }
            if (hasHanzi) {
                // Hanzi matches are ranked by CardRankComparator, which reads the weightA set by
                // markMatchesPrefix; character decks keep their order.
                if (deck.getTimeLimit() != 2) sortByDifficulty(deck.sharedCards);
            } else {
                // Definition matches are sorted by MatchCountComparator and pinyin matches by
                // ReviewOrderComparator; each reads the weights filterByText has just written.
                if (alreadyValid) {
                    sortMatchingFirst(deck.sharedCards);
                } else {
                    sortByOrder(deck.sharedCards);
                }
            }
        }

        return alreadyValid;
    }

    /**
     * Order for definition matches: bundled cards first, then the weightB or weightTrad scores set
     * by filterByText. Collections.sort is stable here and in the two sorts below, so cards that
     * compare equal keep their current order.
     */
    public static void sortMatchingFirst(ArrayList list) {
        Collections.sort(list, new MatchCountComparator());
    }

    /**
     * Ranking after a hanzi search, using the weightA that markMatchesPrefix set.
     */
    public static void sortByDifficulty(ArrayList list) {
        Collections.sort(list, new CardRankComparator());
    }

    /**
     * Order for pinyin matches, using the weightA or weightSimp that filterByText set.
     */
    public static void sortByOrder(ArrayList list) {
        Collections.sort(list, new ReviewOrderComparator());
    }

    /**
     * Tests each marked card two ways at once and keeps the way that wins. As a definition match
     * (bundled), every space-separated word of the script must be found. As a pinyin match
     * (reviewable), the segmented syllables must match the card's readings in order. Scores for
     * the comparators are written into the entries: weightB and weightA for dictionary decks,
     * weightTrad and weightSimp for character decks. Returns true when definition matching wins,
     * after unmarking the cards that do not fit the chosen way.
     */
    public static boolean filterByText(Deck deck, String script, boolean hideAlt, boolean validSentence) {
        // Words for definition matching keep the script as typed, split only on single spaces.
        String[] words = script.split(" ", -1);
        ArrayList<String> pinyinFilters = new ArrayList<>();
        String[] pinyinArray = PinyinHelper.segmentPinyin(script).split(" ");

        // pinyin filters are only used when all syllables but the last are complete
        boolean allSyllables = true;
        // The last piece may be a partial syllable still being typed, but the pieces before it
        // must be valid syllables. Example: ni hao passes and so does ni ha, but nx hao segments
        // to n x hao and gives no pinyin filters.
        for (int i = 0; i < (pinyinArray.length - 1); i++) {
            if (!isSyllable(pinyinArray[i])) {
                allSyllables = false;
                break;
            }
        }

        if (allSyllables) for (String pinyin : pinyinArray)
            pinyinFilters.add(pinyin);

        int markedPinyin = 0;
        int markedWords = 0;

        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
            if (card.marked) {
                // Both flags are cleared first so that each card's result reflects this search
                // only.
                card.setBundled(false);
                card.setReviewable(false);

                // With no pinyin filters, no card can be a pinyin match.
                boolean validWord = (pinyinFilters.size() != 0);
                boolean validDefinition;

                if (deck.getTimeLimit() == 1) {
                    DictEntry entry = (DictEntry)getCardList().get(card.getIndex() - 1);
                    entry.weightB = 0;
                    entry.weightA = 0;
                    // Entries without example readings can never match as definitions.
                    validDefinition = (entry.exampleReadings != null);

                    if (validDefinition) {
                        for (String chZhuYin : words) {
                            boolean zyFound = false;
                            // distance starts at 3 and drops by one at each | separator, so a word
                            // found in an earlier group scores more. A hit that is only a prefix
                            // scores one less. Example: with readings abc, |, de, the word de
                            // scores 2 and the word d scores 1. Every word must be found or the
                            // card is not a definition match.
                            int distance = 3;

                            for (String jpZhuYin : entry.exampleReadings) {
                                if (jpZhuYin.equals("|")) {
                                    distance--;
                                } else if (jpZhuYin.startsWith(chZhuYin)) {
                                    entry.weightB += distance;
                                    if (jpZhuYin.length() != chZhuYin.length()) entry.weightB--;
                                    zyFound = true;
                                    break;
                                }
                            }

                            if (!zyFound) {
                                validDefinition = false;
                                break;
                            }
                        }
                    }

                    String[] zyList = entry.wordReadings;
                    if (pinyinFilters.size() != 0) {
                        int zyIndex = 0;
                        int matchIndex = -1;
                        int lastIsExact = 0;

                        // Filters must match readings in order, because each search starts after
                        // the previous match. A reading matches exactly when it equals the filter
                        // or is one character longer, that is, the filter plus a tone digit. Only
                        // the last filter may match a mere prefix, and it may not when hideAlt is
                        // true.
                        for (int k = 0; k < pinyinFilters.size(); k++) {
                            String zyEntry = pinyinFilters.get(k);
                            boolean last = (k == pinyinFilters.size() - 1);
                            boolean found = false;

                            for (int i = matchIndex + 1; i < zyList.length; i++) {
                                if (zyList[i].startsWith(zyEntry)) {
                                    found = true;
                                    boolean exact = (zyEntry.length() + 1 == zyList[i].length() || zyEntry.length() == zyList[i].length());
                                    if (!exact && (!last || hideAlt)) {
                                        found = false;
                                        continue;
                                    }
                                    // Earlier syllable positions weigh more: position 0 adds 12, 1
                                    // adds 9, 2 adds 6, 3 adds 3, and 4 or later adds 1. Example:
                                    // filters ni and hao on readings ni3 hao3 add 12 and 9, then 1
                                    // for the exact last match and 1 because the counts are equal,
                                    // giving 23.
                                    zyIndex = (4 - i) * 3;
                                    if (zyIndex < 1) zyIndex = 1;
                                    entry.weightA += zyIndex;
                                    if (last) lastIsExact = (exact ? 1 : 0);
                                    matchIndex = i;
                                    break;
                                }
                            }

                            // When the main readings fail, the optional readings are tried with
                            // the same rules and weights, starting after the same position index.
                            // This happens only when the optional-words setting is on.
                            if (!found && entry.optionalWordReadings != null && settings.settings.getDeckDatabase().useOptionalWords()) { //alternate reading
                                for (int i = matchIndex + 1; i < entry.optionalWordReadings.length; i++) {
                                    if (entry.optionalWordReadings[i].startsWith(zyEntry)) {
                                        boolean exact = (zyEntry.length() + 1 == entry.optionalWordReadings[i].length() || zyEntry.length() == entry.optionalWordReadings[i].length());
                                        if (exact || (last && !hideAlt)) {
                                            found = true;
                                            zyIndex = (4 - i) * 3;
                                            if (zyIndex < 1) zyIndex = 1;
                                            entry.weightA += zyIndex;
                                            if (last) lastIsExact = (exact ? 1 : 0);
                                            matchIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }

                            // One unmatched filter disqualifies the card as a pinyin match.
                            if (!found) {
                                validWord = false;
                                break;
                            }
                        }

                        // Bonus points: one when the last filter matched exactly, and one when the
                        // number of filters equals the word's syllable count.
                        if (lastIsExact != 0) entry.weightA++;
                        if (pinyinFilters.size() == entry.wordReadings.length) entry.weightA++;
                    }

                } else if (deck.getTimeLimit() == 2) {
                    CharEntry entry = (CharEntry)getVocabList().get(card.getIndex() - 1);
                    entry.weightTrad = 0;
                    entry.weightSimp = 0;

                    // Character entries are searched in their searchText, or in the note when
                    // searchText is absent. With neither, they cannot match as definitions.
                    String searchField = entry.searchText;
                    if (searchField == null) searchField = entry.note;

                    validDefinition = (searchField != null);

                    // weightTrad counts the words found before the first miss, so a card that
                    // fails can still carry a partial count.
                    if (validDefinition) for (String wordEntry :words) {
                        if (!searchField.contains(wordEntry)) {
                            validDefinition = false;
                            break;
                        }
                        entry.weightTrad++;
                    }

                    // Character decks accept a pinyin match only for a single syllable; two or
                    // more filters rule them out.
                    if (pinyinFilters.size() != 1) {
                        validWord = false;

                    } else if (validWord) {
                        String pinyinFilter = pinyinFilters.get(0);
                        String[] pinyinList = entry.selectReadings();
                        boolean found = false;

                        if (pinyinList != null) {
                            for (String zy : pinyinList) {
                                // The first reading that starts with the filter scores 2 when the
                                // match is exact (equal, or one tone digit longer) and 1 when it
                                // is only a prefix.
                                if (zy.startsWith(pinyinFilter)) {
                                    boolean exact = (pinyinFilter.length() + 1 == zy.length() || pinyinFilter.length() == zy.length());
                                    entry.weightSimp += (exact ? 2 : 1);
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (!found) validWord = false;
                    }
                } else {
                    if (deck.getTimeLimit() == 3) settings.helper.crashWithMessage("to do");
                    // Decks of other kinds count every marked card as a definition match.
                    validDefinition = true;
                }

                if (validDefinition) {
                    card.setBundled(true);
                    markedWords++;
                }

                if (validWord) {
                    card.setReviewable(true);
                    markedPinyin++;
                }
            }
        }

        // Picks the way that wins. Any pinyin match with no definition match means false.
        // Otherwise the result is true when only definitions matched, and the caller's
        // validSentence decides when both or neither matched. Example: 3 pinyin matches and 0
        // definition matches give false; 0 and 4 give true.
        boolean ret;
        if (markedPinyin != 0 && markedWords == 0)
            ret = false;
        else
            ret = (markedPinyin == 0 && markedWords != 0) || validSentence;

        // Among the marked cards, keeps only those that match the chosen way: bundled when the
        // result is true, reviewable when it is false.
        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) //remove non-matching cards
            if (card.marked && ((ret && !card.getBundled()) || (!ret && !card.getReviewable()))) card.marked = false;

        return ret;
    }

    /**
     * Order after a hanzi search: reviewable cards come before the others. For dictionary decks,
     * ties are then broken in turn by: cards with any rank or word-list membership first, higher
     * weightA, lower lowestRank, and finally the smaller frequency value (the alternate one when
     * optional words are on). Cards of other deck kinds compare equal.
     */
    private static class CardRankComparator implements Comparator {

        public int compareCards(Card card1, Card card2) {
            if (card1.getReviewable() != card2.getReviewable()) {
                if (card1.getReviewable()) return -1;
                return 1;
            } else if (!card1.getReviewable() && !card2.getReviewable()) {
                return 0;
            }

            if (card1.getDeck().getTimeLimit() == 1) {
                DictEntry entry = (DictEntry)getCardList().get(card1.getIndex() - 1);
                DictEntry entry2 = (DictEntry)getCardList().get(card2.getIndex() - 1);

                boolean rank1 = (entry.rankA != 0 || entry.rankB != 0 || (card1.items != null && card1.items.size() != 0));
                boolean rank2 = (entry2.rankA != 0 || entry2.rankB != 0 || (card2.items != null && card2.items.size() != 0));

                if (rank1 != rank2)
                    return rank1 ? -1 : 1;

                if (entry.weightA != entry2.weightA)
                    return (entry.weightA > entry2.weightA) ? -1 : 1;

                short rank1b = entry.lowestRank();
                short rank2b = entry2.lowestRank();

                if (rank1b != rank2b)
                    return (rank1b < rank2b) ? -1 : 1;

                int i1 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry.frequencyAlt : entry.frequency);
                int i2 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry2.frequencyAlt : entry2.frequency);

                // Integer.compare puts the smaller frequency value first.
                return Integer.compare(i1, i2);

            } else if (card1.getDeck().getTimeLimit() == 2) {
                return 0;

            } else if (card1.getDeck().getTimeLimit() == 3) {
                return 0; // to do
            }

            return 0;
        }

        public int compare(Object o, Object o2) {
            return compareCards((Card) o, (Card) o2);
        }
    }

    /**
     * Order for definition matches: bundled cards come first. Ties are then broken in turn by: the
     * definition score (weightB or weightTrad) in descending order, cards with a rank or word-list
     * membership, the lower lowest rank, and finally a tie value.
     */
    private static class MatchCountComparator implements Comparator {

        public int compareCards(Card card1, Card card2) {
            if (card1.getBundled() != card2.getBundled()) {
                if (card1.getBundled()) return -1;
                return 1;
            } else if (!card1.getBundled() && !card2.getBundled()) {
                return 0;
            }

            if (card1.getDeck().getTimeLimit() == 1) {
                DictEntry entry = (DictEntry)getCardList().get(card1.getIndex() - 1);
                DictEntry entry2 = (DictEntry)getCardList().get(card2.getIndex() - 1);

                if (entry.weightB != entry2.weightB)
                    return (entry.weightB > entry2.weightB) ? -1 : 1;

                boolean rank1 = (entry.rankA != 0 || entry.rankB != 0 || (card1.items != null && card1.items.size() != 0));
                boolean rank2 = (entry2.rankA != 0 || entry2.rankB != 0 || (card2.items != null && card2.items.size() != 0));

                if (rank1 != rank2)
                    return rank1 ? -1 : 1;

                short rank1b = entry.lowestRank();
                short rank2b = entry2.lowestRank();

                if (rank1b != rank2b)
                    return (rank1b < rank2b) ? -1 : 1;

                int i1 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry.frequencyAlt : entry.frequency);
                int i2 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry2.frequencyAlt : entry2.frequency);

                return Integer.compare(i1, i2);

            } else if (card1.getDeck().getTimeLimit() == 2) {
                CharEntry entry = (CharEntry)getVocabList().get(card1.getIndex() - 1);
                CharEntry entry2 = (CharEntry)getVocabList().get(card2.getIndex() - 1);

                if (entry.weightTrad != entry2.weightTrad)
                    return (entry.weightTrad > entry2.weightTrad) ? -1 : 1;

                boolean rank1 = (entry.rankSimp != 0 || entry.rankTrad != 0 || (card1.items != null && card1.items.size() != 0));
                boolean rank2 = (entry2.rankSimp != 0 || entry2.rankTrad != 0 || (card2.items != null && card2.items.size() != 0));

                if (rank1 != rank2)
                    return rank1 ? -1 : 1;

                // The lowest rank follows the script setting: traditional ranks when the
                // traditional option is on, simplified ranks otherwise.
                short rank1b = (settings.settings.getDeckDatabase().isTraditional() ? entry.lowestRankTrad() : entry.lowestRankSimp());
                short rank2b = (settings.settings.getDeckDatabase().isTraditional() ? entry2.lowestRankTrad() : entry2.lowestRankSimp());

                if (rank1b != rank2b)
                    return (rank1b < rank2b) ? -1 : 1;

                // Tie value: strokeOrder when optional words are on, else difficulty when
                // traditional, else strokeCount; the smaller value comes first.
                int i1 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry.strokeOrder : (settings.settings.getDeckDatabase().isTraditional() ? entry.difficulty : entry.strokeCount));
                int i2 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry2.strokeOrder : (settings.settings.getDeckDatabase().isTraditional() ? entry2.difficulty : entry2.strokeCount));

                return Integer.compare(i1, i2);

            } else if (card1.getDeck().getTimeLimit() == 3) {
                return 0; // to do
            }

            return 0;
        }

        public int compare(Object o, Object o2) {
            return compareCards((Card) o, (Card) o2);
        }
    }

    /**
     * Order for pinyin matches: the same chain as MatchCountComparator, except that it is gated on
     * reviewable and scored by weightA or weightSimp.
     */
    private static class ReviewOrderComparator implements Comparator {

        public int compareCards(Card card1, Card card2) {
            if (card1.getReviewable() != card2.getReviewable()) {
                if (card1.getReviewable()) return -1;
                return 1;
            } else if (!card1.getReviewable() && !card2.getReviewable()) {
                return 0;
            }

            if (card1.getDeck().getTimeLimit() == 1) {
                DictEntry entry = (DictEntry)getCardList().get(card1.getIndex() - 1);
                DictEntry entry2 = (DictEntry)getCardList().get(card2.getIndex() - 1);

                if (entry.weightA != entry2.weightA)
                    return (entry.weightA > entry2.weightA) ? -1 : 1;

                boolean rank1 = (entry.rankA != 0 || entry.rankB != 0 || (card1.items != null && card1.items.size() != 0));
                boolean rank2 = (entry2.rankA != 0 || entry2.rankB != 0 || (card2.items != null && card2.items.size() != 0));

                if (rank1 != rank2)
                    return rank1 ? -1 : 1;

                short rank1b = entry.lowestRank();
                short rank2b = entry2.lowestRank();

                if (rank1b != rank2b)
                    return (rank1b < rank2b) ? -1 : 1;

                int i1 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry.frequencyAlt : entry.frequency);
                int i2 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry2.frequencyAlt : entry2.frequency);

                return Integer.compare(i1, i2);

            } else if (card1.getDeck().getTimeLimit() == 2) {
                CharEntry entry = (CharEntry)getVocabList().get(card1.getIndex() - 1);
                CharEntry entry2 = (CharEntry)getVocabList().get(card2.getIndex() - 1);

                if (entry.weightSimp != entry2.weightSimp)
                    return (entry.weightSimp > entry2.weightSimp) ? -1 : 1;

                boolean rank1 = (entry.rankSimp != 0 || entry.rankTrad != 0 || (card1.items != null && card1.items.size() != 0));
                boolean rank2 = (entry2.rankSimp != 0 || entry2.rankTrad != 0 || (card2.items != null && card2.items.size() != 0));

                if (rank1 != rank2)
                    return rank1 ? -1 : 1;

                short rank1b = (settings.settings.getDeckDatabase().isTraditional() ? entry.lowestRankTrad() : entry.lowestRankSimp());
                short rank2b = (settings.settings.getDeckDatabase().isTraditional() ? entry2.lowestRankTrad() : entry2.lowestRankSimp());

                if (rank1b != rank2b)
                    return (rank1b < rank2b) ? -1 : 1;

                int i1 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry.strokeOrder : (settings.settings.getDeckDatabase().isTraditional() ? entry.difficulty : entry.strokeCount));
                int i2 = (settings.settings.getDeckDatabase().useOptionalWords() ? entry2.strokeOrder : (settings.settings.getDeckDatabase().isTraditional() ? entry2.difficulty : entry2.strokeCount));

                return Integer.compare(i1, i2);

            } else if (card1.getDeck().getTimeLimit() == 3) {
                return 0; // to do
            }

            return 0;
        }

        public int compare(Object o, Object o2) {
            return compareCards((Card) o, (Card) o2);
        }
    }

    /**
     * True when the text, after dropping one trailing tone digit from 1 to 5, is a listed
     * syllable. Examples: hao3 and hao are true; Hao is false because the set is lower case; null
     * or empty gives false.
     */
    public static boolean isSyllable(String script) {
        if (script == null || script.length() == 0) return false;
        String ch = script.substring(script.length() - 1, script.length());
        String zy = (ch.equals("1") || ch.equals("2") || ch.equals("3") || ch.equals("4") || ch.equals("5") ? script.substring(0, script.length() - 1) : script);
        return syllableSet.containsKey(zy);
    }

    // splits pinyin typed without spaces into space separated syllables
    public static String segmentPinyin(String script) {
        // Tone digits end a syllable, so a space is put after each one; dots also separate
        // syllables, and doubled spaces are collapsed. Example: ni3hao3 becomes ni3 hao3.
        String s = script.replace("1", "1 ").replace("2", "2 ").replace("3", "3 ").replace("4", "4 ").replace("5", "5 ")
                .replace(".", " ").trim();
        while (s.contains("  ")) s = s.replace("  ", " ");

        // The splitting rules run in a fixed order, and each rule sees the spaces added by earlier
        // ones, so reordering changes the results. The general rules come first: a break after a
        // vowel before most consonants, before zh, ch or sh, after n before any consonant but g,
        // after g or r before consonants, and before an r that does not follow e. A list of known
        // ambiguous pairs follows, and finally the vowel-consonant-vowel and ng-vowel splits.
        // Example: nihao becomes ni hao by the first rule, and zhongguo becomes zhong guo by the g
        // rule.
        return s.replaceAll("([aeiou\u00fc])([^aeiou\u00fcnr12345\\W\\s])", "$1 $2")
                .replaceAll("(\\w)([csz]h)", "$1 $2").replaceAll("(n)([^aeiou\u00fcg12345\\W\\s])", "$1 $2")
                .replaceAll("([gr])([^aeiou\u00fc12345\\W\\s])", "$1 $2").replaceAll("([^e\\W\\s])(r)", "$1 $2")
                .replaceAll("(ke)(nai)", "$1 $2").replaceAll("(ji)(neng)", "$1 $2").replaceAll("(a)(a)", "$1 $2")
                .replaceAll("(an)(an)", "$1 $2").replaceAll("(an)(ai)", "$1 $2").replaceAll("(an)(e)", "$1 $2")
                .replaceAll("(bu)(a)", "$1 $2").replaceAll("(dang)(an)", "$1 $2").replaceAll("(di)(er)", "$1 $2")
                .replaceAll("(ding)(e)", "$1 $2").replaceAll("(e)(ai)", "$1 $2").replaceAll("(en)(ai)", "$1 $2")
                .replaceAll("(eng)(ai)", "$1 $2").replaceAll("(ei)(a)", "$1 $2").replaceAll("(fang)(ai)", "$1 $2")
                .replaceAll("(gu)(e)", "$1 $2").replaceAll("(ha)(e)", "$1 $2").replaceAll("(i)(ai)", "$1 $2")
                .replaceAll("(i)(ou)", "$1 $2").replaceAll("(jin)(e)", "$1 $2").replaceAll("(jing)(ai)", "$1 $2")
                .replaceAll("(ming)(e)", "$1 $2").replaceAll("(o)(a)", "$1 $2").replaceAll("(o)(er)", "$1 $2")
                .replaceAll("(ong)(a)", "$1 $2").replaceAll("(ong)(e)", "$1 $2").replaceAll("(ong)(ou)", "$1 $2")
                .replaceAll("(ou)(er)", "$1 $2").replaceAll("(ou)(ai)", "$1 $2").replaceAll("(ping)(an)", "$1 $2")
                .replaceAll("(n)(er)", "$1 $2").replaceAll("(nu)(er)", "$1 $2").replaceAll("(n\u00fc)(er)", "$1 $2")
                .replaceAll("(ng)(er)", "$1 $2").replaceAll("(qin)(ai)", "$1 $2").replaceAll("(shen)(ao)", "$1 $2")
                .replaceAll("(shi)(a)", "$1 $2").replaceAll("(shi)(er)", "$1 $2").replaceAll("(shu)(er)", "$1 $2")
                .replaceAll("(te)(r)", "$1 $2").replaceAll("(u)(ou)", "$1 $2").replaceAll("(uan)(gou)", "$1 $2")
                .replaceAll("(ui)(an)", "$1 $2").replaceAll("(xin)(ai)", "$1 $2").replaceAll("(zhang)(ai)", "$1 $2")
                .replaceAll("(zhi)(an)", "$1 $2").replaceAll("(zu)(ai)", "$1 $2").replaceAll("(zui)(e)", "$1 $2")
                .replaceAll("([aeiou\u00fc])([^aeiou\u00fc\\W\\s])([aeiou\u00fc])", "$1 $2$3")
                .replaceAll("([aeiou\u00fc])(n)(g)([aeiou\u00fc])", "$1$2 $3$4");
    }

    /**
     * Uses the local development address only when the package id matches and the settings'
     * devServer option is on; every other build talks to the public service address.
     */
    public static String getServerUrl() {
        String url;
        if (settings.helper.getPackageId().equals("com.elrarix.flashcards") && settings.settings.devServer)
            url = "http://192.168.0.201:50363";
        else
            url = "https://vocab-service.example";
        return url;
    }

    public static void showToneCounts(Card card, int one, int two, int three, int four, TextView textView) {
        boolean hasTocfl = false;
        boolean hasHsk = false;
        boolean hasAnyBookmark = false;
        boolean hasAnyList = false;

        if (card.items != null) for (WordListStore.WordListSubgroup subgroup : (ArrayList<WordListStore.WordListSubgroup>)card.items) {
            // A subgroup counts as bookmarked when its flag 0 or flag 1 is set.
            boolean bookmarked = subgroup.isFlagSet(0) || subgroup.isFlagSet(1);

            if (subgroup.group.deck.name.equals("TOCFL")) {
                if (bookmarked) hasTocfl = true;
            } else if (subgroup.group.deck.name.equals("HSK")) {
                if (bookmarked) hasHsk = true;
            } else {
                hasAnyList = true;
                if (bookmarked) hasAnyBookmark = true;
            }
        }

        String line1 = "";
        if (two != 0 || four != 0) line1 = (two == 0 ? "H+" : String.format(Locale.US,"H%d", two));

        String line2 = "";
        if (one != 0 || three != 0) line2 = (one == 0 ? "H+" : String.format(Locale.US,"H%d", one));

        String line3 = "";
        if (hasAnyList) line3 = "+";

        String label = String.format(Locale.US, "%s\n%s\n%s", line1, line2, line3);
        SpannableString span = new SpannableString(label);

        if (line1.length() != 0 && hasHsk)
            span.setSpan(new ForegroundColorSpan(settings.settings.getDeckDatabase().getSkin().getRowHighlightColor()), 0, line1.length(), 0);

        if (line2.length() != 0 && hasTocfl)
            span.setSpan(new ForegroundColorSpan(settings.settings.getDeckDatabase().getSkin().getRowHighlightColor()), line1.length() + 1, line1.length() + 1 + line2.length(), 0);

        if (line3.length() != 0 && hasAnyBookmark)
            span.setSpan(new ForegroundColorSpan(settings.settings.getDeckDatabase().getSkin().getRowHighlightColor()), label.length() - 1, label.length(), 0);

        textView.setText(span);
    }

    /**
     * Ranks 1 to 9 become the character of the nine-character string at position rank minus one.
     * Any other value, such as 0 or 12, is written as plain digits.
     */
    private static String circledNumber(int rank) {
        if (rank < 1 || rank > 9) return "" + rank;
        String formatting = "\u2780\u2781\u2782\u2783\u2784\u2785\u2786\u2787\u2788";
        return formatting.substring(rank - 1, rank);
    }

    /**
     * Text color slot 3 of the deck options, with a fixed fallback color when it is unset,
     * formatted by toHashHex for inline style attributes.
     */
    public static String getColorHex(DeckOptions options) {
        Color2 color = options.getTextColorAt(3);
        return (color == null ? Color2.fromHex("808080ff") : color).toHashHex();
    }

    /**
     * Pairs the k-th space-separated token of script with the k-th token of pinyin and colors it
     * by that pinyin token's final digit. Tones 1 to 5 select palette indexes 0 to 4, or 5 to 9
     * when altTones is set. Tokens without a final digit stay uncolored, and the walk stops when
     * either string runs out. Example: script nǐ hǎo with pinyin ni3 hao3 colors ranges [0,2) and
     * [3,6) with palette index 2.
     */
    public static SpannableString spanHanziByTone(String script, String pinyin, boolean altTones) {
        SpannableString spannableString = new SpannableString(script);
        if (script == null || pinyin == null) return spannableString;
        int offset = 0;
        int n = 0;

        while (true) {
            int len1 = script.indexOf(" ", offset);
            n = pinyin.indexOf(" ", n);
            if (len1 == -1) len1 = script.length();
            if (n == -1) n = pinyin.length();

            String tone = pinyin.substring(n-1, n); //get just the tone number
            int toneIndex = settings.helper.parseIntOrZero(tone);
            if (toneIndex >= 1 && toneIndex <= 5) {
                spannableString.setSpan(new ForegroundColorSpan(settings.settings.getDeckDatabase().getPaletteColor((toneIndex - 1) + (altTones ? 5 : 0)).toArgb()), offset, len1, 0);
            }

            if (len1 == script.length() || n == pinyin.length()) break;
            offset = len1 + 1;
            n = n + 1;
        }

        return spannableString;
    }

    /**
     * HTML form of spanHanziByTone: the same token pairing and palette choice, with each colored
     * token wrapped in a span and the tokens joined by single spaces.
     */
    public static String colorHanziByTone(String script, String pinyin, boolean altTones) {
        if (script == null || pinyin == null) return script;

        StringBuilder sb = new StringBuilder();
        int offset = 0;
        int n = 0;

        while (true) {
            int len1 = script.indexOf(" ", offset);
            n = pinyin.indexOf(" ", n);
            if (len1 == -1) len1 = script.length();
            if (n == -1) n = pinyin.length();

            String tone = pinyin.substring(n-1, n); //get just the tone number
            int toneIndex = settings.helper.parseIntOrZero(tone);
            if (toneIndex >= 1 && toneIndex <= 5) sb.append(String.format(Locale.US, "<span style='color: #%s;'>%s</span>", settings.settings.getDeckDatabase().getPaletteColor((toneIndex - 1) + (altTones ? 5 : 0)).toHex(), script.substring(offset, len1)));

            if (len1 == script.length() || n == pinyin.length()) break;
            sb.append(" ");
            offset = len1 + 1;
            n = n + 1;
        }

        return sb.toString();
    }

    /**
     * Colors hanzi one by one. Every digit from 1 to 5 in pinyin is taken as the next tone. The
     * text is colored only when the number of hanzi (code points 0x3400 to 0xfaff) equals the
     * number of tones; otherwise it is returned unchanged. Other characters are copied as they
     * are. Example: two hanzi with ni3 hao3 get palette index 2 each, while three hanzi with the
     * same pinyin stay plain.
     */
    public static String colorizeHanzi(String script, String pinyin, boolean altColors) {
        if (script == null || pinyin == null) return script;

        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> tones = new ArrayList<>();

        for (int i = 0; i < pinyin.length(); i++) {
            // Subtracting the code of '1' maps the digits 1 to 5 onto 0 to 4; letters and other
            // characters fall outside that range and are ignored.
            int tone = pinyin.charAt(i) - ("1".charAt(0));
            if (tone >= 0 && tone <= 4) tones.add(tone + 1);
        }

        int hanziLength = 0;

        for (int i = 0; i < script.length(); i++) {
            if ((int)script.charAt(i) >= 0x3400 && (int)script.charAt(i) <= 0xfaff) hanziLength++;
        }

        if (hanziLength != tones.size()) return script;

        int zyIndex = 0;

        for (int n = 0; n < script.length(); n++) {
            String hanziChar = script.substring(n, n + 1);
            int ch = (int)script.charAt(n);

            if (ch >= 0x3400 && ch <= 0xfaff) {
                int tone = tones.get(zyIndex);
                zyIndex++;
                sb.append(String.format(Locale.US, "<span style='color: #%s;'>%s</span>", settings.settings.getDeckDatabase().getPaletteColor((tone - 1) + (altColors ? 5 : 0)).toHex(), hanziChar));
            } else {
                sb.append(hanziChar);
            }
        }
        return sb.toString();
    }

    /**
     * Span form of colorizeHanzi, with the same counting rule; on a count mismatch the text comes
     * back without spans.
     */
    public static SpannableString spanColoredHanzi(String script, String pinyin, boolean altColors) {
        SpannableString spannableString = new SpannableString(script);
        if (script == null || pinyin == null) return spannableString;

        ArrayList<Integer> tones = new ArrayList<>();

        for (int i = 0; i < pinyin.length(); i++) {
            int tone = pinyin.charAt(i) - ("1".charAt(0));
            if (tone >= 0 && tone <= 4) tones.add(tone + 1);
        }

        int hanziLength = 0;

        for (int i = 0; i < script.length(); i++) {
            if ((int)script.charAt(i) >= 0x3400 && (int)script.charAt(i) <= 0xfaff) hanziLength++;
        }

        if (hanziLength != tones.size()) return spannableString;

        int zyIndex = 0;

        for (int n = 0; n < script.length(); n++) {
            int ch = (int)script.charAt(n);

            if (ch >= 0x3400 && ch <= 0xfaff) {
                int tone = tones.get(zyIndex);
                tone = (tone - 1) + (altColors ? 5 : 0);
                zyIndex++;

                spannableString.setSpan(new ForegroundColorSpan(settings.settings.getDeckDatabase().getPaletteColor(tone).toArgb()), n, n + 1, 0);
            }
        }

        return spannableString;
    }

    /**
     * Renders the character's component tree as nested lists. Returns null when nothing was
     * written, which happens when the entry has no codes.
     */
    public static String buildHtml(CharEntry entry) {
        StringBuilder sb = new StringBuilder();
        appendHtmlTree(entry, 0, sb, new ArrayList<String>());
        String html = sb.toString();
        if (html != null && html.length() != 0) return html;
        else return null;
    }

    /**
     * Appends one level of the tree. Each component is shown with its character, rank, radical,
     * first reading in tone marks and note, and is then expanded below. The visited list, shared
     * by the whole walk, holds the characters already expanded, so each one is expanded once and
     * cycles end. Only the top call, at offset 0, wraps the root character and its rank around the
     * list.
     */
    public static void appendHtmlTree(CharEntry entry, int offset, StringBuilder stringBuilder, ArrayList visited) {
        if (entry.codes != null) {
            if (offset == 0) {
                stringBuilder.append("<ul style='list-style-type:none; padding-left: 0px; padding-top: 0px;'><li>");
                stringBuilder.append(entry.character);
                if (entry.currentRank() != 0) {
                    stringBuilder.append(" ");
                    stringBuilder.append(circledNumber(entry.currentRank()));
                }
            }

            stringBuilder.append("<ul style='list-style-type:none; padding-left: 10px'>");

            for (Short code : (ArrayList<Short>) entry.codes) {
                // Codes are 1-based indexes into the vocab list, like card indices.
                CharEntry entry2 = (CharEntry)getVocabList().get(code - 1);
                stringBuilder.append("<li>");

                stringBuilder.append(entry2.character);
                stringBuilder.append(" ");

                if (entry2.currentRank() != 0) {
                    stringBuilder.append(circledNumber(entry2.currentRank()));
                    stringBuilder.append(" ");
                }

                if (entry2.radical != null)
                    stringBuilder.append("(" + entry2.radical + ") ");

                if (entry2.selectReadings() != null) {
                    stringBuilder.append(convertToneNumbers(entry2.selectReadings()[0]));
                    stringBuilder.append(" ");
                }

                if (entry2.note != null) {
                    stringBuilder.append(" ");
                    stringBuilder.append(entry2.note);
                }

                if (!visited.contains(entry2.character)) {
                    visited.add(entry2.character);
                    appendHtmlTree(entry2, offset + 1, stringBuilder, visited);
                }

                stringBuilder.append("</li>");
            }

            stringBuilder.append("</ul>");

            if (offset == 0)
                stringBuilder.append("</li></ul>");
        }
    }

    /**
     * Loads the dictionary entries on the first call and returns the same list after that.
     */
    public static ArrayList getCardList() {
        if (cards == null) {
            cards = new ArrayList<>();
            DictEntry.loadDictEntries(cards);
        }

        return cards;
    }

    /**
     * Vocab entries and a lookup by character, built together by getVocabList on first use.
     */
    private static ArrayList vocabList = null;
    private static HashMap vocabByName = null;

    public static ArrayList getVocabList() {
        if (vocabList == null) {
            vocabList = new ArrayList<>();
            CharEntry.loadCharEntries(vocabList);
            vocabByName = new HashMap();
            // A later entry with the same character replaces an earlier one in the lookup.
            for (CharEntry e : (ArrayList<CharEntry>) vocabList) vocabByName.put(e.character, e);
        }
        return vocabList;
    }

    /**
     * Collects up to six dictionary entries from the visible cards of the ord 1 deck whose hanzi
     * contain the query. Each becomes a line of the form hanzi, tone-marked pinyin, colon, gloss.
     * Returns null when nothing matches.
     */
    public static String searchWordsContaining(String query) {
        ArrayList<String> entries = new ArrayList<>();
        Deck deck = Deck.findByOrd(settings.settings.getItems(), 1, true); //dict
        boolean useOptional = settings.settings.getDeckDatabase().isTraditional();

        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
            DictEntry entry = (DictEntry) getCardList().get(card.getIndex() - 1);
            String character = entry.character;
            // In traditional mode the optional form is searched when the entry has one.
            if (useOptional && entry.optionalCharacter != null) character = entry.optionalCharacter;

            if (character.contains(query)) {
                // Only the gloss up to the first semicolon followed by two spaces is kept.
                int pos = entry.gloss.indexOf(";  ");
                String gloss = (pos == -1 ? entry.gloss : entry.gloss.substring(0, pos));
                String match = String.format(Locale.US, "%s %s : %s", character, convertToneNumbers(entry.selectWord()), gloss);
                entries.add(match);
                if (entries.size() == 6) break;
            }
        }

        if (entries.size() == 0) return null;

        return settings.helper.joinList(entries, "\n");
    }

    /**
     * Turns numbered pinyin into tone marks, syllable by syllable. A syllable is a run of the
     * letters a to z or ü, case ignored, ended by a digit from 1 to 5. The digit is dropped and
     * one vowel of the run is replaced by its toneVariants form at index digit minus one, so 5
     * leaves the vowel bare. Text outside such runs is copied unchanged, and an unfinished run at
     * the end is copied as typed.
     */
    public static String convertToneNumbers(String script) {
        if (script == null) return null;
        int len = script.length();

        StringBuilder sb = new StringBuilder();
        int lastRuneIndex = -1;
        int firstCh = -1;
        String firstChStr = "";

        for (int n = 0; n < len; n++) {
            String str = script.substring(n, n+1);
            int ch = (int)str.toLowerCase().charAt(0);
            boolean a = (ch >= (int)"a".charAt(0));
            boolean b = (ch <= (int)"z".charAt(0));
            boolean d = (ch >= (int)"1".charAt(0));
            boolean e = (ch <= (int)"5".charAt(0));
            boolean f = (ch == (int)"ü".charAt(0));

            // Digits only count inside a letter run, so a stray 3 in other text is copied as it
            // is.
            if ((a && b) || (d && e && lastRuneIndex != -1) || f) {
                if (lastRuneIndex == -1) lastRuneIndex = n;
                if (!(d && e)) {
                    String str2 = str.toLowerCase();
                    // Chooses the vowel to mark, starting from the first vowel of the run. If that
                    // vowel is a, e, or an o followed by u, it is marked itself. Any other first
                    // vowel followed by another vowel passes the mark to that next vowel;
                    // otherwise the first vowel is marked. Examples: hao3 gives hǎo, gui4 gives
                    // guì, liu2 gives liú, xue2 gives xué.
                    if (firstCh == -1 && (str2.equals("a") || str2.equals("e") || str2.equals("i") || str2.equals("o") || str2.equals("u") || str2.equals("ü"))) {
                        String nextChStr = (len > n + 1 ? script.substring(n + 1, n + 2) : "");

                        if (!(str2.equals("a") || str2.equals("e") || (str2.equals("o") && nextChStr.equals("u"))) && (!nextChStr.equals("") && (nextChStr.equals("a") || nextChStr.equals("e") || nextChStr.equals("i") || nextChStr.equals("o") || nextChStr.equals("u") || nextChStr.equals("ü")))) {
                            firstCh = n + 1;
                        } else {
                            nextChStr = str;
                            firstCh = n;
                        }
                        firstChStr = nextChStr;
                    }

                } else {
                    char zyChar = "1".charAt(0);
                    int tone = ch - zyChar;

                    if (firstCh != -1) {
                        // The marked vowel is looked up as written, so upper-case vowels keep
                        // their case.
                        String firstChTones = toneVariants.get(firstChStr).get(tone);
                        sb.append(script.substring(lastRuneIndex, firstCh));
                        sb.append(firstChTones); //insert tone
                        sb.append(script.substring(firstCh + 1, n));
                    } else {
                        // A run with no vowel is copied together with its digit, except r5, which
                        // becomes a bare r.
                        str = script.substring(lastRuneIndex, n + 1);
                        if (str.equals("r5"))
                            sb.append("r");
                        else
                            sb.append(str);
                    }

                    lastRuneIndex = -1;
                    firstCh = -1;
                }
            } else {
                // Any other character ends the current run, which is copied untouched.
                if (lastRuneIndex != -1)
                    sb.append(script.substring(lastRuneIndex, n));

                lastRuneIndex = -1;
                firstCh = -1;
                sb.append(str);
            }
        }

        if (lastRuneIndex != -1)
            sb.append(script.substring(lastRuneIndex));

        return sb.toString();
    }

    private static String buildUpdateDesc(ArrayList<VocabInfo> vocabs, ArrayList<CharacterInfo> chars,
              ArrayList<SentenceInfo> sentences, ArrayList<WordListInfo> wordLists) {
        return null;
    }

    public static boolean handleCardLink(Card card, int fieldIndex, String link) {
        return false;
    }

    public static void trace(String message) {}

    /**
     * Field 0 gets a named bundled font, prefixed with an asterisk and a space, but only while the
     * traditional option is off; every other case returns null.
     */
    public static String getFontName(Card card, int fieldIndex) {
        boolean useOptional = settings.settings.getDeckDatabase().isTraditional();
        if (fieldIndex == 0) {
            if (useOptional) return null;
            return "* TaiwanKai.ttf";
        }
        return null;
    }

    // first line without a trailing bracketed part
    public static String stripBracketSuffix(String text) {
        String line = text.split("\n", -1)[0];
        if (line.endsWith("]")) {
            int pos = line.lastIndexOf("[");
            if (pos != -1) {
                // Stepping back one also drops the character just before the bracket. Example: abc
                // [x] gives abc.
                pos--;
                line = line.substring(0, pos);
            }
        }
        return line;
    }

    /**
     * Whether this helper's decks are in the deck list: the dictionary deck (ord 1) that its sync
     * and searches start from.
     */
    public static boolean isAvailable() {
        return Deck.findByOrd(settings.settings.getItems(), 1, true) != null;
    }
}
