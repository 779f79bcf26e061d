/*
 * Makes one blocking HTTP request when the instance is built through create, then exposes the
 * status code, raw response bytes and a user-facing error message. performRequest runs once from
 * create and fills all three properties; any exception is caught, so callers check responseCode or
 * errorMessage rather than catching. The body property decodes the response bytes to text lazily
 * and caches the result.
 */
package app.onedrive

import app.model2.ByteString
import app.model2.HashMapView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

// Performs an HTTP request using HttpURLConnection

class HttpRequest(
    private val url: String,
    private val type: String,
    private val headers: HashMapView?,
    private val requestBody: ByteString?
) {
    /**
     * Zero when no status could be read, 600 after a socket timeout, otherwise the server's status
     * code.
     */
    var responseCode = 0
        private set
    var response = ByteString()
        private set
    var errorMessage = ""
        private set

    /**
     * Cache for body; while it is still empty and bytes exist, each read decodes them again.
     */
    private var bodyText = ""
    val body: String
        get() {
            if (bodyText.isEmpty() && response.isNotEmpty()) {
                bodyText = response.asString()
            }
            return bodyText
        }

    /**
     * On success or an HTTP error status, the response bytes are stored and an error message is
     * picked from the code. On an exception, the response bytes are left as they were.
     */
    private fun performRequest() {
        var conn: HttpURLConnection? = null
        try {
            val u = URL(app.settings.AppHelper.routeUrl(url))
            conn = u.openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 15 s to connect and 30 s for each read; exceeding one
            // raises SocketTimeoutException, which the outer catch maps to 600.
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.requestMethod = type

            // Each key and value is cast to String, so an entry of any other type throws
            // ClassCastException and ends up in the outer catch.
            headers?.forEach { (k, v) ->
                conn.addRequestProperty(k as String, v as String)
            }

            // Setting doOutput before opening the output stream lets a body be sent; without a
            // body nothing is written.
            if (requestBody != null) {
                conn.doOutput = true
                val os = conn.outputStream
                os.write(requestBody.toByteArray())
            }

            var responseData: ByteArray? = null
            // HttpURLConnection throws from inputStream for status codes of 400 and up, so the
            // error body is read instead. If there is no error stream, readBytes fails and the
            // outer catch handles it.
            try {
                responseData = conn.inputStream.readBytes()
            } catch (_: Exception) {
                responseData = conn.errorStream.readBytes()
            }

            val rc = conn.responseCode
            conn.disconnect()

            if (responseData == null) throw IOException("No data returned")

            var err = ""
            // 200 and 201 leave the error empty; any other code, such as 500, gets the generic
            // connectivity message.
            when (rc) {
                200, 201 -> {}
                404 -> err = "Not found (404)"
                600 -> err = "The request timed out."
                else -> err = "Unable to communicate with server. Are you connected to the internet?"
            }

            response = ByteString(responseData)
            responseCode = rc
            errorMessage = err
        } catch (e: Exception) {
            // The status code is only re-read from the connection when the failure was not a
            // timeout; if even that fails, rc stays 0 and the generic message is used.
            var rc = 0
            if (e is SocketTimeoutException) {
                rc = 600
            } else {
                try {
                    rc = conn?.responseCode ?: 0
                } catch (_: Exception) {}
                conn?.disconnect()
            }

            var err = ""
            when (rc) {
                404 -> err = "Not found (404)"
                600 -> err = "The request timed out."
                else -> err = "Unable to communicate with server. Are you connected to the internet?"
            }

            responseCode = rc
            errorMessage = err
        }
    }

    companion object HttpRequestFactory {
        /**
         * The request runs synchronously inside create, so calling it on Android's main thread
         * blocks that thread.
         */
        fun create(url: String, type: String = "GET", headers: HashMapView? = null, body: ByteString? = null): HttpRequest {
            val h_req = HttpRequest(url, type, headers, body)
            h_req.performRequest()
            return h_req
        }

        fun urlEncode(text: String): String {
            // URLEncoder produces form encoding, so spaces become plus signs; these are turned
            // into %20 for URLs. For example, "a b" becomes "a+b" and then "a%20b".
            return URLEncoder.encode(text, "utf-8").replace("+", "%20")
        }
    }
}
