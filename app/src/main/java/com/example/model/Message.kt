package com.example.model

data class Message(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val text: String = "",
    val type: MessageType = MessageType.TEXT,
    val timestamp: Long = 0L,
    // Emoji by the id of the user who reacted; one reaction per user.
    val reactions: Map<String, String> = emptyMap()
) {
    /**
     * The id is the document's id, so it is not written here.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "senderId" to senderId,
            "senderName" to senderName,
            "text" to text,
            "type" to type.name,
            "timestamp" to timestamp,
            "reactions" to reactions
        )
    }

    companion object {
        fun fromMap(id: String, map: Map<String, Any?>?): Message {
            if (map == null) {
                return Message(id = id)
            }
            // An unknown type falls back to TEXT; non-string reactions are dropped.
            val reactions = (map["reactions"] as? Map<*, *>)
                ?.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }?.toMap() ?: emptyMap()
            return Message(
                id = id,
                senderId = map["senderId"] as? String ?: "",
                senderName = map["senderName"] as? String ?: "",
                text = map["text"] as? String ?: "",
                type = MessageType.entries.find { it.name == map["type"] } ?: MessageType.TEXT,
                timestamp = (map["timestamp"] as? Number)?.toLong() ?: 0L,
                reactions = reactions
            )
        }
    }
}
