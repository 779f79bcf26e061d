package deck;

/**
 * Type of AppSettings' imageCache, audioCache and textCache fields. Nothing in the app creates one
 * or calls a member of it.
 */
public class MediaCache {
}
