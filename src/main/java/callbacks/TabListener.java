package callbacks;

/** FooterView (the top bar) reports its button actions here; the codes are FooterView's. */
public interface TabListener {
    void onAction(int action);
}
