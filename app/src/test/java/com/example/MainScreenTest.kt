/*
 * Tests the main screen: the chat list order and its live previews, search for users and public
 * chats, opening direct chats, creating groups through the dialog, and joining a found group.
 * Chats are created straight through MainViewModel, and the test then waits for the UI to catch
 * up.
 */
package com.example

import androidx.compose.ui.test.onNodeWithContentDescription
import com.example.Accounts.idle
import com.example.model.User
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat list, search, direct chats, new groups and channels, joining. */
class MainScreenTest : ScreenTest() {
    private fun createChat(name: String, username: String, type: String = "GROUP"): String {
        var chatId = ""
        // The fifth argument is true exactly when no username is given, as for the unsearchable
        // "Тайный клуб" below.
        mainViewModel.createGroupOrChannel(name, username, "", type, username.isEmpty(), { chatId = it }, {})
        idle()
        Thread.sleep(2) // the next chat's timestamp comes later
        return chatId
    }

    @Test
    fun listsChatsNewestFirstTitledByRecipientOrNameAndLive() {
        val anna = Accounts.register("anna")
        Accounts.register("carl")
        val club = createChat("Клуб", "")
        // The direct chat is created after the club, so it is newer and must be listed above it.
        mainViewModel.startChatWithUser(User(username = anna)) {}
        idle()
        compose.waitForIdle()
        assertTrue(top("anna") < top("Клуб"))
        // Keeps the new message's time later than the direct chat's, so the club moves to the top.
        Thread.sleep(2)
        mainViewModel.sendMessage(club, "в клубе")
        compose.waitForIdle()
        shows("carl: в клубе")
        assertTrue(top("Клуб") < top("anna"))
    }

    @Test
    fun searchFindsUsersAndPublicChannelsByUsernameAndClearsOnEmptyQuery() {
        val dora = Accounts.register("dora")
        val channel = Accounts.newName("news")
        createChat("Новости", channel, "CHANNEL")
        createChat("Тайный клуб", "")
        Accounts.register("eve")
        clickIcon("Поиск")
        search("@$dora")
        shows("dora")
        search(channel)
        shows("Канал @$channel")
        type("Имя пользователя, @username или email", "")
        compose.waitForIdle()
        // Clearing the field searches with blank text, which must empty the chat results.
        assertEquals(emptyList<Any>(), mainViewModel.searchChatsResults.value)
    }

    @Test
    fun aFoundUserOpensADirectChatButOneselfIsRefused() {
        val frank = Accounts.register("frank")
        val gina = Accounts.register("gina")
        clickIcon("Поиск")
        search(gina)
        // gina is the signed-in user, so choosing herself is refused.
        click("gina")
        shows("Нельзя создать чат с самим собой")
        search(frank)
        click("frank")
        compose.waitForIdle()
        shows("frank")
        compose.onNodeWithContentDescription("Меню чата").assertExists()
    }

    @Test
    fun theDialogCreatesAGroupAndOpensIt() {
        Accounts.register("hank")
        clickIcon("Создать группу или канал")
        click("Создать")
        shows("Название не может быть пустым")
        type("Название", "Книжный клуб")
        type("@username", Accounts.newName("books"))
        click("Создать")
        compose.waitForIdle()
        shows("Книжный клуб")
        shows("Создана группа 'Книжный клуб'")
    }

    @Test
    fun aFoundPublicGroupIsJoinedAndOpened() {
        Accounts.register("ivan")
        val group = Accounts.newName("chess")
        val chatId = createChat("Шахматы", group)
        Accounts.register("jane")
        clickIcon("Поиск")
        search(group)
        shows("Шахматы")
        val chatDoc = FirebaseFirestore.getInstance().collection("chats").document(chatId)
        // Another participant is added behind the screen's back. The join must add jane to the
        // current list and keep "kate", not overwrite it with an older list.
        chatDoc.update("participants", chatDoc.get().result.get("participants") as List<*> + "kate") // joins meanwhile
        click("Шахматы")
        compose.waitForIdle()
        shows("jane присоединился к группе")
        val participants = mainViewModel.chats.value.single { it.id == chatId }.participants
        assertTrue(participants.containsAll(listOf("kate", mainViewModel.currentUserId)))
    }
}
