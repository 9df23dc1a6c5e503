/*
 * Removes messages whose senderId appears in the current user's blockedUsers list, keeping the
 * original order.
 */
package com.example.viewmodel

import com.example.model.Message
import com.example.model.User

// Filters out messages from blocked users.
internal suspend fun filterBlockedMessages(rawMessages: List<Message>, currentUser: User?): List<Message> {
    // With no current user, nothing is blocked and every message passes through.
    val blockedIds = currentUser?.blockedUsers ?: emptyList()
    return rawMessages.filter { msg ->
        !blockedIds.contains(msg.senderId)
    }
}
