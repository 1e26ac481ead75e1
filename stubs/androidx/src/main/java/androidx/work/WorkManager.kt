/*
 * Stand-in for androidx.work's WorkManager, which no registry here serves: only the members that
 * 003_downloader calls. It runs each unique work's worker in a coroutine of its own, in this
 * process, and keeps its latest state and progress in memory.
 */
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * androidx.work's ExistingWorkPolicy also has REPLACE, APPEND and APPEND_OR_REPLACE; this stub
 * offers KEEP alone.
 */
enum class ExistingWorkPolicy {
  /** An unfinished work of the same name is left alone, and the new request is dropped. */
  KEEP,
}

class WorkInfo internal constructor(val id: UUID, val state: State, val progress: Data) {
  /**
   * The library's State also has BLOCKED, for work waiting on other work; this stub has no such
   * state.
   */
  enum class State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED }
}

class OneTimeWorkRequest internal constructor(
  internal val workerClass: Class<out CoroutineWorker>,
  internal val inputData: Data,
) {
  internal val id: UUID = UUID.randomUUID()

  class Builder(private val workerClass: Class<out CoroutineWorker>) {
    private var inputData = Data.Builder().build()

    fun setInputData(inputData: Data): Builder = apply { this.inputData = inputData }

    fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, inputData)
  }
}

@Suppress("FunctionName")
inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
  OneTimeWorkRequest.Builder(W::class.java)

class WorkManager private constructor(private val context: Context) {
  /** One enqueued request and what became of it. */
  internal class Work(val request: OneTimeWorkRequest) {
    @Volatile var state = WorkInfo.State.ENQUEUED
    @Volatile var progress = Data.Builder().build()
    @Volatile var isStopped = false
    var job: Job? = null
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val works = HashMap<String, Work>()

  // Returns nothing here, whereas the library's enqueueUniqueWork returns an Operation.
  fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
    synchronized(works) {
      val existing = works[uniqueWorkName]
      if (existingWorkPolicy == ExistingWorkPolicy.KEEP && existing != null && !existing.isFinished()) return
      val work = Work(request)
      works[uniqueWorkName] = work
      work.job = scope.launch { run(work) }
    }
  }

  fun cancelUniqueWork(uniqueWorkName: String) {
    synchronized(works) { works[uniqueWorkName] }?.let(::stop)
  }

  fun cancelWorkById(id: UUID) {
    synchronized(works) { works.values.firstOrNull { it.request.id == id } }?.let(::stop)
  }

  // The library returns a ListenableFuture; this stub returns a CompletableFuture that is already
  // completed.
  fun getWorkInfosForUniqueWork(uniqueWorkName: String): Future<List<WorkInfo>> {
    val work = synchronized(works) { works[uniqueWorkName] }
    return CompletableFuture.completedFuture(listOfNotNull(work?.let { WorkInfo(it.request.id, it.state, it.progress) }))
  }

  private suspend fun run(work: Work) {
    val worker = work.request.workerClass
      .getConstructor(Context::class.java, WorkerParameters::class.java)
      .newInstance(context, WorkerParameters(work))
    synchronized(work) { if (!work.isStopped) work.state = WorkInfo.State.RUNNING }
    val outcome = try {
      if (worker.doWork() is CoroutineWorker.Result.Success) WorkInfo.State.SUCCEEDED else WorkInfo.State.FAILED
    } catch (e: CancellationException) {
      WorkInfo.State.CANCELLED
    } catch (e: Throwable) {
      WorkInfo.State.FAILED
    }
    synchronized(work) { if (!work.isStopped) work.state = outcome }
  }

  private fun stop(work: Work) {
    synchronized(work) {
      if (work.isFinished()) return
      work.isStopped = true
      work.state = WorkInfo.State.CANCELLED
    }
    work.job?.cancel()
  }

  private fun Work.isFinished() =
    state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.FAILED || state == WorkInfo.State.CANCELLED

  companion object {
    private val managers = HashMap<Context, WorkManager>()

    /** One manager for the application, so one for the process. */
    fun getInstance(context: Context): WorkManager = synchronized(managers) {
      managers.getOrPut(context.applicationContext) { WorkManager(context.applicationContext) }
    }
  }
}
