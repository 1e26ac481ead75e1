/*
 * Registers LeapTypeAdapterFactory on a GsonBuilder, returning the same builder for chaining. It
 * also exposes a type token for reading or writing a List<ChatMessage>.
 */
package ai.liquid.leap.gson

import ai.liquid.leap.message.ChatMessage
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Gson adapters for the Leap SDK.
 */
object LeapGson {

    fun registerAdapters(gsonBuilder: GsonBuilder): GsonBuilder {
        gsonBuilder.registerTypeAdapterFactory(LeapTypeAdapterFactory())
        return gsonBuilder
    }

    val messageListTypeToken = object : TypeToken<List<ChatMessage>>() {}
}
