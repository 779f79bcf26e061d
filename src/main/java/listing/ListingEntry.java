package listing;

/** The data of a listing row (TableListView row type 19) that has no text of its own. */
public class ListingEntry {
    public String name;
    public String description;
    public int count;
}
