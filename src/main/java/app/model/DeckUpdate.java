package app.model;

/**
 * One row of the library's update list (the 14 columns in order). Only the number of rows is read
 * (the "Updates (n)" label), so no column is kept.
 */
public class DeckUpdate {
    public DeckUpdate(int id, String name, String description, int cardCount, String author, String feedbackEmail,
                      boolean hasPicture, boolean hasSound, int version, double dateUpdated, int downloadCount,
                      boolean isPublic, int rank, int depthLimit) {
    }
}
