/*
 * Stand-in for androidx.work's CoroutineWorker, WorkerParameters and ForegroundInfo, which no
 * registry here serves: only the members that 003_downloader calls. The stand-in WorkManager
 * creates the worker and runs doWork; a foreground notification is posted with the
 * NotificationManager, as no foreground service runs here.
 */
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class WorkerParameters internal constructor(internal val work: WorkManager.Work)

class ForegroundInfo(
  val notificationId: Int,
  val notification: Notification,
  val foregroundServiceType: Int,
)

abstract class CoroutineWorker(context: Context, private val params: WorkerParameters) {
  private val appContext = context.applicationContext

  val inputData: Data get() = params.work.request.inputData
  val id: UUID get() = params.work.request.id
  val isStopped: Boolean get() = params.work.isStopped

  abstract suspend fun doWork(): Result

  abstract suspend fun getForegroundInfo(): ForegroundInfo

  fun setForegroundAsync(foregroundInfo: ForegroundInfo): Future<Void?> {
    appContext.getSystemService(NotificationManager::class.java)
      .notify(foregroundInfo.notificationId, foregroundInfo.notification)
    return CompletableFuture.completedFuture(null)
  }

  fun setProgressAsync(data: Data): Future<Void?> {
    params.work.progress = data
    return CompletableFuture.completedFuture(null)
  }

  sealed class Result {
    internal object Success : Result()
    internal object Failure : Result()

    companion object {
      fun success(): Result = Success
      fun failure(): Result = Failure
    }
  }
}
