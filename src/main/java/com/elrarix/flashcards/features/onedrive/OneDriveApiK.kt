/*
 * Wraps the Microsoft Graph drive endpoints for the app's own folder (special/approot): creating
 * folders, reading and writing file content, listing folders across pages, and reading item
 * metadata. Each private request helper first calls ensureAccessToken, builds a URL from
 * graphBaseUrl plus an encoded path, and sends it through OneDriveHttpClient. On failure, the
 * helper swaps the transport error for the Graph error message when one can be decoded. The public
 * methods turn the helpers' (value, error) pairs into result objects. The token, its fetch time
 * and the signed-in email are mutable state shared by all calls.
 */
package com.elrarix.flashcards.features.onedrive

import android.app.Activity
import androidx.annotation.Keep
import core.AppServices
import utils.DateFormatKind
import utils.HeaderMap
import utils.HttpBody
import utils.ParsedDate
import utils.TimeZoneKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonPrimitive
import java.util.ArrayList
import kotlin.concurrent.thread

/**
 * Every public method returns either an error string or a result object; an empty string always
 * means success.
 */
class OneDriveApiK {

    /**
     * 60000 ms, so a token is reused for at most one minute before ensureAccessToken acquires
     * another.
     */
    private val tokenMaxAge = 1 * 60000L

    private val graphBaseUrl = "https://graph.microsoft.com/v1.0/me/drive/"
    private val emailPrefKey = "OneDriveUserEmail"

    /**
     * Loaded from preferences at construction, set by signIn, cleared by signOut, and persisted
     * under emailPrefKey each time.
     */
    private var userEmail = ""
    /**
     * Sent verbatim as the Authorization header value; it is empty after a failed acquisition.
     */
    private var accessToken = ""
    /**
     * Starting at 0 makes the first request fetch a token, since any current time exceeds 0 +
     * 60000.
     */
    private var tokenFetchTime = 0L

    init {
        userEmail = AppServices.app().loadString(emailPrefKey)
    }

    /**
     * A fresh map per request, so postCreateFolder can add Content-Type without affecting other
     * requests.
     */
    private fun authHeaders(): HeaderMap {
        val headers = HeaderMap()
        headers.put("Authorization", accessToken)
        return headers
    }

    /**
     * Tries the format with milliseconds first, then the plain one, treating 0 millis as a failed
     * parse. If both fail, it logs and returns the zero date, so listFolder records 0 as the
     * modified time.
     */
    private fun parseOdDate(str: String): ParsedDate {
        var dFormat = DateFormatKind.FixedODWithMsec
        var output = ParsedDate.parse(str, dFormat, TimeZoneKind.Utc)
        if (output.millis() == 0L) {
            dFormat = DateFormatKind.FixedOD
            output = ParsedDate.parse(str, dFormat, TimeZoneKind.Utc)
        }

        if (output.millis() == 0L) {
            AppServices.app().logError("Can't parse date in odDateFromString $str")
        }
        return output
    }

    /**
     * Prefers the Graph error message found in the response body and falls back to roughErrorMsg.
     * A 404 body is never decoded, so a missing item keeps the rough message, which getItemInfo
     * inspects for "404".
     */
    private fun parseErrorMessage(errBody: HttpBody, errCode: Int, roughErrorMsg: String): String {

        if (roughErrorMsg.isEmpty()) {
            AppServices.app().logError("roughErrorMsg empty")
        }

        var output = ""
        if (errBody.hasData() && (errCode != 404)) {
            val jsonSupport = AppServices.jsonSupport()
            val jsonText = String(errBody.bytes(), Charsets.UTF_8)
            var parseError = ""
            val obj: RawError? = try {
                jsonSupport.json().decodeFromString<RawError>(jsonText)
            } catch (e: Exception) {
                parseError = e.message ?: "unknown error"
                null
            }
            if (parseError.isNotEmpty()) {
                AppServices.app().log("json parse error: $parseError")
            }
            // A decode failure leaves obj null and an empty output, which the next step replaces
            // with roughErrorMsg.
            output = obj?.error?.message ?: ""
        }

        if (output.isEmpty()) {
            output = roughErrorMsg
        }
        return output
    }

    /**
     * Drops one trailing slash, so "decks/" targets ".../approot:/decks:/children", and an empty
     * parent targets the app root's children. Because of the "fail" conflict behaviour, an
     * existing name comes back as an error string.
     */
    private fun postCreateFolder(parentDir: String, name: String): String {
        ensureAccessToken()
        var parentDirLocal = parentDir
        if (parentDirLocal.endsWith("/")) {
            val strings = AppServices.strings()
            parentDirLocal = strings.substring(parentDirLocal, 0, parentDirLocal.length - 1)
        }

        val url = graphBaseUrl + if (parentDirLocal.isEmpty()) "special/approot/children" else "special/approot:/" + OneDriveHttpClient.encodePath(parentDirLocal) + ":/children"
        // JsonPrimitive(name).toString() quotes and escapes the name, so names containing quotes
        // still form valid JSON.
        val body = HttpBody("{\"name\": " + JsonPrimitive(name).toString() + ", \"folder\": {} , \"@microsoft.graph.conflictBehavior\": \"fail\" }")
        val headers = authHeaders()
        headers.put("Content-Type", "application/json")
        val oHttpResponse = OneDriveHttpClient.request(url, "POST", headers, body)
        var roughErrorMsg = oHttpResponse.error()

        if (roughErrorMsg.isNotEmpty()) {
            roughErrorMsg = parseErrorMessage(oHttpResponse.body(), oHttpResponse.statusCode(), roughErrorMsg)
        }

        return roughErrorMsg
    }

    /**
     * Returns the body with "" on success, or null with a message on failure; exactly one of the
     * two is meaningful.
     */
    private fun requestFileContent(path: String): Pair<HttpBody?, String> {

        ensureAccessToken()
        val url = graphBaseUrl + "special/approot:/" + OneDriveHttpClient.encodePath(path) + ":/content"
        val response = OneDriveHttpClient.request(url, "GET", authHeaders())
        var roughErrorMsg = response.error()
        var output: HttpBody? = null

        if (roughErrorMsg.isNotEmpty()) {
            roughErrorMsg = parseErrorMessage(response.body(), response.statusCode(), roughErrorMsg)
        } else {
            output = response.body()
        }

        return Pair(output, roughErrorMsg)
    }

    /**
     * The URL ends in ":" with no segment after it, which addresses the item itself rather than
     * its content or children. A well-formed reply that fails to decode becomes the error "Unable
     * to parse json".
     */
    private fun requestItemMetadata(path: String): Pair<RawFile?, String> {
        ensureAccessToken()
        var pathLocal = path
        if (pathLocal.endsWith("/")) {
            val strings = AppServices.strings()
            pathLocal = strings.substring(pathLocal, 0, pathLocal.length - 1)
        }

        val url = graphBaseUrl + "special/approot:/" + OneDriveHttpClient.encodePath(pathLocal) + ":"
        val response = OneDriveHttpClient.request(url, "GET", authHeaders())
        var roughErrorMsg = response.error()
        var output: RawFile? = null

        if (roughErrorMsg.isNotEmpty()) {
            roughErrorMsg = parseErrorMessage(response.body(), response.statusCode(), roughErrorMsg)
        } else {
            val jsonSupport = AppServices.jsonSupport()
            val jsonText = String(response.body().bytes(), Charsets.UTF_8)
            var parseError = ""
            val obj: RawFile? = try {
                jsonSupport.json().decodeFromString<RawFile>(jsonText)
            } catch (e: Exception) {
                parseError = e.message ?: "unknown error"
                null
            }
            if (parseError.isNotEmpty()) {
                AppServices.app().log("json parse error: $parseError")
            }
            if (obj == null) {
                roughErrorMsg = "Unable to parse json"
            } else {
                output = obj
            }
        }

        return Pair(output, roughErrorMsg)
    }

    /**
     * Collects every page into one list. Any failing or undecodable page aborts the whole call
     * with an empty list, discarding the pages already read.
     */
    private fun requestFileList(path: String): Pair<ArrayList<RawFile>, String> {
        ensureAccessToken()
        var pathLocal = path
        if (pathLocal.endsWith("/")) {
            val strings = AppServices.strings()
            pathLocal = strings.substring(pathLocal, 0, pathLocal.length - 1)
        }

        val files = ArrayList<RawFile>()
        // $top=5000 is appended only for a non-empty path; the root URL has no query. Later pages
        // use the server's nextLink unchanged.
        var url = graphBaseUrl + if (pathLocal.isEmpty()) "special/approot/children" else "special/approot:/" + OneDriveHttpClient.encodePath(pathLocal) + ":/children?\$top=5000"

        // Follows the paging links until the last page has been read
        while (true) {
            val response = OneDriveHttpClient.request(url, "GET", authHeaders())
            var roughErrorMsg = response.error()

            if (roughErrorMsg.isNotEmpty()) {
                roughErrorMsg = parseErrorMessage(response.body(), response.statusCode(), roughErrorMsg)
                return Pair(ArrayList<RawFile>(), roughErrorMsg)
            }

            val jsonSupport = AppServices.jsonSupport()
            val jsonText = String(response.body().bytes(), Charsets.UTF_8)
            var parseError = ""
            val obj: FilesResult? = try {
                jsonSupport.json().decodeFromString<FilesResult>(jsonText)
            } catch (e: Exception) {
                parseError = e.message ?: "unknown error"
                null
            }
            if (parseError.isNotEmpty()) {
                AppServices.app().log("json parse error: $parseError")
            }
            if (obj == null) {
                return Pair(ArrayList<RawFile>(), "Unable to parse json")
            }
            // Pages are appended in the order they are fetched, so the list follows the server's
            // ordering.
            files.addAll(obj.value)
            val nextLink = obj.nextLink
            if (nextLink == null) {
                break
            }
            url = nextLink
        }

        return Pair(files, "")
    }

    private fun putFileContent(path: String, data: HttpBody): String {
        ensureAccessToken()
        val url = graphBaseUrl + "special/approot:/" + OneDriveHttpClient.encodePath(path) + ":/content"
        val oHttpResponse = OneDriveHttpClient.request(url, "PUT", authHeaders(), data)
        var roughErrorMsg = oHttpResponse.error()

        if (roughErrorMsg.isNotEmpty()) {
            roughErrorMsg = parseErrorMessage(oHttpResponse.body(), oHttpResponse.statusCode(), roughErrorMsg)
        }

        return roughErrorMsg
    }

    // Fetches a new access token once the cached one is older than tokenMaxAge
    private fun ensureAccessToken() {
        // acquireToken yields (token, error) as a pair. On error, the token is cleared but
        // tokenFetchTime is left alone, so the very next request tries again. For example, a token
        // fetched at t=1000 is replaced by a call at t=61001.
        val now = ParsedDate.nowMillis()
        if (now > (tokenFetchTime + tokenMaxAge)) {
            val am = AccountManager.acquireToken()
            val localAccessToken = am.first as String
            if ((am.second as String).isNotEmpty()) {
                accessToken = ""
            } else {
                accessToken = localAccessToken
                tokenFetchTime = now
            }
        }
    }

    /**
     * Returns "" on success or the error text, including when the name already exists.
     */
    fun createFolder(parentDir: String, name: String): String {
        return postCreateFolder(parentDir, name)
    }

    /**
     * The result carries either the raw body or the error message, never both.
     */
    fun readFile(path: String): FileReadResult {
        val response = FileReadResult()
        val result = requestFileContent(path)
        val data = result.first
        val errMsg = result.second
        if (errMsg.isNotEmpty()) {
            response.setError(errMsg)
        } else {
            response.setData(data)
        }
        return response
    }

    /**
     * A folder is recognised by the presence of the folder facet. The modified time comes from
     * lastModifiedDateTime through parseOdDate, falling back to 0 when neither format matches.
     */
    fun listFolder(path: String): FolderListResult {
        val res = requestFileList(path)
        val files = res.first
        val msg = res.second
        val response = FolderListResult()

        if (msg.isNotEmpty()) {
            response.setError(msg)
        } else {
            for (file in files) {
                val item = FileEntry()
                item.setId(file.id)
                item.setName(file.name)
                item.setSize(file.size)
                item.setModified(parseOdDate(file.fileSystemInfo.lastModifiedDateTime).millis())
                item.setIsFolder(!(file.folder == null))
                response.items().add(item)
            }
        }
        return response
    }

    /**
     * An error whose text contains "404" is treated as "item does not exist". The result then has
     * neither an error nor an isFolder value set.
     */
    fun getItemInfo(path: String): ItemInfoResult {
        val res = requestItemMetadata(path)
        val metaInfo = res.first
        val roughErrorMsg = res.second
        val response = ItemInfoResult()

        if (roughErrorMsg.isNotEmpty()) {
            if (!roughErrorMsg.contains("404")) {
                response.setError(roughErrorMsg)
            } else {
                // error message not set, file simply doesn't exist
            }
        } else {
            // An empty message means requestItemMetadata filled the RawFile, which this
            // dereference depends on.
            val isFolder = metaInfo!!.folder != null
            response.setIsFolder(isFolder)
        }

        return response
    }

    /**
     * Runs signOut on a background thread, then starts the interactive sign-in on the UI thread.
     * The callback gets "" after the email is stored, or the sign-in error.
     */
    fun signIn(activity: Activity, callback: (String) -> Unit) {
        thread {
            signOut()
            activity.runOnUiThread {
                AccountManager.signIn(activity) { email, err ->
                    if (err.isNotEmpty()) {
                        callback(err)
                    } else {
                        userEmail = email
                        AppServices.app().saveString(emailPrefKey, userEmail)
                        callback("")
                    }
                }
            }
        }
    }

    /**
     * Resetting tokenFetchTime to 0 makes the next request acquire a token again instead of
     * reusing the cached one.
     */
    fun signOut() {
        AccountManager.signOut()
        userEmail = ""
        tokenFetchTime = 0L
        AppServices.app().saveString(emailPrefKey, userEmail)
    }

    /**
     * Uploads with PUT to the item's content URL and returns "" on success or the error text.
     */
    fun writeFile(path: String, data: HttpBody): String {
        return putFileContent(path, data)
    }

    /**
     * Matches the Graph error body shape {"error": {"code", "message"}}; only message is read.
     */
    @Keep
    @Serializable
    private data class RawError(
        var error: RawErrorDetail
    )

    @Keep
    @Serializable
    private data class RawErrorDetail(
        var code: String,
        var message: String
    )

    /**
     * folder defaults to null, so plain files, which have no folder facet, still decode.
     */
    @Keep
    @Serializable
    private data class RawFile(
        var id: String,
        var name: String,
        var size: Int,
        var fileSystemInfo: RawFileSystemInfo,
        var folder: RawFileFolder? = null
    )

    @Keep
    @Serializable
    private data class RawFileFolder(
        var childCount: Int
    )

    @Keep
    @Serializable
    private data class RawFileSystemInfo(
        var lastModifiedDateTime: String
    )

    @Keep
    @Serializable
    private data class FilesResult(
        var value: ArrayList<RawFile>,
        @SerialName("@odata.nextLink")
        var nextLink: String? = null
    )
}
