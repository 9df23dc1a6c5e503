/*
 * Gives the screen tests a Compose rule that starts MainActivity under Robolectric, plus helpers
 * that act as a user would. They find nodes by visible text or content description, replace the
 * text of fields found by their label, and check what is shown. The MainViewModel comes from the
 * activity's ViewModelProvider, so it is the same instance the screens use. openDirectChat and
 * messageFrom set up chat state through that view model and the store directly. They then wait for
 * Compose to settle, so the screen shows the new state before the next step.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.model.Message
import com.example.model.User
import com.example.viewmodel.MainViewModel
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's steps on MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The MainViewModel that MainActivity made. */
    val mainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Scrolls to the node first where it lies in a scrolling column, as a user would. */
    fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo fails on a node with no scrolling ancestor, so it is called only when
        // one exists.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    fun shows(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).assertExists()

    fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Registers [other], then [me], who opens a direct chat with them; returns its id and the other's uid. */
    fun openDirectChat(other: String, me: String): Pair<String, String> {
        val otherUsername = Accounts.register(other)
        // register signs the new user in, so this is other's uid, read before registering me
        // replaces them.
        val otherUid = mainViewModel.currentUserId!!
        Accounts.register(me)
        var chatId = ""
        mainViewModel.startChatWithUser(User(username = otherUsername)) { chatId = it }
        Accounts.idle()
        // The new chat is listed under other's name; clicking it opens the chat screen.
        click(other)
        compose.waitForIdle()
        return chatId to otherUid
    }

    /** A message written by another user's device, as sendMessage writes it, a moment after the last one. */
    fun messageFrom(chatId: String, senderId: String, senderName: String, text: String) {
        // The 2 ms pause gives each message a later millisecond timestamp than the one before, so
        // ordering by time is strict.
        Thread.sleep(2)
        val chat = FirebaseFirestore.getInstance().collection("chats").document(chatId)
        val message = Message(UUID.randomUUID().toString(), senderId, senderName, text, timestamp = System.currentTimeMillis())
        chat.collection("messages").document(message.id).set(message.toMap())
        // The chat's summary fields change too, so the chat list shows the new last message and
        // its sender.
        chat.update(mapOf("lastMessage" to text, "lastMessageSender" to senderName, "lastMessageTimestamp" to message.timestamp))
        compose.waitForIdle()
    }

    fun search(query: String) {
        type("Имя пользователя, @username или email", query)
        clickIcon("Найти")
    }
}
