/*
 * Wraps the Microsoft Graph drive API for the app's own folder (special/approot), covering
 * listing, metadata lookup, download, upload and folder creation, plus sign-in and sign-out. Each
 * public operation delegates to a private helper. The helper first calls refreshTokenIfNeeded,
 * then builds a URL under graphBaseUrl with the URL-encoded path between ':/' markers. It sends
 * the request through HttpRequest and returns a Pair of result and error text, where an empty
 * error string means success. The accessToken and tokenTimestamp fields are shared by every
 * request, and the signed-in email is persisted in app preferences under emailKey.
 */
package app.onedrive;

import android.app.Activity;

import app.log.ErrorReporter;
import app.model2.ByteString;
import app.model2.DateStyle;
import app.model2.DateTime;
import app.model2.DateZone;
import app.model2.HashMapView;
import app.settings.AppHelper;
import app.util.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class OneDriveClient
{
    /**
     * Email of the signed-in account, loaded from preferences in the constructor and empty after
     * signOut.
     */
    private String userEmail = "";
    private String accessToken = "";
    /**
     * Time of the last successful token fetch, in DateTime.factory.now() units; 0 makes the next
     * check fetch a token.
     */
    private long tokenTimestamp;
    /**
     * Minimum token age before a refetch; with a token stored at now=1,000,000 the next fetch
     * happens only once now exceeds 1,060,000.
     */
    private final long tokenRefreshIntervalMs = 60000;
    /**
     * Every request URL appends 'special/approot...' directly to this base, so the trailing slash
     * is required to form a valid path.
     */
    private final String graphBaseUrl = "https://graph.microsoft.com/v1.0/me/drive/";
    /**
     * Preference key shared by the constructor, signIn and signOut for the persisted email.
     */
    private final String emailKey = "OneDriveUserEmail";

    public OneDriveClient()
    {
        userEmail = AppHelper.getInstance().getPrefString(emailKey);
    }

    /**
     * A fresh map is built per call, so postNewFolder can add Content-Type to its own copy without
     * touching other requests.
     */
    private HashMapView authHeaders()
    {
        HashMapView map = new HashMapView();

        // Graph takes the token in the Bearer scheme.
        map.put("Authorization", "Bearer " + accessToken);
        return map;
    }

    /**
     * Converts a Graph timestamp to a UTC DateTime by trying the format with milliseconds first
     * and the one without second.
     */
    private DateTime parseOdDate(String text)
    {
        DateTime t = DateTime.factory.parse(text, DateStyle.FixedODWithMsec, DateZone.Utc);
        // A time of 0 counts as a failed parse, so the second format is tried only then.
        if (t.getTime() == 0)
            t = DateTime.factory.parse(text, DateStyle.FixedOD, DateZone.Utc);
        // When both formats fail, the failure is reported, but the zero-time value is still
        // returned, so listFolder stores lastModified 0.
        if (t.getTime() == 0)
            ErrorReporter.factory.getInstance().report("Can't parse date in odDateFromString " + text);
        return t;
    }

    /**
     * Chooses the text for a failed request: the server's error.message from a JSON body when
     * there is one, otherwise the transport-level roughErrorMsg.
     */
    private String errorMessage(ByteString byteString, int n, String roughErrorMsg)
    {
        String errorMsg = "";
        // Callers invoke this only after a non-empty getErrorMessage(), so an empty one is
        // reported as unexpected, but processing continues.
        if (roughErrorMsg.length() == 0)
            ErrorReporter.factory.getInstance().report("roughErrorMsg empty");
        // A 404 body is never parsed, so the result is then roughErrorMsg, and getItemStatus looks
        // for 404 in that text.
        if (byteString.isNotEmpty() && n != 404)
        {
            errorMsg = "";
            ErrorResponse resp = ErrorResponse.parser.parse(byteString.asString());
            // The parser returns null for a body without an 'error' key, leaving errorMsg empty.
            if (resp != null)
            {
                ErrorDetail detail = resp.getError();
                errorMsg = detail.getMessage();
            }
        }
        // Example: a 409 response whose error.message is 'Name already exists' returns that text;
        // an empty message falls back to roughErrorMsg.
        return errorMsg.length() > 0 ? errorMsg : roughErrorMsg;
    }

    /**
     * Creates folderName under parentPath in the app folder and returns '' on success or the error
     * text.
     */
    private String postNewFolder(String parentPath, String folderName)
    {
        refreshTokenIfNeeded();
        String path = parentPath;
        String endPath = "children";
        // A trailing slash is dropped so 'docs/' and 'docs' address the same parent.
        if (StringsKt.endsWith(parentPath, "/", false))
            path = App.getInstance().text.substringTo(parentPath, parentPath.length() - 1);
        // An empty parent means the app folder root, which uses the plain children form without
        // the colon path syntax.
        String url = graphBaseUrl + "special/approot/" + endPath;
        if (path.length() != 0)
        {
            url = graphBaseUrl + "special/approot:/"
                    + HttpRequest.HttpRequestFactory.urlEncode(path) + ":/" + endPath;
        }
        // Backslashes are escaped before quotes; in the other order, the backslash added for each
        // quote would itself be doubled. Example: the name a"b is sent as a\"b. conflictBehavior
        // 'fail' makes an existing name come back as an error instead of a renamed folder.
        String json = "{\"name\": \"" + folderName.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"folder\": {} , \"@microsoft.graph.conflictBehavior\": \"fail\" }";
        ByteString bodyData = new ByteString(json);
        HashMapView headers = authHeaders();
        // The body is JSON, so the content type is added to this request's own header map.
        headers.put("Content-Type", "application/json");
        HttpRequest response = HttpRequest.HttpRequestFactory.create(url, "POST", headers, bodyData);
        // Success is judged only by an empty getErrorMessage(), not by the response code.
        return (response.getErrorMessage().length() > 0)
                ? errorMessage(response.getResponse(), response.getResponseCode(), response.getErrorMessage()) : "";
    }

    /**
     * Downloads the raw bytes at path, which is used as given with no slash trimming; the Pair
     * holds the content and '', or null and the error text.
     */
    private Pair fetchContent(String path)
    {
        refreshTokenIfNeeded();
        String url = graphBaseUrl + "special/approot:/" + HttpRequest.HttpRequestFactory.urlEncode(path) + ":/content";

        // A null body: this GET sends none.
        HttpRequest req = HttpRequest.HttpRequestFactory.create(url, "GET", authHeaders(), null);
        return (req.getErrorMessage().length() > 0)
                ? new Pair(null, errorMessage(req.getResponse(), req.getResponseCode(), req.getErrorMessage())) : new Pair(req.getResponse(), "");
    }

    /**
     * Fetches the drive item at path; the Pair holds a DriveItemJson and '', or null and an error
     * text.
     */
    private Pair fetchMetadata(String path)
    {
        refreshTokenIfNeeded();
        if (StringsKt.endsWith(path, "/", false))
            path = App.getInstance().text.substringTo(path, path.length() - 1);
        // The URL ends in ':' with nothing after it, addressing the item itself rather than its
        // children or content.
        String url = graphBaseUrl + "special/approot:/" + HttpRequest.HttpRequestFactory.urlEncode(path) + ":";
        HttpRequest req = HttpRequest.HttpRequestFactory.create(url, "GET", authHeaders(), null);
        if (req.getErrorMessage().length() > 0)
        {
            return new Pair(null, errorMessage(req.getResponse(), req.getResponseCode(), req.getErrorMessage()));
        }
        String bodyText = req.getBody();
        // The parser returns null when the body lacks an 'id' key, and this case is reported as a
        // parse failure.
        DriveItemJson target = DriveItemJson.parser.parse(bodyText);

        return (target != null) ? new Pair(target, "") : new Pair(null, "Unable to parse json");
    }

    /**
     * Lists every child under path by following Graph's paging links, returning all items and '',
     * or an empty list and the error.
     */
    private Pair fetchChildren(String path)
    {
        refreshTokenIfNeeded();
        String childPath = path;
        if (StringsKt.endsWith(path, "/", false))
            childPath = App.getInstance().text.substringTo(path, path.length() - 1);
        String url = graphBaseUrl + "special/approot/children";
        // A non-root path asks for pages of up to 5000 entries through $top; the root URL is sent
        // without it.
        if (childPath.length() != 0)
            url = graphBaseUrl + "special/approot:/" + HttpRequest.HttpRequestFactory.urlEncode(childPath) + ":/children?$top=5000";
        ArrayList<DriveItemJson> allItems = new ArrayList<>();
        // Each pass fetches one page. The loop ends when a page has no nextLink, or when a request
        // or parse fails, and a failure discards the pages already gathered.
        while (true)
        {
            // The token is refreshed once before the loop, so later pages reuse accessToken as it
            // stood.
            HttpRequest req = HttpRequest.HttpRequestFactory.create(url, "GET", authHeaders(), null);
            if (req.getErrorMessage().length() > 0)
            {
                return new Pair(new ArrayList<>(), errorMessage(req.getResponse(), req.getResponseCode(), req.getErrorMessage()));
            }
            ItemListPage page = ItemListPage.parser.parse(req.getBody());
            if (page == null)
            {
                return new Pair(new ArrayList<>(), "Unable to parse json");
            }
            allItems.addAll(page.getItems());
            if (page.getNextLink().length() == 0)
            {
                return new Pair(allItems, "");
            }
            String nextLink = page.getNextLink();
            // The nextLink is a complete URL and replaces the built one as is, without
            // re-encoding.
            url = nextLink;
        }
    }

    /**
     * Uploads byteString with PUT as the whole content of the file at path, returning '' on
     * success or the error text.
     */
    private String putFileContent(String path, ByteString byteString)
    {
        refreshTokenIfNeeded();
        String url = this.graphBaseUrl + "special/approot:/" + HttpRequest.HttpRequestFactory.urlEncode(path) + ":/content";
        HttpRequest httpRequest = HttpRequest.HttpRequestFactory.create(url, "PUT", authHeaders(), byteString);
        if (httpRequest.getErrorMessage().length() > 0) {
            return errorMessage(httpRequest.getResponse(), httpRequest.getResponseCode(), httpRequest.getErrorMessage());
        }
        return "";
    }

    /**
     * On a failed token fetch, accessToken is cleared but tokenTimestamp is kept. The next request
     * then retries the fetch instead of waiting, and this request goes out with an empty
     * token after "Bearer ".
     */
    private void refreshTokenIfNeeded()
    {
        long now = DateTime.factory.now();
        // tokenTimestamp is 0 initially and after signOut, so any now above 60000 then triggers a
        // fetch.
        if (now > tokenTimestamp + tokenRefreshIntervalMs) {
            Pair<String, String> tokenResult = OneDriveAuth.INSTANCE.getToken();
            String newToken = tokenResult.getFirst();
            String error = tokenResult.getSecond();
            if (error.length() > 0) {
                accessToken = "";
                return;
            }
            accessToken = newToken;
            tokenTimestamp = now;
        }
    }

    /**
     * Returns '' when the folder was created, or the error text, including the one for a name that
     * already exists.
     */
    public final String createFolder(String parent, String name)
    {
        Intrinsics.checkNotNullParameter(parent, "parentDir");
        Intrinsics.checkNotNullParameter(name, "name");
        return this.postNewFolder(parent, name);
    }

    /**
     * Turns fetchContent's Pair into a DownloadResult; content is set only when the error text is
     * empty.
     */
    public final DownloadResult downloadFile(String path)
    {
        Intrinsics.checkNotNullParameter(path, "path");
        DownloadResult result = new DownloadResult();
        Pair auth = this.fetchContent(path);
        ByteString content = (ByteString) auth.getFirst();
        String error = (String) auth.getSecond();
        if (error.length() > 0) {
            result.setError(error);
            return result;
        }
        result.setContent(content);
        return result;
    }

    /**
     * Maps the fetched children to FileItems in server order; on error the result holds only the
     * error and no items.
     */
    public final ListResult listFolder(String path)
    {
        Intrinsics.checkNotNullParameter(path, "path");
        Pair auth = this.fetchChildren(path);
        ArrayList<DriveItemJson> children = (ArrayList<DriveItemJson>) auth.getFirst();
        String error = (String) auth.getSecond();
        ListResult result = new ListResult();
        if (error.length() > 0) {
            result.setError(error);
            return result;
        }
        for (DriveItemJson item : children) {
            FileItem fileItem = new FileItem();
            fileItem.setId(item.getId());
            fileItem.setName(item.getName());
            fileItem.setSize(item.getSize());
            // An unparsable timestamp yields a DateTime whose time is 0, which is stored as
            // lastModified 0.
            DateTime dateTime = this.parseOdDate(item.getFileSystemInfo().getLastModifiedDateTime());
            fileItem.setLastModified(dateTime.getTime());
            FolderInfo folderInfo = item.getFolderInfo();
            // Graph marks folders by the presence of a 'folder' object, which is kept as
            // folderInfo.
            fileItem.setFolder(folderInfo != null);
            result.getItems().add(fileItem);
        }
        return result;
    }

    /**
     * Looks up the item at path and reports whether it exists as a folder.
     */
    public final StatusResult getItemStatus(String path)
    {
        Intrinsics.checkNotNullParameter(path, "path");
        Pair auth = this.fetchMetadata(path);
        DriveItemJson metadata = (DriveItemJson) auth.getFirst();
        String error = (String) auth.getSecond();
        StatusResult result = new StatusResult();
        if (error.length() > 0) {
            // An error text containing '404' means the item is absent, so the result keeps an
            // empty error and exists false; other errors are passed through.
            if (!StringsKt.contains(error, "404", false)) {
                result.setError(error);
            }
            return result;
        }
        // fetchMetadata returns a non-null item whenever its error text is empty.
        Intrinsics.checkNotNull(metadata);
        // exists is true only for folders, so a file at path gives exists false with no error.
        result.setExists(metadata.getFolderInfo() != null);
        return result;
    }

    /**
     * Signs in on a new background thread and then hands the interactive step to the UI thread;
     * callback receives '' on success or the error text.
     */
    public final void signIn(Activity activity, final Function1<String, Unit> callback)
    {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The Kotlin thread arguments are start, isDaemon, contextClassLoader, name and priority,
        // and -1 keeps the default priority.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                startSignIn();
                return Unit.INSTANCE;
            }

            private final void startSignIn() {
                // Any prior session is cleared first, so a failed sign-in leaves the client signed
                // out with an empty stored email.
                signOut();

                // Runs when OneDriveAuth finishes; only a successful result updates userEmail and
                // the stored preference before reporting ''.
                Function2<String, String, Unit> onComplete = (email, errorMsg) -> {
                   Intrinsics.checkNotNullParameter(email, "userEmail");
                   Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
                   if (errorMsg.length() > 0) {
                       callback.invoke(errorMsg);
                       return Unit.INSTANCE;
                   }
                    userEmail = email;
                    AppHelper.getInstance().saveString(emailKey, userEmail);
                    callback.invoke("");
                    return Unit.INSTANCE;
                };
                // The auth step is posted to the activity's UI thread, and the background thread
                // ends once it has posted it.
                activity.runOnUiThread(() -> {
                    Intrinsics.checkNotNullParameter(activity, "$activity");
                    Intrinsics.checkNotNullParameter(callback, "$callback");
                    Intrinsics.checkNotNullParameter(OneDriveClient.this, "this$0");
                    OneDriveAuth.INSTANCE.signIn(activity, onComplete);
                });
            }
        });
    }

    /**
     * Clears the auth session, the email field and its stored preference; tokenTimestamp 0 forces
     * a token fetch on the next request, while accessToken itself is left unchanged.
     */
    public final void signOut()
    {
        OneDriveAuth.INSTANCE.signOut();
        userEmail = "";
        tokenTimestamp = 0;
        AppHelper.getInstance().saveString(emailKey, userEmail);
    }

    /**
     * Returns '' on success or the error text from putFileContent.
     */
    public final String uploadFile(String path, ByteString data)
    {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(data, "data");
        return this.putFileContent(path, data);
    }

    /**
     * In-memory form of one Graph drive item JSON object, built from a parsed map.
     */
    private static final class DriveItemJson
    {
        private String id;
        private String name;
        private int size;
        private FileSystemInfo fileSystemInfo;
        private FolderInfo folderInfo;

        public DriveItemJson(Map dict)
        {
            Intrinsics.checkNotNullParameter(dict, "dict");
            id = "";
            name = "";
            // A missing or null id or name falls back to '' through the default of
            // Objects.toString.
            id = Objects.toString(App.getInstance().mapper.getString((HashMap) dict, "id"), "");
            name = Objects.toString(App.getInstance().mapper.getString((HashMap) dict, "name"), "");
            size = App.getInstance().mapper.getInt((HashMap) dict, "size");

            // fileSystemInfo must be present, because checkNotNull throws NullPointerException
            // when the mapper returns null, which aborts the whole parse.
            Map fsInfoMap = App.getInstance().mapper.getHashMap((HashMap) dict, "fileSystemInfo");
            Intrinsics.checkNotNull(fsInfoMap);
            this.fileSystemInfo = new FileSystemInfo(fsInfoMap);
            // folderInfo stays null for files, and its presence is what marks a folder.
            Map folderMap = App.getInstance().mapper.getHashMap((HashMap) dict, "folder");
            if (folderMap != null)
                this.folderInfo = new FolderInfo(folderMap);
        }

        public final FileSystemInfo getFileSystemInfo() {
            return fileSystemInfo;
        }

        public final FolderInfo getFolderInfo() {
            return folderInfo;
        }

        public final String getId() {
            return id;
        }

        public final String getName() {
            return name;
        }

        public final int getSize() {
            return size;
        }

        /**
         * Used through the static parser field, which the private constructor leaves as the way to
         * reach it.
         */
        public static final class DriveItemJsonParser
        {
            private DriveItemJsonParser() {
            }

            public final DriveItemJson parse(String jsonString)
            {
                Intrinsics.checkNotNullParameter(jsonString, "text");
                Map jsonDict = App.getInstance().mapper.parseJson(jsonString);
                // Null for unparsable text or for an object without an 'id' key.
                if (jsonDict == null || !jsonDict.containsKey("id"))
                    return null;
                return new DriveItemJson(jsonDict);
            }
        }

        public static final DriveItemJson.DriveItemJsonParser parser = new DriveItemJson.DriveItemJsonParser();
    }

    private static final class FileSystemInfo
    {
        /**
         * Graph's lastModifiedDateTime text, or '' when absent; listFolder passes it to
         * parseOdDate.
         */
        private String lastModifiedDateTime = "";

        public FileSystemInfo(Map dict)
        {
            Intrinsics.checkNotNullParameter(dict, "dict");
            lastModifiedDateTime = Objects.toString(App.getInstance().mapper.getString((HashMap) dict, "lastModifiedDateTime"), "");
        }

        public final String getLastModifiedDateTime() {
            return lastModifiedDateTime;
        }
    }

    private static final class FolderInfo
    {
        private int childCount;

        public FolderInfo(Map dict)
        {
            Intrinsics.checkNotNullParameter(dict, "dict");
            childCount = App.getInstance().mapper.getInt((HashMap) dict, "childCount");
        }
    }

    /**
     * Represents a page of item results with an optional nextLink for pagination.
     */
    private static final class ItemListPage
    {
        private ArrayList items = new ArrayList<>();
        private String nextLink = "";

        public ItemListPage(Map dict) {
            Intrinsics.checkNotNullParameter(dict, "dict");

            // The parser has already checked that 'value' exists; checkNotNull throws if the
            // mapper still returns null for it.
            ArrayList<Map> valueArray = App.getInstance().mapper.getArrayList((HashMap) dict, "value");
            Intrinsics.checkNotNull(valueArray);
            items.clear();
            if (!valueArray.isEmpty()) {

                for (Map fileDict : valueArray) {
                    Intrinsics.checkNotNullExpressionValue(fileDict, "fileDict");
                    items.add(new DriveItemJson(fileDict));
                }
            }
            // '' when @odata.nextLink is absent, which fetchChildren treats as the last page.
            this.nextLink = Objects.toString(App.getInstance().mapper.getString((HashMap) dict, "@odata.nextLink"), "");
        }

        public final String getNextLink() {
            return nextLink;
        }

        public final ArrayList getItems() {
            return items;
        }

        public static final class ItemListPageParser {

            private ItemListPageParser() {
            }

            public final ItemListPage parse(String jsonString) {
                Intrinsics.checkNotNullParameter(jsonString, "text");
                Map jsonDict = App.getInstance().mapper.parseJson(jsonString);
                // Null for unparsable text or for an object without a 'value' key.
                if (jsonDict == null || !jsonDict.containsKey("value"))
                    return null;
                return new ItemListPage(jsonDict);
            }
        }

        public static final ItemListPage.ItemListPageParser parser = new ItemListPage.ItemListPageParser();
    }

    /**
     * The 'error' object of a Graph error body; errorMessage reads only message from it.
     */
    private static final class ErrorDetail
    {
        private String code = "";
        private String message = "";

        public ErrorDetail(Map dict)
        {
            Intrinsics.checkNotNullParameter(dict, "dict");
            code = Objects.toString(App.getInstance().mapper.getString((HashMap) dict, "code"), "");
            message = Objects.toString(App.getInstance().mapper.getString((HashMap) dict, "message"), "");
        }

        public final String getMessage() {
            return message;
        }
    }

    private static final class ErrorResponse
    {
        private ErrorDetail error;

        /**
         * Requires 'error' to map to an object; otherwise checkNotNull throws.
         */
        public ErrorResponse(Map dict)
        {
            Intrinsics.checkNotNullParameter(dict, "dict");
            Map eDict = App.getInstance().mapper.getHashMap((HashMap) dict, "error");
            Intrinsics.checkNotNull(eDict);
            this.error = new ErrorDetail(eDict);
        }

        public final ErrorDetail getError() {
            return error;
        }

        public static final class ErrorResponseParser
        {
            private ErrorResponseParser() {
            }

            public final ErrorResponse parse(String jsonString)
            {
                Intrinsics.checkNotNullParameter(jsonString, "text");
                Map jsonDict = App.getInstance().mapper.parseJson(jsonString);
                if (jsonDict == null || !jsonDict.containsKey("error"))
                    return null;
                return new ErrorResponse(jsonDict);
            }
        }

        public static final ErrorResponse.ErrorResponseParser parser = new ErrorResponse.ErrorResponseParser();
    }
}
