package ai.liquid.leap.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a model needs: the files to load, named by URL as served and by local path once cached,
 * and its default sampling settings.
 */
@Serializable
data class Manifest(
    val loadTimeParameters: LoadTimeParameters,
    val generationTimeParameters: GenerationTimeParameters? = null,
    val _downloadPath: String? = null,
)

/**
 * The files of a model, one kind per way of loading it. The JSON names the kind in "type".
 */
@Serializable
sealed interface LoadTimeParameters

@Serializable
@SerialName("text-to-text")
data class TextToTextLoadParams(
    val model: String,
) : LoadTimeParameters

@Serializable
@SerialName("image-to-text")
data class ImageToTextLoadParams(
    val model: String,
    val multimodalProjector: String,
) : LoadTimeParameters

@Serializable
@SerialName("lfm2-audio-v1")
data class Lfm2AudioV1LoadParams(
    val model: String,
    val multimodalProjector: String,
    val audioDecoder: String,
    val audioTokenizer: String,
) : LoadTimeParameters

/**
 * The sampling defaults of a model; a value left null keeps the engine's own.
 */
@Serializable
data class GenerationTimeParameters(
    val temperature: Float? = null,
    val topP: Float? = null,
    val minP: Float? = null,
    val repetitionPenalty: Float? = null,
)
