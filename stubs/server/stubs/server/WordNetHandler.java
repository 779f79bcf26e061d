/*
 * Part of the stand-in server (see StandInServer), for WordNet's web search as CardActivity's "Define" calls it:
 *   GET http://wordnetweb.princeton.edu/perl/webwn?s=<word>
 * It answers an HTML page from a small table of definitions, one <li> per sense in the form CardActivity reads:
 *   <li><a class="pos"> (n) </a> <b>word</b>, <a href="webwn?s=synonym">synonym</a> (gloss) <i>"example"</i></li>
 * A word not in the table (also after dropping -s, -es, -ed, -ing) gives "Your search did not return any results."
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves a fixed in-memory table of eleven words, each with one or more senses, whereas the real
 * WordNet search looks words up in the whole WordNet database, so a word missing from this table
 * gives the no-results page even where WordNet has senses for it. A query is lowercased and tried
 * as it is, then with each of the endings s, es, ed, ing and ly cut off when at least three
 * letters remain; the first form found wins, so "dogs" finds "dog" and "learning" finds "learn",
 * but "ran" finds nothing. Senses open a new part-of-speech heading each time the part of speech
 * changes, in table order.
 */
public class WordNetHandler implements HttpHandler {

    /** Each sense: part of speech (n, v, adj, adv), synonyms separated by "|" (may be ""), gloss, example. */
    private static final Map<String, String[][]> SENSES = new LinkedHashMap<>();

    static {
        SENSES.put("dog", new String[][] {
                {"n", "domestic dog|Canis familiaris", "a member of the genus Canis that has been domesticated by man since prehistoric times", "the dog barked all night"},
                {"v", "chase|chase after|trail|tail", "go after with the intent to catch", "the detective dogged the suspect"}});
        SENSES.put("cat", new String[][] {
                {"n", "true cat", "feline mammal usually having thick soft fur and no ability to roar", "the cat slept by the fire"}});
        SENSES.put("house", new String[][] {
                {"n", "", "a dwelling that serves as living quarters for one or more families", "he has a house on Cape Cod"},
                {"v", "put up|domiciliate", "provide housing for", "we are housing three visitors this week"}});
        SENSES.put("book", new String[][] {
                {"n", "volume", "physical objects consisting of a number of pages bound together", "he used a large book as a doorstop"},
                {"v", "reserve|hold", "arrange for and reserve in advance", "please book a table for four"}});
        SENSES.put("water", new String[][] {
                {"n", "H2O", "binary compound that occurs at room temperature as a clear colorless odorless tasteless liquid", "they drank the clear water"},
                {"v", "irrigate", "supply with water, as with channels or ditches or streams", "water the fields"}});
        SENSES.put("run", new String[][] {
                {"v", "", "move fast by using one's feet, with one foot off the ground at any given time", "don't run--you'll be out of breath"},
                {"n", "tally", "a score in baseball made by a runner touching all four bases safely", "the Yankees scored 3 runs in the bottom of the 9th"}});
        SENSES.put("happy", new String[][] {
                {"adj", "", "enjoying or showing or marked by joy or pleasure", "a happy smile"}});
        SENSES.put("tree", new String[][] {
                {"n", "", "a tall perennial woody plant having a main trunk and branches forming a distinct elevated crown", "the tree shaded the whole yard"}});
        SENSES.put("apple", new String[][] {
                {"n", "", "fruit with red or yellow or green skin and sweet to tart crisp whitish flesh", "she ate an apple for lunch"}});
        SENSES.put("learn", new String[][] {
                {"v", "larn|acquire", "gain knowledge or skills", "She learned dancing from her sister"},
                {"v", "study|read|take", "be a student of a certain subject", "She is learning for the bar exam"}});
        SENSES.put("quickly", new String[][] {
                {"adv", "rapidly|speedily|chop-chop|apace", "with rapid movements", "he works quickly"}});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.readBody(exchange);
        if (!StandInHttp.path(exchange).equals("/perl/webwn")) {
            StandInServer.reply(exchange, 404, "text/html; charset=utf-8", "<html><body><h1>Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String search = StandInHttp.first(StandInHttp.query(exchange), "s");
        String word = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        String lemma = lemma(word);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>WordNet Search - 3.1</title></head><body>\n"
                + "<form method=\"get\" action=\"webwn\">Word to search for: <input type=\"text\" name=\"s\" value=\""
                + html(search == null ? "" : search) + "\"></form>\n<hr>\n");
        if (lemma == null) {
            page.append("<h3>Your search did not return any results.</h3>\n");
        } else {
            String lastPos = null;
            for (String[] sense : SENSES.get(lemma)) {
                if (!sense[0].equals(lastPos)) {
                    page.append(lastPos == null ? "" : "</ul>\n").append("<h3>").append(posName(sense[0])).append("</h3>\n<ul>\n");
                    lastPos = sense[0];
                }
                page.append("<li><a href=\"webwn?s=").append(html(lemma)).append("\">S:</a> <a class=\"pos\"> (").append(sense[0])
                        .append(") </a> <b>").append(html(lemma)).append("</b>");
                for (String synonym : sense[1].isEmpty() ? new String[0] : sense[1].split("\\|")) {
                    page.append(", <a href=\"webwn?s=").append(html(synonym.replace(' ', '+'))).append("\">").append(html(synonym)).append("</a>");
                }
                page.append(" (").append(html(sense[2])).append(") <i>\"").append(html(sense[3])).append("\"</i></li>\n");
            }
            page.append("</ul>\n");
        }
        page.append("</body></html>\n");
        StandInServer.reply(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The table's form of the word: as it is, or without a plain ending. Null when unknown. */
    private static String lemma(String word) {
        List<String> candidates = new ArrayList<>();
        candidates.add(word);
        for (String ending : new String[] {"s", "es", "ed", "ing", "ly"}) {
            if (word.endsWith(ending) && word.length() > ending.length() + 2) {
                candidates.add(word.substring(0, word.length() - ending.length()));
            }
        }
        for (String candidate : candidates) {
            if (SENSES.containsKey(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static String posName(String pos) {
        switch (pos) {
            case "n":
                return "Noun";
            case "v":
                return "Verb";
            case "adj":
                return "Adjective";
            default:
                return "Adverb";
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
