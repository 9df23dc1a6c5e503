/*
 * Callback that toggles one emoji reaction on a message through the view model, then closes the
 * reaction picker.
 */
package com.example

import androidx.compose.runtime.MutableState

import com.example.model.Message
import com.example.viewmodel.MainViewModel

internal class ToggleReactionAction(
    private val mainViewModel: MainViewModel,
    private val chatId: String,
    private val message: Message,
    private val emoji: String,
    private val reactionPickerState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        mainViewModel.toggleReaction(chatId, message.id, emoji)
        // Runs once the toggle call has returned.
        reactionPickerState.value = null
    }
}
