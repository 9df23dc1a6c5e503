/*
 * Shows the signed-in user's profile, lets them edit it, and lists the users they have blocked.
 * Everything shown comes from MainViewModel flows. The text fields and switches edit local copies
 * seeded from the current user, and nothing reaches the view model until Save hands all five
 * values to updateProfile. profileState then reports the outcome under the button, and it is
 * cleared when the screen leaves composition. A picked image is decoded here and uploaded as a
 * Bitmap. The stored photo is decoded back from Base64 only when its text changes.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.util.Base64Utils
import com.example.viewmodel.MainViewModel
import com.example.viewmodel.OperationState

@Composable
fun ProfileScreen(mainViewModel: MainViewModel, onBack: () -> Unit, onLogout: () -> Unit) {
    // With no signed-in user the screen returns before drawing anything, so every line below can
    // rely on user being non-null.
    val user = mainViewModel.currentUser.collectAsState().value ?: return
    val profileState by mainViewModel.profileState.collectAsState()
    val isDarkTheme by mainViewModel.isDarkTheme.collectAsState()
    val blockedUsers by mainViewModel.blockedUsersProfiles.collectAsState()
    // The remember calls have no key, so these copies keep what was typed even when currentUser
    // later changes.
    var displayName by remember { mutableStateOf(user.displayName) }
    var bio by remember { mutableStateOf(user.bio) }
    var username by remember { mutableStateOf(user.username) }
    var allowEmailSearch by remember { mutableStateOf(user.settings.allowEmailSearch) }
    var showEmailInProfile by remember { mutableStateOf(user.settings.showEmailInProfile) }
    val context = LocalContext.current
    // GetContent passes a null uri when the picker is cancelled, and decodeStream gives null for
    // bytes that are not an image. In either case nothing is uploaded.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        if (bitmap != null) mainViewModel.uploadProfilePhoto(bitmap)
    }
    // Keyed on the Base64 text, so decoding runs only when the stored photo changes and not on
    // every recomposition. A null result falls back to the account icon below.
    val photo = remember(user.profilePhotoDataUrl) { Base64Utils.base64ToBitmap(user.profilePhotoDataUrl) }
    // Clearing on dispose keeps a "Сохранено" or an error from an earlier visit from showing the
    // next time the screen opens.
    DisposableEffect(Unit) { onDispose(mainViewModel::clearProfileState) }

    Scaffold(topBar = { BackTopBar("Профиль", onBack) }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val photoModifier = Modifier.size(96.dp).clip(CircleShape)
            if (photo != null) {
                Image(photo.asImageBitmap(), "Фото профиля", photoModifier, contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.AccountCircle, "Фото профиля", photoModifier)
            }
            TextButton(onClick = { pickPhoto.launch("image/*") }) { Text("Сменить фото") }
            // The header shows the stored values, not the edits, so it changes only after a save
            // updates currentUser.
            Text("${user.displayName} · @${user.username}", style = MaterialTheme.typography.titleMedium)
            Text(user.email)
            OutlinedTextField(displayName, { displayName = it }, label = { Text("Имя") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(username, { username = it }, label = { Text("Имя пользователя") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(bio, { bio = it }, label = { Text("О себе") }, modifier = Modifier.fillMaxWidth())
            SwitchRow("Находить меня по email", allowEmailSearch) { allowEmailSearch = it }
            SwitchRow("Показывать email в профиле", showEmailInProfile) { showEmailInProfile = it }
            // All five values are always sent together, unchanged ones included. Validation such
            // as the username format and uniqueness checks happens in updateProfile, and its
            // errors come back through profileState.
            Button(onClick = {
                mainViewModel.updateProfile(displayName, bio, username, allowEmailSearch, showEmailInProfile)
            }) { Text("Сохранить") }
            // Idle draws nothing, so before the first save there is no status line.
            when (val state = profileState) {
                OperationState.Loading -> CircularProgressIndicator()
                OperationState.Success -> Text("Сохранено")
                is OperationState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                OperationState.Idle -> {}
            }
            // This switch ignores the new value it receives and flips the theme through
            // toggleTheme, apart from the Save button.
            SwitchRow("Тёмная тема", isDarkTheme) { mainViewModel.toggleTheme() }
            Text("Заблокированные пользователи", style = MaterialTheme.typography.titleMedium)
            if (blockedUsers.isEmpty()) Text("Никого")
            blockedUsers.forEach { blocked ->
                ListItem(
                    headlineContent = { Text(blocked.displayName.ifEmpty { blocked.username }) },
                    trailingContent = {
                        TextButton(onClick = { mainViewModel.unblockUser(blocked.uid) {} }) { Text("Разблокировать") }
                    }
                )
            }
            OutlinedButton(onClick = onLogout) { Text("Выйти") }
        }
    }
}

/**
 * The whole row is toggleable and the Switch gets a null callback, so a tap anywhere on the row,
 * label included, goes through onChange once. The Switch itself only displays the state.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
