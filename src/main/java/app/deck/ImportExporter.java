package app.deck;

/**
 * Type of AppSettings' importExporter and settingsStore fields. Nothing in the app creates one or
 * calls a member of it; deck import and export are done by DeckImporter and DeckExporter.
 */
public class ImportExporter {
}
