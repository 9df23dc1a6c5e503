/*
 * Tests the profile screen: saving edits with username validation, uploading a picked photo,
 * saving and restoring the theme, and blocking and unblocking a user. Results are checked against
 * MainViewModel's currentUser and theme flows after the UI actions.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import com.example.util.Base64Utils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The profile, its photo, the theme, blocking. */
class ProfileTest : ScreenTest() {
    /**
     * Re-read on every access, so it always reflects the latest saved user.
     */
    private val user get() = mainViewModel.currentUser.value!!

    private fun openProfile() {
        clickIcon("Меню")
        click("Профиль")
    }

    @Test
    fun savesTheProfileAndRefusesABadOrTakenUsername() {
        val taken = Accounts.register("ulla")
        val vic = Accounts.register("vic")
        openProfile()
        type("Имя", "Виктор")
        // "vic" lacks the ".NN.xx" parts, so the format error appears.
        type("Имя пользователя", "vic")
        click("Сохранить")
        shows("Имя пользователя должно соответствовать: текст.2цифры.2буквы (например, alex.25.us)")
        type("Имя пользователя", taken)
        click("Сохранить")
        shows("Имя пользователя '$taken' уже занято")
        // The user's own current username is accepted.
        type("Имя пользователя", vic)
        // Email search starts on, so one click turns it off, as the last assertion checks.
        click("Находить меня по email")
        click("Сохранить")
        shows("Сохранено")
        assertEquals("Виктор" to false, user.displayName to user.settings.allowEmailSearch)
    }

    @Test
    fun aPickedImageBecomesTheProfilePhoto() {
        Accounts.register("wade")
        openProfile()
        click("Сменить фото")
        val image = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image)
        val uri = Uri.parse("content://photos/1")
        // The content resolver's shadow serves an 8×8 PNG for this uri, which is what the picker
        // result will point at.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(image.toByteArray()))
        val activity = shadowOf(compose.activity)
        // Delivers the picker's result to the launcher started by "Сменить фото".
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
        assertNotNull(Base64Utils.base64ToBitmap(user.profilePhotoDataUrl))
    }

    @Test
    fun theThemeIsSavedThroughProfileSavesAndRestoredAtSignIn() {
        val xena = Accounts.register("xena")
        openProfile()
        assertFalse(mainViewModel.isDarkTheme.value)
        click("Тёмная тема")
        // The theme flips at once via the switch. The later checks show it is stored per user and
        // reloaded at sign-in.
        click("Сохранить")
        compose.waitForIdle()
        assertTrue(mainViewModel.isDarkTheme.value)
        Accounts.register("yuri")
        // A newly registered user starts with the light theme.
        assertFalse(mainViewModel.isDarkTheme.value)
        Accounts.signIn(xena)
        assertTrue(mainViewModel.isDarkTheme.value)
    }

    @Test
    fun blockingHidesMessagesOnceAndUnblockingInTheProfileShowsThemAgain() {
        val (chatId, zack) = openDirectChat("zack", "abel")
        messageFrom(chatId, zack, "zack", "Спам")
        clickIcon("Меню чата")
        click("Заблокировать")
        compose.waitForIdle()
        compose.onNodeWithText("Спам").assertDoesNotExist()
        // Blocking an already blocked user must not add a second entry.
        mainViewModel.blockUser(zack) {}
        Accounts.idle()
        assertEquals(listOf(zack), user.blockedUsers)
        clickIcon("Назад")
        openProfile()
        shows("zack")
        click("Разблокировать")
        compose.waitForIdle()
        assertEquals(emptyList<String>(), user.blockedUsers)
        clickIcon("Назад")
        // After unblocking, the chat shows the hidden message again.
        click("zack")
        shows("Спам")
    }
}
