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
