/*
 * Stores and reads files in a Dropbox account for the app's cloud backend, using the Dropbox Java
 * SDK. Login starts the OAuth PKCE flow, and onResult takes the resulting credential, saves it to
 * shared preferences and connects on a background thread, then reports to the listener through the
 * handler. Each file operation first checks that a credential exists, then calls connect, which
 * builds the client and fetches the account email. Login and logout drop the client so that the
 * next call rebuilds it. Reads and writes retry with one-second pauses, SDK errors become short
 * messages through errorMessage, and every HTTP request goes through RoutedHttpRequestor.
 */
package app.deck;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import app.model.FileEntry;
import app.settings.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DropboxStorage extends CloudBackend {
	/**
	 * Created by the first connect call and reused after that; login and logout set it to null so
	 * the next operation rebuilds it with the current credential.
	 */
	private DbxClientV2 client;
	/**
	 * A non-null value is what isLoggedIn treats as logged in.
	 */
	private DbxCredential credential;
	private Context context;
	private boolean fullDropboxAccess;
	private Handler handler;
	private MessageCallback listener;
	private boolean useAppFolder;
	/**
	 * A stored bare token; when present, loadPrefs uses it instead of the JSON credential, and
	 * savePrefs writes no JSON.
	 */
	private String authToken;
	private String email;
	
	/**
	 * Restores the saved login state at once, so isLoggedIn can be true before login is ever
	 * called.
	 */
	public DropboxStorage(boolean fullDropboxAccess, Context context) {
		this.fullDropboxAccess = fullDropboxAccess;
		this.context = context;
		this.handler = AppHelper.getInstance().getHandler();
		loadPrefs();
	}

	/**
	 * Returns null on success, otherwise a message. It does nothing once a client exists, so only
	 * the first call for each client makes the account request, which also fills email for
	 * savePrefs.
	 */
	private String connect() {
		String error = null;
		if (client == null) {
			client = new DbxClientV2(requestConfig(), credential);
			try {
				email = client.users().getCurrentAccount().getEmail();
				savePrefs();
			} catch (DbxException e) {
				error = "Unable to connect to Dropbox.  Are you connected to the Internet?";
			}
		}
		return error;
	}
	
	/**
	 * The attempt count starts at 1. With maxAttempts 3 and a download that keeps failing, the
	 * download runs three times with two one-second sleeps between them, and the last error is
	 * returned. Login or connect failures return at once without a retry. The sleeps block the
	 * calling thread.
	 */
	private FileResult downloadWithRetry(String remotePath, int attempt, int maxAttempts) {
		FileResult result = null;
		String error = null;
		if (isLoggedIn() == false) {
			error = "User is not logged in to Dropbox.";
			return new FileResult(null, error);
		}
		
		error = connect();
		if (error != null) {
			return new FileResult(null, error);
		}
		
		ByteArrayOutputStream outputStream;
		try {
			outputStream = new ByteArrayOutputStream();
			// The whole file is buffered in memory before the byte array is returned.
			client.files().download(remotePath).download(outputStream);
			byte[] imageBuffer = outputStream.toByteArray();
			result = new FileResult(imageBuffer, null);
		} catch (DbxException e) {
			error = errorMessage(e);
		} catch (IOException e) {
			error = e.getLocalizedMessage();
		}
		
		if (result != null) {
			return result;
		}
		if (attempt < maxAttempts) {
			sleep(1000);
			return downloadWithRetry(remotePath, attempt + 1, maxAttempts);
		}
		return new FileResult(null, error);
	}
	
	/**
	 * Messages are matched by substring. Any message containing "not_found" becomes a text
	 * containing "404", and checkFolder relies on that text.
	 */
	private String errorMessage(DbxException e) {
		String error = e.getMessage();
		if (error == null) {
			return "Unknown Dropbox error.";
		}
		if (error.contains("not_found")) {
			error = "Path not found. (404)";
		}
		else if (error.contains("No address associated with hostname")) {
			error = "Unable to connect to Dropbox.  Are you connected to the Internet?";
		}
		return error;
	}

	/**
	 * Uses the same retry scheme as downloadWithRetry. OVERWRITE replaces any existing file at the
	 * path.
	 */
	private UploadResult uploadWithRetry(byte[] buffer, String remotePath, int attempt, int maxAttempts) {
		if (isLoggedIn() == false) {
			String error = "User is not logged in to Dropbox.";
			return new UploadResult(null, error);
		}

		String error = connect();
		if (error != null) {
			return new UploadResult(null, error);
		}
		
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
			WriteMode mode = WriteMode.OVERWRITE;
			FileMetadata file = (FileMetadata)client.files().uploadBuilder(remotePath).withMode(mode).uploadAndFinish(inputStream);
			return new UploadResult(file, null);
		} catch (DbxException e) {
			error = errorMessage(e);
		} catch (IOException e) {
			error = e.getLocalizedMessage();
		}
		
		if (attempt < maxAttempts) {
			sleep(1000);
			return uploadWithRetry(buffer, remotePath, attempt + 1, maxAttempts);
		}
		return new UploadResult(null, error);
	}
	
	/**
	 * The client identifier is the app's label resource when it has one, otherwise the
	 * non-localized label.
	 */
	private DbxRequestConfig requestConfig() {
		ApplicationInfo appInfo = context.getApplicationInfo();
		int stringId = appInfo.labelRes;
		String appName = stringId == 0 ? appInfo.nonLocalizedLabel.toString() : context.getString(stringId);
		DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(appName).withHttpRequestor(new RoutedHttpRequestor()).build();
		return requestConfig;
	}
	
	/**
	 * Collects file and folder metadata only and skips every other metadata kind. Results longer
	 * than one page are followed through cursors until getHasMore is false.
	 */
	private ListResult listFolderEntries(String remotePath) {
		ArrayList items = null;
		String error = null;
		
		if (isLoggedIn() == false) {
			error = "User is not logged in to Dropbox.";
			return new ListResult(null, error);
		}
		
		error = connect();
		if (error != null) {
			return new ListResult(null, error);
		}
		
		// List metadata for all of the files and folders in this folder.  Loops until we've collected all of the entries.
		try {
			// The Dropbox API names the root folder with the empty string, so "/" is mapped to "".
			String cursor = remotePath.equals("/") ? "" : remotePath;
			items = new ArrayList();		
			ListFolderResult result = client.files().listFolder(cursor);
			while (true) {
				for (Metadata item : (List<Metadata>)result.getEntries()) {
					if (item instanceof FileMetadata) {
						items.add((FileMetadata)item);
					}
					else if (item instanceof FolderMetadata) {
						items.add((FolderMetadata)item);
					}
				}
				// Update cursor and get next page of results.
				if (!result.getHasMore()) {
					break;
			    }
				result = client.files().listFolderContinue(result.getCursor());
			}
		} catch (DbxException e) {
			return new ListResult(null, errorMessage(e));
		}
		return new ListResult(items, error);
	}
	
	private void loadPrefs() {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		useAppFolder = prefs.getBoolean("DropboxUseAppFolder", false);
		authToken = prefs.getString("DropboxAuthToken", null);
		credential = null;
		if (authToken != null) {
			credential = new DbxCredential(authToken);
		}
		else {
			String json = prefs.getString("DropboxCredential", null);
			if (json != null) {
				try {
					// A JSON credential that fails to parse is ignored, so credential stays null
					// and the user is treated as logged out.
					credential = DbxCredential.Reader.readFully(prefs.getString("DropboxCredential", null));
				} catch (JsonReadException e) {
					;
				}
			}
		}
		email = prefs.getString("DropboxEmail", null);
	}

	private void notifyError(String error) {
		listener.onMessage(error);
	}

	/**
	 * The JSON credential is written only when there is no bare token. Putting null removes a key
	 * from shared preferences, so at most one of the two credential keys keeps a value.
	 */
	private void savePrefs() {
		SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("DropboxUseAppFolder", useAppFolder);
		editor.putString("DropboxAuthToken", authToken);
		editor.putString("DropboxCredential", credential == null ||  authToken != null ? null : credential.toString());
		editor.putString("DropboxEmail", email);
		editor.apply();
	}

	@Override
	public void close() {
	}

	@Override
	public void onResult(Object obj) {
		// This runs after the OAuth activity returns. getDbxCredential yields null when the flow
		// was canceled or failed.
		credential = Auth.getDbxCredential();
		if (credential == null) {
			notifyError("Login canceled or unable to connect to Dropbox.\n_________\n\nIf unable to log in, install Dropbox app and try again.\n\nContact us via email: " + AppHelper.getInstance().translate("Global Options") + " > " + String.format(Locale.US, "%s (%s)", AppHelper.getInstance().translate("Support / Feedback"), AppHelper.getInstance().translate("Email").toLowerCase()));
			return;
		}
		savePrefs();
		// connect makes a network request, so it runs on a new thread instead of the caller's.
		new Thread(new ConnectTask()).start();
	}
	
	@Override
	public String createFolder(String remotePath) {
		String error = null;
		if (isLoggedIn() == false) {
			error = "User is not logged in to Dropbox.";
			return error;
		}
		
		error = connect();
		if (error != null) {
			return error;
		}
		
		try {
			// Strips one trailing slash, so "/Decks/" becomes "/Decks" before the folder is
			// created.
			if (remotePath.endsWith("/")) {
				remotePath = remotePath.substring(0, remotePath.length() - 1);
			}
			client.files().createFolderV2(remotePath);
		} catch (DbxException e) {
			error = errorMessage(e);
		}
		return error;
	}

	@Override
	public String deleteFile(String remotePath, FileEntry fileEntry) {
		String error = null;
		if (isLoggedIn() == false) {
			error = "User is not logged in to Dropbox.";
			return error;
		}
		
		error = connect();
		if (error != null) {
			return error;
		}
		
		try {
			client.files().deleteV2(remotePath);
		} catch (DbxException e) {
			error = errorMessage(e);
		}
		return error;
	}
	
	@Override
	public FileResult readFile(String remotePath, FileEntry fileEntry, int maxAttempts) {
		return downloadWithRetry(remotePath, 1, maxAttempts);
	}
	
	@Override
	public String writeFile(byte[] buffer, String remotePath, FileEntry fileEntry, int maxAttempts) {
		// Only the error is passed back, and null means the upload succeeded.
		return uploadWithRetry(buffer, remotePath, 1, maxAttempts).error;
	}

	@Override
	public StatusResult checkFolder(String remotePath) {
		boolean valid = false;
		String error = null;
		if (isLoggedIn() == false) {
			error = "User is not logged in to Dropbox.";
			return new StatusResult(valid, error);
		}

		error = connect();
		if (error != null) {
			return new StatusResult(valid, error);
		}

		try {
			if (remotePath.endsWith("/")) {
				remotePath = remotePath.substring(0, remotePath.length() - 1);
			}
			client.files().getMetadata(remotePath);
			valid = true;
		} catch (DbxException e) {
			error = errorMessage(e);
			if (error.contains("404")) {
				// 404 errors just mean that the folder doesn't exist yet so clear the error
				error = null;
			}
		}
		return new StatusResult(valid, error);
	}

	@Override
	public ListingResult listFolder(String remotePath) {
		ArrayList entries = null;
		
		ListResult result = listFolderEntries(remotePath);
		if (result.error != null) {
			return new ListingResult(null, result.error);
		}
		entries = new ArrayList();
		for (Metadata item : (ArrayList<Metadata>)result.items) {
			FileEntry fileEntry = new FileEntry();
			fileEntry.name = item.getName();
			if (item instanceof FileMetadata) {
				FileMetadata file = (FileMetadata)item;
				fileEntry.size = (int)file.getSize();
				// Server modification time in seconds, kept as a fraction: 1,500 ms becomes 1.5.
				fileEntry.lastAccessed = file.getServerModified().getTime() / 1000.0;
			}
			else if (item instanceof FolderMetadata) {
				// Folders get hidden set to true, and payload keeps the SDK metadata for every
				// entry.
				fileEntry.hidden = true;
			}
			fileEntry.payload = item;
			entries.add(fileEntry);
		}
		FileEntry.sortByName(entries);
		return new ListingResult(entries, null);
	}

	@Override
	public boolean isLoggedIn() {
		return credential != null;
	}

	@Override
	public void login(Activity activity, boolean useAppFolder, MessageCallback listener) {
		this.listener = listener;
		this.useAppFolder = useAppFolder;
		
		credential = null;
		authToken = null;
		savePrefs();
		client = null;
		
		String appKey = null;
		// Each of the four combinations of fullDropboxAccess and useAppFolder selects its own app
		// key.
		if (fullDropboxAccess == false && useAppFolder == false) {
			appKey = "YOUR_DROPBOX_APP_KEY_1";
		}
		else if (fullDropboxAccess == false && useAppFolder) {
			appKey = "YOUR_DROPBOX_APP_KEY_2";
		}
		else if (fullDropboxAccess && useAppFolder == false) {
			appKey = "YOUR_DROPBOX_APP_KEY_3";
		}
		else if (fullDropboxAccess && useAppFolder) {
			appKey = "YOUR_DROPBOX_APP_KEY_4";
		}
		List<String> scopes = Arrays.asList("account_info.read", "files.metadata.read", "files.content.read", "files.content.write");
		// The flow leaves this activity, and its result arrives later in onResult.
		Auth.startOAuth2PKCE(activity, appKey, requestConfig(), scopes);
	}

	@Override
	public void logout() {
		// Clears the in-memory state, saves it, and drops the client, so every later operation
		// fails the isLoggedIn check until the next login.
		credential = null;
		authToken = null;
		savePrefs();
		client = null;
	}

	@Override
	public boolean usesAppFolder() {
		return useAppFolder;
	}

	// Nested Classes Below

	/**
	 * The SDK's own HTTP, with every URL passed through AppHelper.routeUrl, so the one server
	 * setting reaches the Dropbox calls too.
	 */
	private static class RoutedHttpRequestor extends HttpRequestor {
		/**
		 * Each method hands the call to the SDK's standard requestor. Only the URL is rewritten,
		 * and the headers pass through unchanged.
		 */
		private final StandardHttpRequestor requestor = StandardHttpRequestor.INSTANCE;

		@Override
		public Response doGet(String url, Iterable<Header> headers) throws IOException {
			return requestor.doGet(AppHelper.routeUrl(url), headers);
		}

		@Override
		public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPost(AppHelper.routeUrl(url), headers);
		}

		@Override
		public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPostInStreamingMode(AppHelper.routeUrl(url), headers);
		}

		@Override
		public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPut(AppHelper.routeUrl(url), headers);
		}
	}

	/**
	 * Connects off the caller's thread, then posts the connect result, which is null on success,
	 * to the handler so the listener runs on the handler's thread.
	 */
	private class ConnectTask implements Runnable {
		@Override
		public void run() {
			final String error = connect();
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyError(error);
				}
			});
		}
	}
	
	/**
	 * items holds FileMetadata and FolderMetadata objects. It is null whenever error is set.
	 */
	private class ListResult {
		public ArrayList items;
		public String error;

		public ListResult(ArrayList items, String error) {
			this.items = items;
			this.error = error;
		}
	}
	
	/**
	 * file is set on success and error on failure. writeFile passes on only error.
	 */
	public class UploadResult {
		public FileMetadata file;
		public String error;
		public UploadResult(FileMetadata file, String error) {
			this.file = file;
			this.error = error;
		}
	}

	/**
	 * An interruption ends the pause early and is swallowed, so the retry that follows simply runs
	 * sooner.
	 */
	public void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			;
		}
	}
}
