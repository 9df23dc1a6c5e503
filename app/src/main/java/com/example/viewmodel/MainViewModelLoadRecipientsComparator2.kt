/*
 * Orders Chat objects by descending lastMessageTimestamp, so the largest timestamps come first.
 */
package com.example.viewmodel

import com.example.model.Chat
import java.util.Comparator

class MainViewModelLoadRecipientsComparator2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Both arguments must be Chat. Passing b first gives the reversed, largest-first order.
        return compareValues((b as Chat).lastMessageTimestamp, (a as Chat).lastMessageTimestamp)
    }
}
