package ai.liquid.leap.downloader.service

/**
 * Configuration class for customizing download notification appearance and text.
 * All text fields are optional.
 *
 * @property channelName Name of the notification channel
 * @property channelDescription Description of the notification channel
 * @property titleDownloading Title shown during download
 * @property titleDownloaded Title shown after successful download
 * @property titleFailed Title shown on download error
 * @property contentDownloading Content text shown during download
 * @property contentDownloaded Content text shown after download
 * @property contentFailed Content text shown on error
 */
data class NotificationConfig(
    val channelName: String? = null,
    val channelDescription: String? = null,
    val titleDownloading: String? = null,
    val titleDownloaded: String? = null,
    val titleFailed: String? = null,
    val contentDownloading: String? = null,
    val contentDownloaded: String? = null,
    val contentFailed: String? = null,
)
