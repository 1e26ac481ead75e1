package ai.liquid.leap.manifest

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.Locale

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
    installCache: Boolean = false,
    followRedirects: Boolean = true,
    expectSuccess: Boolean = true,
) = HttpClient(engineFactory = OkHttp) {
    install(Logging) {
        level = LogLevel.HEADERS
    }
    install(HttpTimeout) {
        // The same 10-second limit applies to connecting and to socket inactivity; no overall
        // request timeout is set.
        val timeout = 10_000L
        connectTimeoutMillis = timeout
        socketTimeoutMillis = timeout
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
 * Returns a default OkHttp client with content negotiation installed.
 *
 * It follows redirects.
 */
fun defaultClient(json: Json) = buildHttpClient(json)

/**
 * Returns a client with an HTTP cache installed.
 *
 * It follows redirects.
 */
fun defaultClientCache(json: Json) = buildHttpClient(json, installCache = true)

/**
 * Returns a client that neither follows redirects nor fails on non-success responses.
 */
fun defaultNoRedirectClient(json: Json): HttpClient {
    // Non-success statuses return normally instead of throwing, so callers must check the status
    // and any redirect themselves.
    return buildHttpClient(json, followRedirects = false, expectSuccess = false)
}
