/*
 * Searches for users and for public groups and channels from one query field, and shows both kinds
 * of result in a single list. The query stays local; searchUsers fills the view model's user and
 * chat result flows and its loading and error flows, which are collected here. Tapping a user goes
 * through startChatWithUser, and tapping a chat goes through joinGroupOrChannel. Both receive a
 * callback that opens the chat by id.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ItemKeyAtIndex
import com.example.NoContentType
import com.example.model.Chat
import com.example.model.User
import com.example.viewmodel.MainViewModel
import com.example.viewmodel.OperationState

/**
 * Users by username, @username or email; public groups and channels by username. A found user
 * opens a direct chat, a found group or channel is joined and opened.
 */
@Composable
fun SearchScreen(mainViewModel: MainViewModel, onOpenChat: (String) -> Unit, onBack: () -> Unit) {
    // Only the typed text lives here. Results survive in the view model while this field resets to
    // empty on each new composition.
    var query by remember { mutableStateOf("") }
    val users by mainViewModel.searchResults.collectAsState()
    val chats by mainViewModel.searchChatsResults.collectAsState()
    val loading by mainViewModel.searchLoading.collectAsState()
    val searchError by mainViewModel.searchError.collectAsState()
    val chatState by mainViewModel.chatState.collectAsState()
    var joinError by remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { BackTopBar("Поиск", onBack) }) { padding ->
        Column(Modifier.padding(padding).padding(8.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    if (it.isBlank()) mainViewModel.searchUsers(it)
                },
                label = { Text("Имя пользователя, @username или email") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { mainViewModel.searchUsers(query) }) { Icon(Icons.Default.Search, "Найти") }
                },
                modifier = Modifier.fillMaxWidth()
            )
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Only one error shows at a time, the first non-null of search error, chat-state error
            // and join error.
            val error = searchError ?: (chatState as? OperationState.Error)?.message ?: joinError
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn {
                // Users come first, then chats, in the same LazyColumn. Keys come from the user's
                // uid and the chat's id, so rows keep their identity when results change.
                items(
                    users.size,
                    key = ItemKeyAtIndex({ (it as User).uid }, users),
                    contentType = SearchUserItemsIndexMapper(NoContentType, users)
                ) { index ->
                    val user = users[index]
                    val email = if (user.settings.showEmailInProfile) " · ${user.email}" else ""
                    ListItem(
                        headlineContent = { Text(user.displayName.ifEmpty { user.username }) },
                        supportingContent = { Text("@${user.username}$email") },
                        modifier = Modifier.clickable { mainViewModel.startChatWithUser(user, onOpenChat) }
                    )
                }
                items(
                    chats.size,
                    key = ItemKeyAtIndex({ (it as Chat).id }, chats),
                    contentType = SearchUserItemsIndexMapper(NoContentType, chats)
                ) { index ->
                    val chat = chats[index]
                    ListItem(
                        headlineContent = { Text(chat.name) },
                        supportingContent = { Text("${if (chat.type == "GROUP") "Группа" else "Канал"} @${chat.username}") },
                        modifier = Modifier.clickable {
                            // Joining succeeds into onOpenChat with this chat's id. A failure
                            // message lands in joinError and shows above the list.
                            mainViewModel.joinGroupOrChannel(chat, { onOpenChat(chat.id) }) { joinError = it }
                        }
                    )
                }
            }
        }
    }
}
