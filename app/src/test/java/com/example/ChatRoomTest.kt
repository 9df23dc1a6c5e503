/*
 * Tests the chat room screen: sending text, recording and playing voice messages, reactions and
 * deletion on long press, and notifications for incoming messages. Messages from the other user
 * are written through messageFrom, and the assertions read both the rendered nodes and
 * MainViewModel's messages flow. Notifications are read from the NotificationManager's shadow.
 */
package com.example

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.model.MessageType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Messages, voice messages, reactions and delete, notifications. */
class ChatRoomTest : ScreenTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Read on each access, so it reflects every notification posted up to that point.
     */
    private val notifications get() = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications

    private fun send(text: String) {
        // The chat screen has a single text input, so it is found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        clickIcon("Отправить")
        compose.waitForIdle()
    }

    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun sendsTextButNotBlankAndShowsOthersMessagesLive() {
        val (chatId, kate) = openDirectChat("kate", "leo")
        // Blank text must not create a message, so the list stays empty.
        send("   ")
        assertEquals(emptyList<Any>(), mainViewModel.messages.value)
        send("Привет, Кейт")
        shows("Привет, Кейт")
        messageFrom(chatId, kate, "kate", "Привет, Лео")
        shows("Привет, Лео")
        // Chronological order: the signed-in user's message first, then the one from kate.
        assertEquals(listOf("leo", "kate"), mainViewModel.messages.value.map { it.senderName })
    }

    @Test
    fun recordsAfterAskingForTheMicrophoneThenSendsAVoiceMessageThatPlaysAndStops() {
        openDirectChat("mila", "nick")
        clickIcon("Записать голосовое")
        // The first tap only asks for the microphone permission. Recording starts on the second
        // tap, after the grant.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        clickIcon("Записать голосовое")
        // Written after recording has started, because startRecording deletes this file. Its three
        // bytes encode to "AQID".
        File(context.cacheDir, "voice_message.m4a").writeBytes(byteArrayOf(1, 2, 3)) // what the microphone gave
        clickIcon("Остановить и отправить")
        compose.waitForIdle()
        val voice = mainViewModel.messages.value.single()
        assertEquals(MessageType.AUDIO to "AQID", voice.type to voice.text)
        val playback = File(context.cacheDir, "voice_playback.m4a").absolutePath
        // The shadow player needs media info for this path, or prepare fails and playback ends at
        // once. The 8000 ms duration keeps it playing until Stop is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playback), ShadowMediaPlayer.MediaInfo(8000, 0))
        clickIcon("Слушать")
        clickIcon("Остановить")
        // After Stop the button is back to "Слушать", so the playing state was reset.
        compose.onNodeWithContentDescription("Слушать").assertExists()
    }

    @Test
    fun longPressTogglesAReactionAndDeletesOnlyOnesOwnMessage() {
        val (chatId, olga) = openDirectChat("olga", "paul")
        send("Удали меня")
        messageFrom(chatId, olga, "olga", "Чужое")
        longPress("Чужое")
        // A long press on someone else's message offers no delete option.
        compose.onNodeWithText("Удалить сообщение").assertDoesNotExist()
        click("👍")
        shows("👍 1")
        longPress("Чужое")
        // Choosing the same reaction a second time removes it, so the count disappears.
        click("👍")
        compose.onNodeWithText("👍 1").assertDoesNotExist()
        longPress("Удали меня")
        click("Удалить сообщение")
        compose.onNodeWithText("Удали меня").assertDoesNotExist()
    }

    @Test
    fun notifiesOfAnotherUsersMessageOnlyOutsideTheOpenChat() {
        val (chatId, rita) = openDirectChat("rita", "sam")
        messageFrom(chatId, rita, "rita", "В открытом чате")
        send("Моё сообщение")
        clickIcon("Назад")
        compose.waitForIdle()
        messageFrom(chatId, rita, "rita", "Ты тут?")
        // single() also proves that the message received while the chat was open and the user's
        // own message posted nothing.
        val notification = notifications.single()
        assertEquals("Новое сообщение", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ты тут?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
