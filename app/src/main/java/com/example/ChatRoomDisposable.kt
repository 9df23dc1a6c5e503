/*
 * On disposal, clears the active chat id held by the view model and by MainActivity.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult

import com.example.viewmodel.MainViewModel

class ChatRoomDisposable(private val mainViewModel: MainViewModel) : DisposableEffectResult {
    override fun dispose() {
        mainViewModel.activeChatId = null
        MainActivity.setActiveChatId(null)
    }
}
