/*
 * Callback that closes the reaction picker by setting its shared state to null.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class ClearReactionPickerAction(private val reactionPickerState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        reactionPickerState.value = null
    }
}
