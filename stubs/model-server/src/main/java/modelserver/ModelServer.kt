/*
 * Stand-in for the model server, which can't be had: the manifests and model files that
 * LeapDownloader fetches, the model API and the bundle-manifest path that LeapDownloadableModel
 * asks. Everything it answers is computed from the folder it is given, laid out as
 *
 *   <folder>/<model>/<quantization>.json   a model's manifest, whose loadTimeParameters name
 *                                          files that lie beside it in <folder>/<model>/
 *
 * and served at these paths, to GET and HEAD, with 404 for anything else:
 *
 *   /api/edge-sdk/model-manifest?model_name=M&quantization_method=Q&...   M/Q.json, its file names
 *                                                                         turned into URLs below
 *   /files/M/<file>                      the file, with Content-Length and a quoted x-linked-etag
 *                                        of its SHA-256
 *   /api/models/M                        model -> model_versions -> model_quantizations, one
 *                                        quantization_slug and download_url (its model file) each
 *   /LiquidAI/LeapBundles/resolve/main/M-GGUF/Q.json   M/Q.json as it is
 *
 * URLs it hands out use the scheme it serves and the Host the client asked for. Over TLS it uses a
 * certificate that keytool makes at start for the host names it is given.
 */
package modelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ModelServer private constructor(private val root: File, private val server: HttpServer) : Closeable {
    private val scheme = if (server is HttpsServer) "https" else "http"
    private val executor = Executors.newCachedThreadPool()

    /** This server's base URL, such as http://127.0.0.1:4567. */
    val url: String get() = "$scheme://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdown()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val base = "$scheme://${exchange.requestHeaders.getFirst("Host")}"
        when {
            path == listOf("api", "edge-sdk", "model-manifest") ->
                manifest(query["model_name"], query["quantization_method"])?.let {
                    sendJson(exchange, withFileUrls(it, query.getValue("model_name"), base))
                }
            path.size == 3 && path[0] == "files" -> modelFile(path[1], path[2])?.let { sendFile(exchange, it) }
            path.size == 3 && path[0] == "api" && path[1] == "models" -> modelInfo(path[2], base)?.let { sendJson(exchange, it) }
            path.size == 6 && path.take(4) == listOf("LiquidAI", "LeapBundles", "resolve", "main") &&
                path[4].endsWith("-GGUF") && path[5].endsWith(".json") ->
                manifest(path[4].removeSuffix("-GGUF"), path[5].removeSuffix(".json"))?.let { sendJson(exchange, it) }
            else -> null
        } ?: exchange.sendResponseHeaders(404, -1)
    }

    private fun modelDir(model: String?) = model?.let { File(root, it) }?.takeIf { it.parentFile == root && it.isDirectory }

    private fun manifest(model: String?, quantization: String?): JsonObject? {
        val file = modelDir(model)?.let { dir -> File(dir, "$quantization.json").takeIf { it.parentFile == dir && it.isFile } }
        return file?.let { Json.parseToJsonElement(it.readText()).jsonObject }
    }

    private fun modelFile(model: String, name: String) =
        modelDir(model)?.let { File(it, name) }?.takeIf { it.parentFile == modelDir(model) && it.isFile }

    private fun fileUrl(base: String, model: String, name: String) = "$base/files/$model/$name"

    /** The manifest with each loadTimeParameters value that names a file of the model made its URL. */
    private fun withFileUrls(manifest: JsonObject, model: String, base: String): JsonObject {
        val parameters = manifest["loadTimeParameters"]?.jsonObject ?: return manifest
        val rewritten = parameters.mapValues { (_, value) ->
            val name = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (name != null && modelFile(model, name) != null) JsonPrimitive(fileUrl(base, model, name)) else value
        }
        return JsonObject(manifest + ("loadTimeParameters" to JsonObject(rewritten)))
    }

    private fun modelInfo(model: String, base: String): JsonObject? {
        val quantizations = modelDir(model)?.listFiles { file -> file.name.endsWith(".json") }?.sortedBy { it.name }
        if (quantizations.isNullOrEmpty()) return null
        val entries = quantizations.map { file ->
            val slug = file.name.removeSuffix(".json")
            val modelFileName = manifest(model, slug)?.get("loadTimeParameters")?.jsonObject?.get("model")?.jsonPrimitive?.content
            JsonObject(
                mapOf(
                    "quantization_slug" to JsonPrimitive(slug),
                    "download_url" to JsonPrimitive(modelFileName?.let { fileUrl(base, model, it) }),
                ),
            )
        }
        val version = JsonObject(mapOf("model_quantizations" to JsonArray(entries)))
        return JsonObject(mapOf("model" to JsonObject(mapOf("model_versions" to JsonArray(listOf(version))))))
    }

    private fun sendJson(exchange: HttpExchange, body: JsonElement) {
        exchange.responseHeaders.set("Content-Type", "application/json")
        send(exchange, body.toString().toByteArray().size.toLong()) { it.write(body.toString().toByteArray()) }
    }

    private fun sendFile(exchange: HttpExchange, file: File) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        exchange.responseHeaders.set("x-linked-etag", "\"$sha256\"")
        send(exchange, file.length()) { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun send(exchange: HttpExchange, length: Long, writeBody: (java.io.OutputStream) -> Unit) {
        if (exchange.requestMethod == "HEAD") {
            // A HEAD answer gives its length in the header alone.
            exchange.responseHeaders.set("Content-Length", length.toString())
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, length)
            writeBody(exchange.responseBody)
        }
    }

    companion object {
        /** Serves [root] over HTTP on 127.0.0.1; port 0 picks a free one. */
        fun start(root: File, port: Int = 0): ModelServer =
            ModelServer(root, HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))

        /**
         * Serves [root] over TLS on 127.0.0.1 with a self-signed certificate for [hostNames] and
         * 127.0.0.1, made now into [keyStore] (PKCS12, password "changeit"), which a client may
         * then use as its trust store.
         */
        fun startTls(root: File, keyStore: File, hostNames: List<String>, port: Int = 0): ModelServer {
            keyStore.delete()
            val names = (hostNames.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "model-server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=model-server", "-ext", "SAN=$names",
                "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", "changeit",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }

            val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, "changeit".toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
            val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            return ModelServer(root, server)
        }
    }
}
