package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.example.ItemContentTypeAtIndex
import com.example.ItemKeyAtIndex
import com.example.NoContentType
import com.example.model.Chat
import com.example.viewmodel.MainViewModel

/** A direct chat is titled by the other user, a group or channel by its name. */
fun chatTitle(chat: Chat): String =
    if (chat.type == "GROUP" || chat.type == "CHANNEL") chat.name
    else chat.recipient?.let { it.displayName.ifEmpty { it.username } } ?: "Личный чат"

@Composable
fun ChatListScreen(
    mainViewModel: MainViewModel,
    onOpenChat: (String) -> Unit,
    onSearch: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit
) {
    val chats by mainViewModel.chats.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    Scaffold(topBar = {
        BackTopBar("Чаты", null) {
            IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "Поиск") }
            IconButton(onClick = { creating = true }) { Icon(Icons.Default.Add, "Создать группу или канал") }
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "Меню") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text("Профиль") }, onClick = { menuOpen = false; onProfile() })
                DropdownMenuItem(text = { Text("Выйти") }, onClick = { menuOpen = false; onLogout() })
            }
        }
    }) { padding ->
        if (chats.isEmpty()) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Чатов пока нет: найдите собеседника через поиск")
            }
        }
        LazyColumn(Modifier.padding(padding)) {
            items(
                chats.size,
                key = ItemKeyAtIndex({ (it as Chat).id }, chats),
                contentType = ItemContentTypeAtIndex(NoContentType, chats)
            ) { index ->
                val chat = chats[index]
                val last = if (chat.lastMessageSender.isEmpty()) chat.lastMessage
                else "${chat.lastMessageSender}: ${chat.lastMessage}"
                ListItem(
                    headlineContent = { Text(chatTitle(chat)) },
                    supportingContent = { Text(last, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.clickable { onOpenChat(chat.id) }
                )
                HorizontalDivider()
            }
        }
    }
    if (creating) {
        CreateChatDialog(mainViewModel, onDismiss = { creating = false }, onCreated = { creating = false; onOpenChat(it) })
    }
}

@Composable
private fun CreateChatDialog(mainViewModel: MainViewModel, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("GROUP") }
    var isPrivate by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новая группа или канал") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Название") }, singleLine = true)
                if (!isPrivate) OutlinedTextField(username, { username = it }, label = { Text("@username") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Описание") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(type == "GROUP", { type = "GROUP" })
                    Text("Группа")
                    RadioButton(type == "CHANNEL", { type = "CHANNEL" })
                    Text("Канал")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isPrivate, { isPrivate = it })
                    Text("Приватный")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                mainViewModel.createGroupOrChannel(name, username, description, type, isPrivate, onCreated) { error = it }
            }) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
