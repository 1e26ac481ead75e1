/*
 * Chooses a Leap adapter by the requested raw type. Because isAssignableFrom is used, subtypes
 * such as Text, Image or Audio get the same ChatMessageContentAdapter. Unmatched types return null
 * so Gson falls through to its other factories. Each adapter receives this Gson so it can look up
 * the others.
 */
package ai.liquid.leap.gson

import ai.liquid.leap.function.LeapFunctionCall
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class LeapTypeAdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawClass = type.rawType
        return when {
            LeapFunctionCall::class.java.isAssignableFrom(rawClass) ->
                LeapFunctionCallAdapter(gson) as TypeAdapter<T>

            ChatMessage::class.java.isAssignableFrom(rawClass) ->
                ChatMessageAdapter(gson) as TypeAdapter<T>

            ChatMessageContent::class.java.isAssignableFrom(rawClass) ->
                ChatMessageContentAdapter(gson) as TypeAdapter<T>

            else -> null
        }
    }

}
