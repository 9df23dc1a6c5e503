/*
 * Callback that asks the view model to delete one message by its id, handing it two further
 * callbacks: one that closes the reaction picker and one that shows a text as a toast.
 */
package com.example

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.model.Message
import com.example.viewmodel.MainViewModel

internal class DeleteMessageAction(
    private val mainViewModel: MainViewModel,
    private val chatId: String,
    private val message: Message,
    private val reactionPickerState: MutableState<String?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        mainViewModel.deleteMessage(
            chatId,
            message.id,
            ClearReactionPickerAction(reactionPickerState),
            ShowErrorToast(context)
        )
    }
}
