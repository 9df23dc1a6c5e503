package com.example.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.User
import com.example.viewmodel.MainViewModel

/**
 * A group's or channel's members, creator and admins marked. The creator and admins manage members
 * and settings; everyone may leave.
 */
@Composable
fun ChatInfoScreen(chatId: String, mainViewModel: MainViewModel, onBack: () -> Unit, onLeft: () -> Unit) {
    val chat = mainViewModel.chats.collectAsState().value.find { it.id == chatId } ?: return
    val uid = mainViewModel.currentUserId
    val canManage = chat.creatorId == uid || uid in chat.admins
    var members by remember { mutableStateOf<List<User>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var newMember by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(chat.name) }
    var description by remember { mutableStateOf(chat.description) }
    var isPrivate by remember { mutableStateOf(chat.isPrivate) }
    var username by remember { mutableStateOf(chat.username) }
    val done = { message = null }
    val failed = { error: String -> message = error }
    LaunchedEffect(chat.participants) { mainViewModel.fetchUsers(chat.participants) { members = it } }

    Scaffold(topBar = { BackTopBar(chat.name, onBack) }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (chat.description.isNotEmpty()) Text(chat.description)
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text("Участники: ${chat.participants.size}", style = MaterialTheme.typography.titleMedium)
            members.forEach { member ->
                val role = when (member.uid) {
                    chat.creatorId -> " · создатель"
                    in chat.admins -> " · администратор"
                    else -> ""
                }
                ListItem(
                    headlineContent = { Text(member.displayName.ifEmpty { member.username }) },
                    supportingContent = { Text("@${member.username}$role") },
                    trailingContent = {
                        if (canManage && member.uid != uid && member.uid != chat.creatorId) Row {
                            if (member.uid in chat.admins) {
                                TextButton(onClick = { mainViewModel.demoteFromAdmin(chat.id, member.uid, done, failed) }) { Text("Разжаловать") }
                            } else {
                                TextButton(onClick = { mainViewModel.promoteToAdmin(chat.id, member.uid, done, failed) }) { Text("Сделать админом") }
                            }
                            TextButton(onClick = { mainViewModel.removeMemberFromChat(chat.id, member.uid, done, failed) }) { Text("Исключить") }
                        }
                    }
                )
            }
            if (canManage) {
                OutlinedTextField(newMember, { newMember = it }, label = { Text("Имя пользователя или email") }, singleLine = true)
                Button(onClick = { mainViewModel.addMemberToGroup(chat.id, newMember, { newMember = ""; done() }, failed) }) {
                    Text("Добавить участника")
                }
                Text("Настройки", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(name, { name = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Описание") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isPrivate, { isPrivate = it })
                    Text("Приватный")
                }
                if (!isPrivate) OutlinedTextField(username, { username = it }, label = { Text("@username") }, singleLine = true)
                Button(onClick = {
                    mainViewModel.updateChatSettings(chat.id, name, description, isPrivate, username, done, failed)
                }) { Text("Сохранить настройки") }
            }
            OutlinedButton(onClick = { mainViewModel.leaveGroupOrChannel(chat, onLeft) }) {
                Text(if (chat.type == "GROUP") "Покинуть группу" else "Покинуть канал")
            }
        }
    }
}
