package com.example

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.Accounts.PASSWORD
import com.example.Accounts.emailOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1-J3 through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    @Test
    fun startsSignedOutOnTheSignInScreenAndSignedInOnTheChatList() {
        Accounts.signOut()
        compose.onNodeWithText("Вход").assertIsDisplayed()
        Accounts.register("start")
        compose.onNodeWithText("Чаты").assertIsDisplayed()
    }

    @Test
    fun registersInTwoStepsAndRefusesATakenUsername() {
        val taken = Accounts.register("taken")
        Accounts.signOut()
        click("Нет аккаунта? Регистрация")
        type("Email", "not-an-address")
        click("Далее")
        compose.onNodeWithText("Введите корректный email").assertIsDisplayed()
        val username = Accounts.newName("newbie")
        type("Email", emailOf(username))
        click("Далее")
        compose.onNodeWithText(username).assertIsDisplayed() // the name, prefilled from the email
        type("Имя пользователя (alex.25.us)", taken)
        type("Пароль", PASSWORD)
        click("Зарегистрироваться")
        compose.onNodeWithText("Имя пользователя '$taken' уже занято").assertIsDisplayed()
        type("Имя пользователя (alex.25.us)", username)
        click("Зарегистрироваться")
        compose.onNodeWithText("Чаты").assertIsDisplayed()
    }

    @Test
    fun logsInAfterAWrongPasswordAndLogsOut() {
        val username = Accounts.register("login")
        Accounts.signOut()
        click("Войти")
        compose.onNodeWithText("Заполните все поля").assertIsDisplayed()
        type("Email", emailOf(username))
        type("Пароль", "wrong-password")
        click("Войти")
        compose.onNodeWithText("Ошибка входа", substring = true).assertIsDisplayed()
        type("Пароль", PASSWORD)
        click("Войти")
        compose.onNodeWithText("Чаты").assertIsDisplayed()
        compose.onNodeWithContentDescription("Меню").performClick()
        click("Выйти")
        compose.onNodeWithText("Вход").assertIsDisplayed()
    }
}
