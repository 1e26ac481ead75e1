/*
 * Converts ChatMessage to and from a JSON object with role, content, optional reasoning_content
 * and optional tool_calls. Content items and function calls are not encoded here. Each is handed
 * to the adapter that the supplied Gson returns for ChatMessageContent or LeapFunctionCall, which
 * LeapTypeAdapterFactory maps to the sibling adapters. Reading collects fields in any order into
 * locals and builds the message only after the closing brace, so required fields are checked once
 * the whole object is consumed.
 */
package ai.liquid.leap.gson

import ai.liquid.leap.LeapSerializationException
import ai.liquid.leap.function.LeapFunctionCall
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessage.Role
import ai.liquid.leap.message.ChatMessageContent
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ChatMessageAdapter(private val gson: Gson) : TypeAdapter<ChatMessage>() {
    /**
     * Output order is fixed: role, then content as an array even for a single item, then
     * reasoning_content and tool_calls only when non-null. An empty function-call list still
     * writes an empty tool_calls array.
     */
    override fun write(out: JsonWriter, value: ChatMessage) {
        out.beginObject()
        out.name("role").value(value.role.type)
        out.name("content")
        out.beginArray()
        for (content in value.content) {
            gson.getAdapter(ChatMessageContent::class.java).write(out, content)
        }
        out.endArray()

        if (value.reasoningContent != null) {
            out.name("reasoning_content").value(value.reasoningContent)
        }

        val functionCalls = value.functionCalls
        if (functionCalls != null) {
            val functionCallAdapter = gson.getAdapter(LeapFunctionCall::class.java)
            out.name("tool_calls")
            out.beginArray()
            // Each call is wrapped in an envelope derived from its list position, so two calls get
            // index 0 and 1 with ids call_0 and call_1. Read ignores these envelope fields and
            // keeps only function.
            functionCalls.forEachIndexed { index, functionCall ->
                out.beginObject()
                out.name("index").value(index)
                out.name("id").value("call_$index")
                out.name("type").value("function")
                out.name("function")
                functionCallAdapter.write(out, functionCall)
                out.endObject()
            }
            out.endArray()
        }

        out.endObject()
    }

    override fun read(reader: JsonReader): ChatMessage {
        reader.beginObject()
        var role: Role? = null
        var content: List<ChatMessageContent>? = null
        var reasoningContent: String? = null

        var functionCalls: MutableList<LeapFunctionCall>? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "role" -> role = Role.fromTypeString(reader.nextString())
                "content" -> {
                    // Any other token, such as a JSON null, is skipped and leaves content null,
                    // which then fails the check below.
                    when (reader.peek()) {
                        // The "content" is always a list, even when it's text content
                        JsonToken.STRING -> content = listOf(gson.getAdapter(ChatMessageContent::class.java).read(reader))
                        JsonToken.BEGIN_ARRAY -> {
                            val contentListType = object : TypeToken<List<ChatMessageContent>>() {}
                            content = gson.getAdapter(contentListType).read(reader)
                        }

                        else -> reader.skipValue()
                    }
                }

                // A JSON null leaves the optional field null.
                "reasoning_content" -> if (reader.peek() == JsonToken.NULL) reader.nextNull() else reasoningContent = reader.nextString()
                "tool_calls" -> {
                    // A present tool_calls, even an empty array, yields a non-null list, while an
                    // absent field keeps functionCalls null, so write and read keep empty and
                    // absent apart.
                    functionCalls = mutableListOf()
                    val functionCallAdapter = gson.getAdapter(LeapFunctionCall::class.java)
                    reader.beginArray()
                    // Every element must be an object. Keys other than function are skipped, and
                    // an element without function adds nothing to the list.
                    while (reader.peek() != JsonToken.END_ARRAY) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "function" -> functionCalls.add(functionCallAdapter.read(reader))
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                    reader.endArray()
                }

                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Only role and content are required; reasoning_content and tool_calls may stay null.
        if (role == null) throw LeapSerializationException("Missing role field in ChatMessage Json")
        if (content == null) throw LeapSerializationException("Missing content field in ChatMessage Json")
        return ChatMessage(role, content, reasoningContent, functionCalls)
    }
}
