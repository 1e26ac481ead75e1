/*
 * Builds a ModelLoadingOptions from a no-argument instance, lets the receiver lambda configure it,
 * and returns it.
 */
package ai.liquid.leap

import ai.liquid.inference_engine.EngineOptions

fun modelLoadingOptions(action: (ModelLoadingOptions.() -> Unit)): ModelLoadingOptions {
    val options = ModelLoadingOptions()
    options.action()
    return options
}

/**
 * Settings for loading a model. A value left null keeps the engine's default.
 */
class ModelLoadingOptions {
    var rngSeed: Long? = null
    var cpuThreads: Int? = null
    var contextSize: Int? = null
    var nGpuLayers: Int? = null
    var chatTemplate: String? = null
    var cacheOptions: EngineOptions.CacheOptions? = null
    var audioDecoderUseGpu: Boolean = false
    var extras: String? = null
}
