package model;

/**
 * The deck handed to AppSettings.syncDeck, which passes it on to CloudSync.syncDeck. No member of
 * it is used.
 */
public class CloudDeck {
}
