/*
 * Part of the stand-in server (see StandInServer), for Google Translate v2 as CardActivity calls it:
 *   GET www.googleapis.com/language/translate/v2?q=<text>&source=<lang>&target=<lang>&format=text&key=<key>
 *   -> {"data": {"translations": [{"translatedText": ...}]}}  (one per q; detectedSourceLanguage without source)
 * (register for "www.googleapis.com/language/translate"). It translates word by word from a small table of
 * English, Spanish, French, German and Italian words (a whole phrase in the table first), keeping capitals and
 * punctuation; words not in the table stay as they are. A missing key is 403, a missing q or target 400, in
 * Google's {"error": {code, message, errors[]}} form.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers from the word table in this process, with no network call; unlike Google, which checks
 * the key, any non-empty key passes, and parameters are read only from the URL query, so a POST
 * form body, which Google accepts, is ignored.
 */
public class GoogleTranslateHandler implements HttpHandler {

    private static final List<String> LANGUAGES = Arrays.asList("en", "es", "fr", "de", "it");

    /** One meaning per row, in the order of LANGUAGES. */
    private static final String[][] WORDS = {
            {"good morning", "buenos días", "bonjour", "guten morgen", "buongiorno"},
            {"thank you", "gracias", "merci", "danke", "grazie"},
            {"hello", "hola", "bonjour", "hallo", "ciao"},
            {"goodbye", "adiós", "au revoir", "auf wiedersehen", "arrivederci"},
            {"please", "por favor", "s'il vous plaît", "bitte", "per favore"},
            {"yes", "sí", "oui", "ja", "sì"},
            {"no", "no", "non", "nein", "no"},
            {"the", "el", "le", "der", "il"},
            {"a", "un", "un", "ein", "un"},
            {"and", "y", "et", "und", "e"},
            {"is", "es", "est", "ist", "è"},
            {"i", "yo", "je", "ich", "io"},
            {"you", "tú", "tu", "du", "tu"},
            {"cat", "gato", "chat", "katze", "gatto"},
            {"dog", "perro", "chien", "hund", "cane"},
            {"house", "casa", "maison", "haus", "casa"},
            {"book", "libro", "livre", "buch", "libro"},
            {"water", "agua", "eau", "wasser", "acqua"},
            {"bread", "pan", "pain", "brot", "pane"},
            {"apple", "manzana", "pomme", "apfel", "mela"},
            {"tree", "árbol", "arbre", "baum", "albero"},
            {"car", "coche", "voiture", "auto", "macchina"},
            {"school", "escuela", "école", "schule", "scuola"},
            {"friend", "amigo", "ami", "freund", "amico"},
            {"red", "rojo", "rouge", "rot", "rosso"},
            {"blue", "azul", "bleu", "blau", "blu"},
            {"green", "verde", "vert", "grün", "verde"},
            {"big", "grande", "grand", "groß", "grande"},
            {"small", "pequeño", "petit", "klein", "piccolo"},
            {"one", "uno", "un", "eins", "uno"},
            {"two", "dos", "deux", "zwei", "due"},
            {"three", "tres", "trois", "drei", "tre"},
            {"to eat", "comer", "manger", "essen", "mangiare"},
            {"to drink", "beber", "boire", "trinken", "bere"},
            {"to read", "leer", "lire", "lesen", "leggere"},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.readBody(exchange);
        String route = StandInHttp.path(exchange);
        if (!route.equals("/language/translate/v2") && !route.equals("/language/translate/v2/")) {
            error(exchange, 404, "Not Found", "notFound");
            return;
        }
        Map<String, List<String>> query = StandInHttp.query(exchange);
        String key = StandInHttp.first(query, "key");
        if (key == null || key.isEmpty()) {
            error(exchange, 403, "The request is missing a valid API key.", "forbidden");
            return;
        }
        List<String> texts = StandInHttp.all(query, "q");
        String target = StandInHttp.first(query, "target");
        if (texts.isEmpty()) {
            error(exchange, 400, "Required Text", "required");
            return;
        }
        if (target == null || target.isEmpty()) {
            error(exchange, 400, "Required Target", "required");
            return;
        }
        // The format parameter is never read, so output is never HTML-escaped, while Google treats
        // text as HTML unless format=text is sent.
        String source = StandInHttp.first(query, "source");
        List<Object> translations = new ArrayList<>();
        for (String text : texts) {
            String from = source == null || source.isEmpty() ? detect(text) : source;
            String translated = translate(text, primary(from), primary(target));
            translations.add(source == null || source.isEmpty()
                    ? StandInHttp.obj("translatedText", translated, "detectedSourceLanguage", from)
                    : StandInHttp.obj("translatedText", translated));
        }
        StandInServer.reply(exchange, 200, StandInHttp.json(StandInHttp.obj("data", StandInHttp.obj("translations", translations))));
    }

    /** The table's translation of text from one language to another. */
    static String translate(String text, String from, String to) {
        int src = LANGUAGES.indexOf(from);
        int dst = LANGUAGES.indexOf(to);
        // An unknown or unsupported target returns the text unchanged here, while Google rejects
        // an unsupported target language with a 400 error.
        if (src < 0 || dst < 0 || src == dst) {
            return text;
        }
        String phrase = lookup(text.trim().toLowerCase(Locale.ROOT), src, dst);
        if (phrase != null) {
            return matchCase(text.trim(), phrase);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = i;
            if (Character.isLetter(text.charAt(i)) || text.charAt(i) == '\'') {
                while (i < text.length() && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '\'')) {
                    i++;
                }
                String word = text.substring(start, i);
                String found = lookup(word.toLowerCase(Locale.ROOT), src, dst);
                out.append(found == null ? word : matchCase(word, found));
            } else {
                out.append(text.charAt(i++));
            }
        }
        return out.toString();
    }

    private static String lookup(String word, int src, int dst) {
        for (String[] row : WORDS) {
            if (row[src].equals(word) || (src == 0 && row[0].equals("to " + word))) {
                return row[dst];
            }
        }
        return null;
    }

    /** The language most of the words come from; English when none is known. */
    private static String detect(String text) {
        int best = 0;
        int bestHits = 0;
        for (int lang = 0; lang < LANGUAGES.size(); lang++) {
            int hits = 0;
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}']+")) {
                if (!word.isEmpty() && lookup(word, lang, lang) != null) {
                    hits++;
                }
            }
            if (hits > bestHits) {
                best = lang;
                bestHits = hits;
            }
        }
        return LANGUAGES.get(best);
    }

    private static String primary(String language) {
        // Region parts are dropped, so zh-TW and zh-CN both become zh here, though Google keeps
        // those two apart.
        return language.toLowerCase(Locale.ROOT).split("[-_]")[0];
    }

    private static String matchCase(String original, String translated) {
        if (original.length() > 1 && original.equals(original.toUpperCase(Locale.ROOT))) {
            return translated.toUpperCase(Locale.ROOT);
        }
        if (!original.isEmpty() && Character.isUpperCase(original.charAt(0)) && !translated.isEmpty()) {
            return Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
        }
        return translated;
    }

    private static void error(HttpExchange exchange, int status, String message, String reason) throws IOException {
        List<Object> errors = new ArrayList<>();
        errors.add(StandInHttp.obj("message", message, "domain", "global", "reason", reason));
        StandInServer.reply(exchange, status, StandInHttp.json(StandInHttp.obj("error",
                StandInHttp.obj("code", (long) status, "message", message, "errors", errors))));
    }
}
