/*
 * Converts images and voice recordings between raw bytes and Base64 text. Photos are compressed to
 * JPEG before encoding, decoded text is turned back into a Bitmap, and audio is decoded into a
 * cache file and played through MediaPlayer.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Photos and voice messages travel as Base64 text inside Firestore documents.
 */
object Base64Utils {
    fun bitmapToBase64(bitmap: Bitmap, quality: Int): String {
        val out = ByteArrayOutputStream()
        // JPEG keeps no alpha channel, and quality is the usual 0 to 100 scale, where lower means
        // smaller text.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Null when the text is not a picture. */
    fun base64ToBitmap(base64: String): Bitmap? = try {
        // DEFAULT decoding also accepts the line breaks that NO_WRAP never writes.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: IllegalArgumentException) {
        // Text that is not valid Base64 ends here. Valid Base64 that is not an image gives null
        // from decodeByteArray instead.
        null
    }

    /**
     * Plays the recording from a cache file; onComplete runs when it ends, or at once when it can't
     * be played (then the result is null).
     */
    fun playBase64Audio(context: Context, base64: String, onComplete: () -> Unit): MediaPlayer? {
        // One fixed file serves every playback, so starting another playback overwrites it.
        val file = File(context.cacheDir, "voice_playback.m4a")
        val player = MediaPlayer()
        return try {
            file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
            player.setDataSource(file.absolutePath)
            // The player releases itself when playback ends, so the caller need not release it
            // after completion.
            player.setOnCompletionListener {
                it.release()
                onComplete()
            }
            player.prepare()
            player.start()
            player
        } catch (e: Exception) {
            player.release()
            onComplete()
            null
        }
    }
}
