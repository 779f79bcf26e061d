package callbacks;

import app.model.BatchLoader;

/** BatchLoader's worker loads one item through this; the answer is an error text, or null. */
public interface ImageLoader {
    String load(BatchLoader loader, Object item);
}
