package com.example.model

data class Chat(
    val id: String = "",
    val participants: List<String> = emptyList(),
    val lastMessage: String = "",
    val lastMessageSender: String = "",
    val lastMessageTimestamp: Long = 0L,
    // "DIRECT", "GROUP" or "CHANNEL"
    val type: String = "DIRECT",
    val name: String = "",
    val username: String = "",
    val creatorId: String = "",
    val description: String = "",
    val isPrivate: Boolean = false,
    val admins: List<String> = emptyList(),
    // The other user of a direct chat, resolved by MainViewModel; never stored.
    val recipient: User? = null
) {
    /**
     * Neither the id (the document's id) nor the recipient is written.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "participants" to participants,
            "lastMessage" to lastMessage,
            "lastMessageSender" to lastMessageSender,
            "lastMessageTimestamp" to lastMessageTimestamp,
            "type" to type,
            "name" to name,
            "username" to username,
            "creatorId" to creatorId,
            "description" to description,
            "isPrivate" to isPrivate,
            "admins" to admins
        )
    }

    companion object {
        fun fromMap(id: String, map: Map<String, Any?>?): Chat {
            if (map == null) {
                return Chat(id = id)
            }
            // Missing or wrongly typed fields fall back to the defaults above.
            return Chat(
                id = id,
                participants = (map["participants"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                lastMessage = map["lastMessage"] as? String ?: "",
                lastMessageSender = map["lastMessageSender"] as? String ?: "",
                lastMessageTimestamp = (map["lastMessageTimestamp"] as? Number)?.toLong() ?: 0L,
                type = map["type"] as? String ?: "DIRECT",
                name = map["name"] as? String ?: "",
                username = map["username"] as? String ?: "",
                creatorId = map["creatorId"] as? String ?: "",
                description = map["description"] as? String ?: "",
                isPrivate = (map["isPrivate"] as? Boolean) ?: false,
                admins = (map["admins"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            )
        }
    }
}
