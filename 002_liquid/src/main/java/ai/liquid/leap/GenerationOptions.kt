/*
 * Builds a GenerationOptions from a no-argument instance, applies the receiver lambda, and returns
 * it.
 */
package ai.liquid.leap

fun generationOptions(buildAction: (GenerationOptions.() -> Unit)): GenerationOptions {
    val options = GenerationOptions()
    options.buildAction()
    return options
}

/**
 * Sampling settings for one generation. A value left null falls back to the model's own default.
 */
class GenerationOptions {
    var temperature: Float? = null
    var topP: Float? = null
    var minP: Float? = null
    var repetitionPenalty: Float? = null
    var rngSeed: Long? = null
}
