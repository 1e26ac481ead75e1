/*
 * Checks the Gson adapters that registerLeapAdapters adds: a chat with text, image, audio,
 * reasoning and a tool call survives toJson then fromJson, a bare string content reads as one Text
 * part, and each of several malformed messages makes reading throw LeapSerializationException.
 * Every read passes LeapGson.messageListTypeToken, so Gson knows the list holds ChatMessage.
 */
package ai.liquid.leap.gson

import ai.liquid.leap.LeapSerializationException
import ai.liquid.leap.function.LeapFunctionCall
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import com.google.gson.GsonBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeapGsonTest {
    private val gson = GsonBuilder().registerLeapAdapters().create()

    private fun read(json: String): List<ChatMessage> = gson.fromJson(json, LeapGson.messageListTypeToken)

    @Test
    fun aChatWithEveryContentKindAndAToolCallRoundTrips() {
        val jpeg = byteArrayOf(-1, -40, -1, 1, 2)
        val wav = "RIFF....WAVE".toByteArray()
        val chat = listOf(
            ChatMessage(
                ChatMessage.Role.USER,
                listOf(ChatMessageContent.Text("What is this?"), ChatMessageContent.Image(jpeg), ChatMessageContent.Audio(wav)),
            ),
            ChatMessage(
                ChatMessage.Role.ASSISTANT,
                listOf(ChatMessageContent.Text("A call.")),
                reasoningContent = "It needs the weather.",
                functionCalls = listOf(LeapFunctionCall("weather", mapOf("city" to "Oslo", "days" to 3.0))),
            ),
        )
        val json = gson.toJson(chat, LeapGson.messageListTypeToken.type)
        // Reads back with a second Gson built through LeapGson.registerAdapters, so both that form
        // and the registerLeapAdapters extension are exercised, and reading can't lean on anything
        // held by the writing instance.
        val back = LeapGson.registerAdapters(GsonBuilder()).create().fromJson(json, LeapGson.messageListTypeToken)

        // Arrays compare by reference under equals, so the user message's image and audio bytes
        // are checked one by one with assertArrayEquals below.
        assertEquals(chat[1], back[1])
        assertEquals(ChatMessage.Role.USER, back[0].role)
        // Destructuring a List throws if it has fewer than three parts, so a dropped part fails
        // here; a fourth part would go unnoticed.
        val (text, image, audio) = back[0].content
        assertEquals(ChatMessageContent.Text("What is this?"), text)
        assertArrayEquals(jpeg, (image as ChatMessageContent.Image).jpegByteArray)
        assertArrayEquals(wav, (audio as ChatMessageContent.Audio).wavByteArray)
    }

    @Test
    fun contentGivenAsABareStringIsText() {
        // single() fails the test unless exactly one message is read.
        val message = read("""[{"role": "system", "content": "Be brief."}]""").single()
        assertEquals(ChatMessage(ChatMessage.Role.SYSTEM, listOf(ChatMessageContent.Text("Be brief."))), message)
    }

    @Test
    fun malformedMessagesThrowLeapSerializationException() {
        // Each input breaks one rule: an image given by URL, audio in mp3, no role, no content, an
        // unknown part type, a tool call without a name, and one without arguments.
        val malformed = listOf(
            """[{"role": "user", "content": [{"type": "image_url", "image_url": {"url": "https://example.com/a.png"}}]}]""",
            """[{"role": "user", "content": [{"type": "input_audio", "input_audio": {"data": "AAAA", "format": "mp3"}}]}]""",
            """[{"content": "hi"}]""",
            """[{"role": "user"}]""",
            """[{"role": "user", "content": [{"type": "video", "video": "x"}]}]""",
            """[{"role": "assistant", "content": [], "tool_calls": [{"function": {"arguments": "{}"}}]}]""",
            """[{"role": "assistant", "content": [], "tool_calls": [{"function": {"name": "weather"}}]}]""",
        )
        for (json in malformed) {
            // The JSON is the assertion message, so a failure names the input that did not throw.
            assertThrows(json, LeapSerializationException::class.java) { read(json) }
        }
    }
}
