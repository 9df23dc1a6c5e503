/*
 * Walks registration, sign-in and sign-out through MainActivity's screens with the ScreenTest
 * helpers. Each test sets its start state with Accounts, where register leaves the new user signed
 * in and signOut returns the app to the Вход screen.
 */
package com.example

import com.example.Accounts.PASSWORD
import com.example.Accounts.emailOf
import org.junit.Test

/** Start, registration, sign-in and sign-out through MainActivity's screens. */
class SignInTest : ScreenTest() {
    @Test
    fun startsSignedOutOnTheSignInScreenAndSignedInOnTheChatList() {
        Accounts.signOut()
        shows("Вход")
        Accounts.register("start")
        shows("Чаты")
    }

    @Test
    fun registersInTwoStepsAndRefusesATakenUsername() {
        val taken = Accounts.register("taken")
        Accounts.signOut()
        click("Нет аккаунта? Регистрация")
        // A malformed address must stop the first step, before any username or password is asked
        // for.
        type("Email", "not-an-address")
        click("Далее")
        shows("Введите корректный email")
        val username = Accounts.newName("newbie")
        type("Email", emailOf(username))
        click("Далее")
        shows(username) // the name, prefilled from the email
        type("Имя пользователя (alex.25.us)", taken)
        type("Пароль", PASSWORD)
        click("Зарегистрироваться")
        // A taken name shows the error and keeps the form open, so the next line can retype the
        // username while the password stays filled.
        shows("Имя пользователя '$taken' уже занято")
        type("Имя пользователя (alex.25.us)", username)
        click("Зарегистрироваться")
        shows("Чаты")
    }

    @Test
    fun logsInAfterAWrongPasswordAndLogsOut() {
        val username = Accounts.register("login")
        Accounts.signOut()
        click("Войти")
        // Pressing Войти with both fields empty must give the fill-in-all-fields error before any
        // sign-in attempt.
        shows("Заполните все поля")
        type("Email", emailOf(username))
        type("Пароль", "wrong-password")
        click("Войти")
        // Matched as a substring, so the check passes on any message that contains this text.
        shows("Ошибка входа", substring = true)
        type("Пароль", PASSWORD)
        click("Войти")
        shows("Чаты")
        clickIcon("Меню")
        click("Выйти")
        shows("Вход")
    }
}
