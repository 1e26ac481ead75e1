package ai.liquid.leap.manifest

import io.ktor.client.statement.HttpResponse

/**
 * Null when the x-linked-etag header is absent, so removeQuotes then never runs.
 */
private fun HttpResponse.linkedEtag() = headers["x-linked-etag"]?.removeQuotes()
