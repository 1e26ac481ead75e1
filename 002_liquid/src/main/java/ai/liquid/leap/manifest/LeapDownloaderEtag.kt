package ai.liquid.leap.manifest

import io.ktor.client.statement.HttpResponse

/**
 * Null when the x-linked-etag header is absent, so removeQuotes then never runs.
 */
internal fun HttpResponse.linkedEtag() = headers["x-linked-etag"]?.removeQuotes()

/**
 * The text without one pair of surrounding double quotes, as an entity tag is sent.
 */
internal fun String.removeQuotes() = removeSurrounding("\"")
