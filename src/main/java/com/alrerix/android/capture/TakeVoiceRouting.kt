/*
 * Sealing one chunk of a take returns chunk ids that were emptied or released, plus a fate for the
 * sealed chunk, and settle routes each of them. Emptied open chunks are completed with empty text,
 * released open chunks not owned by a live dictation are sent, and the sealed chunk itself is then
 * sent, completed empty or held. The public overload wires in the runtime store, LiveDictation
 * ownership and DirectDictation sending.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.audio.TakeVoice

/**
 * Where each chunk of a take goes once the take is sealed.
 */
object TakeVoiceRouting {

    /**
     * Settle a [TakeVoice.Sealed] take.
     *
     * Nothing is settled for a cancelled session. Chunks that a live dictation
     * owns are left to it.
     */
    fun settle(context: Context, voice: TakeVoice, sessionId: String, chunkId: String, owner: String) {
        settle(
            store = CaptureRuntime.get(context).store,
            voice = voice,
            sessionId = sessionId,
            chunkId = chunkId,
            owns = LiveDictation::owns,
            send = { DirectDictation.sealed(context, sessionId, it, owner) },
        )
    }

    internal fun settle(
        store: CaptureStore,
        voice: TakeVoice,
        sessionId: String,
        chunkId: String,
        owns: (String) -> Boolean,
        send: (String) -> Unit,
    ) {
        val session = store.get(sessionId)
        // Returning here comes before voice.sealed, so a cancelled session's take is never sealed
        // by this call.
        if (session.pauseReason == PauseReason.CANCELLED) return
        val closed = voice.sealed(chunkId)
        val chunks = session.chunks
        // Only chunks still SAVED or PENDING_UPLOAD are touched, so a chunk already completed or
        // in another state is not completed or sent a second time.
        for (id in closed.emptied.filter { chunks.settleOpen(it) }) store.complete(sessionId, id, "")
        for (id in closed.released.filter { chunks.settleOpen(it) && !owns(it) }) send(id)
        // Ownership is checked before state, so a chunk a live dictation owns is never sent,
        // completed or held here.
        if (owns(chunkId)) return
        if (!chunks.settleOpen(chunkId)) return
        // A microphone that delivered no samples is left as it is.
        if (chunks.single { it.id == chunkId }.level?.samples == 0L) return
        when (closed.fate) {
            TakeVoice.Fate.SEND -> send(chunkId)
            TakeVoice.Fate.EMPTY -> store.complete(sessionId, chunkId, "")
            // HOLD leaves the chunk open, so a later settle can still act on it.
            TakeVoice.Fate.HOLD -> Unit
        }
    }

    /**
     * singleOrNull gives null when the id is absent or appears twice, and a null state matches
     * neither open state, so the answer is false.
     */
    private fun List<CaptureChunk>.settleOpen(id: String): Boolean =
        singleOrNull { it.id == id }?.state.let {
            it == ChunkState.SAVED || it == ChunkState.PENDING_UPLOAD
        }
}
