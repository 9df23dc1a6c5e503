/*
 * Draws the body of one chat message: an audio strip with a play/pause button, a bar waveform and
 * a length label for audio messages, or the plain text for any other type, and under either a
 * right-aligned send time. The isMine flag picks between two color schemes throughout. Playback
 * state arrives from the caller as isPlaying and only changes the icon and bar heights here, while
 * taps go to onPlayClick together with the view model, context and message.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Message
import com.example.model.MessageType
import com.example.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.ChatMessageContent(
    message: Message,
    isMine: Boolean,
    mainViewModel: MainViewModel,
    context: Context,
    isPlaying: Boolean
) {
    // Ten dp of padding on all sides holds the content and the time line apart from the bubble's
    // edge.
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only AUDIO gets the player strip; every other type falls through to the text branch.
        if (message.type == MessageType.AUDIO) {
            Row(
                modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (isMine) MaterialTheme.colorScheme.surface.copy(alpha = 0.5f) else MaterialTheme.colorScheme.background)
                .padding(6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button does no playback itself; it hands the view model, context and message
                // to onPlayClick.
                IconButton(
                    onClick = { onPlayClick(mainViewModel, context, message) },
                    modifier = Modifier.size(28.dp)
                ) {
                    PlayPauseIcon(isPlaying = isPlaying)
                }

                // weight(1f) lets the waveform fill whatever width the 28 dp button and the length
                // label leave over. The 14 dp height fits the tallest scaled bar.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(14.dp)
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Static waveform; every other bar is taller while playing
                    val barHeights = listOf(3, 7, 5, 10, 4, 8, 2, 6, 9)
                    barHeights.forEachIndexed { index, h ->
                        val dynamicHeight = if (isPlaying && index % 2 == 0) h * 1.5 else h.toDouble()
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .height(dynamicHeight.toFloat().dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary)
                        )
                    }
                }

                // The length label is fixed text and does not come from the message.
                Text(
                    text = "0:08",
                    modifier = Modifier.padding(start = 4.dp),
                    color = if (isMine) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
        } else {
            Text(
                text = message.text,
                color = if (isMine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
        }

        // The timestamp is read as epoch milliseconds. A value of zero or below gives an empty
        // string instead of a 1970 time, though the Text and its top padding still take space.
        val timeString = if (message.timestamp > 0L) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
        } else {
            ""
        }

        // The time line's color is dimmed with alpha 0.6 for the sender's own messages and 0.8 for
        // others.
        Text(
            text = timeString,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            color = (if (isMine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = if (isMine) 0.6f else 0.8f),
            fontSize = 9.sp,
            textAlign = TextAlign.End
        )
    }
}
