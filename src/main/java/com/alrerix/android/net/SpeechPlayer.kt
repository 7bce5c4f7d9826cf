/*
 * Plays text or ready audio files as a sequence of local temporary pieces through one MediaPlayer.
 * speak gets its pieces from the TTS endpoint, follow gets them from a caller-supplied builder,
 * and playLocal takes files the caller already has; each starts the first piece at once and pushes
 * later paths onto queued. Every started piece has a completion listener that deletes the finished
 * source and calls advance, which plays the next queued path, waits in Loading while generating is
 * set, or ends through fail or stop. The run counter stamps each request: stop increments it, and
 * every background step captures it and does nothing once it differs. Shared fields are read and
 * written under the object's monitor.
 */
package com.alrerix.android.net

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.R
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Plays read-aloud audio piece by piece: the first piece sounds as soon as
 * it is ready while later pieces are made behind it. One player, one
 * generation at a time — a later request stops the earlier.
 */
object SpeechPlayer {
    /**
     * Idle after stop, Loading while the first piece is made or while playback waits for the next
     * one, Playing once play starts a piece, and Paused only when pause is called from Playing.
     */
    enum class State { Idle, Loading, Playing, Paused }

    /**
     * Built by listVoices; for display, label null, locale "es-ES" and gender "female" give "es-ES
     * · female", and a blank locale with a null gender falls back to name.
     */
    data class Voice(
        val provider: String,
        val name: String,
        val locale: String,
        val gender: String?,
        val label: String?,
    ) {
        /** What to show a person: the label, else locale and gender, else the name. */
        val display: String
            get() = label?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(locale.takeIf { it.isNotBlank() }, gender)
                    .joinToString(" · ")
                    .ifBlank { name }
    }

    /**
     * Returned by the entry points; Failure carries the text to show the caller.
     */
    sealed interface Result {
        data object Ok : Result
        data class Failure(val message: String) : Result
    }

    /**
     * Compose state behind state, so the UI recomposes; the setter skips equal values, so watcher
     * hears only real transitions.
     */
    private var current by mutableStateOf(State.Idle)
    var state: State
        get() = current
        private set(value) {
            if (current != value) {
                current = value
                // Every assignment to state in this object runs while the monitor is held, so
                // watcher runs inside the lock on the thread that changed the state.
                watcher?.invoke(value)
            }
        }
    /** Last playback failure for the reading UI. `null` while healthy. */
    var error by mutableStateOf<String?>(null)
        /**
         * Set by fail when no handler was given, and by pause, resume and releasePlayer when
         * MediaPlayer throws; play clears it as each piece starts.
         */
        private set
    /** Told of each change of [state]. */
    @Volatile
    var watcher: ((State) -> Unit)? = null

    /**
     * The one MediaPlayer: play replaces it after releasePlayer, and it is null while waiting or
     * idle.
     */
    private var player: MediaPlayer? = null

    /** Generation and completion handling run off the caller's thread. */
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Reading generated pieces that have not played yet, in order. */
    private val queued = ArrayDeque<String>()
    /** Temporary sources that exist only while they can still play. */
    private val temps = mutableSetOf<File>()
    /** Advances whose request began before the current one must not act. */
    private var run = 0
    /**
     * True while later pieces are still expected; advance then waits on an empty queue instead of
     * ending.
     */
    private var generating = false
    /** Playback of the last piece waiting for a piece still being written. */
    private var waiting = false
    /** Set by a piece failing behind pieces that can still play. */
    private var lateFailure: String? = null
    /**
     * Application context that advance uses to play queued pieces; null after stop, which makes
     * advance stop.
     */
    private var localContext: Context? = null
    /**
     * Handler given to speak; fail sends its message there instead of to error.
     */
    private var onFailure: ((String) -> Unit)? = null
    /** How many pieces a long reading builds ahead of the listener. */
    const val READ_AHEAD = 3

    /** The reading that is sounding, if any. */
    var reading by mutableStateOf<String?>(null)
        private set
    /** Which piece of [pieces] is sounding, or -1 when none is. */
    var piece by mutableIntStateOf(-1)
        private set
    /**
     * Total pieces in the current reading; 0 after stop.
     */
    var pieces by mutableIntStateOf(0)
        private set
    /** Playback speed, applied to each piece as it starts. */
    var rate by mutableStateOf(1f)
        private set

    /** Each piece's source mapped to its place in the reading. */
    private val order = mutableMapOf<String, Int>()
    /** Does the reading that asked still own the audio. */
    private var localOwner: (() -> Boolean)? = null
    /**
     * Set by follow: play calls it with each source it starts, and it reports that source's piece
     * index through the at callback.
     */
    private var sounding: ((String) -> Unit)? = null

    /** Where in what is sounding, and its whole, for the listener to see. */
    @Synchronized
    fun position(): Int = player?.currentPosition ?: 0
    @Synchronized
    fun duration(): Int = player?.duration ?: 0
    @Synchronized
    fun seek(milliseconds: Int) {
        // Clamped to the piece: with a 5000 ms duration, seek(7000) goes to 5000 and seek(-10)
        // goes to 0.
        player?.seekTo(milliseconds.coerceIn(0, duration()))
    }

    /** Faster or slower playback. */
    @Synchronized
    fun speed(value: Float) {
        // Outside 0.5 to 3 this throws IllegalArgumentException and rate is unchanged.
        require(value in 0.5f..3f)
        rate = value
        // Only what is sounding takes the rate now; later pieces take it
        // as they start.
        if (state == State.Playing) player?.let { applyRate(it, always = true) }
    }
    /**
     * New pieces skip the call at 1f, the player's normal speed; always forces it, so a change
     * back to 1f still reaches a running player.
     */
    private fun applyRate(mp: MediaPlayer, always: Boolean = false) {
        if (!always && rate == 1f) return
        mp.playbackParams = mp.playbackParams.setSpeed(rate)
    }

    /**
     * stop clears any earlier reading before playing; on any failure stop runs again, so no
     * half-started player or queue remains.
     */
    @Synchronized
    fun playLocal(context: Context, file: File): Result {
        return try {
            require(file.isFile)
            stop(); play(context, file.absolutePath); Result.Ok
        } catch (e: Exception) {
            stop()
            Result.Failure(e.message ?: "Audio unavailable")
        }
    }

    /** Plays [files] in order, one after another. */
    @Synchronized
    fun playLocal(
        context: Context, files: List<File>, owner: () -> Boolean,
        reading: String? = null,
    ): Result {
        // Throws, rather than returning Failure, for an empty list or an owner that has already
        // let go.
        require(files.isNotEmpty() && owner())
        // The single-file overload calls stop, which clears the reading fields, so they can only
        // be set after it succeeds.
        val result = playLocal(context, files.first())
        if (result == Result.Ok) {
            // With three files, the first is sounding, two paths are queued, order maps them to 0,
            // 1 and 2, pieces is 3 and piece is 0.
            queued += files.drop(1).map { it.absolutePath }
            localContext = context.applicationContext
            localOwner = owner
            this.reading = reading
            files.forEachIndexed { i, f -> order[f.absolutePath] = i }
            pieces = files.size
            // play ran before order was filled, so the first piece's index is set here by hand.
            piece = 0
        }
        return result
    }

    /**
     * Plays the pieces [make] builds, from [start] up to [count], as they
     * are made, staying a few pieces ahead of what sounds. [at] hears which
     * piece sounds; [stopped] runs when the reading loses its owner or a
     * later request takes over.
     */
    fun follow(
        context: Context,
        reading: String,
        count: Int,
        start: Int,
        make: (Int) -> File,
        owner: () -> Boolean,
        at: (Int) -> Unit,
        stopped: () -> Unit,
    ): Result {
        // Bad arguments or an absent owner throw before anything stops.
        require(count > 0 && start in 0 until count && owner())
        val id: Int
        // stop increments run; id keeps the new value, and every later step compares against it.
        synchronized(this) {
            stop()
            state = State.Loading
            this.reading = reading
            pieces = count
            id = run
        }
        val generationFailure = tr(
            "No se pudo generar la lectura.",
            "Reading could not be generated.",
        )
        val asked = android.os.SystemClock.elapsedRealtime()
        // Holds only this request's paths, so the sounding callback maps a path to its piece
        // index.
        val made = mutableMapOf<String, Int>()
        val applicationContext = context.applicationContext
        // Generation runs on the IO scope; the handler is given a generation-failure message.
        playbackScope.launch(
            BackgroundWork.handler(
                applicationContext,
                "speech-player",
            ) {
                tr(
                    "No se pudo generar la lectura.",
                    "Reading could not be generated.",
                )
            },
        ) {
            // The piece at start plays as soon as it is made; later ones are queued.
            for (i in start until count) {
                // Stay at most READ_AHEAD pieces ahead of what has sounded.
                while (synchronized(this@SpeechPlayer) { id == run && queued.size >= READ_AHEAD }) {
                    delay(200)
                }
                // Ends quietly if superseded or if the owner let go, telling the caller through
                // stopped.
                if (synchronized(this@SpeechPlayer) { id != run } || !owner()) {
                    stopped()
                    return@launch
                }
                // make runs outside the lock because building a piece can be slow.
                val file = try {
                    make(i)
                } catch (e: Exception) {
                    Log.e("SpeechPlayer", "Reading piece failed", e)
                    synchronized(this@SpeechPlayer) {
                        if (id != run) return@launch
                        // If nothing has sounded yet, the failure is reported at once; otherwise
                        // generating is cleared, so advance reports lateFailure only when the
                        // queue runs dry.
                        if (i == start) {
                            fail(generationFailure)
                        } else {
                            // A later piece: the error shows only once what
                            // can still play gives out.
                            generating = false
                            lateFailure = generationFailure
                            // Playback already waiting on this piece must hear the failure now,
                            // since no completion will call advance.
                            if (waiting) advance(id)
                        }
                    }
                    return@launch
                }
                synchronized(this@SpeechPlayer) {
                    if (id != run) { stopped(); return@launch }
                    made[file.absolutePath] = i
                    order[file.absolutePath] = i
                    // The first piece installs the owner and the sounding callback; generating
                    // stays true only if pieces remain after start.
                    if (i == start) {
                        localOwner = owner
                        generating = count > start + 1
                        sounding = { path -> made[path]?.let { position ->
                            playbackScope.launch {
                                try {
                                    at(position)
                                } catch (e: Exception) {
                                    TechLog.w("speech", "Reading position not kept", e)
                                }
                            }
                        } }
                        // An exception from play ends the reading and tells the caller through
                        // stopped.
                        try {
                            play(context, file.absolutePath)
                        } catch (e: Exception) {
                            fail(e.message ?: "Audio unavailable")
                            stopped()
                            return@launch
                        }
                        Log.i("SpeechPlayer", "Reading sounds " +
                            (android.os.SystemClock.elapsedRealtime() - asked) +
                            " ms after it was asked, piece ${i + 1} of $count")
                    } else {
                        queued.addLast(file.absolutePath)
                        // If playback was waiting, the new piece starts at once instead of on a
                        // completion.
                        if (waiting) advance(id)
                    }
                }
            }
            synchronized(this@SpeechPlayer) {
                if (id != run) return@launch
                // Nothing more is coming, so advance on an empty queue now stops instead of
                // waiting.
                generating = false
                if (waiting) advance(id)
            }
        }
        // Returns at once; progress arrives through at, stopped and state.
        return Result.Ok
    }

    fun speak(
        context: Context,
        text: String,
        voice: String? = null,
        language: String? = null,
        onLateFailure: (String) -> Unit = {},
    ): Result {
        // No pieces after chunking means nothing to read, and no earlier playback is stopped.
        val chunks = TtsChunking.progressive(text)
        if (chunks.isEmpty()) {
            return Result.Failure(context.getString(R.string.tts_nothing_to_read))
        }
        // An explicit language is normalized; otherwise it is inferred from the text and voice.
        val resolved = TtsLanguage.normalize(language)
            ?: TtsLanguage.infer(text.trim(), voice)
        val id: Int
        synchronized(this) {
            stop()
            state = State.Loading
            id = run
        }
        var generationRun = id
        return try {
            // The first piece is synthesized on the calling thread, outside the lock, and this
            // blocks on the network request.
            val first = synthesize(context, chunks.first(), voice, resolved)
            synchronized(this) {
                if (id != run) {
                    // A later request took over: drop this piece's file.
                    forget(first)
                    // Reports Ok because the later request, not this one, now owns playback.
                    return Result.Ok
                }
                localContext = context.applicationContext
                // Later failures go to the caller's handler instead of to error.
                onFailure = onLateFailure
                generating = chunks.size > 1
                play(context, first)
            }
            // Only readings with more than one chunk start background generation.
            if (chunks.size > 1) playbackScope.launch(
                BackgroundWork.handler(
                    context, "speech-player",
                ) {
                    tr(
                        "No se pudo generar la lectura.",
                        "Reading could not be generated.",
                    )
                },
            ) {
                generateRest(context, id, chunks.drop(1), voice, resolved)
            }
            Result.Ok
        } catch (_: ApiClient.NotSignedInException) {
            // Stops only if no later request took over.
            synchronized(this) { if (id == run) stop() }
            // Only a stop caused by this request's own failure is allowed; a later request keeps
            // playing.
            Result.Failure("Inicia sesion para leer en voz alta")
        } catch (e: Exception) {
            synchronized(this) {
                if (generationRun == run) stop()
            }
            Result.Failure(e.message ?: "Error de TTS")
        }
    }

    // Makes the pieces after the first, one at a time, queuing each for
    // playback; stops as soon as a later request takes over.
    private fun generateRest(
        context: Context,
        id: Int,
        chunks: List<String>,
        voice: String?,
        language: String,
    ) {
        // Synthesizes the remaining chunks one after another without waiting for playback,
        // checking run before each one.
        for (chunk in chunks) {
            if (synchronized(this) { id != run }) return
            val next = try {
                synthesize(context, chunk, voice, language)
            } catch (e: Exception) {
                // The loss is logged, and surfaced once what is queued has played.
                Log.e("SpeechPlayer", "Reading chunk failed", e)
                synchronized(this) {
                    if (id == run) {
                        // Let the waiting playback end this generation only when
                        // it reaches the chunk that failed.
                        generating = false
                        // Cleared generating plus lateFailure make advance end with this message
                        // once the queue drains.
                        lateFailure = e.message ?: "Error de TTS"
                        if (waiting) advance(id)
                    }
                }
                return
            }
            synchronized(this) {
                if (id != run) {
                    // audioFile can record the file after stop has emptied temps, so a superseded
                    // piece is deleted here.
                    forget(next)
                    return
                }
                // Appended in chunk order, so playback follows the text.
                queued.addLast(next)
                if (waiting) advance(id)
            }
        }
        // After the last chunk, clearing generating lets advance stop normally at the end of the
        // queue.
        synchronized(this) {
            if (id == run) {
                generating = false
                if (waiting) advance(id)
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun synthesize(
        context: Context, text: String, voice: String?, language: String,
    ): String {
        // POSTs the request body; a blank audio_url becomes an IllegalStateException, and the
        // result is the path of the local copy.
        val response = ApiClient.postJson(context, "/v1/tts", requestBody(text, voice, language).toString())
        return audioFile(context, JSONObject(response).optString("audio_url")
            .ifBlank { throw IllegalStateException(context.getString(R.string.tts_empty_response)) }).absolutePath
    }

    /**
     * The endpoint's audio as a local temporary file, from a remote URL or
     * an inline data URL.
     */
    @Throws(IOException::class)
    internal fun audioFile(context: Context, url: String): File {
        // The file is recorded in temps before anything is written, so a stop during download
        // still deletes it.
        val file = File.createTempFile("wa-tts", ".audio", context.cacheDir)
        synchronized(this) { temps += file }
        if (url.startsWith("data:")) {
            // Inline audio: everything after the first comma is the
            // base64 payload.
            val comma = url.indexOf(',')
            // Without a comma, the whole string is decoded; Base64.decode throws
            // IllegalArgumentException on malformed input.
            val encoded = if (comma >= 0) url.substring(comma + 1) else url
            file.writeBytes(Base64.decode(encoded, Base64.DEFAULT))
            // A stop during writing already dropped the record, so the rewritten file goes too.
            synchronized(this) { if (file !in temps) file.delete() }
            return file
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Waits 15 s to connect and 30 s between reads.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            val status = connection.responseCode
            // Any non-2xx status throws; the empty file stays in temps until stop or forget
            // deletes it.
            if (status !in 200..299) throw IllegalStateException("Audio unavailable")
            connection.inputStream.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            // Runs on both success and failure, so the connection never outlives the call.
            connection.disconnect()
            // A stop during download already dropped the record, so the rewritten file goes too.
            synchronized(this) { if (file !in temps) file.delete() }
        }
        return file
    }

    /** Deletes a temporary audio file and drops its record. */
    private fun forget(source: String) {
        // Matches by absolute path; an unknown path changes nothing.
        temps.firstOrNull { it.absolutePath == source }?.let { temps -= it; it.delete() }
    }

    /**
     * Called from completion handling and from generator threads; the id check makes stale calls
     * do nothing.
     */
    @Synchronized
    private fun advance(id: Int) {
        if (id != run) return
        val context = localContext
        // The reading's owner may have let go of it; then nothing more plays.
        if (localOwner?.invoke() == false || context == null) { stop(); return }
        val next = queued.removeFirstOrNull()
        if (next != null) {
            waiting = false
            try {
                play(context, next)
            } catch (e: Exception) {
                fail(e.message ?: "Audio unavailable")
            }
        } else if (generating) {
            // The next piece is still being made: wait for it.
            releasePlayer()
            waiting = true
            state = State.Loading
        } else lateFailure?.let { fail(it) } ?: stop()
    }

    /** Stops and reports [message] to the caller's handler, or as [error]. */
    private fun fail(message: String) {
        // onFailure is read before stop, because stop clears it.
        Log.e("SpeechPlayer", message)
        val report = onFailure
        stop()
        if (report != null) report(message) else error = message
    }

    /**
     * With voice null and language null, the body holds text and a language inferred from the
     * text; the voice key is left out.
     */
    @Throws(JSONException::class)
    internal fun requestBody(text: String, voice: String?, language: String?): JSONObject =
        JSONObject().apply {
            put("text", text)
            voice?.let { put("voice", it) }
            put("language", TtsLanguage.normalize(language) ?: TtsLanguage.infer(text, voice))
        }

    @Throws(JSONException::class)
    fun listVoices(context: Context): List<Voice> {
        val root = JSONObject(ApiClient.get(context, "/v1/tts/voices"))
        // A missing voices array yields an empty list.
        val array = root.optJSONArray("voices") ?: JSONArray()
        return buildList {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let {
                    // Entries without a name are skipped, and blank gender or label become null.
                    val name = it.optString("name").ifBlank { return@let }
                    add(Voice(
                        it.optString("provider"), name, it.optString("locale"),
                        it.optString("gender").ifBlank { null },
                        it.optString("label").ifBlank { null },
                    ))
                }
            }
        }
    }

    @Synchronized
    fun pause() {
        val mp = player ?: return
        // Only a sounding piece can pause; Loading and Idle are left as they are.
        if (state != State.Playing) return
        try {
            mp.pause()
            state = State.Paused
        } catch (e: IllegalStateException) {
            Log.e("SpeechPlayer", "Playback unavailable", e)
            error = e.message ?: "Audio unavailable"
        }
    }

    @Synchronized
    fun resume() {
        val mp = player ?: return
        if (state != State.Paused) return
        try {
            mp.start()
            // Rate is applied again after start, so a speed chosen while paused takes effect.
            applyRate(mp, always = true)
            state = State.Playing
        } catch (e: IllegalStateException) {
            Log.e("SpeechPlayer", "Playback unavailable", e)
            error = e.message ?: "Audio unavailable"
        }
    }

    /**
     * Incrementing run invalidates every pending callback and generator loop of earlier requests,
     * so their files, queue and handlers can all be discarded.
     */
    @Synchronized
    fun stop() {
        // The player is released first, so the temporary files deleted next are no longer open.
        releasePlayer()
        run++; queued.clear()
        temps.forEach { it.delete() }; temps.clear()
        generating = false
        waiting = false
        lateFailure = null
        onFailure = null
        localContext = null
        localOwner = null
        reading = null
        sounding = null
        order.clear()
        piece = -1
        pieces = 0
        state = State.Idle
    }

    /**
     * MediaPlayer.stop throws in some states; release still runs, so the native player is always
     * freed.
     */
    private fun releasePlayer() {
        player?.let {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
                Log.e("SpeechPlayer", "Playback unavailable", e)
                error = e.message ?: "Audio unavailable"
            }
            it.release()
        }
        player = null
    }

    /** Only local sources play: a stream URL here is an invariant break. */
    private fun play(context: Context, source: String) {
        // Anything with a scheme is rejected, so only local files reach setDataSource.
        if (source.contains("://")) throw IllegalArgumentException("Audio unavailable")
        releasePlayer()
        error = null
        // This player's callbacks act only while no later request took over.
        val id = run
        localContext = context.applicationContext
        val target = MediaPlayer()
        try { target.apply {
            setOnErrorListener { _, what, extra ->
                Log.e("SpeechPlayer", "Playback failed: $what / $extra")
                synchronized(this@SpeechPlayer) { if (id == run) fail("Audio unavailable") }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setDataSource(source)
            // Completion moves to the coroutine scope, where it deletes the finished piece's file
            // and advances under the lock.
            setOnCompletionListener {
                playbackScope.launch(
                    BackgroundWork.handler(
                        context.applicationContext,
                        "speech-player",
                    ) {
                        tr(
                            "No se pudo reproducir la lectura.",
                            "Reading playback failed.",
                        )
                    },
                ) {
                    synchronized(this@SpeechPlayer) {
                        if (id != run) return@launch
                        forget(source)
                        advance(id)
                    }
                }
            }
            // Synchronous prepare on a local file; it throws if the source cannot be read.
            prepare()
        } } catch (e: Exception) {
            target.release()
            throw e
        }
        target.start()
        applyRate(target)
        player = target
        state = State.Playing
        // piece changes only for sources in order, meaning those of playLocal lists and follow.
        order[source]?.let { piece = it }
        sounding?.invoke(source)
    }
}
