// Stand-in for Supabase Storage's server (this project's runs and tests): a JDK HTTP server on
// 127.0.0.1 that keeps uploaded objects in memory under the storage API's paths.
package io.supabase.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps objects in one concurrent map keyed "bucket/path" and routes each request by method to
 * read, store, overwrite or delete entries, closing every exchange afterwards. Buckets are never
 * checked, unlike Supabase, where an unknown bucket gives an error.
 */
class StorageServer private constructor(private val http: HttpServer) {
    class StoredObject(val contentType: String, val bytes: ByteArray)

    /** "bucket/path" -> object. */
    val objects: Map<String, StoredObject> get() = store
    private val store = ConcurrentHashMap<String, StoredObject>()
    val baseUrl = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    private fun handle(x: HttpExchange) = try { route(x) } finally { x.close() }

    private fun route(x: HttpExchange) {
        val rest = x.requestURI.path.removePrefix(PREFIX)
        val public = rest.startsWith("public/")
        val key = rest.removePrefix("public/")
        // Any apikey header or any Bearer token passes, with no check of its value, unlike
        // Supabase, which rejects a key it cannot verify.
        val auth = x.requestHeaders.getFirst("apikey") != null ||
            x.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") == true
        when {
            // Public objects are read without a key, as by an image loader.
            !(auth || public && x.requestMethod == "GET") -> reply(x, 401, """{"message":"Missing authorization"}""")
            x.requestMethod == "GET" -> store[key]?.let { reply(x, 200, it.bytes, it.contentType) } ?: notFound(x)
            x.requestMethod == "POST" && store.containsKey(key) && x.requestHeaders.getFirst("x-upsert") != "true" ->
                reply(x, 400, """{"statusCode":"409","error":"Duplicate","message":"The resource already exists"}""")
            (x.requestMethod == "POST" || x.requestMethod == "PUT") && '/' in key -> {
                val type = x.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                store[key] = StoredObject(type, x.requestBody.readBytes())
                reply(x, 200, """{"Key":"$key"}""")
            }
            x.requestMethod == "DELETE" && '/' in key -> store.remove(key)?.let { reply(x, 200, """{"message":"Successfully deleted"}""") } ?: notFound(x)
            x.requestMethod == "DELETE" -> { // bucket with body {"prefixes":[...]}
                val body = x.requestBody.readBytes().decodeToString()
                val names = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(body.substringAfter("\"prefixes\"").substringAfter('[').substringBefore(']')).map { it.groupValues[1] }
                val gone = names.filter { store.remove("$key/$it") != null }.toList()
                reply(x, 200, gone.joinToString(",", "[", "]") { """{"name":"$it"}""" })
            }
            else -> reply(x, 400, """{"message":"Unsupported request"}""")
        }
    }

    private fun notFound(x: HttpExchange) = reply(x, 404, """{"statusCode":"404","error":"not_found","message":"Object not found"}""")

    private fun reply(x: HttpExchange, code: Int, body: String) = reply(x, code, body.toByteArray(), "application/json")

    private fun reply(x: HttpExchange, code: Int, body: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.write(body)
    }

    companion object {
        private const val PREFIX = "/storage/v1/object/"

        /** Starts on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int = 0): StorageServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            return StorageServer(http).also { s -> http.createContext(PREFIX, s::handle); http.start() }
        }
    }
}

/** Standalone: `StorageServerKt [port]` (default 54321). */
fun main(args: Array<String>) {
    println("Storage server at " + StorageServer.start(args.firstOrNull()?.toInt() ?: 54321).baseUrl)
}
