package deck;

/**
 * Made on first use by AppSettings.getResourceCache(), which nothing calls; no member of it is used.
 */
public class ResourceCache {
}
