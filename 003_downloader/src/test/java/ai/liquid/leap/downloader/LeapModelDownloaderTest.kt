/*
 * Tests LeapModelDownloader, which schedules model downloads as unique WorkManager work and
 * reports progress, status and notifications; it runs under Robolectric with a local model server.
 * Each test serves a freshly named model with a 1,000,000-byte file and a q manifest. Helpers poll
 * the unique work's state, hook the first progress event to act mid-download, and read a posted
 * notification's title and text. The tests cover a full download, custom notification texts,
 * stopping from code and from the notification's Cancel action, a failing download, size queries
 * and loading a model.
 */
package ai.liquid.leap.downloader

import ai.liquid.leap.downloader.LeapModelDownloader.ModelDownloadStatus
import ai.liquid.leap.downloader.service.LeapModelDownloadWorker
import ai.liquid.leap.manifest.LeapDownloaderConfig
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeapModelDownloaderTest {
    @get:Rule val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A random name for each test instance keeps its work name, files and notification texts from
     * matching another test's.
     */
    private val model = "m" + UUID.randomUUID().toString().take(8)
    private lateinit var server: ModelServer

    // Collectors here run in the thread that reports progress, so they can act while a download is on.
    private val watchers = CoroutineScope(Dispatchers.Unconfined)

    @Before
    fun setUp() {
        val dir = folder.newFolder("served", model)
        // 1,000,000 bytes, the size that the progress and status checks expect.
        File(dir, "model.bin").writeBytes(ByteArray(1_000_000) { it.toByte() })
        File(dir, "q.json").writeText("""{"loadTimeParameters": {"type": "text-to-text", "model": "model.bin"}}""")
        // The parent folder is served, so the model is reachable under its name.
        server = ModelServer.start(dir.parentFile)
    }

    @After
    fun tearDown() {
        // Cancelling the scope ends collectors still waiting for progress, such as those from a
        // test whose hook never fired.
        watchers.cancel()
        server.close()
    }

    private fun downloader(notificationConfig: LeapModelDownloaderNotificationConfig = LeapModelDownloaderNotificationConfig()) =
        LeapModelDownloader(context, notificationConfig = notificationConfig, downloaderConfig = LeapDownloaderConfig(baseUrl = server.url))

    /**
     * single fails if there is no work, or more than one, under the name that the worker's
     * getWorkName builds from the model and quantization q.
     */
    private fun work(modelName: String = model): WorkInfo = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork(LeapModelDownloadWorker.getWorkName(modelName, "q")).get().single()

    /**
     * Polls every 20 ms for up to 30 s; on timeout, check fails and reports the state it last saw.
     */
    private fun awaitWork(state: WorkInfo.State, modelName: String = model): WorkInfo {
        val deadline = System.currentTimeMillis() + 30_000
        while (work(modelName).state != state) {
            check(System.currentTimeMillis() < deadline) { "work is ${work(modelName).state}, not $state" }
            Thread.sleep(20)
        }
        return work(modelName)
    }

    /** Runs [action] at the download's first progress, in the worker's thread, which waits for it. */
    private fun atFirstProgress(downloader: LeapModelDownloader, action: () -> Unit) {
        watchers.launch {
            // filterNotNull skips the null reported before a download starts, and first stops
            // collecting after one event, so the action runs once.
            downloader.observeDownloadProgress(model, "q").filterNotNull().first()
            action()
        }
    }

    private fun assertNotification(title: String, text: String) {
        // Reads the completion notification, whose id differs from the in-progress notification
        // used in the cancel test.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(LeapModelDownloadWorker.COMPLETION_NOTIFICATION_ID)
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun downloadsByNameWithProgressStatusAndNotification() = runBlocking {
        val downloader = downloader()
        val progress = mutableListOf<Long>()
        var statusWhileDownloading: ModelDownloadStatus? = null
        watchers.launch {
            downloader.observeDownloadProgress(model, "q").filterNotNull().collect {
                // The status is read only once, at the first progress event, while the worker is
                // still inside the download.
                if (progress.isEmpty()) statusWhileDownloading = runBlocking { downloader.queryStatus(model, "q") }
                progress.add(it.downloadedSizeInBytes)
            }
        }
        downloader.requestDownloadModel(model, "q")
        // The finished work is kept so that its id can be compared after a second request.
        val finished = awaitWork(WorkInfo.State.SUCCEEDED)

        assertTrue(statusWhileDownloading is ModelDownloadStatus.DownloadInProgress)
        assertEquals(1_000_000L, progress.last())
        assertEquals(ModelDownloadStatus.Downloaded(1_000_000), downloader.queryStatus(model, "q"))
        // The default text is the model name, a dash and the quantization, followed by the ready
        // phrase.
        assertNotification("Model downloaded", "$model - q is ready to use")

        // The model is on disk, so asking again enqueues nothing.
        downloader.requestDownloadModel(model, "q")
        assertEquals(finished.id, work().id)
    }

    @Test
    fun notificationTextsOfTheConfigReachTheWorker() = runBlocking {
        // The template's %s receives the same model - q text that the default message uses.
        val config = LeapModelDownloaderNotificationConfig.build {
            it.notificationTitleDownloaded = "Ready"
            it.notificationContentDownloadedTemplate = "Fetched %s"
        }
        val downloadable = LeapDownloadableModel(model, "q")
        downloader(config).requestDownloadModel(downloadable)
        awaitWork(WorkInfo.State.SUCCEEDED)
        // A second downloader with the default notification config reads the same status, so the
        // status does not depend on that config.
        assertEquals(ModelDownloadStatus.Downloaded(1_000_000), downloader().queryStatus(downloadable))
        assertNotification("Ready", "Fetched $model - q")
    }

    @Test
    fun stoppingARunningDownloadCancelsIt() = runBlocking {
        val downloader = downloader()
        // The hook is set before the request so it can't miss the first progress event; the stop
        // request runs while the worker waits for the hook.
        atFirstProgress(downloader) { runBlocking { downloader.requestStopDownload(model, "q") } }
        downloader.requestDownloadModel(model, "q")
        awaitWork(WorkInfo.State.CANCELLED)
        // A cancelled download leaves nothing counted as local.
        assertEquals(ModelDownloadStatus.NotOnLocal, downloader.queryStatus(model, "q"))
    }

    @Test
    fun theCancelActionOfTheNotificationCancelsTheWork() = runBlocking {
        val downloader = downloader()
        // downloading tells the test that the worker is paused mid-download; resume lets the
        // worker go on after the Cancel action has been sent.
        val downloading = CountDownLatch(1)
        val resume = CountDownLatch(1)
        atFirstProgress(downloader) {
            downloading.countDown()
            resume.await(30, TimeUnit.SECONDS)
        }
        downloader.requestDownloadModel(model, "q")
        assertTrue(downloading.await(30, TimeUnit.SECONDS))

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(LeapModelDownloadWorker.NOTIFICATION_ID)
        // The in-progress notification carries exactly one action, Cancel.
        val cancel = notification.actions.single()
        assertEquals("Cancel", cancel.title)
        cancel.actionIntent.send()
        // Idling the main looper delivers the action's intent before the worker is resumed.
        shadowOf(Looper.getMainLooper()).idle()
        resume.countDown()

        awaitWork(WorkInfo.State.CANCELLED)
        assertEquals(ModelDownloadStatus.NotOnLocal, downloader.queryStatus(model, "q"))
    }

    @Test
    fun aFailedDownloadLeavesNothingAndSaysSo() = runBlocking {
        val downloader = downloader()
        // absent isn't served, so this download can only fail.
        downloader.requestDownloadModel("absent", "q")
        awaitWork(WorkInfo.State.FAILED, "absent")
        assertEquals(ModelDownloadStatus.NotOnLocal, downloader.queryStatus("absent", "q"))
        assertNotification("Model download failed", "Could not download absent - q")
    }

    @Test
    fun sizeFolderAndLoadingAModel() = runBlocking {
        val downloader = downloader()
        // The size is known before anything has been downloaded.
        assertEquals(1_000_000L, downloader.getModelSize(model, "q"))
        // loadModel downloads the file into the resource folder, whose size is checked next,
        // before loading it.
        val runner = downloader.loadModel(model, "q")
        assertEquals(1_000_000L, File(downloader.getModelResourceFolder(model, "q"), "model.bin").length())
        val question = ChatMessage(ChatMessage.Role.USER, listOf(ChatMessageContent.Text("hi there")))
        val answer = ChatMessage(ChatMessage.Role.ASSISTANT, listOf(ChatMessageContent.Text("hi there")))
        // The runner echoes the question back as the assistant's reply.
        assertEquals(answer, runner.generateResponse(listOf(question)).first)
        runner.unload()
    }
}
