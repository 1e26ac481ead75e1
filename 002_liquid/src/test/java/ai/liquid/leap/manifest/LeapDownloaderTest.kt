/*
 * Tests LeapDownloader against a local model server that serves a temporary folder laid out as
 * model/files plus model/q4.json. setUp serves a text model and then starts the server. Every
 * downloader here shares one save directory and defaults its base URL to that server, so separate
 * downloader instances see each other's cache. The tests cover downloading with progress, manifest
 * caching with local paths, loading image and audio models, size queries, offline loading, SHA-256
 * checks and TLS validation.
 */
package ai.liquid.leap.manifest

import ai.liquid.leap.LeapException
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import java.io.File
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LeapDownloaderTest {
    @get:Rule val folder = TemporaryFolder()

    private lateinit var served: File
    private lateinit var saveDir: File
    private lateinit var server: ModelServer

    @Before
    fun setUp() {
        served = folder.newFolder("served")
        saveDir = folder.newFolder("models")
        // The text model is served in every test; the image and audio tests add their own models
        // to the same folder.
        serve("text", "model.gguf" to 300_000, manifest = """{"type": "text-to-text", "model": "model.gguf"}""")
        server = ModelServer.start(served)
    }

    @After
    fun tearDown() = server.close()

    /** Writes a model's files of the given sizes and its manifest into the served folder. */
    private fun serve(model: String, vararg files: Pair<String, Int>, manifest: String) {
        val dir = File(served, model).apply { mkdirs() }
        // Bytes cycle through 0 to 250, so the content differs from the zero-filled file that the
        // SHA test writes later.
        files.forEach { (name, size) -> File(dir, name).writeBytes(ByteArray(size) { (it % 251).toByte() }) }
        // Every manifest is named q4.json and sets temperature 0.3, so all models here share the
        // q4 quantization.
        File(dir, "q4.json").writeText("""{"loadTimeParameters": $manifest, "generationTimeParameters": {"temperature": 0.3}}""")
    }

    private fun downloader(config: LeapDownloaderConfig = LeapDownloaderConfig()) =
        LeapDownloader(config.copy(saveDir = saveDir.path, baseUrl = config.baseUrl ?: server.url))

    private val chat = listOf(ChatMessage(ChatMessage.Role.USER, listOf(ChatMessageContent.Text("tell me more"))))

    @Test
    fun downloadsCachesAndLoadsATextModel() = runBlocking {
        val downloader = downloader()
        val progress = mutableListOf<DownloadProgress>()
        downloader.downloadModel("text", "q4") { progress.add(it) }

        val file = File(downloader.getResourceFolder("text", "q4"), "model.gguf")
        assertEquals(300_000L, file.length())
        // The last progress event has bytes equal to total, which gives a fraction of exactly 1.
        assertEquals(DownloadProgress(300_000, 300_000), progress.last())
        assertEquals(1f, progress.last().progress)
        val cached = downloader.getCachedManifest("text", "q4")!!
        // The cached manifest names the model by its absolute local path, not by the relative name
        // it was served under.
        assertEquals(TextToTextLoadParams(file.absolutePath), cached.loadTimeParameters)
        assertEquals(0.3f, cached.generationTimeParameters?.temperature)
        // The manifest is also written into the save directory under the name that
        // manifestFilename gives.
        assertTrue(File(saveDir, manifestFilename("text", "q4")).isFile)

        val runner = downloader.loadModel("text", "q4")
        // The loaded runner echoes the user's text, so the reply holds it as its single text part.
        assertEquals("tell me more", (runner.generateResponse(chat).first.content.single() as ChatMessageContent.Text).text)
        runner.unload()
    }

    @Test
    fun imageAndAudioModelsLoadWithEveryPath() = runBlocking {
        serve("image", "model.gguf" to 10, "mmproj.gguf" to 20, manifest =
            """{"type": "image-to-text", "model": "model.gguf", "multimodalProjector": "mmproj.gguf"}""")
        serve("audio", "model.gguf" to 10, "mmproj.gguf" to 20, "decoder.gguf" to 30, "tokenizer.bin" to 40, manifest =
            """{"type": "lfm2-audio-v1", "model": "model.gguf", "multimodalProjector": "mmproj.gguf",
               "audioDecoder": "decoder.gguf", "audioTokenizer": "tokenizer.bin"}""")
        val downloader = downloader()
        downloader.loadModel("image", "q4").unload()
        downloader.loadModel("audio", "q4").unload()
        // 10+20+30+40 gives 100, so all four files of the audio model, and nothing else, are in
        // its resource folder.
        assertEquals(100L, File(downloader.getResourceFolder("audio", "q4")).listFiles()!!.sumOf { it.length() })

        // Each local file reaches the engine: without it, loading fails naming its option.
        val files = mapOf("mmproj.gguf" to "mmprojPath", "decoder.gguf" to "modelAudioDecoderPath", "tokenizer.bin" to "audioTokenizerPath")
        for ((name, option) in files) {
            val file = File(downloader.getResourceFolder("audio", "q4"), name)
            // Each file is moved aside so loading can't find it, then restored, so each round
            // misses exactly one file.
            val aside = File(file.path + ".aside").also { file.renameTo(it) }
            val error = assertThrows(LeapException::class.java) { runBlocking { downloader.loadModel("audio", "q4") } }
            // error.message is passed as the assertion text so that a failure shows what the
            // engine reported.
            assertTrue(error.message, error.message!!.contains(option))
            aside.renameTo(file)
        }
    }

    @Test
    fun modelSizeIsTheFilesBytes() = runBlocking {
        assertEquals(300_000L, downloader().getModelSize("text", "q4"))
        // Asking for the size does not create the model's local folder, so nothing has been
        // downloaded.
        assertFalse(File(downloader().getResourceFolder("text", "q4")).exists())
    }

    @Test
    fun aCachedModelLoadsWithoutTheServerAndForceDownloadFetchesAgain() = runBlocking {
        val downloader = downloader()
        downloader.downloadModel("text", "q4")
        server.close()
        // The server is closed, so this load can only succeed from the cache.
        downloader.loadModel("text", "q4").unload()
        // forceDownload skips the cache and goes to the closed server, so it fails.
        assertThrows(Exception::class.java) { runBlocking { downloader.loadModel("text", "q4", forceDownload = true) } }
        Unit
    }

    @Test
    fun aSha256MismatchFailsAndCachesNothing() = runBlocking {
        // The served file changes once it has been downloaded, so its x-linked-etag no longer matches.
        val changeServedFile: (DownloadProgress) -> Unit = {
            if (it.bytes == it.total) File(served, "text/model.gguf").writeBytes(ByteArray(300_000))
        }
        val downloader = downloader()
        // The file changes once its last byte has arrived, so the hash check fails and no manifest
        // is cached.
        assertThrows(LeapException::class.java) { runBlocking { downloader.downloadModel("text", "q4", changeServedFile) } }
        assertNull(downloader.getCachedManifest("text", "q4"))

        // With validateSha256 off, the same change passes; this downloader shares saveDir, so the
        // first downloader now sees the cached manifest.
        downloader(LeapDownloaderConfig(validateSha256 = false)).downloadModel("text", "q4", changeServedFile)
        assertNotNull(downloader.getCachedManifest("text", "q4"))
    }

    @Test
    fun anUntrustedCertificateFailsUnlessSslValidationIsDisabled() = runBlocking {
        // The TLS server's certificate is not in the JVM's trust store, so a downloader that
        // validates SSL fails the handshake.
        ModelServer.startTls(served, File(folder.root, "server.p12"), listOf("localhost")).use { tls ->
            assertThrows(SSLHandshakeException::class.java) {
                runBlocking { downloader(LeapDownloaderConfig(baseUrl = tls.url)).downloadModel("text", "q4") }
            }
            downloader(LeapDownloaderConfig(baseUrl = tls.url, disableSslValidation = true)).downloadModel("text", "q4")
            // downloader() has the plain server URL but the same saveDir, so it finds what the TLS
            // download cached.
            assertNotNull(downloader().getCachedManifest("text", "q4"))
        }
    }
}
