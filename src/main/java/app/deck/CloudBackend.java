/*
 * Defines the contract every cloud storage backend implements: login and logout, folder status
 * checks, listing, folder creation, and file read, write and delete. Failures come back as a
 * non-null error string. Some calls return that string directly; others carry it in a small result
 * object next to the entries, bytes or exists flag, so callers must test the error before using
 * the payload. Activity results and intents can be forwarded through onResult and onIntent, which
 * do nothing unless a backend overrides them.
 */
package app.deck;

import android.app.Activity;
import android.content.Intent;

import app.model.FileEntry;

import java.util.ArrayList;

public abstract class CloudBackend {
    public interface MessageCallback {
        void onMessage(String message);
    }
    public class ListingResult {
        public ArrayList entries;
        public String error;
        public ListingResult(ArrayList entries, String error) {
            this.entries = entries;
            this.error = error;
        }
    }
    public class FileResult {
        public byte[] content;
        public String error;
        public FileResult(byte[] content, String error) {
            this.content = content;
            this.error = error;
        }
    }
    public class StatusResult {
        public boolean exists;
        public String error;
        public StatusResult(boolean exists, String error) {
            this.exists = exists;
            this.error = error;
        }
    }

    /**
     * Backends without an app folder inherit this false.
     */
    public boolean usesAppFolder()
    {
        return false;
    }

    public abstract boolean isLoggedIn();
    public abstract void login(Activity activity, boolean tempAccountMode, MessageCallback callback);

    public abstract StatusResult checkFolder(String fullPath);
    public abstract void logout();
    public abstract void close();
    public void onResult(Object resp) { }
    public void onIntent(Intent resp) { }

    public abstract String createFolder(String cloudPath);
    // passing in full path for deleteFile
    public abstract String deleteFile(String cloudPath, FileEntry metaInfo);

    /**
     * The entries list is untyped; CloudStore casts its items to FileEntry.
     */
    public abstract ListingResult listFolder(String fullPath);
    public abstract FileResult readFile(String fullPath, FileEntry metaInfo, int flags);
    public abstract String writeFile(byte[] content, String cloudPath, FileEntry metaInfo, int flags);
}
