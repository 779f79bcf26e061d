package api;

/**
 * Type of AppSettings.cardFormat. Nothing in the app creates one or calls a member of it; card
 * layout lives in app.deck.TemplateSet.
 */
public class CardFormat {
}
