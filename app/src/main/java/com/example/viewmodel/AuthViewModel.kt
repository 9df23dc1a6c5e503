/*
 * Runs a two-step email sign-up, plus login and logout, against Firebase Auth and Firestore, and
 * exposes form fields and progress as StateFlows the UI can watch and edit. proceedToStep2 checks
 * the email and moves currentStep to 2. register then checks the username and password locally,
 * queries Firestore for a taken username, creates the Auth account and writes the profile under
 * the new uid. Each operation reports through the shared authState, which goes Loading during
 * Firebase calls and ends in Success or Error. logout signs out and then calls resetForm.
 */
package com.example.viewmodel

import android.util.Patterns
import androidx.lifecycle.ViewModel
import com.example.model.User
import com.example.model.UserSettings
import com.example.util.UsernameValidator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthViewModel : ViewModel() {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    // Состояние пошагового процесса регистрации
    private val _currentStep = MutableStateFlow(1)
    /**
     * Read-only view of the step. It starts at 1, and setStep can write any integer with no range
     * check.
     */
    val currentStep: StateFlow<Int> = _currentStep.asStateFlow()

    // Данные формы
    val email = MutableStateFlow("")
    val password = MutableStateFlow("")
    val username = MutableStateFlow("") // Логин
    val displayName = MutableStateFlow("") // Имя
    val bio = MutableStateFlow("") // Биография

    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    /**
     * All operations write this single state, so a later call overwrites whatever an earlier one
     * reported.
     */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    fun setStep(step: Int) {
        _currentStep.value = step
    }

    /**
     * Restores the initial state: empty fields, step 1 and Idle.
     */
    fun resetForm() {
        email.value = ""
        password.value = ""
        username.value = ""
        displayName.value = ""
        bio.value = ""
        _currentStep.value = 1
        _authState.value = AuthState.Idle
    }

    /**
     * Шаг 1: Проверка введённого email.
     */
    fun proceedToStep2() {
        val mail = email.value
        // The pattern must match the whole string. On failure the step stays unchanged.
        if (mail.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            _authState.value = AuthState.Error("Введите корректный email")
            return
        }
        // Clears any Error left from an earlier attempt before advancing.
        _authState.value = AuthState.Idle
        _currentStep.value = 2
        // Предзаполняем имя, если поле пустое
        if (displayName.value.isEmpty()) {
            displayName.value = mail.substringBefore("@")
        }
    }

    /**
     * Шаг 2: Регистрация нового аккаунта с проверкой имени пользователя.
     */
    fun register() {
        val mail = email.value.trim()
        val pass = password.value
        val targetUsername = username.value.trim()
        // A display name that is blank after trimming falls back to the username.
        val targetName = displayName.value.trim().ifEmpty { targetUsername }
        val targetBio = bio.value.trim()

        // Checks run in this order and stop at the first failure, setting Error without ever
        // entering Loading.
        if (targetUsername.isEmpty()) {
            _authState.value = AuthState.Error("Имя пользователя не может быть пустым")
            return
        }

        if (!UsernameValidator.isValid(targetUsername)) {
            _authState.value = AuthState.Error("Имя пользователя должно соответствовать формату: текст.2цифры.2буквы (например, alex.25.us)")
            return
        }

        // For example, a 5-character password is rejected here before any network call is made.
        if (pass.length < 6) {
            _authState.value = AuthState.Error("Пароль должен состоять минимум из 6 символов")
            return
        }

        // Stays Loading until one of the nested success or failure callbacks below replaces it.
        _authState.value = AuthState.Loading

        // 1. Сначала проверяем, не занято ли уже это имя пользователя
        db.collection("users")
            .whereEqualTo("username", targetUsername)
            .get()
            .addOnSuccessListener { snapshots ->
                if (!snapshots.isEmpty) {
                    // Any existing document with this username blocks sign-up. Returning here
                    // means no Auth account is created.
                    _authState.value = AuthState.Error("Имя пользователя '$targetUsername' уже занято")
                    return@addOnSuccessListener
                }

                // 2. Имя свободно, регистрируем в Firebase Auth
                auth.createUserWithEmailAndPassword(mail, pass)
                    .addOnSuccessListener { result ->
                        val uid = result.user?.uid
                        // The uid becomes the Firestore document id, so without it no profile can
                        // be written.
                        if (uid != null) {
                            // 3. Создаем профиль в Firestore
                            val newUser = User(
                                email = mail,
                                username = targetUsername,
                                displayName = targetName,
                                bio = targetBio
                            )

                            db.collection("users").document(uid)
                                .set(newUser.toMap())
                                .addOnSuccessListener {
                                    // Success is reported only after the profile write finishes,
                                    // once the account exists in both Auth and Firestore.
                                    _authState.value = AuthState.Success
                                }
                                .addOnFailureListener { e ->
                                    _authState.value = AuthState.Error("Профиль создан в Auth, но произошел сбой Firestore: ${e.localizedMessage}")
                                }
                        } else {
                            _authState.value = AuthState.Error("Не удалось получить User ID")
                        }
                    }
                    .addOnFailureListener { e ->
                        _authState.value = AuthState.Error("Ошибка регистрации: ${e.localizedMessage}")
                    }
            }
            .addOnFailureListener { e ->
                _authState.value = AuthState.Error("Ошибка проверки уникальности имени: ${e.localizedMessage}")
            }
    }

    /**
     * Вход в систему
     */
    fun login(onSuccess: () -> Unit) {
        // The email is trimmed but the password is used exactly as typed.
        val mail = email.value.trim()
        val pass = password.value
        // Only emptiness is checked here. Format and credentials are left to Firebase.
        if (mail.isEmpty() || pass.isEmpty()) {
            _authState.value = AuthState.Error("Заполните все поля")
            return
        }

        _authState.value = AuthState.Loading
        auth.signInWithEmailAndPassword(mail, pass)
            .addOnSuccessListener {
                // The state is set before the callback runs, so the caller already sees Success.
                _authState.value = AuthState.Success
                onSuccess()
            }
            .addOnFailureListener { e ->
                _authState.value = AuthState.Error("Ошибка входа: ${e.localizedMessage}")
            }
    }

    fun logout() {
        auth.signOut()
        // Clears the form, so the next user starts at step 1 with no leftover input or error.
        resetForm()
    }
}
