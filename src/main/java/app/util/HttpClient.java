/*
 * Sends HTTP requests and packs the outcome into a DocumentInfo, where count holds the status
 * code, path holds an error message or null, and title or data holds the response body. get,
 * postText and postBytes all go through sendRequest. sendRequest normalizes and percent-encodes
 * the URL, applies per-endpoint timeouts and headers, and writes any body. It then either reads
 * the response or maps the failure to a message. postJsonWithBytes builds on these to send JSON,
 * optionally followed by raw bytes in a length-prefixed body, and turns the reply into a parsed
 * map in attributes.
 */
package app.util;

import app.settings.AppHelper;
import app.model.DocumentInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HttpClient {

    public String getSiteUrl() {
        return "https://app-site.example";
    }

    public String getApiBaseUrl() {
        return "https://api-host.example";
    }

    /**
     * With neither text nor bytes, sendRequest issues a GET and decodes the reply as text into
     * title.
     */
    public DocumentInfo get(String requestUrl, HashMap headers) {
        return sendRequest(requestUrl, null, null, headers, false, true);
    }

    public DocumentInfo postText(String requestUrl, String postText, HashMap headers) {
        return sendRequest(requestUrl, postText, null, headers, false, true);
    }

    public DocumentInfo postBytes(String requestUrl, byte[] postBytes, HashMap headers) {
        return sendRequest(requestUrl, null, postBytes, headers, false, true);
    }

    public DocumentInfo postJson(String url, String jsonStringToPost) {
        return postJsonWithBytes(url, jsonStringToPost, null);
    }

    /**
     * Falls back to a GET when there is neither JSON nor bytes. The returned DocumentInfo is
     * reused: attributes gets the parsed reply map only on success, and path is non-null exactly
     * when attributes is null.
     */
    public DocumentInfo postJsonWithBytes(String url, String jsonStringToPost, byte[] bytesAfterJson) {
        JsonUtils jsonUtils = App.getInstance().mapper;
        DocumentInfo info;
        if (jsonStringToPost == null && bytesAfterJson == null) {
            info = get(url, null);
        } else {
            HashMap contentHeader = new HashMap();
            // Content-Type stays application/json even for the mixed binary body built below.
            contentHeader.put("Content-Type", "application/json");
            if (bytesAfterJson == null) {
                info = postText(url, jsonStringToPost, contentHeader);
            } else {
                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                byte[] postJsonRawBytes = jsonStringToPost == null ? null : toUtf8Bytes(jsonStringToPost);
                // A null JSON string alongside bytes is sent as a zero length prefix followed only
                // by the bytes.
                int jsonLength = postJsonRawBytes == null ? 0 : postJsonRawBytes.length;
                int bytesLength = bytesAfterJson.length;

                // Body layout: JSON length and byte length as little-endian ints, then the JSON, then the bytes
                byte[] pairBytesBeforeJson = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jsonLength).array();
                // Worked example: JSON {} (2 bytes) with 3 trailing bytes gives 02 00 00 00, then
                // 03 00 00 00, then 7B 7D, then the 3 bytes, 13 bytes in all.
                baos.write(pairBytesBeforeJson, 0, 4);
                byte[] pairBytesBeforeBytesAfterJson = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytesLength).array();
                baos.write(pairBytesBeforeBytesAfterJson, 0, 4);

                if (postJsonRawBytes != null) {
                    // ByteArrayOutputStream.write(byte[]) is declared to throw IOException but
                    // only writes to memory, hence the empty catch.
                    try {
                        baos.write(postJsonRawBytes);
                    } catch (IOException ignored) {
                    }
                }
                try {
                    baos.write(bytesAfterJson);
                } catch (IOException ignored) {
                }
                byte[] bytes = baos.toByteArray();
                info = postBytes(url, bytes, contentHeader);
            }
        }

        HashMap result = null;
        // sendRequest leaves the decoded response text in title, its error message in path and the
        // status code in count.
        String json = info.title;
        HashMap dict = App.getInstance().mapper.parseJson(json);
        String resultMessage = info.path;
        int statusCode = info.count;
        // Success needs all three: no transport or decoding error, status 200, and a body that
        // parses as a JSON object.
        if (resultMessage == null && statusCode == 200 && dict != null) {
            // success
            if (dict != null) {
                result = dict;
            }
        } else {
            // bad info
            if (dict != null && jsonUtils.getString(dict, "Message") != null)
                resultMessage = jsonUtils.getString(dict, "Message");
            else if (dict != null && jsonUtils.getString(dict, "message") != null)
                resultMessage = jsonUtils.getString(dict, "message");
            else if (resultMessage == null)
                resultMessage = "Invalid response from server.";
            else {
                // Only a transport-level message with no JSON message reaches here and is wrapped
                // in a connectivity hint; a reply with no usable message and no transport error
                // got the generic invalid-response text above.
                resultMessage = String.format(Locale.US, "An error occurred.  " +
                        "Are you connected to the internet?\n\n%s", resultMessage);
            }
        }
        if (result != null) {
            // Even a 200 reply can carry a non-empty errorMsg field, which turns the call into a
            // failure and drops the map.
            String errorMsg = jsonUtils.getString(result, "errorMsg");
            if (errorMsg != null) {
                resultMessage = errorMsg;
                result = null;
            }
        }

        // With title cleared, callers read the reply only from attributes and path.
        info.title = null;
        info.count = statusCode;
        info.attributes = result;
        info.path = resultMessage;
        return info;
    }

    /**
     * Decodes as UTF-8 unless the data starts with the FF FE byte order mark, in which case Java's
     * UTF-16 decoder reads the mark and uses little-endian order. A UTF-8 mark EF BB BF is skipped
     * by starting at offset 3. Null or empty input gives null, which sendRequest reports as
     * unreadable text.
     */
    public String decodeText(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        String encodingName = "UTF-8";
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
            encodingName = "UTF-16";
        boolean utf8Bom = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF;
        try {
            if (utf8Bom)
                return new String(data, 3, data.length - 3, encodingName);
            else
                return new String(data, encodingName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Byte counts of the last body sent and received; each request overwrites lastResponseSize,
     * while a GET leaves lastRequestSize unchanged.
     */
    public int lastRequestSize, lastResponseSize;

    public DocumentInfo sendRequest(String requestUrl, String postText, byte[] postBytes,
                                    HashMap headers, boolean usePutMethod, boolean readAsText) {
        App appState = App.getInstance();
        DocumentInfo result = new DocumentInfo();

        InputStream is = null;
        HttpURLConnection conn = null;
        int statusCode = 0;
        String fullUrl = requestUrl;

        // True when there is no body, which keeps the request a GET and selects the file-oriented
        // error messages below.
        boolean isFilePost = postText == null && postBytes == null;
        // For these hosts the body of an error reply is still read and returned, so callers can
        // see the server's own error text.
        boolean shouldReturnResponseOnError = requestUrl.contains("quizlet.com")
                || requestUrl.contains("cram.com")
                || requestUrl.contains("google.com") || requestUrl.contains("googleapis.com");

        // Google Docs feeds are only read on success
        if (requestUrl.startsWith("https://docs.google.com/feeds"))
            shouldReturnResponseOnError = false;

        try {
            // Unicode can be normalized in different ways.
            requestUrl = Normalizer.normalize(requestUrl, Normalizer.Form.NFC);

            // encodedUrl percent-escapes reserved and non-ASCII characters; displayUrl and
            // asciiUrl split the original into its parent path, ending in a slash, and its last
            // segment.
            String encodedUrl = encodeUrl(requestUrl);
            boolean isVendorSite = requestUrl.contains("vendor-site.example");
            String displayUrl = appState.text.getParentPath(requestUrl);
            String asciiUrl = appState.text.getFileName(requestUrl);
            // A parent path that already contains % is kept as given; otherwise the encoded parent
            // is used.
            if (displayUrl.indexOf("%") == -1)
                displayUrl = appState.text.getParentPath(encodedUrl);

            // The encoded last segment is used when the raw one has no % and the parent has no ?,
            // or for the two host cases; otherwise the raw segment is appended, since encoding an
            // existing % would turn it into %25.
            if ((asciiUrl.indexOf("%") == -1 && displayUrl.indexOf("?") == -1) ||
                    isVendorSite || displayUrl.startsWith("https://media-store.example/media/"))
                fullUrl = displayUrl + appState.text.getFileName(encodedUrl);
            else
                fullUrl = displayUrl + asciiUrl;

            URL url = new URL(AppHelper.routeUrl(fullUrl));
            conn = (HttpURLConnection)url.openConnection();
            // Zero keeps the connection's default timeouts; deck calls get 11 minutes (660000 ms)
            // and translate calls 20 seconds, and translate wins if a URL matches both.
            int retryTimeout = 0;   // Pick a hardcoded time (in milliseconds)
            if (fullUrl.contains("/api/Decks"))
                retryTimeout = 1000 * 60 * 11;
            if (fullUrl.contains("/api/Translate"))
                retryTimeout = 1000 * 20;

            if (retryTimeout != 0) {
                conn.setConnectTimeout(retryTimeout);
                conn.setReadTimeout(retryTimeout);
            }

            // Set additional headers.
            if (headers != null) {
                Set keys = headers.entrySet();
                // Keys and values are cast to String, so the map must hold only String entries.
                for (Iterator i = keys.iterator(); i.hasNext(); ) {
                    Map.Entry key = (Map.Entry)i.next();
                    String keyName = (String)key.getKey();
                    String value = (String)key.getValue();
                    conn.addRequestProperty(keyName, value);
                }
            }

            if (!isFilePost) {
                conn.setDoOutput(true);
                // A body makes the request a POST, or a PUT when usePutMethod is set; without a
                // body HttpURLConnection stays on GET.
                conn.setRequestMethod(usePutMethod ? "PUT" : "POST");

                // Text bodies are sent as UTF-8, and postText wins when both kinds of body are
                // given.
                byte[] postByteArray = postText != null ? toUtf8Bytes(postText) : postBytes;

                if (postByteArray == null)
                    appState.logError("Why postByteArray null in byteArrayFromInternet?");
                conn.getOutputStream().write(postByteArray);
                lastRequestSize = postByteArray.length;

                final int MB100 = 100000000;
                if (postByteArray.length > MB100) {
                    result.path = "Cannot send more than 100MB";
                    result.count = 0;
                    conn.disconnect();
                    return result;
                }
            }

            // For other hosts an error status throws here, and the catch below turns it into a
            // message.
            if (!shouldReturnResponseOnError)
                is = conn.getInputStream();
            else {
                try {
                    is = conn.getInputStream();
                } catch(IOException e) {
                    // Catch the error and assign it to is
                    is = null;
                }
                // With no error body either, an IOException with an empty message sends control to
                // the catch, which reads the status code.
                if (is == null) {
                    // Should return contents even if 404
                    is = conn.getErrorStream();
                    if (is == null)
                        throw new IOException("");
                }
            }

        } catch (IOException e) { // Exception catch
            // 600 is not an HTTP status; it marks a timeout for the message below. Other failures
            // take the server's status code when it can be read, else 0.
            if (e instanceof SocketTimeoutException)
                statusCode = 600;   // Custom time out response
            else if (conn != null)
                try {
                    statusCode = conn.getResponseCode();
                } catch (IOException e2) {}

            if (conn != null) {
                conn.disconnect();
            }

            result.count = statusCode;
            if (statusCode == 404) {
                // A 404 message names the full URL, using the file wording for body-less requests.
                result.path = isFilePost ? "File not found: " + fullUrl : "URL not found : " + fullUrl;
            } else if (statusCode == 600) {
                result.path = "The request timed out.";
            } else {
                result.path = "Unknown internet error: " + statusCode + "\nAre you connected to the internet?";
            }
            return result;
        } // ends try .. catch

        // A read failure gives null, which fails as a response that could not be read as text.
        byte[] dataArray = readStream(is);
        // A failed read counts as zero bytes received.
        lastResponseSize = dataArray == null ? 0 : dataArray.length;
        try {
            // Always return a response code, even if not success code or error case
            statusCode = conn.getResponseCode();
        } catch (IOException e) {}

        result.count = statusCode;

        conn.disconnect();

        result.path = null;
        // When readAsText is false, raw bytes go to data and title stays null, with no decoding.
        if (!readAsText) {
            result.data = dataArray;
        } else {
            String resultJson = decodeText(dataArray);
            if (resultJson == null) {
                if (isFilePost)
                    result.path = "Text file could not be read.\n\nDid you save as UTF-8 or Unicode format?";
                else
                    result.path = "Server response could not be read as text.";
            } else {
                result.title = resultJson;
            }
        }
        return result;
    }

    //#region Helpers

    public byte[] toUtf8Bytes(String str) { // Convert string to UTF8 bytes
        if (str == null)
            return null;
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return new byte[0];
    }

    /**
     * Reads to end of stream in 1 KB chunks. Any exception, including one from a null stream,
     * yields null instead of partial data.
     */
    public byte[] readStream(InputStream inputStream) { // read stream into an array of bytes
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bao.write(buffer, 0, len);
            }
        } catch (Exception ignored) {
            return null;
        }
        return bao.toByteArray();
    }

    public String encodeUrl(String requestUrl) { // encode any reserved (ASCII) symbols in an url
        // Any parsing failure, such as a malformed URL, returns the input unchanged.
        try {
            URL url = new URL(requestUrl);
            // The multi-argument URI constructor quotes illegal characters, and toASCIIString
            // escapes non-ASCII ones as UTF-8 percent codes, so a space in the path becomes %20.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            requestUrl = uri.toASCIIString();
            // Every # left in the result, including a fragment separator, is escaped to %23.
            requestUrl = requestUrl.replace("#", "%23");
        } catch (Exception e) {}
        return requestUrl;
    }
    //#endregion
}
