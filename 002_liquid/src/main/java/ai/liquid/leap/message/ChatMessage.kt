package ai.liquid.leap.message

import ai.liquid.leap.function.LeapFunctionCall

/**
 * One message of a chat: who said it and what it holds.
 */
data class ChatMessage(
    val role: Role,
    val content: List<ChatMessageContent>,
    val reasoningContent: String? = null,
    val functionCalls: List<LeapFunctionCall>? = null,
) {
    /**
     * The author of a message, with [type] its wire string.
     */
    enum class Role(val type: String) {
        SYSTEM("system"),
        USER("user"),
        ASSISTANT("assistant"),
        TOOL("tool"),
        ;

        companion object {
            /**
             * The role whose [type] is [type], or null for any other string.
             */
            fun fromTypeString(type: String): Role? = entries.firstOrNull { it.type == type }
        }
    }
}
