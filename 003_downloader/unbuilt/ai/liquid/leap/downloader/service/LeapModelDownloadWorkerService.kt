/*
 * Runs an Android foreground service that downloads model files over HTTP one at a time and
 * exposes queueing, cancelling and progress queries through an AIDL binder. A client's
 * requestDownloadModel call stores a zero progress entry keyed by local file path and puts the
 * request on a blocking queue. A single-thread executor runs downloadWorkerLoop, which takes each
 * request, streams it to a ".downloading" file and renames that file onto the target once the
 * download succeeds. The queue, the progress map and the stop set are shared between binder
 * threads and the worker thread. onStartCommand must run before any download proceeds, because it
 * fills the notification strings and submits the worker loop; result notifications are posted back
 * on the main thread.
 */
package ai.liquid.leap.downloader.service

import ai.liquid.leap.downloader.ILeapModelDownloadWorkerInterface
import ai.liquid.leap.downloader.ModelDownloadProgress
import ai.liquid.leap.downloader.ModelDownloadRequest
import ai.liquid.leap.downloader.R

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class LeapModelDownloadWorkerService : Service() {
  companion object {
    const val TAG: String = "LeapModelDownloadWorkerService"
    const val CHANNEL_ID: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerServiceChannel"
    /**
     * One notification id serves both the foreground notification and every per-download
     * notification, so each post replaces the previous one, and onStartCommand looks for this id
     * to decide whether to call startForeground.
     */
    const val SERVICE_ID: Int = 2009552

    /**
     * Key to indicate notification channel name in the Intent
     */
    const val CHANNEL_NAME_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.CHANNEL_NAME_KEY"

    /**
     * Key to indicate notification channel description in the Intent
     */
    const val CHANNEL_DESCRIPTION_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.CHANNEL_DESCRIPTION_KEY"

    /**
     * Key to indicate the notification title when model downloading starts in the Intent
     */
    const val DOWNLOADING_TITLE_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.DOWNLOADING_TITLE_KEY"

    /**
     * Key to indicate the notification title when model finishes downloading in the Intent
     */
    const val DOWNLOADED_TITLE_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.DOWNLOADED_TITLE_KEY"

    /**
     * Key to indicate the notification title when model fails to download in the Intent
     */
    const val DOWNLOAD_FAILED_TITLE_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.DOWNLOAD_FAILED_TITLE_KEY"

    /**
     * Key to indicate the content of a notification when downloader service fires up and waits for
     * request in the Intent
     */
    const val WAIT_FOR_DOWNLOAD_REQUEST_CONTENT_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.WAIT_FOR_DOWNLOAD_REQUEST_CONTENT_KEY"

    /**
     * Key to indicate the content of a notification when downloading model in the Intent
     */
    const val DOWNLOADING_CONTENT_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.DOWNLOADING_CONTENT_KEY"

    /**
     * Key to indicate the content of a notification when downloading a model has finished in the
     * Intent
     */
    const val DOWNLOADED_CONTENT_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.DOWNLOADED_CONTENT_KEY"

    /**
     * Key to indicate the content of a notification when downloading a model has failed in the
     * Intent
     */
    const val DOWNLOAD_FAILED_CONTENT_KEY: String =
      "ai.liquid.leap.downloader.service.LeapModelDownloadWorkerService.DOWNLOAD_FAILED_CONTENT_KEY"

    /**
     * Foreground service will stop itself if there has not been new downloading request in this
     * time span
     */
    const val SERVICE_IDLE_TIMEOUT_MS: Long = 10 * 1000

    @Volatile
    private var serviceRunning: Boolean = false

    /**
     * @return true if the service is running.
     */
    fun isServiceRunning(): Boolean {
      return serviceRunning
    }
  }

  /**
   * Guards onStartCommand so the worker loop is submitted once, even though repeated startService
   * calls and START_STICKY restarts deliver many onStartCommand calls.
   */
  private var isServiceInitialized: Boolean = false
  /**
   * A single thread means downloads never overlap. After onDestroy calls shutdown, isShutdown
   * turns true and the loop exits at its next check.
   */
  private val downloaderExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Binder threads put requests here and the worker polls them. A request that is currently
   * downloading has already left the queue, and requestStopDownloadModel relies on that to tell
   * queued requests from the active one.
   */
  private val downloadRequestQueue: LinkedBlockingQueue<ModelDownloadRequest> =
    LinkedBlockingQueue<ModelDownloadRequest>()
  /**
   * Holds local paths whose active download should be abandoned. The worker checks this set after
   * every read and removes the entry once it acts on it.
   */
  private val stopDownloadRequestedLocalPaths: MutableSet<String> =
    Collections.synchronizedSet(HashSet<String>())
  /**
   * All of these strings are set by parseContent on every onStartCommand, and the last start wins.
   * The three content templates are format strings that receive the model name.
   */
  private lateinit var notificationChannelName: String
  private lateinit var notificationChannelDescription: String
  private lateinit var notificationTitleDownloading: String
  private lateinit var notificationTitleDownloaded: String
  private lateinit var notificationTitleDownloadFailed: String
  private lateinit var notificationContentDownloadingTemplate: String
  private lateinit var notificationContentDownloadedTemplate: String
  private lateinit var notificationContentDownloadFailedTemplate: String
  private lateinit var notificationContentWaitForDownloadRequest: String

  /**
   * Keyed by local file path. An entry exists exactly while a request is queued or downloading,
   * which makes it both the duplicate filter and the isDownloading answer. Individual map calls
   * are synchronized.
   */
  private val modelDownloadingProgress: MutableMap<String, ModelDownloadProgress> =
    Collections.synchronizedMap(LinkedHashMap<String, ModelDownloadProgress>())

  override fun onCreate() {
    super.onCreate()
    // Set here rather than in onStartCommand, so a service that is only bound also reports itself
    // as running.
    serviceRunning = true
  }

  override fun onDestroy() {
    super.onDestroy()
    serviceRunning = false
    // shutdown does not interrupt the worker; the loop ends after its current poll times out or
    // its current download returns.
    downloaderExecutor.shutdown()
  }

  /**
   * Called when the system's time limit for this foreground service type runs out.
   * stopSelf(startId) stops the service only if no newer start has arrived since.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    super.onTimeout(startId, fgsType)
    stopSelf(startId)
  }

  override fun onBind(intent: Intent): IBinder {
    return binder
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    // A missing permission only produces a log entry; the service still starts and downloads, but
    // its notification is not shown.
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.POST_NOTIFICATIONS
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      Log.w(
        TAG,
        "POST_NOTIFICATIONS permission is not granted. The notification of the foreground service" +
          " will not be visible."
      )
    }

    // Parse the content in the Intent
    parseContent(intent)

    // Create notification channel
    val channel = NotificationChannel(
      /* id = */ CHANNEL_ID,
      /* name = */ notificationChannelName,
      /* importance = */ NotificationManager.IMPORTANCE_HIGH
    )
    channel.setDescription(notificationChannelDescription)
    val notificationManager = getSystemService(NotificationManager::class.java)
    // Runs on every start. Creating a channel whose id already exists updates its name and
    // description instead of adding a second channel.
    notificationManager.createNotificationChannel(channel)

    // Start foreground
    val activeNotifications = notificationManager.activeNotifications
    // Only start foreground if no notification of this service is active yet. The existing one
    // will stop itself after time elapses if there is no new request.
    val noServiceNotification = activeNotifications.none { it.id == SERVICE_ID }
    if (noServiceNotification) {
      val notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(notificationTitleDownloading)
        .setContentText(notificationContentWaitForDownloadRequest)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        .setOngoing(true)
        .build()
      // The data-sync type passed here has to match a foreground service type declared for this
      // service, or the platform rejects the call.
      ServiceCompat.startForeground(
        /* service = */ this,
        /* id = */ SERVICE_ID,
        /* notification = */ notification,
        /* foregroundServiceType = */ ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      )
    }

    // Start the downloader worker
    if (!isServiceInitialized) {
      // Set before the submit on the main thread, so a later onStartCommand cannot submit a second
      // loop.
      isServiceInitialized = true
      downloaderExecutor.submit {
        downloadWorkerLoop()
      }
      Log.i(TAG, "Model download worker service started.")
    }

    // After the process is killed, a sticky service may be restarted with a null intent;
    // parseContent then falls back to the string resources for every value.
    return START_STICKY
  }

  /**
   * Each value falls back to its string resource when the intent is null or lacks that extra. For
   * example, a null intent yields only resource strings, and an intent carrying only
   * CHANNEL_NAME_KEY overrides the channel name alone.
   */
  private fun parseContent(intent: Intent?) {
    this.notificationChannelName = intent?.getStringExtra(CHANNEL_NAME_KEY)
      ?: getString(R.string.notification_channel_name)
    this.notificationChannelDescription = intent?.getStringExtra(CHANNEL_DESCRIPTION_KEY)
      ?: getString(R.string.notification_channel_description)
    this.notificationTitleDownloading = intent?.getStringExtra(DOWNLOADING_TITLE_KEY)
      ?: getString(R.string.notification_title_downloading)
    this.notificationTitleDownloaded = intent?.getStringExtra(DOWNLOADED_TITLE_KEY)
      ?: getString(R.string.notification_title_downloaded)
    this.notificationTitleDownloadFailed = intent?.getStringExtra(DOWNLOAD_FAILED_TITLE_KEY)
      ?: getString(R.string.notification_title_download_failed)
    this.notificationContentDownloadingTemplate = intent?.getStringExtra(DOWNLOADING_CONTENT_KEY)
      ?: getString(R.string.notification_content_model_downloading)
    this.notificationContentDownloadedTemplate = intent?.getStringExtra(DOWNLOADED_CONTENT_KEY)
      ?: getString(R.string.notification_content_model_downloaded)
    this.notificationContentDownloadFailedTemplate = intent?.getStringExtra(DOWNLOAD_FAILED_CONTENT_KEY)
      ?: getString(R.string.notification_content_model_download_failed)
    this.notificationContentWaitForDownloadRequest =
      intent?.getStringExtra(WAIT_FOR_DOWNLOAD_REQUEST_CONTENT_KEY)
        ?: getString(R.string.notification_content_wait_for_download)
  }

  @WorkerThread
  private fun downloadWorkerLoop() {
    // Poll with a timeout so that if there is no more download request for a period of time, the
    // foreground service stops itself. A bound client keeps the service alive past stopSelf, so
    // the loop goes on polling until onDestroy shuts the executor down.
    val mainHandler = Handler(Looper.getMainLooper())
    while (!downloaderExecutor.isShutdown) {
      val request =
        downloadRequestQueue.poll(SERVICE_IDLE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      // A null result means the queue stayed empty for SERVICE_IDLE_TIMEOUT_MS (10 s). The loop
      // continues rather than breaking, so if a bound client keeps the service alive, it simply
      // polls again.
      if (request == null) {
        stopSelf()
        continue
      }

      // The notification methods are @MainThread, so they are posted to the main looper. Posts
      // from this thread run in order, so the "downloading" notification always precedes the
      // result notification.
      mainHandler.post { postModelDownloadingNotification(request) }
      val reason = downloadModelFile(request)
      when (reason) {
        DownloadFinishReason.SUCCESS -> {
          mainHandler.post { postModelDownloadedNotification(request) }
        }

        DownloadFinishReason.ERROR -> {
          mainHandler.post { postModelDownloadFailureNotification(request) }
        }

        // A user stop gets no result notification; the shared notification is cancelled directly
        // from the worker thread.
        DownloadFinishReason.USER_STOP -> {
          val notificationManager = getSystemService(NotificationManager::class.java)
          notificationManager.cancel(SERVICE_ID)
        }
      }

      // Clearing both entries lets the same path be requested again. It also drops a stop flag
      // that arrived after the download had already finished.
      stopDownloadRequestedLocalPaths.remove(request.localFilePath)
      modelDownloadingProgress.remove(request.localFilePath)
    }
  }

  /**
   * Streams the response in 4096-byte chunks into the temp file, updating the progress entry after
   * each chunk. It returns USER_STOP, ERROR or SUCCESS, and only SUCCESS leaves the target file
   * replaced.
   */
  @WorkerThread
  private fun downloadModelFile(request: ModelDownloadRequest): DownloadFinishReason {
    val targetFile = File(request.localFilePath)
    if (targetFile.exists()) {
      Log.w(
        TAG,
        "File ${targetFile.path} exists. It will be replaced once the new file is downloaded"
      )
    }

    val okhttpClient = OkHttpClient()
    val httpRequestBuilder = Request.Builder().url(request.url)
    for ((key, value) in request.headers) {
      httpRequestBuilder.header(key, value)
    }
    val httpRequest = httpRequestBuilder.build()

    // Download to `.downloading` first. If the download is successful, then rename back to
    // target file name
    val tempFile = File("${request.localFilePath}.downloading")
    // The temp file is created or truncated before the request is sent. The finally block closes
    // it on every return path.
    val downloadOutputStream = FileOutputStream(tempFile)
    var response: Response? = null
    try {
      response = okhttpClient.newCall(httpRequest).execute()
      // Only status 200 is accepted. For example, a 206 or a 404 deletes the temp file and returns
      // ERROR.
      if (response.code != 200) {
        tempFile.delete()
        return DownloadFinishReason.ERROR
      }
      val contentLength = response.header(name = "Content-Length")
      // When the header is missing, totalSize is -1, meaning the size is unknown. A header of
      // "1048576" gives 1048576.
      val totalSize = contentLength?.toLong() ?: -1L

      var downloadedSize = 0L
      val inputStream = response.body.byteStream()
      val bytesBuffer = ByteArray(size = 4096)
      while (true) {
        val readSize = inputStream.read(bytesBuffer)
        // For a 10000-byte body, the reads return 4096, 4096, 1808 and then -1, so downloadedSize
        // goes through 4096, 8192 and 10000.
        if (readSize != -1) {
          downloadOutputStream.write(bytesBuffer, 0, readSize)
          downloadedSize += readSize

          // Normally this updates the entry created by requestDownloadModel in place, so its
          // totalSizeInBytes changes from 0 to the header value or -1.
          val progress = modelDownloadingProgress[request.localFilePath] ?: ModelDownloadProgress()
          progress.totalSizeInBytes = totalSize
          progress.downloadedSizeInBytes = downloadedSize
          modelDownloadingProgress[request.localFilePath] = progress
        }

        // The stop check sits before the -1 break, so a stop requested by the time of the final
        // read still discards the file instead of renaming it.
        if (stopDownloadRequestedLocalPaths.contains(request.localFilePath)) {
          stopDownloadRequestedLocalPaths.remove(request.localFilePath)
          tempFile.delete()
          return DownloadFinishReason.USER_STOP
        }
        if (readSize == -1) {
          break
        }
      }
    } catch (e: IOException) {
      // Covers both network failures and disk write failures. The temp file is deleted here, and
      // the finally block still runs.
      Log.w(TAG, "IOException: $e")
      tempFile.delete()
      return DownloadFinishReason.ERROR
    } finally {
      downloadOutputStream.close()
      response?.close()
    }

    // The existing target is touched only at this point, after a complete download; if the rename
    // fails, ERROR is returned.
    if (!tempFile.renameTo(targetFile)) {
      return DownloadFinishReason.ERROR
    }
    return DownloadFinishReason.SUCCESS
  }

  /**
   * Replaces the shared notification with an ongoing one for this model. For example, a template
   * "Downloading %s" with modelName "m1" produces "Downloading m1".
   */
  @MainThread
  private fun postModelDownloadingNotification(request: ModelDownloadRequest) {
    val notificationManager = getSystemService(NotificationManager::class.java)

    // Cancel the old notification first
    notificationManager.cancel(SERVICE_ID)

    val notificationContent =
      notificationContentDownloadingTemplate.format(request.modelName)
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(notificationTitleDownloading)
      .setContentText(notificationContent)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setOngoing(true)
      .build()
    // notify can throw SecurityException, for example when notification permission is missing. It
    // is logged so the main thread keeps running.
    try {
      notificationManager.notify(SERVICE_ID, notification)
    } catch (e: SecurityException) {
      Log.w(TAG, "Failed to post the notification of downloader: $e")
    }
  }

  /**
   * The success notification is not ongoing, so the user can dismiss it, and it uses the
   * download-done icon.
   */
  @MainThread
  private fun postModelDownloadedNotification(request: ModelDownloadRequest) {
    val notificationManager = getSystemService(NotificationManager::class.java)

    // Cancel the old notification first
    notificationManager.cancel(SERVICE_ID)

    val notificationContent =
      notificationContentDownloadedTemplate.format(request.modelName)
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(notificationTitleDownloaded)
      .setContentText(notificationContent)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOngoing(false)
      .build()
    try {
      notificationManager.notify(SERVICE_ID, notification)
    } catch (e: SecurityException) {
      Log.w(TAG, "Failed to post the notification of downloader: $e")
    }
  }

  /**
   * Uses the same non-ongoing style and done icon as the success notification; only the title and
   * template differ.
   */
  @MainThread
  private fun postModelDownloadFailureNotification(request: ModelDownloadRequest) {
    val notificationManager = getSystemService(NotificationManager::class.java)

    // Cancel the old notification first
    notificationManager.cancel(SERVICE_ID)

    val notificationContent =
      notificationContentDownloadFailedTemplate.format(request.modelName)
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(notificationTitleDownloadFailed)
      .setContentText(notificationContent)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOngoing(false)
      .build()
    try {
      notificationManager.notify(SERVICE_ID, notification)
    } catch (e: SecurityException) {
      Log.w(TAG, "Failed to post the notification of downloader: $e")
    }
  }

  /**
   * These methods run on binder threads and identify a download only by localFilePath, so two
   * requests with different URLs but the same path count as the same download. A null request is
   * ignored everywhere.
   */
  private val binder = object : ILeapModelDownloadWorkerInterface.Stub() {
    override fun requestDownloadModel(request: ModelDownloadRequest?) {
      if (request == null) {
        return
      }
      // A path that is already queued or downloading is dropped silently, even when the URL or
      // headers differ.
      if (modelDownloadingProgress.containsKey(request.localFilePath)) {
        return
      }

      // The entry is stored before the put, so isDownloading reports true as soon as this call
      // returns, even before the worker picks the request up.
      val initialProgress = ModelDownloadProgress()
      initialProgress.totalSizeInBytes = 0L
      initialProgress.downloadedSizeInBytes = 0L
      modelDownloadingProgress[request.localFilePath] = initialProgress

      downloadRequestQueue.put(request)
    }

    override fun requestStopDownloadModel(request: ModelDownloadRequest?) {
      if (request == null) {
        return
      }
      if (!modelDownloadingProgress.containsKey(request.localFilePath)) {
        return
      }

      // Removes every queued entry for the path. False means the worker has already taken the
      // request, so it must be the active download.
      val removedFromQueue = downloadRequestQueue.removeIf {
        it.localFilePath == request.localFilePath
      }
      if (!removedFromQueue) {
        // The request is not in the queue, then the model is being actively downloaded
        stopDownloadRequestedLocalPaths.add(request.localFilePath)
      } else {
        // A request taken off the queue never reaches the worker loop, which clears its progress
        modelDownloadingProgress.remove(request.localFilePath)
      }
    }

    // Returns true for both queued and active requests; it becomes false once the worker removes
    // the entry or a queued request is cancelled.
    override fun isDownloading(request: ModelDownloadRequest?): Boolean {
      return request != null
        && modelDownloadingProgress.containsKey(request.localFilePath)
    }

    // Returns null when nothing is queued or downloading for the path. A queued request reports 0
    // of 0 bytes, and an active download with no Content-Length reports a total of -1.
    override fun downloadingProgress(request: ModelDownloadRequest?): ModelDownloadProgress? {
      return if (request != null) modelDownloadingProgress[request.localFilePath] else null
    }
  }

  /**
   * downloadModelFile returns one of these values, and the worker loop picks the notification from
   * it.
   */
  private enum class DownloadFinishReason {
    SUCCESS,
    ERROR,
    USER_STOP
  }
}
