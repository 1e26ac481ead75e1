/*
 * Tests the downloader's data types under Robolectric, which supplies a working android.os.Parcel.
 * They check how a hub model builds its download URI and local file name, and that a download
 * request survives a parcel round trip with or without headers. They also check that a truncated
 * parcel is rejected and how progress is derived from byte counts.
 */
package ai.liquid.leap.downloader

import android.os.BadParcelableException
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTypesTest {
    @Test
    fun huggingFaceModelUriAndFilename() {
        val model = HuggingFaceDownloadableModel("LiquidAI", "LFM2-GGUF", "LFM2-Q4.gguf", "LFM2", "Q4")
        // The URI points at the file on the repository's main branch with a download query; the
        // local name joins owner, repository and file with underscores, so it keeps the owner and
        // repository in the name.
        assertEquals("https://huggingface.co/LiquidAI/LFM2-GGUF/resolve/main/LFM2-Q4.gguf?download=true", model.uri.toString())
        assertEquals("LiquidAI_LFM2-GGUF_LFM2-Q4.gguf", model.localFilename)
    }

    /**
     * The parcel's position is reset to 0 after writing because reading would otherwise start at
     * the end of the data; the parcel is recycled once read.
     */
    private fun roundTrip(request: ModelDownloadRequest): ModelDownloadRequest {
        val parcel = Parcel.obtain()
        request.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return ModelDownloadRequest.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun aDownloadRequestSurvivesAParcel() {
        val request = ModelDownloadRequest().apply {
            modelName = "LFM2"
            url = "https://example.com/LFM2.bundle"
            headers = mapOf("Authorization" to "Bearer t")
            localFilePath = "/data/LFM2.bundle"
        }
        val back = roundTrip(request)
        assertEquals(listOf(request.modelName, request.url, request.headers, request.localFilePath),
            listOf(back.modelName, back.url, back.headers, back.localFilePath))
        // A null headers map must come back as null, not as an empty map.
        request.headers = null
        assertNull(roundTrip(request).headers)
        // localFilePath still reads correctly after a null map, so the null does not shift the
        // fields written after it.
        assertEquals("/data/LFM2.bundle", roundTrip(request).localFilePath)
    }

    @Test
    fun aRecordTooSmallForItsLengthIsRejected() {
        val parcel = Parcel.obtain()
        // The parcel holds just one int with nothing after it, so a record that claims more data
        // than is present must throw BadParcelableException.
        parcel.writeInt(2)
        parcel.setDataPosition(0)
        assertThrows(BadParcelableException::class.java) { ModelDownloadRequest.CREATOR.createFromParcel(parcel) }
        parcel.recycle()
    }

    @Test
    fun progressIsAFractionOnceTheTotalIsKnown() {
        val progress = ModelDownloadProgress().apply { downloadedSizeInBytes = 50 }
        // With no total set, progress is 0 rather than a division by zero; 50 of 200 bytes then
        // gives 0.25.
        assertEquals(0.0, progress.getProgress(), 0.0)
        progress.totalSizeInBytes = 200
        assertEquals(0.25, progress.getProgress(), 0.0)
    }
}
