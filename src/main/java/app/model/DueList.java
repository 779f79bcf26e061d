package app.model;

import java.util.ArrayList;

/**
 * Due cards collected across decks as WeightedItem entries, weight being the due time.
 */
public class DueList {
    public ArrayList items;
}
