package app.model;

/**
 * A store of saved values that can be marked as changed. AppSettings.getPrefs() hands out its
 * prefsStore; WordListStore marks it dirty when a word list is saved outside loading.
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
