/*
 * Maps the three ChatMessageContent kinds to typed JSON objects and back. Text stays a string,
 * while image and audio bytes travel as Base64 without line wrapping. Reading accepts a bare
 * string as text, or an object whose type field, found in any position, picks the result only
 * after the whole object is consumed. Nested image_url and input_audio objects are decoded and
 * checked as soon as they are met. A non-JPEG image URL or a non-wav audio format therefore fails
 * even when type names another kind.
 */
package ai.liquid.leap.gson

import ai.liquid.leap.LeapSerializationException
import ai.liquid.leap.message.ChatMessageContent
import ai.liquid.leap.message.ChatMessageContent.Audio
import ai.liquid.leap.message.ChatMessageContent.Image
import ai.liquid.leap.message.ChatMessageContent.Text
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ChatMessageContentAdapter(private val gson: Gson) : TypeAdapter<ChatMessageContent>() {
    override fun write(out: JsonWriter, value: ChatMessageContent) {
        when (value) {
            is Text -> {
                out.beginObject()
                out.name("type").value("text")
                out.name("text").value(value.text)
                out.endObject()
            }

            is Image -> {
                // Images are written as a data URL with a fixed JPEG prefix; the bytes themselves
                // are not checked or converted here.
                val imageBase64 = Base64.encodeToString(value.jpegByteArray, Base64.NO_WRAP)
                val imageUrl = "data:image/jpeg;base64,$imageBase64"
                out.beginObject()
                out.name("type").value("image_url")
                out.name("image_url").beginObject().name("url").value(imageUrl).endObject()
                out.endObject()
            }

            is Audio -> {
                // Audio is written with format wav, the only value read accepts.
                val audioBase64 = Base64.encodeToString(value.wavByteArray, Base64.NO_WRAP)
                out.beginObject()
                out.name("type").value("input_audio")
                out.name("input_audio").beginObject().name("data").value(audioBase64).name("format").value("wav")
                    .endObject()
                out.endObject()
            }
        }
    }

    override fun read(reader: JsonReader): ChatMessageContent {
        // A plain string is read as text content.
        if (reader.peek() == JsonToken.STRING) {
            return Text(reader.nextString())
        }

        reader.beginObject()
        var imageContentBytes: ByteArray? = null
        // A missing type matches no case below and ends in the unknown-type exception. A text
        // object with no text field yields Text holding this default.
        var type: String = ""
        var textContent: String = ""
        var audioContentBytes: ByteArray? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "type" -> type = reader.nextString()
                "text" -> textContent = reader.nextString()
                "image_url" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "url" -> {
                                // Support jpeg base64 url only
                                val imageUrl = reader.nextString()
                                if (imageUrl.startsWith("data:image/jpeg;base64,")) {
                                    // The prefix is 23 characters long, so the substring is
                                    // exactly the Base64 payload that follows it.
                                    val imageBase64 = imageUrl.substring("data:image/jpeg;base64,".length)
                                    imageContentBytes = Base64.decode(imageBase64, Base64.NO_WRAP)
                                } else {
                                    throw LeapSerializationException("Only JPEG Base64 image url is supported")
                                }
                            }

                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }

                "input_audio" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "data" -> {
                                val audioBase64Data = reader.nextString()
                                audioContentBytes = Base64.decode(audioBase64Data, Base64.NO_WRAP)
                            }

                            "format" -> {
                                val format = reader.nextString()
                                // A missing format key is accepted; only a present value other
                                // than wav throws.
                                if (format != "wav") throw LeapSerializationException("Only wav audio data is supported")
                            }

                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }

                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Only the fields matching the final type are used. Bytes decoded for any other kind are
        // discarded.
        return when (type) {
            "text" -> Text(textContent)
            "image_url" -> {
                if (imageContentBytes == null) {
                    throw LeapSerializationException("Image data is not present for image_url message type")
                }
                Image(imageContentBytes)
            }

            "input_audio" -> {
                // An input_audio object lacking data, or an audio-typed object with no input_audio
                // at all, ends here.
                if (audioContentBytes == null) {
                    throw LeapSerializationException("Audio data is not present for input_audio message type")
                }
                Audio(audioContentBytes)
            }

            else -> throw LeapSerializationException("Unknown type name for ChatMessageContent: $type")
        }
    }
}
