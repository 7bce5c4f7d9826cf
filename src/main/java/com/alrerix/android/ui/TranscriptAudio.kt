/*
 * Helpers behind transcript audio in notes and entity editors: they pick which audio URL belongs
 * to a transcript block, recognise URLs served from the private audio route, decide whether a
 * capture still runs, and turn delete failures into user text. Row lists come from
 * `transcriptRows` or `entityTranscriptRows` as (blockId, audioUrl) pairs, which
 * `transcriptAudioUrl` then resolves. `TranscriptPlayerBar` keeps a `TranscriptPlayer`'s position
 * fresh while it plays and hands its controls to the playback bar.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * `privateAudioPath` drops three path segments, one each for v1, transcribe and audio, so this
 * prefix and that count must change together.
 */
private const val AUDIO_ROUTE = "/v1/transcribe/audio/"

/**
 * A whole capture counts as running in any of these states.
 */
private val RUNNING_CAPTURE = setOf(
    CaptureState.RECORDING,
    CaptureState.PAUSED,
    CaptureState.PENDING_UPLOAD,
    CaptureState.TRANSCRIBING
)

/**
 * A single chunk in any of these states keeps its capture running, even when the session state
 * itself is not in `RUNNING_CAPTURE`.
 */
private val RUNNING_CHUNK = setOf(
    ChunkState.WRITING,
    ChunkState.PENDING_UPLOAD,
    ChunkState.TRANSCRIBING
)

// The row anchored to the block wins; when the block has no row but other
// rows are anchored, there is no audio for it. Otherwise fall back to the
// first row, then to the note's own audio.
internal fun transcriptAudioUrl(
    blockId: String?,
    rows: List<Pair<String?, String?>>,
    noteAudio: String?
): String? {
    // Example: with blockId "b2" and rows [("b1","u1"), (null,"u0")], there is no match, and `b1`
    // is anchored, so the next line returns null. With a null blockId, the last line returns "u1".
    val match = blockId?.let { id -> rows.firstOrNull { it.first == id } }
    // A matching row with a null URL still ends the search and returns null, without falling back
    // to `noteAudio`.
    if (match != null) return match.second
    if (blockId != null && rows.any { it.first != null }) return null
    return rows.firstOrNull()?.second ?: noteAudio
}

// The path below the private audio route, or null for any other URL.
internal fun privateAudioPath(url: String): String? {
    // A string that does not parse as an http or https URL yields null.
    val parsed = url.toHttpUrlOrNull() ?: return null
    if (!parsed.encodedPath.startsWith(AUDIO_ROUTE)) return null
    val tail = parsed.pathSegments.drop(3).joinToString("/")
    return tail.ifBlank { null }
}

internal fun storedRecording(url: String?): Boolean =
    url != null && privateAudioPath(url) != null

// True when the server answers that the recording is no longer stored.
internal fun recordingGone(e: Throwable): Boolean =
    e is ApiClient.ApiException &&
        e.code == 404 &&
        FileFailure.errorKeys(e).contains("TRANSCRIBE_AUDIO_NOT_FOUND")

// A delete refused while the transcription still runs gets its own text.
internal fun audioDeleteFailure(e: Throwable): String {
    // For any other exception type the safe cast gives a null code.
    val code = (e as? ConvexClient.ConvexException)?.errorCode
    return if (code == "AUDIO_DELETE_RUNNING" || e is AudioDeleteRunning) {
        audioDeleteRunningText()
    } else {
        tr(
            "No se pudo borrar el audio y no cambió nada. Revisa tu conexión e inténtalo de nuevo.",
            "The audio could not be deleted and nothing changed. Check your connection and try again."
        )
    }
}

internal fun audioGoneText(): String =
    tr("Este audio se borró. El texto se queda en tu nota.", "This audio was deleted. The text stays in your note.")

internal fun audioDeleteRunningText(): String =
    tr(
        "Esta transcripción sigue en curso. Espera a que termine para borrar su audio.",
        "This transcription is still running. Wait for it to finish to delete its audio."
    )

// True while a non-dictation capture of this owner into the note is still
// running, either as a whole or in one of its chunks.
internal fun captureRunningFor(
    sessions: List<CaptureSession>,
    owner: String?,
    noteId: String
): Boolean = sessions.any { session ->
    session.owner == owner &&
        session.destination.noteId == noteId &&
        session.kind != CaptureKind.DICTATION &&
        (
            session.state in RUNNING_CAPTURE ||
                session.chunks.any { it.state in RUNNING_CHUNK }
            )
}

/**
 * A missing `blockId` becomes an empty string, and a missing `pos` becomes -1.
 */
internal fun audioDeletedCommand(event: JSONObject): JSONObject =
    JSONObject()
        .put("blockId", event.optString("blockId"))
        .put("pos", event.optInt("pos", -1))

/**
 * Builds the (blockId, audioUrl) pairs that `transcriptAudioUrl` consumes; blank or JSON-null
 * values become null.
 */
internal fun transcriptRows(rows: JSONArray): List<Pair<String?, String?>> =
    (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        // optString maps JSON null to "null": treat it as absent.
        fun text(key: String) = row.takeUnless { it.isNull(key) }?.optString(key).orEmpty().ifBlank { null }
        text("blockId") to text("audioUrl")
    }

/**
 * Any kind other than "task" maps to "lead".
 */
internal fun entityTranscriptModule(kind: String): String =
    if (kind == "task") "task" else "lead"

internal fun entityTranscriptRows(
    context: Context,
    kind: String,
    entityId: String,
    blockId: String?
): JSONArray {
    // Without a remote id no query is sent, and the result is empty.
    val remoteId = entityRemoteId(context, kind, entityId) ?: return JSONArray()
    val owner = CaptureRuntime.owner(context)
    val args = JSONObject()
        .put("module", entityTranscriptModule(kind))
        .put("entityId", remoteId)
    val anchored = if (blockId != null) {
        ConvexClient.queryArray(
            context,
            "entityEditor:listTranscriptions",
            JSONObject(args.toString()).put("blockId", blockId),
            owner
        )
    } else {
        JSONArray()
    }
    // Falls back to every transcription of the entity when no block was given or no row is
    // anchored to it.
    return if (anchored.length() > 0) {
        anchored
    } else {
        ConvexClient.queryArray(context, "entityEditor:listTranscriptions", args, owner)
    }
}

@Composable
internal fun TranscriptPlayerBar(
    player: TranscriptPlayer,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on `playing`, so the effect restarts when playback starts and the loop ends once it
    // stops. While playing, `sync` runs about every 250 ms.
    LaunchedEffect(player, player.playing) {
        while (player.playing) {
            player.sync()
            delay(250)
        }
    }
    AnchoredCard(modifier.testTag("transcript-player")) {
        PlaybackBar(
            playing = player.playing,
            position = player.position,
            duration = player.duration,
            onToggle = remember(player) { player::toggle },
            onSeek = remember(player) { player::seek },
            modifier = Modifier.padding(horizontal = 4.dp),
            loading = player.loading,
            onStop = onClose,
            speed = player.speed,
            onSpeed = remember(player) { player::changeSpeed },
            loadingLabel = et("Preparando el audio", "Preparing the audio")
        )
    }
}
