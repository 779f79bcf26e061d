package app.model;

/**
 * One dictionary definition CardActivity parsed from a lookup: the definition text, its part of speech
 * and an example sentence, in the order CardActivity passes them. CardActivity reads the text as
 * partOfSpeech (always written) and the part of speech as headword (added when "Include Part of
 * Speech" is on). selected is the YES/NO state of its row on the Definitions screen.
 */
public class DictionaryEntry {

    public String headword;
    public String partOfSpeech;
    public String example;
    public boolean selected;

    public DictionaryEntry(String text, String pos, String example) {
        this.partOfSpeech = text;
        this.headword = pos;
        this.example = example;
    }
}
