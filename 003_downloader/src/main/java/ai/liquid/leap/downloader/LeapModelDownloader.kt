package ai.liquid.leap.downloader

import ai.liquid.leap.ModelLoadingOptions
import ai.liquid.leap.ModelRunner
import ai.liquid.leap.downloader.service.LeapModelDownloadWorker
import ai.liquid.leap.downloader.service.NotificationConfig
import ai.liquid.leap.manifest.LeapDownloader
import ai.liquid.leap.manifest.LeapDownloaderConfig

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LeapModelDownloader(
  private val context: Context,
  modelFileDir: File? = null,
  private val notificationConfig: LeapModelDownloaderNotificationConfig = LeapModelDownloaderNotificationConfig(),
  private val downloaderConfig: LeapDownloaderConfig = LeapDownloaderConfig(),
) : CoroutineScope {
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.IO

  private val modelFileDir = modelFileDir ?: File(context.filesDir, "leap_models").also { if (!it.exists()) it.mkdirs() }
  private val leapDownloader =
    LeapDownloader(
      LeapDownloaderConfig(
        saveDir = this.modelFileDir.absolutePath,
        validateSha256 = downloaderConfig.validateSha256,
        disableSslValidation = downloaderConfig.disableSslValidation,
        baseUrl = downloaderConfig.baseUrl,
        connectTimeoutMillis = downloaderConfig.connectTimeoutMillis,
        socketTimeoutMillis = downloaderConfig.socketTimeoutMillis,
        requestTimeoutMillis = downloaderConfig.requestTimeoutMillis,
      ),
    )
  private val workManager = WorkManager.getInstance(context)
  private val mutex = Mutex()

  companion object {
    private const val TAG = "LeapModelDownloader"
  }

  init {
    if (!this.modelFileDir.exists()) {
      this.modelFileDir.mkdir()
    }
  }

  sealed interface ModelDownloadStatus {
    data object NotOnLocal : ModelDownloadStatus

    data class DownloadInProgress(
      val totalSizeInBytes: Long,
      val downloadedSizeInBytes: Long,
    ) : ModelDownloadStatus

    data class Downloaded(
      val totalSizeInBytes: Long,
    ) : ModelDownloadStatus
  }

  /**
   * Gets the local file directory for a specific model resource.
   *
   * @param modelName The model's registry name key
   * @param quantizationSlug The quantization name that specifies the specific configuration of the model
   * @return File representing the directory where the downloaded model is (to be) stored
   */
  fun getModelResourceFolder(
    modelName: String,
    quantizationSlug: String,
  ): File = File(leapDownloader.getResourceFolder(modelName = modelName, quantizationSlug = quantizationSlug))

  /**
   * Download a model resource and load it into memory.
   *
   * @param modelName The model's registry name key
   * @param quantizationType The quantization name that specifies the specific configuration of the model
   * @param options Optional model loading options
   * @param forceDownload Force downloading the model even if it's present on local disk
   * @return Model loaded into memory
   */
  suspend fun loadModel(
    modelName: String,
    quantizationType: String,
    options: ModelLoadingOptions? = null,
    forceDownload: Boolean = false,
  ): ModelRunner =
    leapDownloader.loadModel(
      modelName = modelName,
      quantizationSlug = quantizationType,
      options = options,
      forceDownload = forceDownload,
    )

  /**
   * Request to download a model resource, the download is queued and worked upon by the background WorkManager.
   * If the model file already exists, this function will do nothing.
   *
   * To know the actual download status, query the progress via [observeDownloadProgress] or query the model status
   * on local disk with [queryStatus].
   *
   * @param modelName The model's registry name key
   * @param quantizationSlug The quantization name that specifies the specific configuration of the model
   * @param forceDownload Force downloading the model even if it's present on local disk
   */
  suspend fun requestDownloadModel(
    modelName: String,
    quantizationSlug: String,
    forceDownload: Boolean = false,
  ): Unit = mutex.withLock {
    // Check notification permission on Android 13+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val hasPermission =
        ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
      if (!hasPermission) {
        Log.w(
          TAG,
          "POST_NOTIFICATIONS permission is not granted. The notification will not be visible.",
        )
      }
    }

    // Check if the model already exists locally
    val isOnLocal =
      if (forceDownload) {
        null
      } else {
        // Try to get the cached manifest
        leapDownloader.getCachedManifest(modelName = modelName, quantizationSlug = quantizationSlug)
      } != null

    if (isOnLocal) {
      return@withLock
    }

    // Enqueue work request
    val workName = LeapModelDownloadWorker.getWorkName(modelName, quantizationSlug)

    val inputData =
      LeapModelDownloadWorker.createInputData(
        modelName = modelName,
        quantizationSlug = quantizationSlug,
        modelFileDir = this@LeapModelDownloader.modelFileDir.absolutePath,
        baseUrl = this@LeapModelDownloader.downloaderConfig.baseUrl,
        notificationConfig =
          NotificationConfig(
            channelName = this@LeapModelDownloader.notificationConfig.notificationChannelName,
            channelDescription = this@LeapModelDownloader.notificationConfig.notificationChannelDescription,
            titleDownloading = this@LeapModelDownloader.notificationConfig.notificationTitleDownloading,
            titleDownloaded = this@LeapModelDownloader.notificationConfig.notificationTitleDownloaded,
            titleFailed = this@LeapModelDownloader.notificationConfig.notificationTitleDownloadFailed,
            contentDownloading =
              this@LeapModelDownloader.notificationConfig.notificationContentDownloadingTemplate,
            contentDownloaded =
              this@LeapModelDownloader.notificationConfig.notificationContentDownloadedTemplate,
            contentFailed =
              this@LeapModelDownloader.notificationConfig.notificationContentDownloadFailedTemplate,
          ),
      )

    val workRequest =
      OneTimeWorkRequestBuilder<LeapModelDownloadWorker>()
        .setInputData(inputData)
        .build()

    // Use KEEP to prevent duplicate downloads
    workManager.enqueueUniqueWork(
      workName,
      ExistingWorkPolicy.KEEP,
      workRequest,
    )

    Log.d(TAG, "Enqueued download work for $modelName - $quantizationSlug")
  }

  /**
   * Convenience overload accepting a [DownloadableModel]. Delegates to the primary implementation.
   */
  suspend fun requestDownloadModel(
    model: DownloadableModel,
    forceDownload: Boolean = false,
  ): Unit = requestDownloadModel(
    modelName = model.modelName,
    quantizationSlug = model.quantizationType,
    forceDownload = forceDownload,
  )

  /**
   * Request to stop a model download. If the model is not actively downloading or is on local, this function will do nothing.
   *
   * @param modelName The model's registry name key
   * @param quantizationSlug The quantization name that specifies the specific configuration of the model
   * @return The value returned by [Log.d] for the cancellation message
   */
  suspend fun requestStopDownload(
    modelName: String,
    quantizationSlug: String,
  ): Int {
    return mutex.withLock {
      val workName = LeapModelDownloadWorker.getWorkName(modelName, quantizationSlug)

      // Cancel the work request
      workManager.cancelUniqueWork(workName)

      Log.d(TAG, "Cancelled download work for $modelName - $quantizationSlug")
    }
  }

  /**
   * Convenience overload accepting a [DownloadableModel]. Delegates to the primary implementation.
   */
  suspend fun requestStopDownload(model: DownloadableModel) {
    requestStopDownload(
      modelName = model.modelName,
      quantizationSlug = model.quantizationType,
    )
  }

  /**
   * Query the status of a model
   *
   * @param modelName The model's registry name key
   * @param quantizationSlug The quantization name that specifies the specific configuration of the model
   * @return [ModelDownloadStatus.NotOnLocal] if the model is neither on local nor being downloaded,
   * [ModelDownloadStatus.DownloadInProgress] with the download progress, or [ModelDownloadStatus.Downloaded]
   * with the total size of the model files on local disk.
   */
  suspend fun queryStatus(
    modelName: String,
    quantizationSlug: String,
  ): ModelDownloadStatus {
    // Check if the model already exists locally
    // Try to get the cached manifest
    val manifest = leapDownloader.getCachedManifest(modelName = modelName, quantizationSlug = quantizationSlug)

    if (manifest != null) {
      // Model is already downloaded locally
      val resourceFolder = getModelResourceFolder(modelName, quantizationSlug)
      val totalSize = withContext(Dispatchers.IO, LeapModelDownloaderQueryStatusTotalSizeClosure(resourceFolder))
      return ModelDownloadStatus.Downloaded(totalSize)
    }

    // Check if there's an active download work
    val workName = LeapModelDownloadWorker.getWorkName(modelName, quantizationSlug)
    val workInfos =
      withContext(Dispatchers.IO) {
        workManager.getWorkInfosForUniqueWork(workName).get()
      }

    // Only the first work info of the unique work is considered
    for (workInfo in workInfos) {
      when (workInfo.state) {
        WorkInfo.State.RUNNING,
        WorkInfo.State.ENQUEUED,
        -> {
          val totalSize = workInfo.progress.getLong(LeapModelDownloadWorker.KEY_PROGRESS_TOTAL, -1L)
          val downloadedSize = workInfo.progress.getLong(LeapModelDownloadWorker.KEY_PROGRESS_DOWNLOADED, 0L)
          return@queryStatus ModelDownloadStatus.DownloadInProgress(totalSize, downloadedSize)
        }
        WorkInfo.State.SUCCEEDED -> {
          // Download completed, check again if manifest exists
          // Try to get the cached manifest
          val manifest = leapDownloader.getCachedManifest(modelName = modelName, quantizationSlug = quantizationSlug)
          if (manifest == null) {
            return@queryStatus ModelDownloadStatus.NotOnLocal
          }
          val resourceFolder = getModelResourceFolder(modelName, quantizationSlug)
          val totalSize = withContext(Dispatchers.IO, LeapModelDownloaderQueryStatusTotalSizeClosure(resourceFolder))
          return@queryStatus ModelDownloadStatus.Downloaded(totalSize)
        }
        else -> {
          // Work failed, was cancelled or is in another state
          return@queryStatus ModelDownloadStatus.NotOnLocal
        }
      }
    }

    return ModelDownloadStatus.NotOnLocal
  }

  /**
   * Convenience overload accepting a [DownloadableModel]. Delegates to the primary implementation.
   */
  suspend fun queryStatus(model: DownloadableModel): ModelDownloadStatus =
    queryStatus(
      modelName = model.modelName,
      quantizationSlug = model.quantizationType,
    )

  /**
   * Observe the progress of a model download as a [StateFlow].
   *
   * @param modelName The model's registry name key
   * @param quantizationSlug The quantization name that specifies the specific configuration of the model
   * @return A [StateFlow] that updates with the [ModelDownloadProgress] of the download
   */
  fun observeDownloadProgress(
    modelName: String,
    quantizationSlug: String,
  ): StateFlow<ModelDownloadProgress?> {
    val key = "$modelName:$quantizationSlug"
    return DownloadProgressManager.getProgressFlow(key)
  }

  /**
   * Convenience overload accepting a [DownloadableModel]. Delegates to the primary implementation.
   */
  fun observeDownloadProgress(model: DownloadableModel): StateFlow<ModelDownloadProgress?> =
    observeDownloadProgress(
      modelName = model.modelName,
      quantizationSlug = model.quantizationType,
    )

  /**
   * Gets the download size of the model resource.
   *
   * @param modelName The model's registry name key
   * @param quantizationSlug The quantization name that specifies the specific configuration of the model
   * @return Size in bytes of the model resource
   */
  suspend fun getModelSize(
    modelName: String,
    quantizationSlug: String,
  ): Long =
    leapDownloader.getModelSize(
      modelName = modelName,
      quantizationSlug = quantizationSlug,
    )

  /**
   * Convenience overload accepting a [DownloadableModel]. Delegates to the primary implementation.
   */
  suspend fun getModelSize(model: DownloadableModel): Long =
    getModelSize(
      modelName = model.modelName,
      quantizationSlug = model.quantizationType,
    )

  @Deprecated(
    "No longer needed with WorkManager - downloads are managed automatically",
    ReplaceWith("Unit"),
  )
  suspend fun requestStopService() {
    Log.d(TAG, "requestStopService() is deprecated and no longer needed with WorkManager")
  }
}
