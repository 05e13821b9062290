/*
 * Talks to the converter web service over HTTP. setup stores the Swift version and API key that
 * later requests carry. Form posts send key checks and code conversions, and a zip upload starts a
 * file conversion whose status getConversionStatus then fetches by its ID. Every request builds
 * its address afresh from the cyremex.api.url property or the default, so the property may change
 * between calls. Replies are JSON read with Gson into the response classes, and network and HTTP
 * errors surface as IOException, which only convertZipFile turns into a result.
 */
package com.cyremex.intellij.core

import com.cyremex.intellij.core.api.converter.ConversionStatusResponse
import com.cyremex.intellij.core.api.converter.ConvertCodeResponse
import com.cyremex.intellij.core.data.Version
import com.cyremex.intellij.core.utils.CyremexResult
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The client of the Cyremex converter web service; its address is the system property `cyremex.api.url`.
 */
object Cyremex {
    private const val DEFAULT_API_URL = "https://converter.example/api/v1/"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 60_000

    private val gson = Gson()

    private var swiftVersion = Version.LATEST

    private var apiKey = ""

    /**
     * setup must run before any request if those requests are to carry the user's key and version,
     * since every call reads these two fields.
     */
    fun setup(swiftVersion: Version, apiKey: String) {
        this.swiftVersion = swiftVersion
        this.apiKey = apiKey
    }

    @Throws(IOException::class)
    fun verifyApiKey(): ConvertCodeResponse? = postForm("verify", "apiKey" to apiKey)

    @Throws(IOException::class)
    fun convertCode(code: String, noHeader: Boolean): ConvertCodeResponse? = postForm("code",
            "apiKey" to apiKey, "code" to code, "swiftVersion" to swiftVersion.label, "noHeader" to noHeader.toString())

    /**
     * Uploads the zip of the files to convert and returns the conversion ID.
     */
    fun convertZipFile(zipFile: File): CyremexResult<String> = try {
        // The key and version travel URL-encoded in the query string here, because the body holds
        // the raw zip bytes.
        val path = "files?apiKey=${encode(apiKey)}&swiftVersion=${encode(swiftVersion.label)}"
        val answer = post(path, "application/zip", zipFile.readBytes(), UploadResponse::class.java)
        // A success with a response gives the ID. Otherwise a server message becomes an
        // IOException error, while a reply with neither, or an empty body that Gson reads as null,
        // gives a result with no value and no error.
        when {
            answer?.success == true && answer.response != null -> CyremexResult(answer.response)
            answer?.message != null -> CyremexResult(null, IOException(answer.message))
            else -> CyremexResult(null)
        }
    } catch (e: IOException) {
        CyremexResult(null, e)
    }

    @Throws(IOException::class)
    fun getConversionStatus(conversionId: String?): ConversionStatusResponse? =
            read(connect("files/$conversionId"), ConversionStatusResponse::class.java)

    private fun postForm(path: String, vararg fields: Pair<String, String>): ConvertCodeResponse? {
        // For example, apiKey to k and code to "a b" give apiKey=k&code=a+b, because URLEncoder
        // writes spaces as plus signs.
        val form = fields.joinToString("&") { (name, value) -> "$name=${encode(value)}" }
        return post(path, "application/x-www-form-urlencoded", form.toByteArray(), ConvertCodeResponse::class.java)
    }

    private fun <T> post(path: String, contentType: String, body: ByteArray, type: Class<T>): T? {
        val connection = connect(path)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        // Writing the body sends the request, and reading the input stream afterwards throws
        // IOException for HTTP error codes.
        connection.outputStream.use { it.write(body) }
        return read(connection, type)
    }

    private fun connect(path: String): HttpURLConnection {
        val connection = URL(System.getProperty("cyremex.api.url", DEFAULT_API_URL) + path).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        return connection
    }

    private fun <T> read(connection: HttpURLConnection, type: Class<T>): T? =
            connection.inputStream.reader(Charsets.UTF_8).use { gson.fromJson(it, type) }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private class UploadResponse(val success: Boolean = false, val response: String? = null, val message: String? = null)
}
