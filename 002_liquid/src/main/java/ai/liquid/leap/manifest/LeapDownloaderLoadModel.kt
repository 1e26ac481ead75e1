/*
 * Turns a manifest into a running model: it picks the loader call by the kind of load parameters
 * and passes their file paths to InferenceEngineModelRunner. An explicit generationTimeParameters
 * argument wins over the manifest's own, and when it is null the manifest's values are used.
 */
package ai.liquid.leap.manifest

import ai.liquid.leap.ModelLoadingOptions
import ai.liquid.leap.inferenceengine.InferenceEngineModelRunner

internal fun loadRunner(
    manifest: Manifest,
    loadingOptions: ModelLoadingOptions,
    generationTimeParameters: GenerationTimeParameters?,
): InferenceEngineModelRunner {
    // With no else branch, each kind of load parameters needs its own branch here.
    return when (val params = manifest.loadTimeParameters) {
        is TextToTextLoadParams -> {
            val modelPath = params.model
            LeapDownloader.logger.d { "Loading from bundle: $modelPath" }

            InferenceEngineModelRunner.loadModel(
                modelPath = params.model,
                options = loadingOptions,
                generationTimeParameters = generationTimeParameters
                    ?: manifest.generationTimeParameters,
            )
        }
        is Lfm2AudioV1LoadParams -> {
            // Audio models pass all four file paths the manifest names.
            InferenceEngineModelRunner.loadModel(
                modelPath = params.model,
                multimodalProjectorPath = params.multimodalProjector,
                audioDecoderPath = params.audioDecoder,
                audioTokenizerPath = params.audioTokenizer,
                options = loadingOptions,
                generationTimeParameters = generationTimeParameters
                    ?: manifest.generationTimeParameters,
            )
        }
        is ImageToTextLoadParams -> {
            // Image models have no audio parts, so both audio paths are passed as null.
            InferenceEngineModelRunner.loadModel(
                modelPath = params.model,
                multimodalProjectorPath = params.multimodalProjector,
                audioDecoderPath = null,
                audioTokenizerPath = null,
                options = loadingOptions,
                generationTimeParameters = generationTimeParameters
                    ?: manifest.generationTimeParameters,
            )
        }
    }
}
