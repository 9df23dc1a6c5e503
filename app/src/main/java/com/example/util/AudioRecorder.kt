/*
 * Records microphone audio as AAC in an MPEG-4 container into one fixed cache file. startRecording
 * and stopRecording must alternate: the recorder field is set only while a recording runs, and
 * stopRecording reads that field, releases the recorder and turns the file's bytes into Base64
 * text.
 */
package com.example.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import java.io.File

/**
 * Records the microphone into one cache file; stopRecording hands the recording back as Base64.
 */
class AudioRecorder(private val context: Context) {
    /**
     * Every recording reuses this one file, so each new recording replaces the previous one.
     */
    private val file = File(context.cacheDir, "voice_message.m4a")
    private var recorder: MediaRecorder? = null

    fun startRecording() {
        // Deleting first means a failed start cannot leave an old recording behind for
        // stopRecording to return.
        file.delete()
        // The constructor taking a Context exists from API 31. Older devices use the no-argument
        // one.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare, then start. Calling them out of order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // The field is set only after start succeeds, so after a failed start stopRecording
            // returns null.
            recorder = mediaRecorder
        } catch (e: Exception) {
            // No microphone or no permission: nothing is recorded.
            mediaRecorder.release()
        }
    }

    /** Null when nothing was recorded. */
    fun stopRecording(): String? {
        val mediaRecorder = recorder ?: return null
        // Cleared before stopping, so a second stopRecording returns null instead of stopping a
        // released recorder.
        recorder = null
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when no audio arrived; the file then stays empty.
        }
        mediaRecorder.release()
        // The file is missing or empty when nothing was captured, and this returns null instead of
        // an empty string.
        if (!file.exists() || file.length() == 0L) return null
        // NO_WRAP gives one line with no breaks; for example the bytes 1, 2, 3 become "AQID".
        return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }
}
