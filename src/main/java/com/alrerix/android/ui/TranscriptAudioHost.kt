/*
 * Turns JSON events from the transcript editor into playback, download or audio deletion, and
 * sends results back through command and the notice or failure on EditorUiState. onEvent routes
 * each event, and the only player is state.player, which open, close and delete all read and
 * replace. Every path first resolves the event to an address through recording, then to a URL and
 * headers through source, which may fetch a signed address from the server and so runs on
 * Dispatchers.IO. Coroutine work checks that its player is still current before touching state, so
 * a newer open or close wins over a slower one.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap

import com.alrerix.android.editor.EditorMedia
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.SpeechPlayer

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays, downloads and deletes the audio behind transcript blocks. A failed playback is reopened
 * once with a fresh source before the error is shown.
 */
class TranscriptAudioHost(
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: EditorUiState,
    private val command: (String, Any?) -> Unit,
    private val rows: (String?) -> JSONArray,
    private val noteAudio: () -> String?,
    private val title: () -> String,
    private val deleteRecording: (String) -> Unit,
    private val running: () -> Boolean = { false }
) {
    // Set while a delete runs so a repeated delete event is ignored; the finally block in delete
    // clears it on every outcome.
    private var deleting = false

    // Reports the same running() check that makes delete fail with AudioDeleteRunning.
    fun deleteBlocked() = running()

    fun onEvent(event: JSONObject) {
        // Download and delete flags win over playback flags, so an event carrying both never
        // starts a player.
        if (event.optBoolean("download")) return download(event)
        if (event.optBoolean("deleteAudio")) return delete(event)
        val active = state.player
        // Seconds become whole milliseconds, truncated: 1.5 gives 1500, 2.0009 gives 2000, and a
        // missing value starts at 0.
        val milliseconds = (event.optDouble("seconds", 0.0) * 1000).toInt()
        // Only the block already loaded is reused; any other block, or no player, leads to a new
        // open.
        if (active != null && active.blockId == event.optString("blockId")) {
            if (event.optBoolean("toggle")) return close()
            active.seek(milliseconds)
            active.start()
            return
        }
        open(event, milliseconds, renewed = false)
    }

    fun close() {
        state.player?.release()
        state.player = null
        // Sends -1 in place of a position once no player remains.
        command("transcriptTime", -1)
    }

    private fun open(event: JSONObject, startMillis: Int, renewed: Boolean) {
        // The old player is released before the new one replaces it, so one block plays at a time.
        state.player?.release()
        val blockId = event.optString("blockId")
        val next = TranscriptPlayer(
            blockId,
            onTime = { command("transcriptTime", it) }
        ) {
            // The error callback gets a position and reopens from there once with renewed set, so
            // a second failure shows the error rather than retrying again.
            if (!renewed) open(event, it, renewed = true) else {
                close()
                state.fail(tr(
                    "No se pudo reproducir el audio. Revisa tu conexión y vuelve a intentarlo.",
                    "Could not play the audio. Check your connection and try again."
                ))
            }
        }
        state.player = next
        // Stops any speech output so it does not overlap the transcript audio.
        if (SpeechPlayer.state != SpeechPlayer.State.Idle) SpeechPlayer.stop()
        scope.launch {
            try {
                val source = withContext(Dispatchers.IO) { this@TranscriptAudioHost.source(event) }
                // A later open or close has replaced this player while the source resolved, so the
                // result is dropped and state is left to the newer call.
                if (state.player !== next) return@launch
                if (source == null) {
                    close()
                    state.notice = tr(
                        "Esta transcripción no tiene un audio que se pueda escuchar en el teléfono.",
                        "This transcript has no audio that can be played on the phone."
                    )
                    return@launch
                }
                next.open(context, source.first, source.second, startMillis)
                // Clears an earlier error notice once playback opens.
                if (state.noticeError) state.notice = ""
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being shown as an
                // error.
                throw error
            } catch (error: Exception) {
                Log.e("TranscriptAudio", "Audio not opened", error)
                // Closes only if this player is still current, so a newer one is not torn down.
                if (state.player === next) close() else return@launch
                state.fail(
                    if (recordingGone(error)) gone(event) else tr(
                        "No se pudo abrir el audio. Revisa tu conexión y vuelve a intentarlo.",
                        "Could not open the audio. Check your connection and try again."
                    ))
            }
        }
    }

    private fun download(event: JSONObject) {
        state.notice = tr("Descargando el audio…", "Downloading the audio…")
        scope.launch {
            try {
                val request = event
                val downloaded = withContext(Dispatchers.IO) {
                    val source = this@TranscriptAudioHost.source(request) ?: return@withContext null
                    val builder = Request.Builder().url(source.first)
                    source.second.forEach { (name, value) -> builder.header(name, value) }
                    ApiClient.http.newCall(builder.build()).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("audio_http_${response.code}")
                        val body = response.body ?: throw IllegalArgumentException("audio_empty")
                        // Keeps only type and subtype, so parameters are dropped; with no content
                        // type the save uses audio/mpeg.
                        val full = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "audio/mpeg"
                        // Fall back to the URL's file extension when the MIME type is unknown
                        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(full)
                            ?: source.first.toHttpUrlOrNull()?.pathSegments
                                ?.lastOrNull()?.substringAfterLast('.', "")?.takeIf { it.length in 2..4 }
                            ?: "m4a"
                        // A non-null result leads to the saved message; a missing source gives
                        // null and the no-audio message.
                        saveStreamToDownloads(
                            context,
                            title().ifBlank { "audio" },
                            extension,
                            full
                        ) { output -> body.byteStream().use { it.copyTo(output) } }
                    }
                }
                state.notice = downloaded?.let { tr("Guardado en Descargas.", "Saved in Downloads.") }
                    ?: tr(
                        "Esta transcripción no tiene un audio que se pueda descargar.",
                        "This transcript has no audio that can be downloaded."
                    )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("TranscriptAudio", "Audio not downloaded", error)
                state.fail(
                    if (recordingGone(error)) gone(event) else tr(
                        "No se pudo descargar el audio. Revisa tu conexión y vuelve a intentarlo.",
                        "Could not download the audio. Check your connection and try again."
                    ))
            }
        }
    }

    // Has a side effect as well as a result: it tells the editor the block's audio is deleted
    // before returning the text.
    private fun gone(event: JSONObject): String {
        command("transcriptAudioDeleted", audioDeletedCommand(event))
        return audioGoneText()
    }

    private fun delete(event: JSONObject) {
        if (deleting) return
        deleting = true
        val blockId = event.optString("blockId")
        scope.launch {
            try {
                // Checked inside the coroutine so the refusal reaches the catch and is reported
                // through audioDeleteFailure.
                if (running()) throw AudioDeleteRunning()
                val recording = withContext(Dispatchers.IO) { this@TranscriptAudioHost.recording(event) }
                if (!storedRecording(recording)) {
                    state.notice = tr(
                        "Esta transcripción no tiene audio guardado para borrar.",
                        "This transcription has no saved audio to delete."
                    )
                    return@launch
                }
                // The !! relies on storedRecording accepting only a non-null address.
                withContext(Dispatchers.IO) { deleteRecording(recording!!) }
                // Closes the player only when it plays the block whose audio was deleted.
                if (state.player?.blockId == blockId) close()
                command("transcriptAudioDeleted", audioDeletedCommand(event))
                state.notice = tr(
                    "Audio borrado. El texto se queda en tu nota.",
                    "Audio deleted. The text stays in your note."
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("TranscriptAudio", "Audio not deleted", error)
                state.fail(audioDeleteFailure(error))
            } finally {
                deleting = false
            }
        }
    }

    // Picks the first non-blank address in order: the event's audioUrl, then transcriptAudioUrl
    // over the block's rows and the note audio, then linkUrl; a blank blockId is passed on as
    // null.
    private fun recording(event: JSONObject): String? {
        val blockId = event.optString("blockId").takeIf { it.isNotBlank() }
        event.optString("audioUrl").takeIf { it.isNotBlank() }?.let { return it }
        transcriptAudioUrl(blockId, transcriptRows(rows(blockId)), noteAudio())
            ?.let { return it }
        return event.optString("linkUrl").takeIf { it.isNotBlank() }
    }

    private fun source(event: JSONObject): Pair<String, Map<String, String>>? {
        val raw = recording(event) ?: return null
        // Any address whose scheme is not https, or that does not parse, counts as having no
        // audio.
        if (raw.toHttpUrlOrNull()?.scheme != "https") return null
        // A private path is replaced by a signed URL from the server, which needs no extra
        // headers.
        privateAudioPath(raw)?.let { path ->
            val signed = JSONObject(
                ApiClient.get(
                    context,
                    "/v1/transcribe/audio-url?path=${URLEncoder.encode(path, "UTF-8")}"
                )
            ).getString("url")
            val secure = if (signed.startsWith("http://")) {
                "https://" + signed.removePrefix("http://")
            } else signed
            return secure to emptyMap()
        }
        val parsed = Uri.parse(raw)
        // Addresses that EditorMedia.convexStorage accepts get a Bearer header when a token is
        // stored; without one the address is used bare.
        if (EditorMedia.convexStorage(parsed)) {
            val token = AuthStore.token(context) ?: return raw to emptyMap()
            return raw to mapOf("Authorization" to "Bearer $token")
        }
        return raw to emptyMap()
    }
}
