package com.alrerix.android.net

import com.alrerix.android.capture.AudioPreparation
import com.alrerix.android.capture.CaptureChunk
import com.alrerix.android.capture.CaptureSession

import java.io.File
import java.io.IOException

import org.json.JSONException

/**
 * Schickt Aufnahmestuecke zur Transkription und liefert den Text zurueck.
 */
interface CaptureTransport {

    /**
     * Schickt das vorbereitete Stueck und liefert den erkannten Text.
     * Zwischenstaende gehen an [checkpoint].
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun transcribe(
        session: CaptureSession,
        chunk: CaptureChunk,
        prepared: AudioPreparation.Prepared,
        checkpoint: (String, Boolean) -> Unit,
    ): String

    /**
     * Ob die Originaldatei statt einer vorbereiteten Fassung geschickt wird.
     */
    val uploadsOriginal: Boolean
        get() = false

    /**
     * Transkribiert die Originaldatei. Ohne eigene Umsetzung nicht unterstuetzt.
     */
    fun transcribeOriginal(
        session: CaptureSession,
        chunk: CaptureChunk,
        original: File,
        directory: File,
        checkpoint: (String, Boolean) -> Unit,
    ): String = throw UnsupportedOperationException("original")

    /**
     * Transkribiert die Aufnahme hinter [url]. Ohne eigene Umsetzung nicht unterstuetzt.
     */
    fun transcribeLink(
        session: CaptureSession,
        chunk: CaptureChunk,
        url: String,
        directory: File,
        checkpoint: (String, Boolean) -> Unit,
    ): String = throw UnsupportedOperationException("link")
}
