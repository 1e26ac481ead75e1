/*
 * Checks InferenceEngineModelRunner end to end over an empty bundle in a temporary folder; the
 * tests expect the reply to echo the last user message. load builds the runner with no manifest
 * defaults, so sampling falls back to the engine's own settings.
 */
package ai.liquid.leap.inferenceengine

import ai.liquid.leap.LeapException
import ai.liquid.leap.ModelLoadingOptions
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import ai.liquid.leap.message.GenerationFinishReason
import ai.liquid.leap.modelLoadingOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class InferenceEngineModelRunnerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Three words in the system message and two in the user's make five prompt tokens, which the
     * small-context test overflows.
     */
    private val chat = listOf(
        ChatMessage(ChatMessage.Role.SYSTEM, listOf(ChatMessageContent.Text("Answer in kind."))),
        ChatMessage(ChatMessage.Role.USER, listOf(ChatMessageContent.Text("good morning"))),
    )

    private fun load(options: ModelLoadingOptions) =
        InferenceEngineModelRunner.loadModel(folder.newFile("model.bundle").path, options = options, generationTimeParameters = null)

    @Test
    fun answersAChatAsItStreams() {
        val runner = load(ModelLoadingOptions())
        val streamed = StringBuilder()
        // The streamed text and the returned reply are built from the same tokens, so they must
        // match.
        val (reply, finishReason) = runner.generateResponse(chat) { streamed.append(it) }
        assertEquals("good morning", streamed.toString())
        assertEquals(ChatMessage(ChatMessage.Role.ASSISTANT, listOf(ChatMessageContent.Text("good morning"))), reply)
        assertEquals(GenerationFinishReason.STOP, finishReason)
        runner.unload()
    }

    @Test
    fun aSmallContextExceeds() {
        // A context of 3 is below the 5 prompt tokens, so the runner reports EXCEED_CONTEXT
        // instead of throwing.
        val runner = load(modelLoadingOptions { contextSize = 3 })
        assertEquals(GenerationFinishReason.EXCEED_CONTEXT, runner.generateResponse(chat).second)
        runner.unload()
    }

    @Test
    fun aMissingBundleFailsWithLeapException() {
        assertThrows(LeapException::class.java) {
            // The engine's load error for the missing file surfaces as a LeapException.
            InferenceEngineModelRunner.loadModel("${folder.root}/absent.bundle", options = ModelLoadingOptions(), generationTimeParameters = null)
        }
    }
}
