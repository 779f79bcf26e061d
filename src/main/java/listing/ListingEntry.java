package listing;

public class ListingEntry {
}
