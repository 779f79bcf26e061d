/*
 * Adapts OneDriveClient to the CloudBackend contract by turning the client's result objects into
 * StatusResult, ListingResult and FileResult values. In the client, an empty error string means
 * success; in the results returned here, a null error means success. Whether the user is logged in
 * is a boolean kept in private shared preferences. It is loaded in the constructor and rewritten
 * when sign-in succeeds and on logout. Reads and uploads retry failed attempts, pausing one second
 * between them on the calling thread.
 */
package app.deck;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.model.FileEntry;
import app.model2.ByteString;
import app.onedrive.DownloadResult;
import app.onedrive.FileItem;
import app.onedrive.ListResult;
import app.onedrive.OneDriveClient;
import app.settings.AppContext;
import app.settings.AppHelper;

import java.util.ArrayList;

// CloudBackend implementation backed by OneDriveClient.
public class OneDriveProvider extends CloudBackend {
  private static AppContext appServices = AppContext.getInstance();
  private boolean loggedIn;
  private Context context;
  private OneDriveClient apiClient;
  
  public OneDriveProvider(boolean appIsFirstRun, Context context) {
    this.context = context;
    this.apiClient = new OneDriveClient();
    loadLoginState();
  }

  @Override
  public void close() {
  }

  @Override
  public StatusResult checkFolder(String folderPath) {
    // Converts the client's own StatusResult type into the app.deck StatusResult, copying only the
    // existence flag and the error.
    app.onedrive.StatusResult st_ = apiClient.getItemStatus(folderPath);
    StatusResult st = new StatusResult(st_.isExists(), st_.getError());
    return st;
  }

  @Override
  public String createFolder(String folderPath) {
    // The client creates a folder by name inside a parent, so the full path is split into its
    // parent path and its last segment.
    String parentFolder = AppHelper.getInstance().parentUrlPath(folderPath);
    String newFolder = AppHelper.getInstance().lastPathSegment(folderPath);
    return apiClient.createFolder(parentFolder, newFolder);
  }

  @Override
  public ListingResult listFolder(String folderPath) {
    ListResult lr = apiClient.listFolder(folderPath);
    // Any non-empty error gives a listing with null entries, and the error is passed through
    // unchanged.
    if (!lr.getError().isEmpty()) {
      return new ListingResult(null, lr.getError());
    } else {
      ArrayList<FileItem> items = lr.getItems();
      ArrayList<FileEntry> entries = new ArrayList<>();
      for (FileItem i : items) {
        FileEntry entry = new FileEntry();
        entry.name = i.getName();
        entry.size = i.getSize();
        // Divides the modification time by 1000 into a double, so 1500 becomes 1.5.
        entry.lastAccessed = (double) (i.getLastModified() / 1000.0);
        // The hidden flag is set from whether the item is a folder.
        entry.hidden = i.isFolder();
        // Keeps the client's FileItem on the entry so that later calls receive it back as the
        // payload.
        entry.payload = i;
        entries.add(entry);
      }
      FileEntry.sortByName(entries);
      return new ListingResult(entries, null);
    }
  }

  @Override
  public FileResult readFile(String fileUrl, FileEntry payload, int attemptCount) {
    // attemptCount is the maximum number of tries, and counting starts at 1. With 3, up to three
    // downloads run with two one-second pauses between them. With 1 or less, only one try is made.
    return authorizeWithRetry(fileUrl, 1, attemptCount);
  }

  // Downloads the file, pausing and retrying on error until maxAttempts is reached.
  private FileResult authorizeWithRetry(String fileUrl, int attemptNumber, int maxAttempts) {
    DownloadResult dr = apiClient.downloadFile(fileUrl);
    if (dr.getError().isEmpty()) {
      // On success the downloaded content is copied to a byte array, and the error is null.
      return new FileResult(dr.getContent().toByteArray(), null);
    } else if (attemptNumber < maxAttempts) {
      // Blocks the current thread between tries, so this should not run on the UI thread.
      pause(1000);
      return authorizeWithRetry(fileUrl, attemptNumber + 1, maxAttempts);
    } else {
      return new FileResult(null, dr.getError());
    }
  }

  @Override
  public String writeFile(byte[] fileBytes, String fileUrl, FileEntry payload, int attemptCount) {
    return uploadWithRetry(fileBytes, fileUrl, 1, attemptCount);
  }

  // Uploads the file, pausing and retrying on error until maxAttempts is reached.
  private String uploadWithRetry(byte[] fileBytes, String fileUrl, int attemptNumber, int maxAttempts) {
    String err = apiClient.uploadFile(fileUrl, new ByteString(fileBytes));
    // An empty client error becomes null, which is how writeFile reports success. After the last
    // failed try, the client's error text is returned instead.
    if (err.isEmpty()) {
      return null;
    } else if (attemptNumber < maxAttempts) {
      pause(1000);
      return uploadWithRetry(fileBytes, fileUrl, attemptNumber + 1, maxAttempts);
    } else {
      return err;
    }
  }

  @Override
  public String deleteFile(String localPath, FileEntry payload) {
    appServices.helper.crashWithMessage("Delete file not implemented for OneDrive.");
    return null;
  }

  @Override
  public boolean isLoggedIn() {
    return loggedIn;
  }
  
  @Override
  public void login(Activity activity, boolean silentSignIn, final MessageCallback cb) {
    // The client's callback passes a string: empty means signed in, and anything else is handed to
    // cb as the error message. Login state is saved only on success. The lambda returns Unit
    // because the callback has a Kotlin function type.
    apiClient.signIn(activity, (String credential) -> {
      if (credential.isEmpty()) {
        loggedIn = true;
        saveLoginState();
        cb.onMessage(null);
      } else {
        cb.onMessage(credential);
      }
      return kotlin.Unit.INSTANCE;
    });
  }

  @Override
  public void logout() {
    // Sign-out runs on its own thread, while the local flag is cleared and saved at once without
    // waiting for it. isLoggedIn therefore reports false even while sign-out is still running.
    Thread worker = new Thread(() -> {
      apiClient.signOut();
    });
    worker.start();
    loggedIn = false;
    saveLoginState();
  }

  // Load and save "logged in" state.
  
  private void loadLoginState() {
    SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    // Defaults to false when the key has never been written.
    loggedIn = sp.getBoolean("OneDriveHasLoggedIn", false);
  }

  private void saveLoginState() {
    SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean("OneDriveHasLoggedIn", loggedIn);
    // apply() writes to disk asynchronously, but the in-memory preferences are updated at once.
    editor.apply();
  }

  // Helper to pause the calling thread.
  
  public void pause(int msecs) {
    try {
      // An interrupt ends the pause early and is swallowed, so the thread's interrupt status is
      // not restored.
      Thread.sleep(msecs);
    } catch (InterruptedException e) { }
  }
}
