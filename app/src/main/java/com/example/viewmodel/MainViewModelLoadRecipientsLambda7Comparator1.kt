/*
 * Orders Chat objects by descending lastMessageTimestamp, placing the largest timestamps first.
 */
package com.example.viewmodel

import com.example.model.Chat
import java.util.Comparator

class MainViewModelLoadRecipientsLambda7Comparator1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Casting fails for anything that isn't a Chat. The swapped arguments give descending
        // order.
        return compareValues((b as Chat).lastMessageTimestamp, (a as Chat).lastMessageTimestamp)
    }
}
