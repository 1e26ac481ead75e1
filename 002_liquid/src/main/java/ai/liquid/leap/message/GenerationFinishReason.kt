package ai.liquid.leap.message

/**
 * Explains why the assistant finished generating the current response.
 */
public enum class GenerationFinishReason {
    /**
     * Generation stopped naturally.
     */
    STOP,

    /**
     * Generation stopped because the conversation exceeded the model's context
     * limit.
     */
    EXCEED_CONTEXT,
}
