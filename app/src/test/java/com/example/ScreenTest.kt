package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.MainViewModel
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

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    fun shows(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).assertExists()

    fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    fun search(query: String) {
        type("Имя пользователя, @username или email", query)
        clickIcon("Найти")
    }
}
