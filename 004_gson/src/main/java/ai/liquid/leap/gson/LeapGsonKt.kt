@file:JvmName("LeapGsonKt")

package ai.liquid.leap.gson

import com.google.gson.GsonBuilder

/**
 * Gson extensions for the Leap SDK.
 */
fun GsonBuilder.registerLeapAdapters() = apply {
    // apply returns the receiver, so this can sit in the middle of a GsonBuilder chain.
    LeapGson.registerAdapters(this)
}
