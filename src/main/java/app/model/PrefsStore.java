package app.model;

/**
 * A store of saved values that can be marked as changed (AppSettings' stats and prefs stores).
 */
public class PrefsStore {
    private boolean dirty;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
