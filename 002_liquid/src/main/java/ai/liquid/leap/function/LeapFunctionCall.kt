package ai.liquid.leap.function

/**
 * A call of the function [name] that the model asks for, with its [arguments] by name.
 */
data class LeapFunctionCall(
    val name: String,
    val arguments: Map<String, Any?>,
)
