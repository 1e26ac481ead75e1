/*
 * Runs one model download as a WorkManager job. doWork reads the model name, quantization slug,
 * save directory and optional base URL from the data built by createInputData. It then tries to
 * run as a foreground service, falls back to a plain notification, and hands the download to
 * LeapDownloader. Each progress callback feeds DownloadProgressManager under the key "name:slug",
 * while WorkManager progress and the notification are refreshed only in steps of
 * PROGRESS_UPDATE_THRESHOLD percent. On success, failure or cancellation the progress entry and
 * its flow are cleared, and on success or failure a separate completion notification is posted.
 */
package ai.liquid.leap.downloader.service

import ai.liquid.leap.downloader.DownloadProgressManager
import ai.liquid.leap.downloader.ModelDownloadProgress
import ai.liquid.leap.downloader.R
import ai.liquid.leap.manifest.LeapDownloader
import ai.liquid.leap.manifest.LeapDownloaderConfig
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File

/**
 * WorkManager Worker for downloading LEAP models in the background.
 * Uses a foreground service with a notification, falling back to a regular notification.
 */
class LeapModelDownloadWorker(
  private val context: Context,
  params: WorkerParameters
) : CoroutineWorker(context, params) {

  companion object {
    const val TAG = "LeapModelDownloadWorker"
    const val CHANNEL_ID = "ai.liquid.leap.downloader.DOWNLOAD_CHANNEL"
    const val NOTIFICATION_ID = 2009552
    // Distinct from the foreground notification, which is removed when the work ends
    const val COMPLETION_NOTIFICATION_ID = NOTIFICATION_ID + 1

    /**
     * Input keys; doWork fails the work when the model name, slug or directory is missing, while
     * the base URL may be absent.
     */
    const val KEY_MODEL_NAME = "model_name"
    const val KEY_QUANTIZATION_SLUG = "quantization_slug"
    const val KEY_MODEL_FILE_DIR = "model_file_dir"
    const val KEY_BASE_URL = "base_url"

    /**
     * Optional notification text overrides; each one missing from the input data falls back to a
     * string resource when a notification is built. Content strings are passed to String.format
     * with "name - slug" as the one argument.
     */
    const val KEY_NOTIFICATION_CHANNEL_NAME = "notification_channel_name"
    const val KEY_NOTIFICATION_CHANNEL_DESCRIPTION = "notification_channel_description"
    const val KEY_NOTIFICATION_TITLE_DOWNLOADING = "notification_title_downloading"
    const val KEY_NOTIFICATION_TITLE_DOWNLOADED = "notification_title_downloaded"
    const val KEY_NOTIFICATION_TITLE_FAILED = "notification_title_failed"
    const val KEY_NOTIFICATION_CONTENT_DOWNLOADING = "notification_content_downloading"
    const val KEY_NOTIFICATION_CONTENT_DOWNLOADED = "notification_content_downloaded"
    const val KEY_NOTIFICATION_CONTENT_FAILED = "notification_content_failed"

    // Output data keys
    const val KEY_PROGRESS_TOTAL = "progress_total"
    /**
     * The total and downloaded entries hold the byte counts reported by the downloader; the
     * percentage entry holds the whole percent that triggered the update.
     */
    const val KEY_PROGRESS_DOWNLOADED = "progress_downloaded"
    const val KEY_PROGRESS_PERCENTAGE = "progress_percentage"

    // Constants
    const val PERCENTAGE_MULTIPLIER = 100
    /**
     * For example, with the last update at 10%, a callback at 14% is skipped and one at 15% is
     * published.
     */
    const val PROGRESS_UPDATE_THRESHOLD = 5 // Update every 5%
    /**
     * Serves as the notification progress bar maximum and as the percentage that always forces an
     * update.
     */
    const val PROGRESS_MAX = 100

    /**
     * Creates input data for the worker
     */
    fun createInputData(
      modelName: String, quantizationSlug: String, modelFileDir: String,
      baseUrl: String? = null, notificationConfig: NotificationConfig? = null
    ): Data {
      // Only the three required strings are always written; each nullable argument that is null is
      // left out, so getString returns null for it and the reader uses its default.
      val builder = Data.Builder()
        .putString(KEY_MODEL_NAME, modelName)
        .putString(KEY_QUANTIZATION_SLUG, quantizationSlug)
        .putString(KEY_MODEL_FILE_DIR, modelFileDir)

      baseUrl?.let { builder.putString(KEY_BASE_URL, it) }

      // A null notificationConfig and a config whose fields are all null give the same input data.
      notificationConfig?.let { config ->
        config.channelName?.let { builder.putString(KEY_NOTIFICATION_CHANNEL_NAME, it) }
        config.channelDescription?.let {
          builder.putString(
            KEY_NOTIFICATION_CHANNEL_DESCRIPTION, it
          )
        }
        config.titleDownloading?.let {
          builder.putString(
            KEY_NOTIFICATION_TITLE_DOWNLOADING, it
          )
        }
        config.titleDownloaded?.let {
          builder.putString(
            KEY_NOTIFICATION_TITLE_DOWNLOADED, it
          )
        }
        config.titleFailed?.let { builder.putString(KEY_NOTIFICATION_TITLE_FAILED, it) }
        config.contentDownloading?.let {
          builder.putString(
            KEY_NOTIFICATION_CONTENT_DOWNLOADING, it
          )
        }
        config.contentDownloaded?.let {
          builder.putString(
            KEY_NOTIFICATION_CONTENT_DOWNLOADED,
            it
          )
        }
        config.contentFailed?.let { builder.putString(KEY_NOTIFICATION_CONTENT_FAILED, it) }
      }

      return builder.build()
    }

    /**
     * Gets the unique work name for a model
     */
    fun getWorkName(modelName: String, quantizationSlug: String): String {
      // For example, model "m" and slug "q" give "download_m_q".
      return "download_${modelName}_$quantizationSlug"
    }
  }

  /**
   * Starts the bar at 0 and uses "Unknown" for a missing key, since unlike doWork it has no
   * failure result to return.
   */
  override suspend fun getForegroundInfo(): ForegroundInfo {
    val modelName = inputData.getString(KEY_MODEL_NAME) ?: "Unknown"
    val quantizationSlug = inputData.getString(KEY_QUANTIZATION_SLUG) ?: "Unknown"
    return createForegroundInfo(modelName, quantizationSlug, 0)
  }

  override suspend fun doWork(): Result {
    // A missing required key ends the work with failure before any notification or download
    // starts, and WorkManager does not retry it.
    val modelName = inputData.getString(KEY_MODEL_NAME) ?: return Result.failure()
    val quantizationSlug = inputData.getString(KEY_QUANTIZATION_SLUG) ?: return Result.failure()
    val modelFileDir = inputData.getString(KEY_MODEL_FILE_DIR) ?: return Result.failure()
    val baseUrl = inputData.getString(KEY_BASE_URL)

    // This "name:slug" key identifies the download in DownloadProgressManager for all updates and
    // clean-up below.
    val modelSlugWithQuantization = "$modelName:$quantizationSlug"

    // Try to start foreground service, but continue without if it fails
    val useForegroundService = try {
      // A refusal to start the foreground service is only reported through the future
      setForegroundAsync(getForegroundInfo()).get()
      // Reached only after get returns without throwing, so true means the foreground start
      // completed.
      Log.i(TAG, "Successfully started foreground service with notification for $modelSlugWithQuantization")
      true
    } catch (e: Exception) {
      // Any exception, including one rethrown by the future's get, lands here, and the work
      // carries on without foreground status.
      Log.e(
        TAG,
        "Failed to start foreground service for $modelSlugWithQuantization: ${e.javaClass.simpleName} - ${e.message}",
        e
      )
      // Fallback: try to show a regular notification instead
      try {
        showRegularNotification(modelName, quantizationSlug, 0)
        Log.i(TAG, "Showing regular notification for $modelSlugWithQuantization as fallback")
      } catch (notificationError: SecurityException) {
        Log.e(TAG, "Failed to show regular notification (permission denied): ${notificationError.message}", notificationError)
      } catch (notificationError: IllegalArgumentException) {
        Log.e(TAG, "Failed to show regular notification (invalid setup): ${notificationError.message}", notificationError)
      } catch (notificationError: IllegalStateException) {
        Log.e(TAG, "Failed to show regular notification (state error): ${notificationError.message}", notificationError)
      }
      // The flag is false even when the fallback notification also failed, so later updates keep
      // trying the regular notification.
      false
    }

    // The downloader saves into modelFileDir, and a null baseUrl is passed through unchanged to
    // the config.
    val downloader = LeapDownloader(
      LeapDownloaderConfig(
        saveDir = modelFileDir,
        baseUrl = baseUrl
      )
    )

    try {
      // Last published whole percent, captured by the callback so each threshold is measured from
      // the last publish rather than from the previous callback.
      var lastProgressUpdate = 0
      
      // The lambda runs for each progress report. It checks isStopped first and throws
      // CancellationException from inside the callback, which ends the download.
      downloader.downloadModel(modelName, quantizationSlug) { progressData ->
        // Exit download loop if worker is stopped
        if (isStopped) {
          Log.d(TAG, "Worker stopped by system, cancelling download for $modelSlugWithQuantization")
          throw kotlinx.coroutines.CancellationException("Worker stopped by system")
        }
        
        // Log EVERY progress callback for debugging
        Log.d(
          TAG,
          "Progress for $modelSlugWithQuantization: ${progressData.bytes}/${progressData.total} (${progressData.progress * PERCENTAGE_MULTIPLIER}%)"
        )

        // Update DownloadProgressManager for real-time UI updates
        DownloadProgressManager.updateProgress(
          modelSlugWithQuantization,
          ModelDownloadProgress().apply {
            // A new progress object is posted on every callback, including those below the
            // threshold, so observers of DownloadProgressManager get byte-level updates.
            totalSizeInBytes = progressData.total
            downloadedSizeInBytes = progressData.bytes
          })

        // Update notification and WorkManager progress at specified intervals
        val percentComplete = (progressData.progress * PERCENTAGE_MULTIPLIER).toInt()
        // progress is scaled by 100 and truncated, so 0.237 becomes 23. With lastProgressUpdate at
        // 18, the change is 5, which triggers an update.
        val progressChange = percentComplete - lastProgressUpdate

        // The second condition forces a publish at 100% even right after a recent one, such as 97%
        // then 100%. It also fires again for every later callback that still reports 100%.
        if (progressChange >= PROGRESS_UPDATE_THRESHOLD || percentComplete >= PROGRESS_MAX) {
          lastProgressUpdate = percentComplete

          // Update WorkManager progress
          setProgressAsync(
            workDataOf(
              KEY_PROGRESS_TOTAL to progressData.total,
              KEY_PROGRESS_DOWNLOADED to progressData.bytes,
              KEY_PROGRESS_PERCENTAGE to percentComplete
            )
          )

          // Update notification appropriately
          if (useForegroundService) {
            // The call's own exceptions are caught here; the returned future is not awaited, so a
            // failure reported only through it goes unseen.
            try {
              // Don't block on the future, just let it execute
              setForegroundAsync(createForegroundInfo(modelName, quantizationSlug, percentComplete))
            } catch (e: Exception) {
              Log.v(TAG, "Could not update foreground notification: ${e.message}")
            }
          } else {
            try {
              // Reposts under NOTIFICATION_ID, replacing the earlier regular notification instead
              // of adding a new one.
              showRegularNotification(modelName, quantizationSlug, percentComplete)
            } catch (e: Exception) {
              Log.v(TAG, "Could not update regular notification: ${e.message}")
            }
          }
        }
      }

      // Calculate actual downloaded size from files
      val resourceFolderPath = downloader.getResourceFolder(modelName, quantizationSlug)
      // The size is measured on disk after the download rather than taken from the last callback.
      // It sums every regular file under the resource folder, and stays 0 if the folder does not
      // exist.
      val resourceFolder = File(resourceFolderPath)
      var actualSize = 0L
      if (resourceFolder.exists()) {
        resourceFolder.walkTopDown()
          .filter { it.isFile }
          .forEach { file ->
            actualSize += file.length()
          }
      }

      // Update final progress with actual size
      DownloadProgressManager.updateProgress(
        modelSlugWithQuantization,
        ModelDownloadProgress().apply {
          // Setting total and downloaded to the same value makes the entry read as complete, just
          // before it is cleared.
          totalSizeInBytes = actualSize
          downloadedSizeInBytes = actualSize
        }
      )

      // Clear progress from memory on success
      DownloadProgressManager.clearProgress(modelSlugWithQuantization)
      // The stored value and its flow are dropped on each exit path (success, cancellation and
      // failure), so this worker leaves no entry behind for this key.
      DownloadProgressManager.removeFlow(modelSlugWithQuantization)

      // Show completion notification
      try {
        // The completion notice has its own try so that a notification error cannot turn a
        // finished download into a failure result.
        showCompletionNotification(modelName, quantizationSlug, success = true)
      } catch (e: Exception) {
        Log.w(TAG, "Could not show completion notification: ${e.message}")
      }

      return Result.success()

    } catch (e: kotlinx.coroutines.CancellationException) {
      // Clear progress and rethrow
      DownloadProgressManager.clearProgress(modelSlugWithQuantization)
      DownloadProgressManager.removeFlow(modelSlugWithQuantization)
      // Rethrowing keeps the coroutine cancelled; no failure notification is shown on this path.
      throw e
    } catch (e: Exception) {
      // Every other exception from the download, the size walk or the progress updates ends here,
      // and the work reports failure without retry.
      Log.e(TAG, "Download failed for $modelSlugWithQuantization", e)

      // Clear progress from memory on failure
      DownloadProgressManager.clearProgress(modelSlugWithQuantization)
      DownloadProgressManager.removeFlow(modelSlugWithQuantization)

      try {
        // Same three exception types as the start-up fallback; any other exception from the
        // failure notification escapes doWork.
        showCompletionNotification(modelName, quantizationSlug, success = false)
      } catch (notificationError: SecurityException) {
        Log.w(TAG, "Could not show failure notification (permission denied): ${notificationError.message}")
      } catch (notificationError: IllegalArgumentException) {
        Log.w(TAG, "Could not show failure notification (invalid setup): ${notificationError.message}")
      } catch (notificationError: IllegalStateException) {
        Log.w(TAG, "Could not show failure notification (state error): ${notificationError.message}")
      }

      return Result.failure()
    }
  }


  /**
   * Builds the ongoing progress notification with a Cancel action. It creates the channel on every
   * call; for an existing channel id, the system updates its name and description rather than
   * adding a second channel.
   */
  private fun createForegroundInfo(
    modelName: String, quantizationSlug: String, percentage: Int
  ): ForegroundInfo {
    val title = inputData.getString(KEY_NOTIFICATION_TITLE_DOWNLOADING)
      ?: context.getString(R.string.notification_title_downloading)
    val content = inputData.getString(KEY_NOTIFICATION_CONTENT_DOWNLOADING)
      ?: context.getString(R.string.notification_content_model_downloading)

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    val channelName = inputData.getString(KEY_NOTIFICATION_CHANNEL_NAME)
      ?: context.getString(R.string.notification_channel_name)
    val channelDescription = inputData.getString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION)
      ?: context.getString(R.string.notification_channel_description)

    val channel = NotificationChannel(
      CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = channelDescription
    }
    notificationManager.createNotificationChannel(channel)

    // The cancel broadcast carries this work's id, and the PendingIntent uses the id's hash as its
    // request code. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
    val cancelIntent = WorkerCancelReceiver.createCancelIntent(context, id)
    val cancelPendingIntent = PendingIntent.getBroadcast(
      context, id.hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(
        String.format(content, "$modelName - $quantizationSlug")
      ).setSmallIcon(android.R.drawable.stat_sys_download).setProgress(
        PROGRESS_MAX, percentage, false
      ).setOngoing(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .addAction(android.R.drawable.ic_delete, "Cancel", cancelPendingIntent)
        .build()

    // Every call uses NOTIFICATION_ID, so each update replaces the same notification, and the
    // service is declared with the data sync type.
    return ForegroundInfo(
      NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    )
  }

  /**
   * Shows a regular notification when foreground service is not available.
   */
  private fun showRegularNotification(
    modelName: String, quantizationSlug: String, percentage: Int
  ) {
    // Same content as the foreground notification but without the Cancel action. It is posted
    // directly under NOTIFICATION_ID, so the cancel in the completion method removes it.
    val notificationManager = context.getSystemService(NotificationManager::class.java)

    // Create notification channel
    val channelName = inputData.getString(KEY_NOTIFICATION_CHANNEL_NAME)
      ?: context.getString(R.string.notification_channel_name)
    val channelDescription = inputData.getString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION)
      ?: context.getString(R.string.notification_channel_description)

    val channel = NotificationChannel(
      CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = channelDescription
    }
    notificationManager.createNotificationChannel(channel)

    val title = inputData.getString(KEY_NOTIFICATION_TITLE_DOWNLOADING)
      ?: context.getString(R.string.notification_title_downloading)
    val content = inputData.getString(KEY_NOTIFICATION_CONTENT_DOWNLOADING)
      ?: context.getString(R.string.notification_content_model_downloading)

    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(
        String.format(content, "$modelName - $quantizationSlug")
      ).setSmallIcon(android.R.drawable.stat_sys_download).setProgress(
        PROGRESS_MAX, percentage, false
      ).setOngoing(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS).build()

    notificationManager.notify(NOTIFICATION_ID, notification)
  }

  private fun showCompletionNotification(
    modelName: String, quantizationSlug: String, success: Boolean
  ) {
    // Picks the success or failure strings, each override falling back to its own resource, and
    // posts a notification that is not ongoing, so the user can dismiss it.
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    val title = if (success) {
      inputData.getString(KEY_NOTIFICATION_TITLE_DOWNLOADED)
        ?: context.getString(R.string.notification_title_downloaded)
    } else {
      inputData.getString(KEY_NOTIFICATION_TITLE_FAILED)
        ?: context.getString(R.string.notification_title_download_failed)
    }
    val content = if (success) {
      inputData.getString(KEY_NOTIFICATION_CONTENT_DOWNLOADED)
        ?: context.getString(R.string.notification_content_model_downloaded)
    } else {
      inputData.getString(KEY_NOTIFICATION_CONTENT_FAILED)
        ?: context.getString(R.string.notification_content_model_download_failed)
    }

    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(
        String.format(content, "$modelName - $quantizationSlug")
      ).setSmallIcon(
        if (success) android.R.drawable.stat_sys_download_done
        else android.R.drawable.stat_notify_error
      ).setOngoing(false).build()

    // Removes a regular progress notification left by the fallback path before the completion
    // notice is posted under its own id.
    notificationManager.cancel(NOTIFICATION_ID)
    notificationManager.notify(COMPLETION_NOTIFICATION_ID, notification)
  }

}
