package app.model;

/**
 * One dictionary definition CardActivity parsed from a lookup: the headword, its part of speech
 * and an example sentence. selected is the YES/NO state of its row on the Definitions screen.
 */
public class DictionaryEntry {

    public String headword;
    public String partOfSpeech;
    public String example;
    public boolean selected;

    public DictionaryEntry(String headword, String partOfSpeech, String example) {
        this.headword = headword;
        this.partOfSpeech = partOfSpeech;
        this.example = example;
    }
}
