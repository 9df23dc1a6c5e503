/*
 * Tests the chat menu against the UI: deleting a direct chat, and the group info screen for adding
 * and removing members, promoting and demoting admins, editing settings and leaving. The helpers
 * drive MainViewModel directly to create groups and read Firestore to check whether a chat still
 * exists, draining the looper after each call.
 */
package com.example

import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Deleting a chat; a group's members, admins, settings, leaving. */
class ChatMenuTest : ScreenTest() {
    private fun chatExists(chatId: String): Boolean {
        // Stays true unless a successful read reports the document missing.
        var exists = true
        FirebaseFirestore.getInstance().collection("chats").document(chatId).get().addOnSuccessListener { exists = it.exists() }
        Accounts.idle()
        return exists
    }

    /** The signed-in user makes a public group; returns its id and @username. */
    private fun createGroup(name: String): Pair<String, String> {
        val username = Accounts.newName("grp")
        var chatId = ""
        // A public GROUP with an empty description. chatId stays empty if the success callback
        // never runs.
        mainViewModel.createGroupOrChannel(name, username, "", "GROUP", false, { chatId = it }, {})
        Accounts.idle()
        return chatId to username
    }

    private fun openInfo(name: String) {
        click(name)
        clickIcon("Меню чата")
        click("Информация")
        compose.waitForIdle()
    }

    @Test
    fun deletingAChatReturnsToTheListWithoutIt() {
        val (chatId, _) = openDirectChat("anya", "boba")
        clickIcon("Меню чата")
        click("Удалить чат")
        compose.waitForIdle()
        shows("Чаты")
        compose.onNodeWithText("anya").assertDoesNotExist()
        assertFalse(chatExists(chatId))
    }

    @Test
    fun theInfoScreenManagesMembersAdminsAndSettings() {
        val cleo = Accounts.register("cleo")
        // Read now, while cleo is still signed in; registering dan next signs dan in, so dan
        // becomes the group's creator.
        val cleoId = mainViewModel.currentUserId!!
        val dan = Accounts.register("dan")
        val (chatId, _) = createGroup("Клуб Дана")
        openInfo("Клуб Дана")
        shows("@$dan · создатель")
        type("Имя пользователя или email", "nobody.00.xx")
        click("Добавить участника")
        shows("Пользователь не найден")
        type("Имя пользователя или email", Accounts.emailOf(cleo))
        click("Добавить участника")
        click("Сделать админом")
        shows("@$cleo · администратор")
        var error = ""
        // Called directly because the UI no longer offers promoting cleo, so the duplicate check
        // is only reachable this way.
        mainViewModel.promoteToAdmin(chatId, cleoId, {}) { error = it }
        Accounts.idle()
        assertEquals("Пользователь уже является администратором", error)
        click("Разжаловать")
        shows("@$cleo")
        type("@username", cleo)
        click("Сохранить настройки")
        // Group usernames and user usernames share one namespace, so a user's name is refused for
        // the group.
        shows("Имя пользователя @$cleo уже занято пользователем")
        type("@username", Accounts.newName("club"))
        type("Название", "Клуб Даны")
        click("Сохранить настройки")
        compose.waitForIdle()
        assertEquals("Клуб Даны", mainViewModel.chats.value.single { it.id == chatId }.name)
        click("Исключить")
        compose.onNodeWithText("@$cleo").assertDoesNotExist()
    }

    @Test
    fun aMemberLeavingKeepsTheGroupButTheCreatorLeavingDeletesIt() {
        val emil = Accounts.register("emil")
        val (chatId, group) = createGroup("Клуб Эмиля")
        Accounts.register("fay")
        clickIcon("Поиск")
        // The search here runs as fay, and opening the found group joins it, which makes fay a
        // member who can then leave.
        search(group)
        click("Клуб Эмиля")
        clickIcon("Меню чата")
        click("Информация")
        click("Покинуть группу")
        compose.waitForIdle()
        shows("Чаты")
        assertTrue(chatExists(chatId))
        // The creator signs back in; leaving as the creator deletes the chat instead of just
        // removing one member.
        Accounts.signIn(emil)
        openInfo("Клуб Эмиля")
        click("Покинуть группу")
        compose.waitForIdle()
        assertFalse(chatExists(chatId))
    }
}
