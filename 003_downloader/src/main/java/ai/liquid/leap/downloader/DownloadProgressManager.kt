package ai.liquid.leap.downloader

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Internal object for managing download progress flows for models.
 *
 * This object stores `MutableStateFlow<ModelDownloadProgress?>` instances per model key.
 * It provides `StateFlow` views to observers and allows these flows to be updated.
 * This class itself has no Android Service lifecycle dependency.
 */
internal object DownloadProgressManager {
  private val progressFlows = ConcurrentHashMap<String, MutableStateFlow<ModelDownloadProgress?>>()

  private fun getOrCreateFlow(
    key: String
  ): MutableStateFlow<ModelDownloadProgress?> {
    return progressFlows.getOrPut(key) { MutableStateFlow(null) }
  }

  /**
   * Gets a read-only `StateFlow` of download progress for a specific model.
   *
   * @param key Unique key for the model.
   * @return A `StateFlow` emitting [ModelDownloadProgress] or null if no download is active or progress cleared.
   */
  fun getProgressFlow(key: String): StateFlow<ModelDownloadProgress?> {
    return getOrCreateFlow(key).asStateFlow()
  }

  /**
   * Internal method to update the download progress for a model.
   *
   * @param key Unique key for the model.
   * @param progress The updated [ModelDownloadProgress] object, or null to clear.
   */
  internal fun updateProgress(key: String, progress: ModelDownloadProgress?) {
    getOrCreateFlow(key).value = progress
  }

  /**
   * Internal method to clear the download progress for a model (sets to null).
   * Does NOT remove the MutableStateFlow instance.
   * @param key Unique key for the model.
   */
  internal fun clearProgress(key: String) {
    progressFlows[key]?.value = null
  }

  /**
   * Internal method to remove the MutableStateFlow for a model.
   * @param key Unique key for the model.
   */
  internal fun removeFlow(key: String) {
    progressFlows.remove(key)
  }
}
