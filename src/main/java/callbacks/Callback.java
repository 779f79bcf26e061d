package callbacks;

/**
 * The app's general completion callback: the first value is mostly an error text (null on success),
 * the second the result.
 */
public interface Callback {
    void onResult(Object obj0, Object obj1);
}
