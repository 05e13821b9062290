// Stand-in for the Cyremex converter web service (../shared/PROTOCOL.md), which cannot be reached here:
// converts with a handful of Objective-C to Swift line rules, checks the API keys it was started with, zips and serves results.
package com.cyremex.stub

import com.cyremex.intellij.core.utils.FileHelper
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class ConverterService(port: Int, private val keys: Set<String>, private val delayPerFileMs: Long) {
    private class Conversion {
        @Volatile var status = "New"
        @Volatile var currentFile: String? = null
        @Volatile var result: File? = null
    }

    private val gson = Gson()

    private val conversions = ConcurrentHashMap<String, Conversion>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.trimEnd('/').split("/")
        val post = exchange.requestMethod == "POST"
        val fields by lazy { form(String(exchange.requestBody.readBytes())) }
        when {
            post && segments.last() == "code" -> json(exchange, convertCode(fields))
            post && segments.last() == "verify" -> json(exchange, verify(fields["apiKey"].orEmpty()))
            post && segments.last() == "files" -> json(exchange, upload(exchange))
            segments.size > 2 && segments[segments.size - 2] == "files" -> json(exchange, status(exchange, segments.last()))
            segments.size > 3 && segments[segments.size - 3] == "files" && segments.last() == "result.zip" ->
                conversions[segments[segments.size - 2]]?.result?.let { send(exchange, "application/zip", it.readBytes()) }
                        ?: exchange.sendResponseHeaders(404, -1)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun codeResponse(status: String, message: String?, swift: String? = null) =
            mapOf("success" to (status == "200"), "status" to status, "message" to message, "convertedResponse" to swift)

    private fun invalidKey(key: String) = "The API key '$key' is invalid."

    private fun verify(key: String) = if (key in keys) codeResponse("200", null, "") else codeResponse("401", invalidKey(key))

    private fun convertCode(fields: Map<String, String>): Map<String, Any?> {
        val key = fields["apiKey"].orEmpty()
        val code = fields["code"].orEmpty()
        if (key.isNotEmpty() && key !in keys) return codeResponse("401", invalidKey(key))
        if (key.isEmpty() && code.toByteArray().size > FREE_CODE_BYTES)
            return codeResponse("401", "An API key is needed to convert code over $FREE_CODE_BYTES bytes.")
        val swift = convert(code)
        if (swift.isBlank()) return codeResponse("500", "The conversion returned no output.")
        val header = if (fields["noHeader"] == "true") "" else "// Converted to Swift ${fields["swiftVersion"]} by Cyremex\n"
        return codeResponse("200", null, header + swift)
    }

    /** Unzips the upload, then converts each base name's files into one Swift file in the background. */
    private fun upload(exchange: HttpExchange): Map<String, Any?> {
        val key = form(exchange.requestURI.rawQuery)["apiKey"].orEmpty()
        if (key !in keys) return mapOf("success" to false, "message" to invalidKey(key))
        val folder = Files.createTempDirectory("cyremex-service").toFile()
        val upload = File(folder, "upload.zip").apply { writeBytes(exchange.requestBody.readBytes()) }
        val sources = FileHelper.unzip(upload.path)!!.map(::File).sortedBy { it.extension != "h" }
        val id = UUID.randomUUID().toString()
        val conversion = Conversion()
        conversions[id] = conversion
        thread(isDaemon = true) {
            try {
                val swiftFiles = sources.groupBy { it.nameWithoutExtension }.map { (name, files) ->
                    conversion.status = "Processing"
                    conversion.currentFile = files.joinToString { it.name }
                    Thread.sleep(delayPerFileMs)
                    File(folder, "$name.swift").apply { writeText(convert(files.joinToString("\n") { it.readText() })) }.path
                }
                conversion.result = File(FileHelper.zip(File(folder, "result.zip").path, *swiftFiles.toTypedArray())!!)
                conversion.status = "Completed"
            } catch (e: Exception) {
                e.printStackTrace()
                conversion.status = "Failed"
            }
        }
        return mapOf("success" to true, "response" to id)
    }

    private fun status(exchange: HttpExchange, id: String): Map<String, Any?> {
        val conversion = conversions[id] ?: return mapOf("success" to false, "status" to "Failed")
        val completed = conversion.status == "Completed"
        val resultUrl = "http://${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI.path.trimEnd('/')}/result.zip"
        return mapOf("success" to completed, "status" to conversion.status,
                "currentlyConvertedFile" to conversion.currentFile.takeIf { conversion.status == "Processing" },
                "response" to resultUrl.takeIf { completed })
    }

    private fun form(encoded: String?): Map<String, String> = encoded.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun json(exchange: HttpExchange, answer: Map<String, Any?>) =
            send(exchange, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())

    private fun send(exchange: HttpExchange, contentType: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        private const val FREE_CODE_BYTES = 512

        /** A message send, `[receiver message]` or `[receiver message:argument]`, innermost first. */
        private val MESSAGE_SEND = Regex("""\[([\w.()]+) (\w+)(?::([^\[\]]*))?]""")

        private val LINE_RULES = listOf(
                Regex("""^#import <(\w+)/.*>""") to "import $1",
                Regex("""^#import ".*"""") to "",
                Regex("""@interface (\w+)\s*:\s*(\w+).*""") to "class $1: $2 {",
                Regex("""@implementation (\w+).*""") to "extension $1 {",
                Regex("""@end\b""") to "}",
                Regex("""@("(?:[^"\\]|\\.)*")""") to "$1",
                Regex("""\bNSLog\(""") to "print(",
                Regex("""\bYES\b""") to "true",
                Regex("""\bNO\b""") to "false",
                Regex("""^(\s*)\w+\s*\*\s*(\w+)\s*=\s*""") to "$1let $2 = ",
                Regex(""";\s*$""") to "")

        fun convert(objectiveC: String) = objectiveC.lines().joinToString("\n") { line ->
            var swift = line
            while (MESSAGE_SEND.containsMatchIn(swift)) {
                swift = MESSAGE_SEND.replace(swift) { "${it.groupValues[1]}.${it.groupValues[2]}(${it.groupValues[3]})" }
            }
            LINE_RULES.fold(swift) { text, (rule, replacement) -> rule.replace(text, replacement) }
        }

        /** Arguments: PORT DELAY_PER_FILE_MS [API_KEY...] */
        @JvmStatic
        fun main(args: Array<String>) {
            val service = ConverterService(args[0].toInt(), args.drop(2).toSet(), args.getOrElse(1) { "0" }.toLong())
            println("Converter service stand-in at http://localhost:${service.port}/")
        }
    }
}
