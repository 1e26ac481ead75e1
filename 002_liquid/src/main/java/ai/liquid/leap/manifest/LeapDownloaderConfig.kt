package ai.liquid.leap.manifest

/**
 * The default saveDir is relative, so it resolves against the process working directory.
 *
 * baseUrl, when set, replaces the scheme and host of the manifest URL. The timeouts are in
 * milliseconds; requestTimeoutMillis null sets no overall request timeout.
 */
data class LeapDownloaderConfig(
    val saveDir: String = "leap_models",
    val validateSha256: Boolean = true,
    val disableSslValidation: Boolean = false,
    val baseUrl: String? = null,
    val connectTimeoutMillis: Long = 10_000L,
    val socketTimeoutMillis: Long = 10_000L,
    val requestTimeoutMillis: Long? = null,
)
