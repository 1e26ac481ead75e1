package ai.liquid.leap.manifest

import ai.liquid.leap.LeapException
import ai.liquid.leap.ModelLoadingOptions
import ai.liquid.leap.ModelRunner
import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.contentLength
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

const val BASE_MANIFEST_URL =
    "https://models.example/api/edge-sdk/model-manifest?model_name=%s&quantization_method=%s&platform=Android"

/**
 * Slugs are inserted as given, without URL encoding, so reserved characters reach the query
 * unchanged.
 */
fun manifestUrl(modelSlug: String, quantizationSlug: String) =
    BASE_MANIFEST_URL.format(Locale.getDefault(), modelSlug, quantizationSlug)

/**
 * Example: slugs "m" and "q" give "m-q.json"; a hyphen inside a slug makes the two parts hard to
 * separate again.
 */
fun manifestFilename(modelSlug: String, quantizationSlug: String) =
    "$modelSlug-$quantizationSlug.json"

private fun buildHttpClient(
    json: Json,
    downloaderConfig: LeapDownloaderConfig,
    installCache: Boolean = false,
    followRedirects: Boolean = true,
    expectSuccess: Boolean = true,
) = HttpClient(engineFactory = OkHttp) {
    if (downloaderConfig.disableSslValidation) {
        engine {
            config { trustAnyCertificate() }
        }
    }
    install(Logging) {
        level = LogLevel.HEADERS
    }
    install(HttpTimeout) {
        // By default the same 10-second limit applies to connecting and to socket inactivity, and
        // no overall request timeout is set.
        connectTimeoutMillis = downloaderConfig.connectTimeoutMillis
        socketTimeoutMillis = downloaderConfig.socketTimeoutMillis
        requestTimeoutMillis = downloaderConfig.requestTimeoutMillis
    }
    install(ContentNegotiation) {
        json(json)
    }

    if (installCache) {
        install(HttpCache)
    }
    this.followRedirects = followRedirects
    this.expectSuccess = expectSuccess
}

/**
 * Accepts any server certificate for any host name.
 */
private fun OkHttpClient.Builder.trustAnyCertificate() {
    val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit

        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(trustAll), null)
    sslSocketFactory(sslContext.socketFactory, trustAll)
    hostnameVerifier { _, _ -> true }
}

/**
 * Returns a default OkHttp client with content negotiation installed.
 *
 * It follows redirects.
 */
fun defaultClient(json: Json, config: LeapDownloaderConfig = LeapDownloaderConfig()) = buildHttpClient(json, config)

/**
 * Returns a client with an HTTP cache installed.
 *
 * It follows redirects.
 */
fun defaultClientCache(json: Json, config: LeapDownloaderConfig = LeapDownloaderConfig()) =
    buildHttpClient(json, config, installCache = true)

/**
 * Returns a client that neither follows redirects nor fails on non-success responses.
 */
fun defaultNoRedirectClient(json: Json, config: LeapDownloaderConfig = LeapDownloaderConfig()): HttpClient {
    // Non-success statuses return normally instead of throwing, so callers must check the status
    // and any redirect themselves.
    return buildHttpClient(json, config, followRedirects = false, expectSuccess = false)
}

/**
 * Progress of a download: [bytes] of [total] so far.
 */
data class DownloadProgress(
    val bytes: Long,
    val total: Long,
) {
    /**
     * The fraction done, from 0 to 1; 0 while the total is unknown.
     */
    val progress: Float
        get() = if (total > 0) bytes.toFloat() / total else 0f
}

/**
 * Fetches a model's manifest and files into [LeapDownloaderConfig.saveDir], keeps the manifest
 * there, and loads the model from it.
 */
class LeapDownloader(
    private val config: LeapDownloaderConfig = LeapDownloaderConfig(),
) {
    companion object {
        /**
         * Reads and writes manifests.
         */
        val json = Json { ignoreUnknownKeys = true }

        val logger = Logger.withTag("LeapDownloader")
    }

    /**
     * The folder that holds the model's files.
     */
    fun getResourceFolder(
        modelName: String,
        quantizationSlug: String,
    ): String = File(config.saveDir, "$modelName-$quantizationSlug").path

    /**
     * The manifest kept by an earlier download, naming the local files, or null when there is none.
     */
    fun getCachedManifest(
        modelName: String,
        quantizationSlug: String,
    ): Manifest? {
        val path = Path(config.saveDir, manifestFilename(modelName, quantizationSlug))
        return if (SystemFileSystem.exists(path)) readCachedManifest(path) else null
    }

    /**
     * Downloads the manifest and every file it names, reporting progress over the bytes of all
     * of them, then keeps the manifest with the files' local paths and returns it.
     *
     * @throws LeapException when validateSha256 is set and a file's SHA-256 differs from the
     * server's.
     */
    suspend fun downloadModel(
        modelName: String,
        quantizationSlug: String,
        onProgress: (DownloadProgress) -> Unit = {},
    ): Manifest = defaultClient(json, config).use { client ->
        val manifest = fetchManifest(client, modelName, quantizationSlug)
        val urls = manifest.loadTimeParameters.files()
        val total = urls.sumOf { client.head(it).contentLength() ?: 0L }
        val folder = File(getResourceFolder(modelName, quantizationSlug)).apply { mkdirs() }
        var bytes = 0L
        val localPaths = urls.associateWith { url ->
            val file = File(folder, Url(url).segments.last())
            val digest = MessageDigest.getInstance("SHA-256")
            client.prepareGet(url).execute { response ->
                val channel = response.bodyAsChannel()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                file.outputStream().use { out ->
                    while (true) {
                        val read = channel.readAvailable(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read
                        onProgress(DownloadProgress(bytes, total))
                    }
                }
            }
            if (config.validateSha256) {
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                val etag = defaultNoRedirectClient(json, config).use { it.head(url).linkedEtag() }
                if (etag != null && etag != sha256) {
                    throw LeapException("SHA-256 of $url is $sha256, but the server gives $etag")
                }
            }
            file.absolutePath
        }
        val downloaded = manifest.copy(loadTimeParameters = manifest.loadTimeParameters.withFiles(localPaths::getValue))
        // Written beside its name and moved over it in one step, so that readers never see it partly written.
        val partial = File.createTempFile(manifestFilename(modelName, quantizationSlug), ".part", File(config.saveDir))
        partial.writeText(json.encodeToString(downloaded))
        SystemFileSystem.atomicMove(Path(partial.path), Path(config.saveDir, manifestFilename(modelName, quantizationSlug)))
        downloaded
    }

    /**
     * The total bytes of the model's files, asked of the server without downloading them.
     */
    suspend fun getModelSize(
        modelName: String,
        quantizationSlug: String,
    ): Long = defaultClient(json, config).use { client ->
        fetchManifest(client, modelName, quantizationSlug).loadTimeParameters.files()
            .sumOf { client.head(it).contentLength() ?: 0L }
    }

    /**
     * Loads the model from its cached manifest, downloading it first when there is none or when
     * [forceDownload] is set.
     */
    suspend fun loadModel(
        modelName: String,
        quantizationSlug: String,
        options: ModelLoadingOptions? = null,
        forceDownload: Boolean = false,
    ): ModelRunner {
        val cached = if (forceDownload) null else getCachedManifest(modelName, quantizationSlug)
        val manifest = cached ?: downloadModel(modelName, quantizationSlug)
        return loadRunner(manifest, options ?: ModelLoadingOptions(), null)
    }

    private suspend fun fetchManifest(
        client: HttpClient,
        modelName: String,
        quantizationSlug: String,
    ): Manifest {
        val url = manifestUrl(modelName, quantizationSlug).let { url ->
            config.baseUrl?.let { it.trimEnd('/') + Url(url).encodedPathAndQuery } ?: url
        }
        return json.decodeFromString(client.get(url).bodyAsText())
    }
}

private fun LoadTimeParameters.files() = when (this) {
    is TextToTextLoadParams -> listOf(model)
    is ImageToTextLoadParams -> listOf(model, multimodalProjector)
    is Lfm2AudioV1LoadParams -> listOf(model, multimodalProjector, audioDecoder, audioTokenizer)
}

private fun LoadTimeParameters.withFiles(path: (String) -> String) = when (this) {
    is TextToTextLoadParams -> copy(model = path(model))
    is ImageToTextLoadParams -> copy(model = path(model), multimodalProjector = path(multimodalProjector))
    is Lfm2AudioV1LoadParams -> copy(
        model = path(model),
        multimodalProjector = path(multimodalProjector),
        audioDecoder = path(audioDecoder),
        audioTokenizer = path(audioTokenizer),
    )
}
