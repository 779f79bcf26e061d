/*
 * Turns flashcard text into spoken audio. It converts each deck's per-side voice settings into
 * cloud synthesis jobs that write mp3 files next to the cards, splits text into pause-separated
 * segments for playback, and finds the device's speech engines with their languages and voices.
 * Cloud voice lists and sample sentences come from bundled tab-separated text files, which are
 * parsed once and cached in static fields. convertMissingAudio builds ConversionTask objects,
 * hands them to a BatchLoader that calls convertItem for each one, waits for the loader to finish
 * and then reports per-side counts through sendUsageLog. initTtsEngines must complete before
 * anything reads engine languages or voices.
 */
package com.elrarix.flashcards.features.tts;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.deck.Card;
import app.deck.Deck;
import app.deck.GlobalOptions;

import app.model.BatchLoader;
import app.model.DocumentInfo;
import app.model.ItemEntry;

import polly.PollyApi;

import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;

import app.util.App;

import callbacks.Callback;
import callbacks.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A static holder: every field, method and nested class in it is static.
 */
public abstract class TtsManager {
    private static AppContext httpClient = AppContext.getInstance();
    private static final AppHelper utils = AppHelper.getInstance();
    private static final AppSettings app = AppSettings.getInstance();
    private static final GlobalOptions settings = AppSettings.getInstance().getDeckDatabase();
    private static final App textUtils = App.getInstance();
    /**
     * Filled by initTtsEngines and then sorted by label. Once it is non-empty, a second
     * initTtsEngines call returns at once without rebuilding anything.
     */
    public static ArrayList<TtsEngine> ttsEngines = new ArrayList();
    public static boolean loadingEngines = false;
    /**
     * Lazy caches that stay null until first use. A file that is missing or unreadable still
     * leaves an empty list or map behind, so the read is not tried again.
     */
    private static ArrayList pollyVoices = null;
    private static ArrayList iSpeechVoices = null;
    private static HashMap sampleSentences = null;
    /**
     * Indexed by side 0 to 4. The number of files written per side is counted here, and charCounts
     * sums the text length sent for that side. Both are reset before each batch and raised by
     * convertItem.
     */
    private static int[] convertedCounts = new int[5];
    private static int[] charCounts = new int[5];

    /**
     * Posts one tab-separated line per side that produced any file on a background thread: the
     * deck's voice type number, a platform tag, the file count and the character count, ending in
     * CRLF. For example, side 1 with voice 90, 3 files and 42 characters gives
     * "90\tAndroid\t3\t42\r\n". Nothing is posted when no side converted anything.
     */
    private static void sendUsageLog(final Deck deck) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String postLog = "";
                for (int f = 0; f < 5; f++) {
                    if (convertedCounts[f] != 0) {
                        // The voice type is read from the deck at send time, not from the tasks
                        // that ran.
                        String voiceName = "" + deck.getOptions().getVoiceTypes()[f];
                        postLog += String.format(Locale.US, "%s\t%s\t%d\t%d\r\n", voiceName, "Android",
                                convertedCounts[f], charCounts[f]);
                    }
                }
                if (postLog.length() != 0)
                    utils.postText("https://vendor.example/Flashcards/TTSLog.aspx", postLog);
            }

        }).start();
    }

    /**
     * BatchLoader callback for one ConversionTask. It writes the audio into the deck's media
     * folder and returns null on success or "Error" on failure, so a non-null result tells the
     * loader the item failed.
     */
    private static String convertItem(int taskId, Object item, String title, String subtitle) {
        ConversionTask task = (ConversionTask) item;
        String prefix = task.card.getDeck().getDeckPrefix(false);
        // The "tts_" prefix is how clearCachedAudio and convertMissingAudio recognise generated
        // audio, so it has to stay on every file made here.
        String fileName = "tts_" + task.fileName;
        String outPath = prefix + fileName;
        boolean didSucceed;
        // A non-null pollyTarget selects Polly. Otherwise the request goes to iSpeech, with
        // voiceCode as the voice id and voiceType as the speed level.
        if (task.pollyTarget != null)
            didSucceed = PollyApi.synthesize(task.pollyTarget, task.voiceCode, task.voiceType, task.text,
                    outPath);
        else didSucceed = downloadIspeech(task.voiceCode, task.voiceType, task.text, outPath);
        if (didSucceed) {
            // The card is pointed at the new file only on success, so a failed side keeps no media
            // and is picked up again by a later run.
            task.card.setFieldFile(fileName, task.side);
            convertedCounts[task.side]++;
            charCounts[task.side] += task.charCount;
            return null;
        }
        else {
            return "Error";
        }
    }

    /**
     * Parses the Polly voice file. Each line holds a language id, a name that gets translated, a
     * voice name, a gender code and a language code. Consecutive lines that share a language id
     * are grouped under one TtsLanguage, so lines for the same language must be adjacent or that
     * language appears twice. Lines with fewer than five fields are skipped, including the empty
     * one after a trailing CRLF.
     */
    public static ArrayList getPollyVoices() {
        if (pollyVoices != null)
            return pollyVoices;
        pollyVoices = new ArrayList();
        String text = utils.readTextFileEncoded("TtsPollyVoices.txt", true);
        if (text == null)
            return pollyVoices;
        String[] lines = text.split("\r\n", -1);
        TtsLanguage language = null;
        for (String line : lines) {
            String[] parts = line.split("\t", -1);
            if (parts.length < 5)
                continue;
            String langId = parts[0];
            if (language == null || !langId.equals(language.code)) {
                language = new TtsLanguage();
                language.code = langId;
                language.displayName = utils.translate(langId);
                language.locale = null;
                language.voices = new ArrayList();
                language.sampleSentence = null;
                pollyVoices.add(language);
                if (sampleSentences == null)
                    loadSampleSentences();
                // Only the first voice of each group sets the sample-sentence key, taken from its
                // language code: "cmn-CN" becomes "zh-CN", "cmn-TW" becomes "zh-TW", and any other
                // code longer than two characters is cut to two, so "en-US" becomes "en".
                String key = parts[4];
                if (key.equals("cmn-CN"))
                    key = "zh-CN";
                else if (key.equals("cmn-TW"))
                    key = "zh-TW";
                else if (key.length() > 2)
                    key = key.substring(0, 2);
                language.sampleSentence = (String) sampleSentences.get(key);
            }
            TtsVoice voice = new TtsVoice();
            voice.displayName = String.format(Locale.US, "%s - %s", utils.translate(parts[1]), parts[2]);
            voice.voiceKey = parts[2];
            voice.languageCode = parts[4];
            voice.genderCode = parts[3];
            voice.language = language;
            language.voices.add(voice);
        }
        return pollyVoices;
    }

    /**
     * Turns a speed offset into a Polly rate percentage in steps of 10: -3 gives 70, 0 gives 100
     * and +2 gives 120.
     */
    public static int toPollyRate(int ttsSpeed) {
        return 100 + ttsSpeed * 10;
    }

    /**
     * Expects a key like the one toPollyKey makes, "P|language|gender". It returns the first voice
     * whose languageCode and genderCode both match, or null when there are fewer than three fields
     * or no match. Any extra fields are ignored.
     */
    private static TtsVoice findPollyVoice(String customVoice) {
        String[] parts = customVoice.split("\\|", -1);
        if (parts.length < 3)
            return null;
        ArrayList langList = getPollyVoices();
        for (Object langItem : langList) {
            TtsLanguage language = (TtsLanguage) langItem;
            for (Object voiceItem : language.voices) {
                TtsVoice voice = (TtsVoice) voiceItem;
                if (!voice.languageCode.equals(parts[1]))
                    continue;
                if (voice.genderCode.equals(parts[2]))
                    return voice;
            }
        }
        return null;
    }

    /**
     * Formats the side's speed offset with an explicit plus sign for positive values: 3 gives
     * "+3", -2 gives "-2" and 0 gives "0".
     */
    public static String getSignedOffset(Deck deck, int side) {
        int offset = deck.getOptions().getTtsSpeeds()[side];
        return "" + (offset > 0 ? "+" : "") + offset;
    }

    /**
     * Prepares text for cloud synthesis. It caps the text at 2000 characters, collapses runs of
     * blank lines and turns line breaks into sentence breaks. For example, "Hi\n\n\nthere" becomes
     * "Hi\n\nthere" on the first pass, then "Hi\nthere", and finally "Hi. there".
     */
    private static String cleanText(String text) {
        if (text.length() > 2000)
            text = text.substring(0, 2000);
        // The loop is needed because a single replace pass over three or more newlines leaves a
        // new pair behind.
        while (true) {
            int location = text.indexOf("\n\n");
            if (location == -1)
                break;
            text = text.replace("\n\n", "\n");
        }
        // ".\n" is replaced before the bare newline so that a line already ending in a period
        // becomes "Hi. " rather than "Hi.. ".
        text = text.replace(".\n", ". ");
        text = text.replace("\n", ". ");
        text = text.trim();
        return text;
    }

    /**
     * A voice counts as installed only when it reports a feature set and that set lacks
     * "notInstalled".
     */
    private static boolean isVoiceInstalled(Voice voice) {
        Set features = voice.getFeatures();
        return (features != null && !features.contains("notInstalled"));
    }

    /**
     * Splits card text into segments, each paired with the pause that follows it in seconds. It
     * returns null for null or empty text, and also when no non-empty segment is left. The
     * alternate bracketed reading is used when either the given deck or the card's own deck sets
     * the option; setting 1 wins over 2 whenever either deck has 1.
     */
    public static ArrayList buildSpeechSegments(String text, Deck deck, Card card) {
        if (text == null || text.length() == 0)
            return null;
        ArrayList segments = new ArrayList();
        float twoSpacePause = deck.getOptions().getTtsPauseTwoSpace();
        float periodPause = deck.getOptions().getTtsPausePeriod();
        float newlinePause = deck.getOptions().getTtsPauseNewline();
        int readingType = 0;
        if (deck.getOptions().getTtsAlternateText() == 1 || card.getDeck().getOptions().getTtsAlternateText() == 1)
            readingType = 1;
        else if (deck.getOptions().getTtsAlternateText() == 2 || card.getDeck().getOptions().getTtsAlternateText() == 2)
            readingType = 2;

        boolean hasBracketReading = false;
        String readingText = text;
        if (readingType != 0) {
            String extracted = Card.extractBracketed(text, readingType, true);
            if (extracted != null && extracted.length() != 0) {
                hasBracketReading = true;
                readingText = extracted;
            }
        }
        // Without a bracketed reading, the same clean-up as convertMissingAudio is applied:
        // brackets are optionally stripped, the text is cut at ";;", bullets are dropped and the
        // right single quote becomes an apostrophe.
        if (!hasBracketReading) {
            if (deck.getOptions().isTtsIgnoreTextInParen() || card.getDeck().getOptions().isTtsIgnoreTextInParen())
                readingText = Card.stripBrackets(readingText);
            int pos = textUtils.text.indexOf(readingText, ";;");
            if (pos != -1)
                readingText = textUtils.text.substringTo(readingText, pos).trim();
            readingText = readingText.replace("\u2022", "");
            readingText = readingText.replace("\u2019", "'");
        }
        // Pause handling runs when any deck pause is non-zero or the text carries its own pause
        // tags. A tag such as "<pause-period 1.2>" overrides the deck value, and only the first
        // occurrence of each tag kind is read.
        if (twoSpacePause != 0 || periodPause != 0 || newlinePause != 0 || readingText.contains("<pause")) {
            ArrayList<String> pauseTags = new ArrayList<String>();
            pauseTags.add("<pause-newline");
            pauseTags.add("<pause-period");
            pauseTags.add("<pause-twospace");
            for (String tag : pauseTags) {
                int location = textUtils.text.indexOf(readingText, tag);
                if (location != -1) {
                    int endLoc = textUtils.text.indexOfFrom(readingText, ">", location);
                    if (endLoc != -1) {
                        String middle = textUtils.text.substringLength(readingText, location + tag.length(), endLoc
                                - (location + tag.length())).trim();
                        // A tag with nothing between its name and ">" means a pause of 0.5
                        // seconds.
                        float value = middle.length() == 0 ? 0.5f : textUtils.text.parseFloatOrZero(middle);
                        if (tag.equals("<pause-twospace"))
                            twoSpacePause = value;
                        else if (tag.equals("<pause-period"))
                            periodPause = value;
                        else if (tag.equals("<pause-newline"))
                            newlinePause = value;
                    }
                }
            }
            // Newlines are replaced first and written with %f, so 0.5 becomes "<pause 0.500000>".
            // Once a newline pause is set, no ".\n" remains for the period rule, and a line-final
            // period gets the newline pause.
            if (newlinePause != 0)
                readingText = readingText.replace("\n", String.format(Locale.US, "<pause %f>", newlinePause));
            if (periodPause != 0) {
                // The ideographic full stop is rewritten as "." so the period rule can see it. It
                // only gains a pause when a space or newline follows it.
                if (readingText.contains("\u3002"))
                    readingText = readingText.replace("\u3002", ".");
                readingText = readingText.replace(". ",
                        String.format(Locale.US, "<pause %f>", periodPause)).replace(".\n",
                        String.format(Locale.US, "<pause %f>", periodPause));
            }
            if (twoSpacePause != 0)
                readingText = readingText.replace("  ", String.format(Locale.US, "<pause %f>", twoSpacePause));
            ArrayList texts = new ArrayList();
            ArrayList values = new ArrayList();
            // texts and values are filled in parallel. Each text part is read together with the
            // pause value in the same slot.
            Card.parseTagPairs("pause", readingText, true, true, texts, values);
            for (int f = 0; f < values.size(); f++) {
                String part = ((String) texts.get(f));
                part = Card.stripMarkup(part, card);
                part = part.trim();
                if (part.length() == 0) continue;
                if (part.equals("I")) part = "i";
                String valueStr = (String) values.get(f);
                // A comma is accepted as the decimal mark, so a hand-written "0,5" parses as 0.5.
                valueStr = valueStr.replace(",", ".");
                float pauseSeconds = textUtils.text.parseFloatOrZero(valueStr);
                // Pauses are kept between 0.5 and 60 seconds: a zero, negative or unparsable value
                // becomes 0.5, and anything above 60 becomes 60.
                if (pauseSeconds <= 0)
                    pauseSeconds = 0.5f;
                if (pauseSeconds > 60)
                    pauseSeconds = 60;
                SpeechSegment segment = new SpeechSegment();
                segment.text = part;
                segment.pauseSeconds = pauseSeconds;
                segments.add(segment);
            }
            // The last segment gets no pause, so playback ends without trailing silence.
            if (segments.size() != 0)
                ((SpeechSegment) segments.get(segments.size() - 1)).pauseSeconds = 0;
        } else {
            // Without pauses the whole text is a single segment. Unlike the pause path, it is
            // returned even when stripMarkup leaves it empty.
            String part = Card.stripMarkup(readingText, card);
            if (part.equals("I")) part = "i";
            SpeechSegment segment = new SpeechSegment();
            segment.text = part;
            segment.pauseSeconds = 0;
            segments.add(segment);
        }
        if (segments.size() == 0)
            return null;
        return segments;
    }

    /**
     * Builds the mp3 name from sanitized text. Text longer than 25 characters is cut to 25,
     * trimmed and given the 1-based row and side, so row 0, side 1 gives "..._1_2.mp3". Shorter
     * text gets only the side when hasTwo is set ("cat_2.mp3"), and otherwise is just "cat.mp3".
     */
    private static String makeFileName(String text, int row, int side, boolean hasTwo) {
        String sanitized = utils.sanitizeFileName(text);
        if (sanitized.length() > 25) {
            String shortened = sanitized.substring(0, 25).trim();
            return String.format(Locale.US, "%s_%d_%d.mp3", shortened, row + 1, side + 1);
        }
        if (hasTwo)
            return String.format(Locale.US, "%s_%d.mp3", sanitized, side + 1);
        return sanitized + ".mp3";
    }

    /**
     * Types below 90 return the number itself as text, including 0 and negative values. Types 90
     * to 98 return the side's cloud key, 99 returns the system key, and anything higher returns
     * null.
     */
    public static String getVoiceCode(Deck deck, int side) {
        int voiceId = deck.getOptions().getVoiceTypes()[side];
        if (voiceId < 90)
            return "" + voiceId;
        if (voiceId < 99)
            return deck.getOptions().getCloudVoiceKeys()[side];
        if (voiceId == 99)
            return deck.getOptions().getSystemVoiceKeys()[side];
        return null;
    }

    /**
     * Maps preset voice numbers 1 to 29 to iSpeech voice ids. Any other number returns null, which
     * convertMissingAudio turns into an empty string.
     */
    private static String getIspeechVoiceId(int voiceId) {
        if (voiceId == 1)
            return "usenglishfemale";
        if (voiceId == 2)
            return "usenglishmale";
        if (voiceId == 3)
            return "chchinesemale";
        if (voiceId == 4)
            return "jpjapanesefemale";
        if (voiceId == 5)
            return "krkoreanfemale";
        if (voiceId == 6)
            return "usspanishfemale";
        if (voiceId == 7)
            return "eurgermanfemale";
        if (voiceId == 8)
            return "eurfrenchfemale";
        if (voiceId == 9)
            return "euritalianfemale";
        if (voiceId == 10)
            return "rurussianfemale";
        if (voiceId == 11)
            return "eurpolishfemale";
        if (voiceId == 12)
            return "swswedishfemale";
        if (voiceId == 13)
            return "eurdanishfemale";
        if (voiceId == 14)
            return "eurportuguesefemale";
        if (voiceId == 15)
            return "eurczechfemale";
        if (voiceId == 16)
            return "eurdutchfemale";
        if (voiceId == 17)
            return "eurfinnishfemale";
        if (voiceId == 18)
            return "huhungarianfemale";
        if (voiceId == 19)
            return "eurnorwegianfemale";
        if (voiceId == 20)
            return "eurturkishmale";
        if (voiceId == 21)
            return "brportuguesefemale";
        if (voiceId == 22)
            return "hkchinesefemale";
        if (voiceId == 23)
            return "eurgreekfemale";
        if (voiceId == 24)
            return "arabicmale";
        if (voiceId == 25)
            return "eurcatalanfemale";
        if (voiceId == 26)
            return "eurspanishfemale";
        if (voiceId == 27)
            return "ukenglishfemale";
        if (voiceId == 28)
            return "chchinesefemale";
        if (voiceId == 29)
            return "twchinesefemale";
        return null;
    }

    /**
     * Uses the same 1 to 29 numbering as getIspeechVoiceId, plus 99 and -1. Every other value,
     * including 0, gives "None". Callers pass the result through translate.
     */
    private static String getLanguageLabel(int voiceCode) {
        if (voiceCode == 1)
            return "English (Female)";
        if (voiceCode == 2)
            return "English (Male)";
        if (voiceCode == 3)
            return "Chinese";
        if (voiceCode == 4)
            return "Japanese";
        if (voiceCode == 5)
            return "Korean";
        if (voiceCode == 6)
            return "Spanish";
        if (voiceCode == 7)
            return "German";
        if (voiceCode == 8)
            return "French";
        if (voiceCode == 9)
            return "Italian";
        if (voiceCode == 10)
            return "Russian";
        if (voiceCode == 11)
            return "Polish";
        if (voiceCode == 12)
            return "Swedish";
        if (voiceCode == 13)
            return "Danish";
        if (voiceCode == 14)
            return "Portuguese";
        if (voiceCode == 15)
            return "Czech";
        if (voiceCode == 16)
            return "Dutch";
        if (voiceCode == 17)
            return "Finnish";
        if (voiceCode == 18)
            return "Hungarian";
        if (voiceCode == 19)
            return "Norwegian";
        if (voiceCode == 20)
            return "Turkish";
        if (voiceCode == 21)
            return "Portuguese (Brazil)";
        if (voiceCode == 22)
            return "Chinese (Cantonese)";
        if (voiceCode == 23)
            return "Greek";
        if (voiceCode == 24)
            return "Arabic";
        if (voiceCode == 25)
            return "Catalan";
        if (voiceCode == 26)
            return "Spanish (European)";
        if (voiceCode == 27)
            return "English (UK)";
        if (voiceCode == 28)
            return "Chinese (Female)";
        if (voiceCode == 29)
            return "Chinese (Taiwan)";
        if (voiceCode == 99)
            return "Android TTS";
        if (voiceCode == -1)
            return "Delete";
        return "None";
    }

    /**
     * Negative steps slow playback by 0.11 each and positive steps speed it up by 0.25 each: -2
     * gives 0.78, 0 gives 1 and 2 gives 1.5.
     */
    public static float getSpeedMultiplier(int globalSpeed) {
        if (globalSpeed < 0)
            return 1 + globalSpeed * 0.11f;
        else return 1 + globalSpeed * 0.25f;
    }

    /**
     * Returns the first side, from 0 to 4, whose voice is Chinese, or -1 if there is none. Preset
     * types 3, 22, 28 and 29 carry Chinese labels in getLanguageLabel. Cloud voices are matched on
     * their language code containing "Chinese", and system voices on the US English display name
     * of their locale.
     */
    public static int findChineseSlot(Deck deck) {
        for (int f = 0; f < 5; f++) {
            int voice = deck.getOptions().getVoiceTypes()[f];
            if (voice == 3 || voice == 22 || voice == 28 || voice == 29)
                return f;
            else if (voice == 90 || voice == 91) {
                String voiceKey = deck.getOptions().getCloudVoiceKeys()[f];
                if (voice == 90 && voiceKey != null) {
                    TtsVoice pollyVoice = findPollyVoice(voiceKey);
                    if (pollyVoice != null && pollyVoice.language.code.contains("Chinese"))
                        return f;
                } else if (voice == 91 && voiceKey != null) {
                    TtsLanguage iSpeechLang = findISpeechVoice(voiceKey);
                    if (iSpeechLang != null && iSpeechLang.code.contains("Chinese"))
                        return f;
                }
            }
            // This is a separate check rather than an else branch, so type 99 is tested even after
            // the cloud branch finds nothing.
            if (voice == 99) {
                String androidVoice = deck.getOptions().getSystemVoiceKeys()[f];
                if (androidVoice != null) {
                    // parseLocale falls back to the device default locale when the key has fewer
                    // than six fields, so a short key is judged by the default locale.
                    Locale locale = parseLocale(androidVoice);
                    if (locale.getDisplayName(Locale.US).contains("Chinese"))
                        return f;
                }
            }
        }
        return -1;
    }

    /**
     * Detaches generated audio from one side of every visible card. Only media names starting with
     * "tts_" are cleared, so user-supplied media stays.
     */
    public static void clearCachedAudio(Deck deck, int side) {
        for (Object obj : deck.getVisibleCards()) {
            Card otherCard = (Card) obj;
            String mediaName = otherCard.getMediaName(side);
            if (mediaName == null)
                continue;
            if (mediaName.startsWith("tts_"))
                otherCard.setVideoFile(null, side);
        }
    }

    /**
     * Fetches iSpeech audio with a GET request whose text is URL-encoded as UTF-8. It returns true
     * only when bytes came back with a count of 200 and were saved without an error message.
     */
    public static boolean downloadIspeech(String voiceId, int speedLevel, String text, String outPath) {
        String urlText = String.format(Locale.US,
                "https://api.ispeech.org/api/rest?apikey=YOUR_ISPEECH_API_KEY&action=convert&voice=%s&speed=%d&text=%s",
                voiceId, speedLevel, utils.urlEncodeUtf8(text));
        DocumentInfo response = httpClient.helper.getUrlNoCache(urlText);
        // Any count other than 200 is treated as failure, even when bytes arrived.
        if (response.data != null && response.count != 200)
            response.data = null;
        if (response.data == null)
            return false;
        String err = AppHelper.getInstance().saveBytesToFile(response.data, outPath);
        if (err != null)
            return false;
        return true;
    }

    /**
     * Queues a synthesis task for every card side whose deck voice is a cloud voice and which has
     * text but no media. It runs the tasks in a batch and blocks until they finish. Because the
     * loader is started through utils.getHandler() and this method waits in a sleep loop, it must
     * not run on that handler's thread. A non-null singleCard limits the run to that card and
     * suppresses the progress dialog.
     */
    public static ItemEntry convertMissingAudio(Deck deck, Card singleCard, final boolean onlyMissing) {
        ItemEntry result = new ItemEntry(null, null);
        final ArrayList tasks = new ArrayList();

        // The preset iSpeech id is resolved once per side, with an empty string when the type has
        // no preset.
        String[] iSpeechVoiceIds = new String[5];
        for (int f = 0; f < 5; f++)
            iSpeechVoiceIds[f] = getIspeechVoiceId(deck.getOptions().getVoiceTypes()[f]) != null ? getIspeechVoiceId(deck.getOptions().getVoiceTypes()[f])
                    : "";
        ArrayList decksToRefresh = new ArrayList();
        for (int side = 0; side < 5; side++) {
            int speed = deck.getOptions().getTtsSpeeds()[side];
            String pollyVoiceId = null;
            String iSpeechLangId = null;
            String voiceCode = null;
            int voiceId = deck.getOptions().getVoiceTypes()[side];
            // below 90: preset iSpeech voice, 90: Polly voice, 91: custom iSpeech voice
            if (voiceId > 0 && voiceId < 99) {
                if (voiceId == 90) {
                    String customVoice = deck.getOptions().getCloudVoiceKeys()[side];
                    // A Polly key must look like "P|language|gender". The length check rules out a
                    // bare "P|", and the speed is converted to a rate percentage only when the key
                    // parses.
                    if (customVoice != null && customVoice.startsWith("P|") && customVoice.length() > 3) {
                        String[] parts = customVoice.split("\\|", -1);
                        if (parts.length >= 3) {
                            pollyVoiceId = parts[1];
                            voiceCode = parts[2];
                            speed = toPollyRate(speed);
                        }
                    }
                } else if (voiceId < 90 || voiceId == 91) {
                    if (voiceId < 90)
                        iSpeechLangId = iSpeechVoiceIds[side];
                    else if (voiceId == 91) {
                        String customVoice = deck.getOptions().getCloudVoiceKeys()[side];
                        // For "I|abc" the id is "abc". Preset and custom iSpeech voices both use
                        // the mapped speed level.
                        if (customVoice != null && customVoice.startsWith("I|") && customVoice.length() > 3)
                            iSpeechLangId = customVoice.substring(2);
                    }
                    speed = mapVoiceIndex(speed);
                }
            }
            // A type of 0, 99 or above, or a missing or malformed cloud key, leaves both ids null,
            // and the side is skipped without any message.
            if (iSpeechLangId == null && pollyVoiceId == null)
                continue;

            // row index of the current card, counted over every card of the list
            int taskRow = -1;
            for (Object obj : deck.getCardList2()) {
                taskRow++;
                Card currentCard = (Card) obj;
                if (singleCard != null && currentCard != singleCard)
                    continue;
                // With onlyMissing set, only cards already pointing at a "tts_" file are
                // considered. Of those, only the ones whose file no longer resolves are cleared
                // below and regenerated.
                if (onlyMissing && !utils.nonNullString(currentCard.getMediaName(side)).startsWith("tts_"))
                    continue;
                // For deck type 3, a card whose own deck has no voice for this side takes on this
                // deck's type and both keys, so its deck records the voice used.
                if (deck.getType() == 3 && currentCard.getDeck().getOptions() != null
                        && currentCard.getDeck().getOptions().getVoiceTypes()[side] == 0) {
                    currentCard.getDeck().getOptions().setVoiceType(side, voiceId);
                    currentCard.getDeck().getOptions().setSystemVoiceKey(side, deck.getOptions().getSystemVoiceKeys()[side]);
                    currentCard.getDeck().getOptions().setCloudVoiceKey(side, deck.getOptions().getCloudVoiceKeys()[side]);
                }
                // A rendered field that already looks like speech markup (<speak>, <break or
                // <phoneme) is sent unchanged. Otherwise the plain field text is cleaned the same
                // way as in buildSpeechSegments, except that the bracketed reading is taken from
                // the rendered field.
                String text = currentCard.getRenderedFieldAt(side);
                if (text == null
                        || (!text.startsWith("<speak>") && !text.contains("<break") && !text.contains("<phoneme"))) {
                    text = currentCard.getFieldText(side);
                    if (text == null)
                        text = "";
                    if (text.length() != 0) {
                        int readingType = 0;
                        if (deck.getOptions().getTtsAlternateText() == 1 || currentCard.getDeck().getOptions().getTtsAlternateText() == 1)
                            readingType = 1;
                        else if (deck.getOptions().getTtsAlternateText() == 2 || currentCard.getDeck().getOptions().getTtsAlternateText() == 2)
                            readingType = 2;
                        boolean hasBracketReading = false;
                        if (readingType != 0) {
                            String extracted = Card.extractBracketed(currentCard.getRenderedFieldAt(side), readingType, true);
                            if (extracted != null && extracted.length() != 0) {
                                hasBracketReading = true;
                                text = extracted;
                            }
                        }
                        if (!hasBracketReading) {
                            if (deck.getOptions().isTtsIgnoreTextInParen() || currentCard.getDeck().getOptions().isTtsIgnoreTextInParen())
                                text = Card.stripBrackets(text);
                            if (text.contains(";;"))
                                text = text.substring(0, text.indexOf(";;")).trim();
                            if (text.contains("\u2022"))
                                text = text.replace("\u2022", "");
                            if (text.contains("\u2019"))
                                text = text.replace("\u2019", "'");
                        }
                    }
                }
                // A stale "tts_" reference whose media no longer resolves is removed, so the card
                // passes the media check on the next line.
                if (text.length() != 0 && utils.nonNullString(currentCard.getMediaName(side)).startsWith("tts_"))
                    if (currentCard.getMediaUri(side, true) == null)
                        currentCard.setVideoFile(null, side);
                // Cards that already have media of any kind are never overwritten.
                if (text.length() == 0 || currentCard.getMediaName(side) != null)
                    continue;

                // Checks whether any visible card in the card's deck shows the same rendered text
                // on a different side among the first three. If so, the side number goes into the
                // file name, so that "cat" on a front and "cat" on a back become cat_1.mp3 and
                // cat_2.mp3 instead of sharing one file.
                String renderedText = currentCard.getRenderedFieldAt(side);
                boolean hasTwoCards = false;
                Cards:
                for (Object obj2 : currentCard.getDeck().getVisibleCards()) {
                    Card otherCard = (Card) obj2;
                    for (int k = 0; k < 3; k++) {
                        if (k == side)
                            continue;
                        String otherText = otherCard.getRenderedFieldAt(k);
                        if (otherText == null || !otherText.equals(renderedText))
                            continue;
                        hasTwoCards = true;
                        break Cards;
                    }
                }

                text = cleanText(text);
                String fileName = makeFileName(text, taskRow, side, hasTwoCards);

                ConversionTask task = new ConversionTask();
                task.card = currentCard;
                task.side = side;
                task.fileName = fileName;
                task.pollyTarget = pollyVoiceId;
                // For Polly, voiceCode carries the gender code and voiceType the rate percentage.
                // For iSpeech, they carry the voice id and the mapped speed level.
                task.voiceCode = pollyVoiceId != null ? voiceCode : iSpeechLangId;
                task.voiceType = speed;
                task.text = text;
                task.charCount = text.length();
                tasks.add(task);
                if (!decksToRefresh.contains(currentCard.getDeck()))
                    decksToRefresh.add(currentCard.getDeck());
            }
        }
        // With nothing to convert, only key is set, and rank and size keep the values they had
        // from the constructor.
        if (tasks.size() == 0) {
            result.key = "No text found needing conversion.";
            return result;
        }
        // Media folders are created before any download starts, and a folder that cannot be
        // created ends the run through crashWithMessage.
        for (Object obj3 : decksToRefresh) {
            Deck refreshDeck = (Deck) obj3;
            String mediaPath = refreshDeck.getDeckPrefix(false);
            if (!utils.fileExists(mediaPath) && !utils.makeDirectories(mediaPath))
                utils.crashWithMessage("Media directory could not be created in download TTS.");
        }
        if (singleCard == null)
            utils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    utils.updateProgressDialog(app.getActivity(), "Downloading Media...", 0);
                }
            });
        // The shared counters are reset here, so sendUsageLog reports only this batch.
        for (int f = 0; f < 5; f++) {
            convertedCounts[f] = 0;
            charCounts[f] = 0;
        }
        final BatchLoader loader = new BatchLoader();
        ImageLoader loadCallback = new ImageLoader() {

            @Override
            public String load(BatchLoader loader, Object fileKey) {
                return convertItem(loader.getTaskId(), fileKey, loader.getTitle(), loader.getSubtitle());
            }
        };
        // The flag is cleared before start2 is posted, so the wait loop below cannot exit before
        // the loader has even begun.
        loader.setFinished(false);
        utils.getHandler().post(new Runnable() {

            @Override
            public void run() {
                loader.start2(0, tasks, null, null, 5, true, loadCallback, null);
            }

        });
        // Polls every 200 ms on the calling thread until the loader reports that it has finished.
        while (!loader.isFinished()) {
            utils.sleepQuietly(200);
        }

        sendUsageLog(deck);
        // rank holds the task count minus the size of getErrors, and size holds that size. key
        // is the first error, or stays null when there are none.
        result.rank = tasks.size() - loader.getErrors().size();
        result.size = loader.getErrors().size();
        if (loader.getErrors().size() != 0)
            result.key = (String) loader.getErrors().get(0);
        return result;

    }

    public static boolean hasTtsEngines() {
        return ttsEngines.size() != 0;
    }

    /**
     * Used on SDK 21 and above. For each locale the engine offers, other than those it reports as
     * LANG_AVAILABLE, it adds a language keyed by its US English display name, with a localized
     * display name and a sample sentence looked up by language code. It then fills in that
     * language's voices.
     */
    private static void addAvailableLanguages(TtsEngine engine) {
        loadingEngines = true;
        Set locales = engine.tts.getAvailableLanguages();
        for (Object localeObj : locales) {
            Locale locale = (Locale) localeObj;
            int status = engine.tts.isLanguageAvailable(locale);
            if (status == TextToSpeech.LANG_AVAILABLE)
                continue;
            TtsLanguage language = new TtsLanguage();
            engine.languages.add(language);
            language.code = locale.getDisplayName(Locale.US);
            language.displayName = locale.getDisplayName();
            language.locale = locale;
            language.engine = engine;
            language.voices = new ArrayList();
            language.sampleSentence = null;
            if (sampleSentences == null)
                loadSampleSentences();
            language.sampleSentence = (String) sampleSentences.get(locale.getLanguage());
            if (language.sampleSentence == null && (locale.getLanguage() == "zh" || locale.getLanguage() == "yue"))
                if (locale.getDisplayName(Locale.US).contains("Taiwan"))
                    language.sampleSentence = (String) sampleSentences.get("zh-TW");
                else language.sampleSentence = (String) sampleSentences.get("zh-CN");
            loadLanguageVoices(language);
        }
    }

    /**
     * Used below SDK 21, where voices are not read. If any device locale has a country, only
     * country-specific locales reported as LANG_COUNTRY_AVAILABLE are accepted; otherwise only
     * country-less locales reported as LANG_AVAILABLE. Languages created here keep voices null, so
     * loadLanguageVoices must not be called on them.
     */
    private static void addLegacyLocales(TtsEngine engine) {
        loadingEngines = false;
        ArrayList addedLanguages = new ArrayList();
        Locale[] locales = Locale.getAvailableLocales();
        boolean hasCountries = false;
        for (Locale locale : locales) {
            if (locale.getCountry() != null && locale.getCountry().length() > 0)
                hasCountries = true;
        }
        for (Locale locale : locales) {
            boolean isValid = false;
            int status = engine.tts.isLanguageAvailable(locale);
            if (hasCountries) {
                if (locale.getCountry() != null && locale.getCountry().length() > 0
                        && status == TextToSpeech.LANG_COUNTRY_AVAILABLE)
                    isValid = true;
            } else {
                if ((locale.getCountry() == null || locale.getCountry().length() <= 0)
                        && status == TextToSpeech.LANG_AVAILABLE)
                    isValid = true;
            }
            if (!isValid)
                continue;
            // An empty country name adds no parentheses, so names come out as "English (United
            // States)" or just "English".
            String countryName = locale.getDisplayCountry();
            if (countryName.equals(""))
                countryName = "";
            else countryName = " (" + locale.getDisplayCountry() + ")";
            String fullName = locale.getDisplayLanguage() + countryName;
            // Locales with the same display language and country are added only once.
            if (addedLanguages.contains(fullName))
                continue;
            addedLanguages.add(fullName);
            TtsLanguage language = new TtsLanguage();
            language.code = locale.getDisplayName(Locale.US);
            language.displayName = locale.getDisplayName();
            language.locale = locale;
            language.engine = engine;
            language.voices = null;
            language.sampleSentence = null;
            engine.languages.add(language);
            if (sampleSentences == null)
                loadSampleSentences();
            language.sampleSentence = (String) sampleSentences.get(locale.getLanguage());
            if (language.sampleSentence == null && locale.getLanguage() == "zh")
                language.sampleSentence = (String) sampleSentences.get("zh-CN");
        }
    }

    /**
     * Expects "I|id" as made by toIspeechKey and returns the first entry whose voiceId matches. It
     * returns null when the key has fewer than two fields or nothing matches.
     */
    private static TtsLanguage findISpeechVoice(String customVoice) {
        String[] parts = customVoice.split("\\|", -1);
        if (parts.length < 2)
            return null;
        ArrayList iSpeechVoiceList = getISpeechVoices();
        for (Object obj : iSpeechVoiceList) {
            TtsLanguage language = (TtsLanguage) obj;
            if (language.voiceId.equals(parts[1]))
                return language;
        }
        return null;
    }

    /**
     * Parses the iSpeech voice file. Each line holds a language, a region, a voice id and a
     * sample-sentence key, and each line becomes its own TtsLanguage with no voice list. The
     * untranslated code is "language - region", or just the language when the region is empty;
     * findChineseSlot searches this code.
     */
    public static ArrayList getISpeechVoices() {
        if (iSpeechVoices != null)
            return iSpeechVoices;
        iSpeechVoices = new ArrayList();
        String text = utils.readTextFileEncoded("TtsISpeechVoices.txt", true);
        if (text == null)
            return iSpeechVoices;
        String[] lines = text.split("\r\n", -1);
        for (String line : lines) {
            String[] parts = line.split("\t", -1);
            if (parts.length < 4)
                continue;
            String langCode = parts[0];
            String region = parts[1];
            String voiceId = parts[2];
            String sampleKey = parts[3];
            TtsLanguage language = new TtsLanguage();
            language.code = region.length() == 0 ? langCode : String.format(Locale.US, "%s - %s", langCode,
                    region);
            language.displayName = region.length() == 0 ? utils.translate(langCode) : String.format(Locale.US,
                    "%s - %s", utils.translate(langCode), utils.translate(region));
            language.locale = null;
            language.voices = null;
            language.sampleSentence = null;

            language.voiceId = voiceId;
            iSpeechVoices.add(language);
            if (sampleSentences == null)
                loadSampleSentences();
            language.sampleSentence = (String) sampleSentences.get(sampleKey);
        }
        return iSpeechVoices;
    }

    /**
     * Maps a speed step to the iSpeech speed level as rate*2-2, with the four outer steps pulled
     * in. -3 gives -8, 0 gives -2, 3 gives 4, 4 gives 5 instead of 6, 5 gives 6, -4 gives -9 and
     * -5 gives -10.
     */
    public static int mapVoiceIndex(int rate) {
        int speed = rate * 2 - 2;
        if (rate == -4)
            speed = -9;
        else if (rate == -5)
            speed = -10;
        else if (rate == 4)
            speed = 5;
        else if (rate == 5)
            speed = 6;
        return speed;
    }

    /**
     * A temporary TextToSpeech lists the installed engines, then one TextToSpeech is created per
     * engine. Each engine's record is added to ttsEngines right after its constructor, so the
     * engine's onInit can find it by name. The callback fires once the number of initialized
     * engines reaches the size of the list, whatever status each engine reported.
     */
    public static void initTtsEngines(final Callback callback) {
        if (ttsEngines.size() != 0) {
            callback.onResult(null, null);
            return;
        }
        TextToSpeech shellTts = new TextToSpeech(app.getApplication(), null);
        for (Object obj : shellTts.getEngines()) {
            TextToSpeech.EngineInfo engine = (TextToSpeech.EngineInfo) obj;
            TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    TtsEngine engine2 = null;
                    int readyCount = 0;
                    // readyCount counts the other engines that have already reported, plus this
                    // one below.
                    for (Object engineObj : ttsEngines) {
                        TtsEngine tempEngine = (TtsEngine) engineObj;
                        if (tempEngine.engineName.equals(engine.name))
                            engine2 = tempEngine;
                        else if (tempEngine.initialized)
                            readyCount++;
                    }
                    if (engine2 == null)
                        utils.crashWithMessage("TTS engine not found: " + engine.name);
                    engine2.initialized = true;
                    readyCount++;
                    if (status == TextToSpeech.SUCCESS) {
                        engine2.available = true;
                        engine2.languages = new ArrayList();
                        // SDK 21 and above use the voice-aware listing; older versions fall back
                        // to locale probing.
                        if (app.getSdkVersion() >= 21)
                            addAvailableLanguages(engine2);
                        else addLegacyLocales(engine2);
                        // Languages are sorted by code, which is the US English locale name for
                        // device languages.
                        Collections.sort(engine2.languages, new LanguageNameComparator());
                    }
                    if (readyCount == ttsEngines.size())
                        callback.onResult(null, null);
                }

            };
            TextToSpeech tts = new TextToSpeech(app.getApplication(), listener, engine.name);
            TtsEngine ttsEngine = new TtsEngine();
            ttsEngine.engineName = engine.name;
            ttsEngine.label = ttsEngine.engineName;
            // Two well-known engine package names get fixed short labels. Any other name starting
            // with "com." loses that prefix, so "com.example.tts" becomes "example.tts".
            if (ttsEngine.engineName.equals("com.google.android.tts"))
                ttsEngine.label = "Google";
            else if (ttsEngine.label.equals("com.samsung.SMT"))
                ttsEngine.label = "Samsung";
            else if (ttsEngine.label.startsWith("com."))
                ttsEngine.label = ttsEngine.label.substring(4);
            ttsEngine.tts = tts;
            ttsEngines.add(ttsEngine);
        }
        // The temporary engine is only needed for enumeration. Sorting by label can put the list
        // in a different order from the one in which engines finish initializing.
        shellTts.shutdown();
        Collections.sort(ttsEngines, new EngineLabelComparator());
    }

    /**
     * Each line is a key, a tab and a sentence. A later line with the same key replaces the
     * earlier one. If the file is missing, the map stays empty but non-null, so it is not read
     * again.
     */
    private static void loadSampleSentences() {
        sampleSentences = new HashMap();
        String text = utils.readTextFileEncoded("TtsSampleSentences.txt", true);
        if (text == null)
            return;
        String[] lines = text.split("\r\n", -1);
        for (String line : lines) {
            String[] parts = line.split("\t", -1);
            if (parts.length < 2)
                continue;
            String key = parts[0];
            String value = parts[1];
            sampleSentences.put(key, value);
        }
    }

    /**
     * Rebuilds the voice list for a device language from all of its engine's voices, keeping those
     * whose locale equals the language's locale exactly. For one engine package, names ending in
     * "-language" or "-network" are skipped. "-local" is removed from display names, and the list
     * is sorted by display name. voices and engine must already be set.
     */
    public static void loadLanguageVoices(final TtsLanguage language) {
        language.voices.clear();
        for (Object voiceObj : language.engine.tts.getVoices()) {
            Voice voice = (Voice) voiceObj;
            if (!voice.getLocale().equals(language.locale))
                continue;
            if (language.engine.engineName.equals("com.google.android.tts")) {
                if (voice.getName().endsWith("-language") || voice.getName().endsWith("-network"))
                    continue;
            }
            TtsVoice ttsVoice = new TtsVoice();
            ttsVoice.displayName = voice.getName().replace("-local", "");
            ttsVoice.voice = voice;
            ttsVoice.installed = isVoiceInstalled(voice);
            ttsVoice.language = language;
            language.voices.add(ttsVoice);
        }
        Collections.sort(language.voices, new VoiceNameComparator());
    }

    /**
     * Reads a pipe key laid out like toVoiceKey or toLanguageKey, with six fields, and builds the
     * locale from fields 1 to 3. A null or empty key gives null, and a key with fewer than six
     * fields gives the device default locale.
     */
    private static Locale parseLocale(String voiceKey) {
        Locale locale = null;
        if (voiceKey != null && voiceKey.length() != 0) {
            String[] parts = voiceKey.split("\\|", -1);
            if (parts.length >= 6)
                locale = new Locale(parts[1], parts[2], parts[3]);
            if (locale == null)
                locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * A null or empty key yields "None" through localeDisplayName.
     */
    public static String getVoiceDisplayName(String voiceKey) {
        return localeDisplayName(parseLocale(voiceKey));
    }

    private static String localeDisplayName(Locale locale) {
        if (locale == null)
            return "None";
        return locale.getDisplayName();
    }

    /**
     * Short label for a side's voice. 0 gives "None" and types below 90 give the preset label, so
     * -1 gives "Delete". 90 gives "Language - voice", 91 gives the iSpeech display name, 92 to 98
     * give "None" and 99 gives the locale name from the system key. A key that cannot be found
     * gives "Unknown".
     */
    public static String getSlotLabel(Deck deck, int side) {
        int voice = deck.getOptions().getVoiceTypes()[side];
        if (voice == 0)
            return utils.translate("None");
        if (voice < 90)
            return utils.translate(getLanguageLabel(voice));
        if (voice < 99) {
            String customVoice = deck.getOptions().getCloudVoiceKeys()[side];
            if (customVoice == null)
                return utils.translate("None");
            if (voice == 90) {
                TtsVoice pollyVoice = findPollyVoice(customVoice);
                if (pollyVoice == null)
                    return utils.translate("Unknown");
                return String.format(Locale.US, "%s - %s", pollyVoice.language.displayName, pollyVoice.voiceKey);
            }
            if (voice == 91) {
                TtsLanguage iSpeechLang = findISpeechVoice(customVoice);
                if (iSpeechLang == null)
                    return utils.translate("Unknown");
                return iSpeechLang.displayName;
            }
            return utils.translate("None");
        }
        if (voice == 99) {
            String androidVoice = deck.getOptions().getSystemVoiceKeys()[side];
            if (androidVoice == null)
                return utils.translate("None");
            return getVoiceDisplayName(androidVoice);
        }
        return "None";
    }

    /**
     * Multi-line description for a side's voice. It is null for type 0, for a missing key and for
     * types 92 to 98. For system voices, the first line is the sixth key field and the third line
     * is the fifth field without its leading colon; for keys built by toVoiceKey, these are the
     * engine label and the voice name.
     */
    public static String getSlotDescription(Deck deck, int side) {
        String description = null;
        int voice = deck.getOptions().getVoiceTypes()[side];
        if (voice == 0)
            return null;
        if (voice < 90)
            return String.format(Locale.US, "%s\n%s", utils.translate("iSpeech"),
                    utils.translate(getLanguageLabel(voice)));
        if (voice < 99) {
            String customVoice = deck.getOptions().getCloudVoiceKeys()[side];
            if (customVoice == null)
                return null;
            if (voice == 90) {
                TtsVoice pollyVoice = findPollyVoice(customVoice);
                if (pollyVoice == null)
                    return utils.translate("Unknown");
                description = String.format(Locale.US, "%s\n%s\n%s", utils.translate("Amazon Polly"),
                        pollyVoice.language.displayName, pollyVoice.displayName);
            } else if (voice == 91) {
                TtsLanguage iSpeechLang = findISpeechVoice(customVoice);
                if (iSpeechLang == null)
                    return utils.translate("Unknown");
                return String.format(Locale.US, "%s\n%s", utils.translate("iSpeech"),
                        iSpeechLang.displayName);
            }
        } else if (voice == 99) {
            String androidVoice = deck.getOptions().getSystemVoiceKeys()[side];
            if (androidVoice == null)
                return null;
            String[] parts = androidVoice.split("\\|", -1);
            if (parts.length >= 6) {
                String voiceName = parts[5];
                String languageName = localeDisplayName(new Locale(parts[1], parts[2], parts[3]));
                String gender = "";
                if (parts[4].startsWith(":"))
                    gender = parts[4].substring(1);
                description = String.format(Locale.US, "%s\n%s\n%s", voiceName, languageName, gender);
            }
        }
        return description;
    }

    /**
     * One piece of speech from buildSpeechSegments, with the silence to play after it in seconds.
     */
    public static class SpeechSegment {
        public String text;
        public float pauseSeconds;
        public String label;
        public boolean hasPause;
    }

    /**
     * One pending download: the card side it fills, the file name without the "tts_" prefix, the
     * voice, the speed value and the cleaned text, whose length feeds the usage counters.
     */
    private static class ConversionTask {
        public Card card;
        public int side;
        public String fileName;
        /**
         * Null selects iSpeech; otherwise this holds the Polly language id.
         */
        public String pollyTarget;
        public String voiceCode;
        public int voiceType;
        public String text;
        public int charCount;
    }

    /**
     * Serves both kinds of voice. Polly entries fill voiceKey, languageCode and genderCode, while
     * device voices fill voice and installed.
     */
    public static class TtsVoice {
        public String displayName;
        public String voiceKey;
        public String languageCode;
        public String genderCode;
        public TtsLanguage language;
        public Voice voice;
        public boolean installed;

        /**
         * Six pipe-separated fields: engine, language, country, variant, colon plus voice name,
         * and engine label, for example "engine|en|US||:name|label". parseLocale and
         * getSlotDescription read it back. It needs language.engine, locale and voice to be set,
         * so it applies only to device voices.
         */
        public String toVoiceKey() {
            return language.engine.engineName + "|" + language.locale.getLanguage() + "|" + language.locale.getCountry()
                    + "|" + language.locale.getVariant() + "|" + ":" + voice.getName() + "|" + language.engine.label;
        }

        /**
         * Builds "P|language|gender", which findPollyVoice and convertMissingAudio take apart
         * again by pipe.
         */
        public String toPollyKey() {
            return String.format(Locale.US, "P|%s|%s", languageCode, genderCode);
        }
    }

    /**
     * One type for three sources. Device languages set locale, engine and voices; Polly groups set
     * voices but no locale or engine; iSpeech entries set only voiceId.
     */
    public static class TtsLanguage {
        public String code;
        public String displayName;
        public Locale locale;
        public ArrayList<TtsVoice> voices;
        public TtsEngine engine;
        public String sampleSentence;
        public String voiceId;

        /**
         * Same layout as toVoiceKey but with an empty fifth field, so it still has the six fields
         * that parseLocale needs.
         */
        public String toLanguageKey() {
            return engine.engineName + "|" + locale.getLanguage() + "|" + locale.getCountry()
                    + "|" + locale.getVariant() + "||"
                    + engine.label;
        }

        /**
         * Gives "I|id". convertMissingAudio takes the id back with substring(2), and
         * findISpeechVoice by splitting on the pipe.
         */
        public String toIspeechKey() {
            return String.format(Locale.US, "I|%s", voiceId);
        }
    }

    /**
     * initialized is set when the engine's onInit runs, whatever its status. available and
     * languages are set only when initialization succeeds, so languages stays null for a failed
     * engine.
     */
    public static class TtsEngine {
        public String label;
        public String engineName;
        public TextToSpeech tts;
        public boolean initialized;
        public boolean available;
        public ArrayList<TtsLanguage> languages;
    }

    /**
     * Orders languages by code with case-sensitive String.compareTo, so uppercase letters sort
     * before lowercase.
     */
    private static class LanguageNameComparator implements Comparator {
        public int compareCodes(TtsLanguage first, TtsLanguage second) {
            return first.code.compareTo(second.code);
        }

        @Override
        public int compare(Object p1, Object p2) {
            return compareCodes((TtsLanguage) p1, (TtsLanguage) p2);
        }
    }

    /**
     * Orders voices by display name, case-sensitively.
     */
    private static class VoiceNameComparator implements Comparator {
        public int compareNames(TtsVoice first, TtsVoice second) {
            return first.displayName.compareTo(second.displayName);
        }

        @Override
        public int compare(Object p1, Object p2) {
            return compareNames((TtsVoice) p1, (TtsVoice) p2);
        }
    }

    /**
     * Orders engines by their short label, case-sensitively.
     */
    private static class EngineLabelComparator implements Comparator {
        public int compareLabels(TtsEngine first, TtsEngine second) {
            return first.label.compareTo(second.label);
        }

        @Override
        public int compare(Object p1, Object p2) {
            return compareLabels((TtsEngine) p1, (TtsEngine) p2);
        }
    }

}
