package ai.liquid.leap.message

/**
 * One part of a [ChatMessage]: text, a JPEG image or WAV audio.
 */
sealed class ChatMessageContent {
    data class Text(val text: String) : ChatMessageContent()

    class Image(val jpegByteArray: ByteArray) : ChatMessageContent()

    class Audio(val wavByteArray: ByteArray) : ChatMessageContent()
}
