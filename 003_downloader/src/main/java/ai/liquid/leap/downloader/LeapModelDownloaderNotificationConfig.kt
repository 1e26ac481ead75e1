package ai.liquid.leap.downloader

/**
 * Configuration class for customizing the notification channel name, for the leap-model-downloader.
 *
 * This class allows you to configure some display aspect of the notification channel.
 *
 * @property notificationChannelName Name of the notification channel.
 * @property notificationChannelDescription Description of the notification channel.
 * @property notificationTitleDownloading Notification title for `downloading` progress.
 * @property notificationTitleDownloaded Notification title for `completed` progress.
 * @property notificationTitleDownloadFailed Notification title for `failed` progress.
 * @property notificationContentDownloadingTemplate Notification content (template) for `downloading` progress.
 * @property notificationContentDownloadedTemplate Notification content (template) for `completed` progress.
 * @property notificationContentDownloadFailedTemplate Notification content (template) for `failed` progress.
 * @property notificationContentWaitForDownloadRequest Notification content for `pending` progress.
 *
 * See [build] on how to build an instance of this class.
 */
data class LeapModelDownloaderNotificationConfig(
  var notificationChannelName: String? = null,
  var notificationChannelDescription: String? = null,
  var notificationTitleDownloading: String? = null,
  var notificationTitleDownloaded: String? = null,
  var notificationTitleDownloadFailed: String? = null,
  var notificationContentDownloadingTemplate: String? = null,
  var notificationContentDownloadedTemplate: String? = null,
  var notificationContentDownloadFailedTemplate: String? = null,
  var notificationContentWaitForDownloadRequest: String? = null,
) {
  companion object {
    /**
     * Utility method to create a new [LeapModelDownloaderNotificationConfig].
     *
     * Can be used in a builder pattern like this:
     *
     * ```
     * val config = LeapModelDownloaderNotificationConfig.build {
     *   this.notificationChannelName = "MyCustomNotificationChannel"
     *   this.notificationTitleDownloading = "Downloading ðŸ§ "
     * }
     * ```
     */
    fun build(buildAction: (LeapModelDownloaderNotificationConfig) -> Unit): LeapModelDownloaderNotificationConfig {
      val config = LeapModelDownloaderNotificationConfig()
      buildAction(config)
      return config
    }
  }
}
