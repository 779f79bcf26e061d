package app.model;

/**
 * One row of the library's update list, the 14 columns in order.
 */
public class DeckUpdate {
    public int id;
    public String name;
    public String description;
    public int cardCount;
    public String author;
    public String feedbackEmail;
    public boolean hasPicture;
    public boolean hasSound;
    public int version;
    public double dateUpdated;
    public int downloadCount;
    public boolean isPublic;
    public int rank;
    public int depthLimit;

    public DeckUpdate(int id, String name, String description, int cardCount, String author, String feedbackEmail,
                      boolean hasPicture, boolean hasSound, int version, double dateUpdated, int downloadCount,
                      boolean isPublic, int rank, int depthLimit) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.cardCount = cardCount;
        this.author = author;
        this.feedbackEmail = feedbackEmail;
        this.hasPicture = hasPicture;
        this.hasSound = hasSound;
        this.version = version;
        this.dateUpdated = dateUpdated;
        this.downloadCount = downloadCount;
        this.isPublic = isPublic;
        this.rank = rank;
        this.depthLimit = depthLimit;
    }
}
