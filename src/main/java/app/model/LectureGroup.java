package app.model;

import java.util.ArrayList;

/**
 * A lecture group (download code) of a partner build's paid decks: its id as the user enters it, the
 * title the product list gives it, and the ProductInfo items it holds.
 */
public class LectureGroup {
    public String id;
    public String title;
    public ArrayList products = new ArrayList();

    public LectureGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
