/*
 * Talks to Google Drive over plain HttpURLConnection calls, using a bearer token from
 * GoogleAuthUtil that is kept in the "prefs" SharedPreferences under "GoogleDriveToken". Each
 * public operation first checks for a token, then turns a slash path into a Drive file map through
 * resolve, which calls listChildren once per name, which in turn calls send. send performs the
 * HTTP request and turns statuses of 300 or more into a DriveException; on a 401 it refreshes the
 * token once and repeats the request. Public methods catch DriveException and return its message
 * as error text, with null meaning success, and readFile and writeFile wrap this in a retry loop.
 * A FileEntry from listFolder can be passed back so its payload map skips the path walk.
 */
package app.deck;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.GoogleAuthUtil;

import app.model.FileEntry;
import app.model2.DateStyle;
import app.model2.DateTime;
import app.model2.DateZone;
import app.settings.AppContext;
import app.settings.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CloudBackend over Google Drive's REST v3 files API (CloudStore type 2, code "G"). Drive has no
 * paths, so a path such as the app's folder followed by "/Backups/Deck.txt" is walked one name
 * at a time from "root". A path ending in ".gsheet" is written as a Google Sheet (Drive converts the CSV
 * content) under the name without that ending; a listing marks Sheets as selected, and reading a
 * Sheet exports it as .xlsx. Each FileEntry carries the Drive file's JSON map as its payload.
 */
public class GoogleDriveStorage extends CloudBackend {
    /**
     * Metadata calls go to FILES_URL; new uploads and in-place content replacements go to
     * UPLOAD_URL.
     */
    private static final String FILES_URL = "https://www.googleapis.com/drive/v3/files";
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files";
    /**
     * Field list requested by every listing and folder creation, so each file map holds only these
     * keys, which listFolder and the other methods read.
     */
    private static final String FIELDS = "id,name,mimeType,size,modifiedTime";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String SHEET_TYPE = "application/vnd.google-apps.spreadsheet";
    private static final String XLSX_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Separates the metadata part from the content part in multipart uploads, and closes the body
     * with a trailing "--".
     */
    private static final String BOUNDARY = "flashcards_drive_upload";
    private static final String NOT_LOGGED_IN = "User is not logged in to Google Drive.";
    /**
     * send also throws this exact text for any HTTP 404.
     */
    private static final String NOT_FOUND = "Path not found. (404)";
    /**
     * OAuth2 scope string given to GoogleAuthUtil.getToken by both login and refreshToken.
     */
    private static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    private static AppContext appServices = AppContext.getInstance();
    private Context context;
    /**
     * Null means logged out, which isLoggedIn and every public operation test. It is set by login
     * and refreshToken and cleared by logout.
     */
    private String accessToken;
    /**
     * True only while send repeats a request after a token refresh, so a second 401 is not
     * refreshed again and the recursion stops after one retry.
     */
    private boolean refreshing;

    public GoogleDriveStorage(boolean appIsFirstRun, Context context) {
        this.context = context;
        // Restores a token saved by an earlier login; no network call happens until an operation
        // runs.
        accessToken = prefs().getString("GoogleDriveToken", null);
    }

    /**
     * Nothing stays open between calls, because send disconnects each connection in its finally
     * block.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    /**
     * Signs in the device's Google account through Google's sign-in (GoogleAuthUtil) off the main
     * thread and keeps the Drive access token in the prefs until logout. The callback gets null on
     * success, or the error text, on the main thread.
     */
    @Override
    public void login(Activity activity, boolean tempAccountMode, final MessageCallback callback) {
        // Accounts are read on the calling thread; the first "com.google" account is the one used
        // here and in refreshToken.
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                if (accounts.length == 0) {
                    error = "No Google account on this device.  Add one in the device's Settings > Accounts.";
                } else {
                    try {
                        accessToken = GoogleAuthUtil.getToken(context, accounts[0], DRIVE_SCOPE);
                        prefs().edit().putString("GoogleDriveToken", accessToken).apply();
                    } catch (IOException e) {
                        error = "Unable to connect to Google Drive.  Are you connected to the Internet?";
                    }
                }
                // Copied into a final local so the inner Runnable can capture it.
                final String message = error;
                // Posting to the app's Handler delivers the callback on the main thread, as the
                // method comment states.
                AppHelper.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessage(message);
                    }
                });
            }
        }).start();
    }

    @Override
    public void logout() {
        // The token is captured before the field is cleared so the background thread can still
        // remove it from GoogleAuthUtil's cache, while isLoggedIn turns false as soon as logout
        // returns.
        final String token = accessToken;
        accessToken = null;
        prefs().edit().remove("GoogleDriveToken").apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleAuthUtil.clearToken(context, token);
                } catch (IOException e) { }
            }
        }).start();
    }

    /**
     * A missing folder gives exists false with a null error.
     */
    @Override
    public StatusResult checkFolder(String fullPath) {
        if (!isLoggedIn()) {
            return new StatusResult(false, NOT_LOGGED_IN);
        }
        try {
            // Here a network or server error gives exists false with its text, unlike a missing
            // folder, which gives a null error.
            HashMap folder = resolve(fullPath, false);
            // A path that names a file rather than a folder also counts as not existing.
            return new StatusResult(folder != null && FOLDER_TYPE.equals(folder.get("mimeType")), null);
        } catch (DriveException e) {
            return new StatusResult(false, e.getMessage());
        }
    }

    /**
     * Makes every missing folder along the path; folders that exist are kept.
     */
    @Override
    public String createFolder(String cloudPath) {
        if (!isLoggedIn()) {
            return NOT_LOGGED_IN;
        }
        try {
            // With create true, resolve makes each missing name as a folder. For "/A/B" where only
            // A exists, one listing finds A, a second finds nothing under it, and a POST creates
            // B.
            resolve(cloudPath, true);
            return null;
        } catch (DriveException e) {
            return e.getMessage();
        }
    }

    @Override
    public String deleteFile(String cloudPath, FileEntry metaInfo) {
        if (!isLoggedIn()) {
            return NOT_LOGGED_IN;
        }
        try {
            // A payload from listFolder already holds the Drive id, which skips the path walk;
            // otherwise resolve looks the file up, and null means it is missing.
            HashMap file = (metaInfo != null && metaInfo.payload instanceof HashMap) ? (HashMap) metaInfo.payload : resolve(cloudPath, false);
            if (file == null) {
                return NOT_FOUND;
            }
            // The reply body of the DELETE is not used.
            send("DELETE", FILES_URL + "/" + file.get("id"), null, null);
            return null;
        } catch (DriveException e) {
            return e.getMessage();
        }
    }

    /**
     * Folders are marked hidden and Sheets selected. A missing folder gives the "(404)" error
     * CloudStore looks for.
     */
    @Override
    public ListingResult listFolder(String fullPath) {
        if (!isLoggedIn()) {
            return new ListingResult(null, NOT_LOGGED_IN);
        }
        try {
            HashMap folder = resolve(fullPath, false);
            // An empty or "/" path resolves to resolve's synthetic root map, so the root can be
            // listed.
            if (folder == null || !FOLDER_TYPE.equals(folder.get("mimeType"))) {
                return new ListingResult(null, NOT_FOUND);
            }
            ArrayList entries = new ArrayList();
            // listChildren follows every page, so folders with more than 1000 items are listed
            // whole.
            for (HashMap file : (ArrayList<HashMap>) listChildren((String) folder.get("id"), null)) {
                FileEntry entry = new FileEntry();
                entry.name = appServices.getString(file, "name");
                // Drive sends the size as a string; folders and Sheets have none.
                String size = appServices.getString(file, "size");
                // For example, "2048" gives 2048.
                entry.size = size == null ? 0 : (int) Long.parseLong(size);
                // Divided by 1000.0 so any fraction of parseTime's value is kept.
                entry.lastAccessed = parseTime(appServices.getString(file, "modifiedTime")) / 1000.0;
                entry.hidden = FOLDER_TYPE.equals(file.get("mimeType"));
                entry.selected = SHEET_TYPE.equals(file.get("mimeType"));
                // Keeping the map lets deleteFile, readFile and writeFile act on the id directly.
                entry.payload = file;
                entries.add(entry);
            }
            FileEntry.sortByName(entries);
            return new ListingResult(entries, null);
        } catch (DriveException e) {
            return new ListingResult(null, e.getMessage());
        }
    }

    /**
     * Tries up to maxAttempts times with a one-second pause between tries, like the other
     * backends. This blocks the calling thread.
     */
    @Override
    public FileResult readFile(String fullPath, FileEntry metaInfo, int maxAttempts) {
        if (!isLoggedIn()) {
            return new FileResult(null, NOT_LOGGED_IN);
        }
        String error = null;
        // A maxAttempts of 0 or less runs no attempt and returns null content with a null error.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                // Without a payload, the path is resolved again on every attempt.
                HashMap file = (metaInfo != null && metaInfo.payload instanceof HashMap) ? (HashMap) metaInfo.payload : resolve(fullPath, false);
                if (file == null) {
                    // A null from resolve returns at once without retrying, but a 404 thrown by
                    // send is a DriveException and is retried.
                    return new FileResult(null, NOT_FOUND);
                }
                String url = FILES_URL + "/" + file.get("id");
                // Sheets go through export as .xlsx, while other files are fetched raw with
                // alt=media. For example, a Sheet with id "abc" becomes FILES_URL +
                // "/abc/export?mimeType=" followed by the URL-encoded XLSX_TYPE.
                url += SHEET_TYPE.equals(file.get("mimeType")) ? "/export?mimeType=" + encode(XLSX_TYPE) : "?alt=media";
                return new FileResult(send("GET", url, null, null), null);
            } catch (DriveException e) {
                error = e.getMessage();
            }
            // No pause follows the last attempt.
            if (attempt < maxAttempts) {
                pause(1000);
            }
        }
        return new FileResult(null, error);
    }

    /**
     * Replaces the content of the file given in metaInfo, or of the file of that name in the
     * folder; otherwise creates it, making missing folders first. Retries as readFile does.
     */
    @Override
    public String writeFile(byte[] content, String cloudPath, FileEntry metaInfo, int maxAttempts) {
        if (!isLoggedIn()) {
            return NOT_LOGGED_IN;
        }
        // For example, "Backups/Deck.gsheet" is stored as "Backups/Deck", and its bytes are sent
        // as text/csv.
        boolean sheet = cloudPath.endsWith(".gsheet");
        if (sheet) {
            cloudPath = cloudPath.substring(0, cloudPath.length() - ".gsheet".length());
        }
        String contentType = sheet ? "text/csv" : "application/octet-stream";
        String error = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                HashMap file = (metaInfo != null && metaInfo.payload instanceof HashMap) ? (HashMap) metaInfo.payload : null;
                // For "Backups/Deck.txt", slash is 7, name is "Deck.txt" and the parent path is
                // "Backups/". With no slash, slash is -1, name is the whole path and the parent
                // path is "", which is the root.
                int slash = cloudPath.lastIndexOf("/");
                String name = cloudPath.substring(slash + 1);
                HashMap parent = null;
                if (file == null) {
                    // With create true, resolve returns a map or throws, so parent is not null
                    // below.
                    parent = resolve(cloudPath.substring(0, slash + 1), true);
                    ArrayList found = listChildren((String) parent.get("id"), name);
                    // If several files share the name, the first one returned is overwritten.
                    file = found.size() > 0 ? (HashMap) found.get(0) : null;
                }
                if (file != null) {
                    // A media-only PATCH replaces the content and keeps the file's id, name and
                    // parents.
                    send("PATCH", UPLOAD_URL + "/" + file.get("id") + "?uploadType=media", contentType, content);
                } else {
                    // Reaching here means no payload was given, so parent was set above. The
                    // parents entry places the new file in that folder, and the Sheet mimeType
                    // makes Drive convert the CSV.
                    HashMap meta = new HashMap();
                    meta.put("name", name);
                    meta.put("parents", parentList((String) parent.get("id")));
                    if (sheet) {
                        meta.put("mimeType", SHEET_TYPE);
                    }
                    send("POST", UPLOAD_URL + "?uploadType=multipart", "multipart/related; boundary=" + BOUNDARY, multipart(meta, contentType, content));
                }
                return null;
            } catch (DriveException e) {
                error = e.getMessage();
            }
            if (attempt < maxAttempts) {
                pause(1000);
            }
        }
        return error;
    }

    /**
     * Walks the path from "root" one name at a time and returns the last item's JSON map. A
     * missing name gives null, or with create a new folder of that name.
     */
    private HashMap resolve(String path, boolean create) throws DriveException {
        // Starts from a synthetic root map, so an empty path returns the root and is treated as a
        // folder.
        HashMap item = new HashMap();
        item.put("id", "root");
        item.put("mimeType", FOLDER_TYPE);
        for (String name : path.split("/")) {
            // Empty pieces from leading, trailing or doubled slashes are skipped, so "/A//B/"
            // walks A, then B.
            if (name.length() == 0) {
                continue;
            }
            // Each name costs one listing request, plus one POST for each folder created.
            ArrayList found = listChildren((String) item.get("id"), name);
            if (found.size() > 0) {
                // Among duplicate names, the first one is taken.
                item = (HashMap) found.get(0);
            } else if (create) {
                HashMap meta = new HashMap();
                meta.put("name", name);
                meta.put("mimeType", FOLDER_TYPE);
                meta.put("parents", parentList((String) item.get("id")));
                // The POST returns the new folder with the FIELDS keys, so the walk continues into
                // it by its new id.
                item = json(send("POST", FILES_URL + "?fields=" + encode(FIELDS), "application/json; charset=UTF-8",
                        utf8(AppHelper.getInstance().toJsonString(meta))));
            } else {
                return null;
            }
        }
        return item;
    }

    /**
     * The files in a folder, every page of them; with a name, only the files of that name.
     */
    private ArrayList listChildren(String folderId, String name) throws DriveException {
        // Trashed items are left out, so they never match a name or appear in a listing.
        String query = "'" + folderId + "' in parents and trashed = false";
        if (name != null) {
            // Backslashes are escaped before quotes so the backslash added for a quote is not
            // doubled. For example, the name It's becomes 'It\'s'.
            query += " and name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
        ArrayList files = new ArrayList();
        String pageToken = null;
        do {
            // Asks for up to 1000 items per page, plus nextPageToken so the loop knows whether
            // more pages follow.
            String url = FILES_URL + "?q=" + encode(query) + "&fields=" + encode("nextPageToken,files(" + FIELDS + ")") + "&pageSize=1000";
            if (pageToken != null) {
                url += "&pageToken=" + encode(pageToken);
            }
            HashMap page = json(send("GET", url, null, null));
            ArrayList pageFiles = appServices.getList(page, "files");
            if (pageFiles != null) {
                files.addAll(pageFiles);
            }
            // The loop ends when the reply has no nextPageToken.
            pageToken = appServices.getString(page, "nextPageToken");
        } while (pageToken != null);
        return files;
    }

    /**
     * One request through AppHelper.routeUrl, returning the reply body. A status of 300 or more
     * throws with the server's message, or the "(404)" text for a missing item.
     */
    private byte[] send(String method, String url, String contentType, byte[] body) throws DriveException {
        HttpURLConnection conn = null;
        int status;
        byte[] reply;
        try {
            conn = (HttpURLConnection) new URL(AppHelper.routeUrl(url)).openConnection();
            // HttpURLConnection has no PATCH; Drive takes it as a POST with this header.
            if (method.equals("PATCH")) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(method);
            }
            // Read from the field on each call, so the repeat after a refresh sends the new token.
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Only requests with a body write output; GET and DELETE send none.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            status = conn.getResponseCode();
            // Statuses under 400 read the normal stream and others read the error stream, so
            // Drive's error JSON can be parsed below. The null check covers a connection that
            // gives no stream.
            InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                is.close();
            }
            reply = out.toByteArray();
        } catch (Exception e) {
            // Every failure up to reading the body, whether in the URL, the connection or the
            // stream, becomes this one message. HTTP statuses are judged only after the finally
            // block.
            throw new DriveException("Unable to connect to Google Drive.  Are you connected to the Internet?");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // On a 401, refreshToken gets a new token and the request is sent once more. If the repeat
        // also gets a 401, refreshing is true, so it falls through to the error below.
        if (status == 401 && !refreshing && refreshToken()) {
            refreshing = true;
            try {
                return send(method, url, contentType, body);
            } finally {
                refreshing = false;
            }
        }
        // Checked before the general branch so callers get the "(404)" text that CloudStore looks
        // for.
        if (status == 404) {
            throw new DriveException(NOT_FOUND);
        }
        if (status >= 300) {
            // The message is taken from error.message in the body. If the body lacks that shape,
            // the status is used, for example "Google Drive error 403".
            HashMap map = AppHelper.getInstance().parseJsonMap(new String(reply, StandardCharsets.UTF_8));
            HashMap error = map == null ? null : appServices.getHashMap(map, "error");
            String message = error == null ? null : appServices.getString(error, "message");
            throw new DriveException(message != null ? message : "Google Drive error " + status);
        }
        return reply;
    }

    private HashMap json(byte[] reply) throws DriveException {
        // Throws instead of returning null, so callers use the map without checking it.
        HashMap map = AppHelper.getInstance().parseJsonMap(new String(reply, StandardCharsets.UTF_8));
        if (map == null) {
            throw new DriveException("Unable to parse json");
        }
        return map;
    }

    /**
     * A multipart/related body: the JSON metadata part, then the content part, each opened by the
     * boundary line, and closed by the boundary with a trailing "--".
     */
    private byte[] multipart(HashMap meta, String contentType, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = utf8("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + AppHelper.getInstance().toJsonString(meta) + "\r\n--" + BOUNDARY + "\r\nContent-Type: " + contentType + "\r\n\r\n");
        byte[] tail = utf8("\r\n--" + BOUNDARY + "--\r\n");
        out.write(head, 0, head.length);
        out.write(content, 0, content.length);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    /**
     * Drive takes parents as a list of ids, so a one-element list is built for toJsonString.
     */
    private ArrayList parentList(String parentId) {
        ArrayList parents = new ArrayList();
        parents.add(parentId);
        return parents;
    }

    // Drive times carry milliseconds; the plain form is tried second. Unparsable gives 0.
    private long parseTime(String text) {
        // A result whose getTime is 0 is treated as a failed parse, which triggers the second try.
        long time = DateTime.factory.parse(text, DateStyle.FixedODWithMsec, DateZone.Utc).getTime();
        if (time == 0) {
            time = DateTime.factory.parse(text, DateStyle.FixedOD, DateZone.Utc).getTime();
        }
        return time;
    }

    /**
     * Java always supports UTF-8, so the catch is not expected to run.
     */
    private String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // Clears the expired token and gets a new one for the device's Google account.
    private boolean refreshToken() {
        // Copied so the check and clearToken both use the same value.
        String token = accessToken;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Returning false makes send report the 401 as an ordinary error.
        if (token == null || accounts.length == 0) {
            return false;
        }
        try {
            // Clearing first keeps getToken from handing back the same cached, expired token.
            GoogleAuthUtil.clearToken(context, token);
            accessToken = GoogleAuthUtil.getToken(context, accounts[0], DRIVE_SCOPE);
            // Saved so later app runs start with the new token.
            prefs().edit().putString("GoogleDriveToken", accessToken).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private SharedPreferences prefs() {
        // The constructor, login, logout and refreshToken all use this same "prefs" file.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * An interrupt is ignored, so the pause may end early and the retry loop simply continues.
     */
    public void pause(int msecs) {
        try {
            Thread.sleep(msecs);
        } catch (InterruptedException e) { }
    }

    /**
     * Carries the text that the public methods return as their error; it never leaves this class.
     */
    private static class DriveException extends Exception {
        DriveException(String message) {
            super(message);
        }
    }
}
