/*
 * Builds a ModelLoadingOptions from a no-argument instance, lets the receiver lambda configure it,
 * and returns it.
 */
package ai.liquid.leap

fun modelLoadingOptions(action: (ModelLoadingOptions.() -> Unit)): ModelLoadingOptions {
    val options = ModelLoadingOptions()
    options.action()
    return options
}
