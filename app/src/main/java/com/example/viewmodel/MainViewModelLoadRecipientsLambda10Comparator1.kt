/*
 * Comparator that orders Chat objects by lastMessageTimestamp in descending order, largest
 * timestamp first.
 */
package com.example.viewmodel

import com.example.model.Chat
import java.util.Comparator

class MainViewModelLoadRecipientsLambda10Comparator1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // The argument order is reversed on purpose, so a chat with timestamp 9 precedes one with
        // 5.
        return compareValues((b as Chat).lastMessageTimestamp, (a as Chat).lastMessageTimestamp)
    }
}
