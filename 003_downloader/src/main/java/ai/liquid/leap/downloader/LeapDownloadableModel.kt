/*
 * Resolves where to download a model for a given name and quantization, then exposes that location
 * through the DownloadableModel properties. resolveUri takes one of two paths under a mutex.
 * Without manifests, it fetches model JSON from the model API and searches it for a matching
 * quantization's download_url. With manifests, it formats a JSON manifest URL and keeps it only if
 * a GET on it succeeds. The result is stored in downloadUri, which uri reads, so uri throws until
 * a resolution has succeeded.
 */
package ai.liquid.leap.downloader

import android.net.Uri
import androidx.core.net.toUri
import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DownloadableModel interface implemented for LEAP on-device, model library
 */
class LeapDownloadableModel(
    override val modelName: String,
    override val quantizationType: String,
    private var downloadUri: Uri? = null,
    private val useManifests: Boolean = false,
) : DownloadableModel {
    companion object {
        const val MODEL_API_URL = "https://leap.liquid.ai/api/models"
        /**
         * modelName fills the first %s and quantizationType the second, so ("X", "Q4") gives a
         * path ending in X-GGUF/Q4.json.
         */
        const val HF_URL_BASE = "https://huggingface.co/LiquidAI/LeapBundles/resolve/main/%s-GGUF/%s.json"

        suspend fun resolve(modelName: String, quantizationType: String, useManifests: Boolean = false): LeapDownloadableModel? {
            val model = LeapDownloadableModel(modelName, quantizationType, null, useManifests)
            // Returning null here keeps callers from receiving an instance whose uri getter would
            // throw.
            if (model.resolveUri() != null) {
                return model
            }
            return null
        }
    }

    private val logger = Logger.withTag(this::class.java.simpleName)
    /**
     * Serializes concurrent resolveUri calls on one instance so their network checks and writes to
     * downloadUri do not interleave.
     */
    private val resolveMutex = Mutex()

    override val uri: Uri
        get() = downloadUri
            ?: throw RuntimeException("URI of LeapDownloadableModel is not available. Call resolveUri() on the instance to obtain the URI")

    /**
     * The extension follows the resolution path: for example, "m" with "Q4" gives m-Q4.json with
     * manifests and m-Q4.bundle without.
     */
    override val localFilename: String
        get() = if (useManifests){"$modelName-$quantizationType.json"} else {"$modelName-$quantizationType.bundle"}

    suspend fun resolveUri(): Uri? {
        resolveMutex.withLock {
            if(!useManifests) {
                // The blocking OkHttp execute call runs on the IO dispatcher rather than on the
                // caller's dispatcher.
                val newUri = withContext(Dispatchers.IO) {
                    val okhttpClient = OkHttpClient()
                    // Percent-encoding keeps the model name a single path segment after
                    // MODEL_API_URL.
                    val encodedModelSlug = Uri.encode(modelName)
                    val response = okhttpClient.newCall(
                        Request.Builder().url(MODEL_API_URL + "/" + encodedModelSlug).build()
                    ).execute()
                    if (!response.isSuccessful) {
                        response.close()
                        return@withContext null
                    }
                    val modelInfoString = response.body.string()
                    try {
                        val json = Json.parseToJsonElement(modelInfoString).jsonObject
                        // A missing "model" or "model_versions" key ends the search with null.
                        // Versions lacking quantizations and quantizations lacking a slug are
                        // skipped with continue.
                        val modelInfo = json["model"]?.jsonObject ?: return@withContext null
                        val modelVersions = modelInfo["model_versions"]?.jsonArray
                            ?: return@withContext null
                        for (modelVersionElement in modelVersions) {
                            val modelVersion = modelVersionElement.jsonObject
                            val modelQuantizations =
                                modelVersion["model_quantizations"]?.jsonArray ?: continue
                            for (modelQuantizationElement in modelQuantizations) {
                                val modelQuantization = modelQuantizationElement.jsonObject
                                val modelQuantizationSlug =
                                    modelQuantization["quantization_slug"]?.jsonPrimitive?.content
                                        ?: continue
                                // The first matching slug across all versions decides the result.
                                // If that entry has no download_url, the search stops with null
                                // instead of checking later versions.
                                if (modelQuantizationSlug == quantizationType) {
                                    val downloadUrl =
                                        modelQuantization["download_url"]?.jsonPrimitive?.content
                                    return@withContext if (downloadUrl != null) {
                                        Uri.parse(downloadUrl)
                                    } else {
                                        null
                                    }
                                }
                            }
                        }
                        return@withContext null
                    } catch (e: SerializationException) {
                        return@withContext null
                    }
                }
                // This is assigned even when newUri is null, which clears any URI from an earlier
                // resolution.
                downloadUri = newUri
            }else{
                val url = HF_URL_BASE.format(modelName, quantizationType)
                // The client exists only for this existence check, and use closes it afterwards.
                HttpClient(OkHttp).use { client ->
                    client.prepareGet(url).execute { response ->
                        if (response.status.isSuccess()) {
                            // Only a success status sets downloadUri. On failure the previous
                            // value is left unchanged and is what gets returned.
                            downloadUri = url.toUri()
                            logger.d{"Resolved URI for model: $modelName quant: $quantizationType: $url"}
                        }else { logger.e{"Failed to resolve URI for model: $modelName quant: $quantizationType: $url"}
                        }
                    }
                }
            }
        }
        return downloadUri
    }
}
