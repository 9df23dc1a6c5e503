/*
 * Checks the app's rules one view model call at a time, under Robolectric so that the main looper
 * and Android classes are available. Each case first registers users through Accounts. The last
 * user registered is the one signed in, as the screen tests also rely on. The case then drives
 * AuthViewModel or MainViewModel and reads their state flows or callbacks. Store results reach the
 * view models through work posted to the main looper, so every call that touches the store is
 * followed by idle() before its outcome is checked.
 */
package com.example

import com.example.Accounts.idle
import com.example.model.Chat
import com.example.model.Message
import com.example.model.MessageType
import com.example.model.User
import com.example.util.UsernameValidator
import com.example.viewmodel.AuthState
import com.example.viewmodel.AuthViewModel
import com.example.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, through the view models over the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** A MainViewModel for the signed-in user, with the profile loaded. */
    private fun mainViewModel() = MainViewModel().also { idle() }

    @Test
    fun usernamesAreTextThenTwoDigitsThenTwoLetters() {
        // A valid name is text, a dot, exactly two digits, a dot and exactly two letters. The
        // second example shows that underscores, capitals and the digits 00 pass.
        listOf("alex.25.us", "A_1.00.XX").forEach { assertTrue(it, UsernameValidator.isValid(it)) }
        // Each fails one part: a single digit, three letters, no dots, empty text, a digit among
        // the letters, a space in the text.
        listOf("alex.2.us", "alex.25.usa", "alex25us", ".25.us", "alex.25.u1", "al ex.25.us").forEach {
            assertFalse(it, UsernameValidator.isValid(it))
        }
    }

    @Test
    fun registerChecksTheUsernameThenItsFormatThenThePassword() {
        // Only the password is set, yet the first error names the username, so the username is
        // checked before the password.
        val auth = AuthViewModel()
        auth.password.value = "123"
        auth.register()
        assertEquals(AuthState.Error("Имя пользователя не может быть пустым"), auth.authState.value)
        // "alex" is not empty but lacks the two-digit and two-letter parts, so the format check
        // comes second.
        auth.username.value = "alex"
        auth.register()
        assertEquals(
            AuthState.Error("Имя пользователя должно соответствовать формату: текст.2цифры.2буквы (например, alex.25.us)"),
            auth.authState.value
        )
        // With a valid name, the three-character password is the only fault left, below the six
        // characters the message requires.
        auth.username.value = "alex.25.us"
        auth.register()
        assertEquals(AuthState.Error("Пароль должен состоять минимум из 6 символов"), auth.authState.value)
    }

    @Test
    fun chatsAndMessagesReadBackFromTheirMaps() {
        // Every constructor argument is filled, so equality after toMap and fromMap shows that no
        // field is lost or altered in the round trip.
        val chat = Chat("c1", listOf("a", "b"), "Привет", "Аня", 5, "GROUP", "Клуб", "club", "a", "О клубе", true, listOf("a"))
        assertEquals(chat, Chat.fromMap("c1", chat.toMap()))
        // The round trip must keep the AUDIO type, the timestamp and the reactions map keyed by
        // user id.
        val message = Message("m1", "a", "Аня", "QUJD", MessageType.AUDIO, 7, mapOf("b" to "👍"))
        assertEquals(message, Message.fromMap("m1", message.toMap()))
        // A timestamp that is not a number falls back to the default, giving the same chat as one
        // built from the id alone.
        assertEquals(Chat(id = "c2"), Chat.fromMap("c2", mapOf("lastMessageTimestamp" to "soon")))
        // An unknown type name reads back as TEXT rather than failing.
        assertEquals(MessageType.TEXT, Message.fromMap("m2", mapOf("type" to "VIDEO")).type)
    }

    @Test
    fun searchByEmailFindsOnlyUsersWhoAllowIt() {
        // open keeps its default settings, so the exact-email search below must find it.
        val open = Accounts.register("open")
        val hidden = Accounts.register("hidden")
        // hidden was registered last and so is signed in; its own view model turns
        // allowEmailSearch off and leaves showEmailInProfile on.
        mainViewModel().updateProfile("hidden", "", hidden, allowEmailSearch = false, showEmailInProfile = true)
        idle()
        Accounts.register("seeker")
        // The search runs as seeker, a third user, so neither target is the one signed in.
        val search = mainViewModel()
        search.searchUsers(Accounts.emailOf(hidden))
        idle()
        // Even the exact email of hidden gives no result, whatever showEmailInProfile says.
        assertEquals(emptyList<User>(), search.searchResults.value)
        search.searchUsers(Accounts.emailOf(open))
        idle()
        // Only usernames are compared, keeping the check off the other profile fields.
        assertEquals(listOf(open), search.searchResults.value.map { it.username })
    }

    @Test
    fun aNewGroupOrChannelNeedsAnAtUsernameNoUserOrChatHas() {
        // owner is signed in, and the third attempt reuses owner's username as the handle.
        val owner = Accounts.register("owner")
        val main = mainViewModel()
        val group = Accounts.newName("grp")
        var error = ""
        // The handle is given without @, and error staying empty shows that no failure was
        // reported.
        main.createGroupOrChannel("Первая", group, "", "GROUP", false, {}) { error = it }
        idle()
        assertEquals("", error)
        // The same handle with a leading @ counts as taken, so the @ is ignored. It is taken even
        // though the new one is a CHANNEL and the existing one a GROUP.
        main.createGroupOrChannel("Вторая", "@$group", "", "CHANNEL", false, {}) { error = it }
        idle()
        assertEquals("Имя @$group уже занято другой группой или каналом", error)
        // A handle no chat uses still fails when a user already has that username, with its own
        // message.
        main.createGroupOrChannel("Третья", owner, "", "GROUP", false, {}) { error = it }
        idle()
        assertEquals("Имя пользователя @$owner уже занято пользователем", error)
    }

    @Test
    fun anExistingDirectChatIsReusedNotDoubled() {
        val peer = Accounts.register("peer")
        Accounts.register("self")
        val main = mainViewModel()
        val chatIds = mutableListOf<String>()
        // Both calls target the same peer, so both callbacks must receive one chat id.
        repeat(2) {
            main.startChatWithUser(User(username = peer)) { chatIds += it }
            idle()
        }
        assertEquals(1, chatIds.distinct().size)
        // take(1) gives the first id as a list, so this fails if the list holds a second chat or
        // any other chat.
        assertEquals(chatIds.take(1), main.chats.value.map { it.id })
    }
}
