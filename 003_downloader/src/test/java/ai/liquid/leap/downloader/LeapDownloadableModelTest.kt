/*
 * Tests how LeapDownloadableModel resolves a model name and quantization into a download URI and a
 * local file name, against a TLS model server started once for the class on port 443. The served
 * folder holds one model, lfm, with a q8 manifest. resolve returns null for a quantization that
 * isn't listed, in both the direct mode and the manifest mode, and uri can't be read before
 * resolve runs.
 */
package ai.liquid.leap.downloader

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The build runs this class in a JVM whose hosts file maps leap.liquid.ai and huggingface.co to
 * 127.0.0.1 and whose trust store is the one the model server stand-in writes. The JDK's own TLS
 * serves it: Robolectric's Conscrypt can't use the JDK's server keys.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LeapDownloadableModelTest {
    /**
     * The server and folder live in the companion so that one server on port 443 serves every
     * test; JvmStatic makes the hooks static, as JUnit's class-level annotations require.
     */
    companion object {
        /**
         * The folder is created when the class loads and deleted in stopServer, not by a
         * TemporaryFolder rule, because it must outlive single tests.
         */
        private val served = Files.createTempDirectory("served").toFile()
        private lateinit var server: ModelServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            File(served, "lfm").mkdirs()
            File(served, "lfm/model.bundle").writeText("weights")
            // The manifest lists only q8, which is why q2 resolves to null below.
            File(served, "lfm/q8.json").writeText("""{"loadTimeParameters": {"type": "text-to-text", "model": "model.bundle"}}""")
            val trustStore = File(System.getProperty("javax.net.ssl.trustStore"))
            // Port 443 lets the default https URLs reach this server without a port in the host.
            server = ModelServer.startTls(served, trustStore, listOf("leap.liquid.ai", "huggingface.co"), port = 443)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.close()
            served.deleteRecursively()
        }
    }

    @Test
    fun theModelApiResolvesAQuantizationItLists() = runBlocking {
        val model = LeapDownloadableModel.resolve("lfm", "q8")!!
        // Direct mode points at the file itself and names it with the model, the quantization and
        // the file's extension: lfm, q8 and .bundle give lfm-q8.bundle.
        assertEquals("https://leap.liquid.ai/files/lfm/model.bundle", model.uri.toString())
        assertEquals("lfm-q8.bundle", model.localFilename)
        assertNull(LeapDownloadableModel.resolve("lfm", "q2"))
    }

    @Test
    fun manifestModeResolvesToTheManifestUrl() = runBlocking {
        val model = LeapDownloadableModel.resolve("lfm", "q8", useManifests = true)!!
        // Manifest mode points at the quantization's JSON in the hub repository, under the model
        // name with a -GGUF suffix, and keeps the .json extension in the local name.
        assertEquals("https://huggingface.co/LiquidAI/LeapBundles/resolve/main/lfm-GGUF/q8.json", model.uri.toString())
        assertEquals("lfm-q8.json", model.localFilename)
        assertNull(LeapDownloadableModel.resolve("lfm", "q2", useManifests = true))
    }

    @Test
    fun theUriIsUnavailableBeforeResolving() {
        // A model constructed without resolve has no URI, and reading it throws.
        assertThrows(RuntimeException::class.java) { LeapDownloadableModel("lfm", "q8").uri }
    }
}
