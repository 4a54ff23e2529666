// A replacement for Google's Drive server (Drive API v3), not served: Google's server can't be had
// here. Written from the app's own calls through the Drive v3 client (files.create with a
// resumable upload into appDataFolder, files.list with spaces and orderBy name, files.get with and
// without alt=media, files.delete). Files live in memory. A test or launcher starts it on a free
// local port and points the app at it with the system property "periodically.drive.url".
package drive

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.zip.GZIPInputStream

class DriveServer private constructor(private val server: HttpServer) {

    private class StoredFile(val id: String, val name: String?, val mimeType: String?, val space: String,
                             val parents: List<String>, val content: ByteArray, val createdTime: Instant)

    private class Upload(val metadata: JsonObject, val length: Long, val data: ByteArrayOutputStream = ByteArrayOutputStream())

    private val gson = Gson()
    private val files = LinkedHashMap<String, StoredFile>()
    private val uploads = HashMap<String, Upload>()

    val rootUrl: String get() = "http://" + server.address.hostString + ":" + server.address.port + "/"

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // The client gzips JSON bodies.
        val body = (if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(exchange.requestBody)
            else exchange.requestBody).readBytes()
        // Any token after "Bearer " passes without a check; Drive rejects a token it did not issue
        // or one that lacks the scope.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return error(exchange, 401, "Request is missing a valid access token.")
        }
        val id = path.removePrefix("/drive/v3/files/")
        when {
            path == "/upload/drive/v3/files" && exchange.requestMethod == "POST" -> startUpload(exchange, query, body)
            path == "/upload/drive/v3/files" && exchange.requestMethod == "PUT" -> continueUpload(exchange, query, body)
            path == "/drive/v3/files" && exchange.requestMethod == "GET" -> list(exchange, query)
            id == path || id.contains("/") -> error(exchange, 404, "Not Found")
            files[id] == null -> error(exchange, 404, "File not found: $id.")
            exchange.requestMethod == "DELETE" -> { files.remove(id); send(exchange, 204, null, null) }
            // Sends all of the content and ignores a Range header; Drive serves only the requested
            // bytes.
            exchange.requestMethod == "GET" && query["alt"] == "media" -> send(exchange, 200, files[id]!!.mimeType, files[id]!!.content)
            exchange.requestMethod == "GET" -> json(exchange, 200, fileJson(files[id]!!, query["fields"]))
            else -> error(exchange, 405, "Method not allowed")
        }
    }

    /** uploadType=resumable: keeps the metadata and answers the session URL for the content. */
    private fun startUpload(exchange: HttpExchange, query: Map<String, String>, body: ByteArray) {
        // Media and multipart uploads get 400 here; Drive accepts both.
        if (query["uploadType"] != "resumable") return error(exchange, 400, "Unsupported uploadType")
        val metadata = if (body.isEmpty()) JsonObject() else gson.fromJson(String(body, Charsets.UTF_8), JsonObject::class.java)
        val length = exchange.requestHeaders.getFirst("X-Upload-Content-Length")?.toLong() ?: -1
        val uploadId = UUID.randomUUID().toString()
        uploads[uploadId] = Upload(metadata, length)
        val fields = query["fields"]?.let { "&fields=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        exchange.responseHeaders.add("Location", rootUrl + "upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId$fields")
        send(exchange, 200, null, null)
    }

    /** Takes one chunk of the content (its Content-Range ends in "/total"); answers 308 until all is in. */
    private fun continueUpload(exchange: HttpExchange, query: Map<String, String>, body: ByteArray) {
        val upload = uploads[query["upload_id"]] ?: return error(exchange, 404, "No such upload session")
        // The chunk is appended whatever start its Content-Range names, so a resent chunk is
        // stored twice; Drive writes at the stated offset.
        upload.data.write(body)
        val total = exchange.requestHeaders.getFirst("Content-Range")?.substringAfter("/")?.toLongOrNull() ?: upload.length
        if (total >= 0 && upload.data.size() < total) {
            // With no bytes received yet this sends bytes=0--1; Drive sends no Range header then.
            exchange.responseHeaders.add("Range", "bytes=0-" + (upload.data.size() - 1))
            return send(exchange, 308, null, null)
        }
        uploads.remove(query["upload_id"])
        val parents = upload.metadata.getAsJsonArray("parents")?.map { it.asString } ?: emptyList()
        val file = StoredFile(UUID.randomUUID().toString().replace("-", ""), upload.metadata.get("name")?.asString,
            upload.metadata.get("mimeType")?.asString, if ("appDataFolder" in parents) "appDataFolder" else "drive",
            parents, upload.data.toByteArray(), Instant.now().truncatedTo(ChronoUnit.MILLIS))
        files[file.id] = file
        json(exchange, 200, fileJson(file, query["fields"]))
    }

    /** spaces (default "drive"), orderBy "name" or "name desc". */
    private fun list(exchange: HttpExchange, query: Map<String, String>) {
        val spaces = (query["spaces"] ?: "drive").split(",").map { it.trim() }
        val byName = files.values.filter { it.space in spaces }.sortedBy { it.name }
        // Any other orderBy also sorts by name. q, pageSize, pageToken and fields are ignored, and
        // no nextPageToken is given; Drive honours all of them.
        val matching = if (query["orderBy"] == "name desc") byName.reversed() else byName
        val result = JsonObject()
        result.addProperty("kind", "drive#fileList")
        result.add("files", gson.toJsonTree(matching.map { fileJson(it, null) }))
        json(exchange, 200, result)
    }

    /** The default fields are kind, id, name and mimeType; "fields" picks others ("*" for all). */
    private fun fileJson(file: StoredFile, fields: String?): JsonObject {
        val all = JsonObject()
        all.addProperty("kind", "drive#file")
        all.addProperty("id", file.id)
        all.addProperty("name", file.name)
        all.addProperty("mimeType", file.mimeType)
        all.add("parents", gson.toJsonTree(file.parents))
        all.add("spaces", gson.toJsonTree(listOf(file.space)))
        all.addProperty("createdTime", file.createdTime.toString())
        all.addProperty("modifiedTime", file.createdTime.toString())
        all.addProperty("size", file.content.size.toString())
        if (fields == "*") return all
        // Nested or unknown field selections are dropped without an error; Drive answers 400 for
        // them.
        val wanted = fields?.split(",")?.map { it.trim() } ?: listOf("kind", "id", "name", "mimeType")
        val result = JsonObject()
        for (key in wanted) all.get(key)?.let { result.add(key, it) }
        return result
    }

    private fun error(exchange: HttpExchange, code: Int, message: String) {
        val error = JsonObject()
        error.addProperty("code", code)
        error.addProperty("message", message)
        val result = JsonObject()
        result.add("error", error)
        json(exchange, code, result)
    }

    private fun json(exchange: HttpExchange, code: Int, value: JsonObject) =
        send(exchange, code, "application/json; charset=UTF-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, code: Int, contentType: String?, body: ByteArray?) {
        contentType?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    companion object {
        /** Starts a server on a free port of this machine's loopback address. */
        @JvmStatic
        fun start(): DriveServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val drive = DriveServer(server)
            server.createContext("/") { drive.handle(it) }
            server.start()
            return drive
        }
    }
}
