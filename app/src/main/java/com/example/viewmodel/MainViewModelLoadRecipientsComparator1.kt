/*
 * Orders Chat objects by lastMessageTimestamp, largest first, for sorting chat lists.
 */
package com.example.viewmodel

import com.example.model.Chat
import java.util.Comparator

class MainViewModelLoadRecipientsComparator1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Swapping a and b reverses the order. For example, timestamps 5 and 9 give
        // compareValues(9, 5) > 0, so 5 sorts after 9.
        return compareValues((b as Chat).lastMessageTimestamp, (a as Chat).lastMessageTimestamp)
    }
}
