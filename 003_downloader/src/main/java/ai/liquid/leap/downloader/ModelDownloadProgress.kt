package ai.liquid.leap.downloader

/**
 * Represents the progress of a model download.
 *
 * @property totalSizeInBytes The total size of the model in bytes.
 * @property downloadedSizeInBytes The amount of data downloaded so far in bytes.
 */
class ModelDownloadProgress {
  var totalSizeInBytes: Long = -1
  var downloadedSizeInBytes: Long = 0

  /**
   * Calculates the download progress as a fraction (0.0 to 1.0).
   *
   * @return The progress as a [Double].
   */
  fun getProgress(): Double {
    return if (totalSizeInBytes > 0) {
      downloadedSizeInBytes.toDouble() / totalSizeInBytes
    } else {
      0.0
    }
  }
}
