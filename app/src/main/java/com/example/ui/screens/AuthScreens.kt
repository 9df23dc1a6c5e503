package com.example.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.viewmodel.AuthState
import com.example.viewmodel.AuthViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/** Sign-in, or the two registration steps; each switch starts a clean form. */
@Composable
fun AuthScreen(authViewModel: AuthViewModel) {
    var registering by remember { mutableStateOf(false) }
    val step by authViewModel.currentStep.collectAsState()
    val authState by authViewModel.authState.collectAsState()
    val switchTo = { toRegistration: Boolean ->
        authViewModel.resetForm()
        registering = toRegistration
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)
    ) {
        when {
            !registering -> {
                Text("Вход", style = MaterialTheme.typography.headlineMedium)
                FormField(authViewModel.email, "Email")
                FormField(authViewModel.password, "Пароль", password = true)
                Button(onClick = { authViewModel.login {} }) { Text("Войти") }
                TextButton(onClick = { switchTo(true) }) { Text("Нет аккаунта? Регистрация") }
            }
            step == 1 -> {
                Text("Регистрация: шаг 1 из 2", style = MaterialTheme.typography.headlineMedium)
                FormField(authViewModel.email, "Email")
                Button(onClick = authViewModel::proceedToStep2) { Text("Далее") }
                TextButton(onClick = { switchTo(false) }) { Text("Уже есть аккаунт? Войти") }
            }
            else -> {
                Text("Регистрация: шаг 2 из 2", style = MaterialTheme.typography.headlineMedium)
                FormField(authViewModel.username, "Имя пользователя (alex.25.us)")
                FormField(authViewModel.displayName, "Имя")
                FormField(authViewModel.bio, "О себе")
                FormField(authViewModel.password, "Пароль", password = true)
                Button(onClick = authViewModel::register) { Text("Зарегистрироваться") }
                TextButton(onClick = { authViewModel.setStep(1) }) { Text("Назад") }
            }
        }
        when (val state = authState) {
            is AuthState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            AuthState.Loading -> CircularProgressIndicator()
            else -> {}
        }
    }
}

@Composable
private fun FormField(field: MutableStateFlow<String>, label: String, password: Boolean = false) {
    val value by field.collectAsState()
    OutlinedTextField(
        value = value,
        onValueChange = { field.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
