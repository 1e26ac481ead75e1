/*
 * Converts LeapFunctionCall to an object with name and arguments. The argument map is serialized
 * to JSON and stored as a string, e.g. {"name":"f","arguments":"{\"x\":1}"}, and read parses that
 * string back into a map with the supplied Gson.
 */
package ai.liquid.leap.gson

import ai.liquid.leap.LeapSerializationException
import ai.liquid.leap.function.LeapFunctionCall
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class LeapFunctionCallAdapter(private val gson: Gson) : TypeAdapter<LeapFunctionCall>() {
    override fun write(out: JsonWriter, value: LeapFunctionCall) {
        out.beginObject()
        out.name("name").value(value.name)
        out.name("arguments").value(gson.toJson(value.arguments))
        out.endObject()
    }

    override fun read(reader: JsonReader): LeapFunctionCall {
        reader.beginObject()
        var name: String? = null
        var arguments: Map<String, Any>? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "name" -> name = reader.nextString()
                "arguments" -> {
                    val argumentString = reader.nextString()
                    val argumentsMapType = object : TypeToken<HashMap<String, Any>>() {}
                    // With Gson's default object handling, numbers come back as Double, so x
                    // written as 1 reads as 1.0. A string holding null gives null and triggers the
                    // missing-arguments exception below.
                    arguments = gson.fromJson(argumentString, argumentsMapType)
                }

                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Both name and arguments are required, and unknown keys are skipped.
        if (name == null) throw LeapSerializationException("Missing name field in FunctionCall Json")
        if (arguments == null) throw LeapSerializationException("Missing arguments field in arguments Json")
        return LeapFunctionCall(name, arguments)
    }
}
