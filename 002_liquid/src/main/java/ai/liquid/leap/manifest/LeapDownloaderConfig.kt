package ai.liquid.leap.manifest

/**
 * The default saveDir is relative, so it resolves against the process working directory.
 */
data class LeapDownloaderConfig(
    val saveDir: String = "leap_models",
    val validateSha256: Boolean = true,
)
