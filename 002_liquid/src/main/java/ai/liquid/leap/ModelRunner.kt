package ai.liquid.leap

import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.GenerationFinishReason

/**
 * A model loaded into memory.
 */
interface ModelRunner {
    /**
     * Generates the assistant's reply to [messages]. [onText] receives the text as the model
     * streams it; the result is the whole reply as an assistant message and why it finished.
     */
    fun generateResponse(
        messages: List<ChatMessage>,
        options: GenerationOptions = GenerationOptions(),
        onText: (String) -> Unit = {},
    ): Pair<ChatMessage, GenerationFinishReason>

    /**
     * Releases the model; the runner can't be used after this.
     */
    fun unload()
}
