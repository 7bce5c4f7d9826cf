/*
 * Turns finished capture work into follow-up operations and note writes. After transcription,
 * afterTranscribe queues translate, deliver or summary operations in the local store and calls
 * wake after each one. deliver reads the capture row and its metadata JSON and picks which stored
 * text to write. It hands that text to notes.store inside LiveDictation.locked, then records where
 * the text landed back into the row metadata. When delivery cannot happen yet, deliver throws
 * IllegalStateException("delivery_pending") instead of writing partial text.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.editor.LiveDictation
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingChoices
import com.alrerix.android.net.ClientFailure
import com.alrerix.android.net.UsageEvents
import java.util.UUID
import org.json.JSONObject

/**
 * Every local.enqueue here is followed by wake, and every completed non-empty delivery is followed
 * by wakeNotes.
 */
class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
    private val wake: () -> Unit,
    private val wakeNotes: () -> Unit,
) {
    private val deliveries = Any()

    // Tras transcribir se encolan, según el payload, la traducción, la entrega
    // y el resumen de la captura.
    private fun afterTranscribe(id: String, operationId: String, data: JSONObject) {
        // A non-blank target selects translation; only when it is absent does the deliver flag
        // count, so one transcribe never queues both translate and deliver, while summary is
        // checked separately below.
        val target = data.optString("target").ifBlank { null }
        if (target != null) {
            val sourceRef = untranslatedRef(id, data)
            if (sourceRef == null) {
                // No queda texto por traducir: solo se recuerda la nota de entrega.
                val note = data.optString("note").ifBlank { null }
                if (note != null) {
                    local.edit(id) {
                        it.copy(metadata = JSONObject(it.metadata).put("deliveredNote", note).toString())
                    }
                }
            } else if (!local.text(sourceRef).isNullOrBlank()) {
                val translate = JSONObject(data.toString()).put("textRef", sourceRef)
                // nameUUIDFromBytes is deterministic, so running afterTranscribe again for the
                // same operationId yields the same translate id; the deliver and summary ids below
                // follow the same rule with their own prefixes.
                val tid = UUID.nameUUIDFromBytes("translate:$operationId".toByteArray()).toString()
                local.enqueue(id, "translate", translate.toString(), tid)
                wake()
            }
        } else if (data.optBoolean("deliver")) {
            val row = local.dao.row(id)
            // Delivery is skipped without any record when the row is missing or its text is blank.
            if (!local.text(row?.textRef).isNullOrBlank()) {
                val did = UUID.nameUUIDFromBytes("delivery:$operationId".toByteArray()).toString()
                local.enqueue(id, "deliver", data.toString(), did)
                wake()
            }
        }
        // The row is read again here because the translation branch may have just edited its
        // metadata.
        val row = local.dao.row(id)
        val meeting = row?.kind == "MEETING"
        val linkable = row?.kind in listOf("FILE", "LINK")
        val transcript = local.text(row?.textRef)
        // A missing row reaches the last branch with null text, so the summary is never allowed; a
        // meeting row without a duration is judged with 0.
        val allowed = if (meeting) {
            MeetingSummaryCost.autoEligible(transcript, row?.duration ?: 0L)
        } else if (linkable) {
            MeetingSummaryCost.fileEligible(transcript)
        } else {
            !transcript.isNullOrBlank()
        }
        if (data.optBoolean("summary") && allowed) {
            val summaryPayload = JSONObject().put("textRef", row?.textRef)
            // Autoentrega solo para reuniones, archivos y enlaces cuyo payload pide entrega.
            val autoDeliver = (meeting || linkable) && data.optBoolean("deliver")
            if (autoDeliver) {
                // Only keys present in the payload are copied, because opt returns null for absent
                // keys.
                for (key in listOf("note", "folder", "anchor", "baseHash", "slot")) {
                    data.opt(key)?.let { summaryPayload.put(key, it) }
                }
                summaryPayload.put("autoDeliver", true)
            }
            // Archivos y enlaces piden además un título propuesto.
            if (linkable) {
                summaryPayload.put("title", true)
            }
            val sid = UUID.nameUUIDFromBytes("summary:$operationId".toByteArray()).toString()
            local.enqueue(id, "summary", summaryPayload.toString(), sid)
            wake()
        }
    }

    // Un archivo sin voz se registra como fallo; uno con texto cuenta como primer uso.
    private fun countSilentFile(id: String) {
        // A missing row or a flow other than file ends here with nothing tracked.
        val row = local.dao.row(id) ?: return
        if (ClientFailure.flow(row.kind) != "file") return
        if (local.text(row.textRef).isNullOrBlank()) {
            ClientFailure.track(context, "file", "server", "no_speech")
        } else {
            UsageEvents.firstUse("transcribe_file")
        }
    }

    // La sesión sigue grabando o aún escribe el audio de algún trozo.
    private fun stillRecording(id: String): Boolean {
        // Any exception from the session store counts as no session, so a lookup failure never
        // blocks delivery.
        val session = runCatching { runtime.store.get(id) }.getOrNull() ?: return false
        if (session.state == CaptureState.RECORDING) return true
        if (session.kind !in listOf(CaptureKind.DICTATION, CaptureKind.MEETING)) return false
        // Only dictation and meeting sessions check chunks, and a chunk counts only while it is
        // still WRITING with pcm set.
        return session.chunks.any { it.state == ChunkState.WRITING && it.pcm }
    }

    // Hay texto en camino: grabación activa o un transcribe pendiente o en pausa.
    private fun textOnItsWay(id: String): Boolean =
        stillRecording(id) || local.dao.operations(id).any {
            // Transcribe operations in RUNNABLE or paused still count, so a paused transcription
            // keeps text on its way.
            it.command == "transcribe" && (it.state in RUNNABLE || it.state == "paused")
        }

    /**
     * A textRef in the payload wins even while recording; otherwise null is returned while text is
     * on its way, rather than the row's partial transcript.
     */
    private fun sourceText(op: CaptureOperation, data: JSONObject): String? {
        data.optString("textRef").takeIf { it.isNotBlank() }?.let { return local.text(it) }
        if (textOnItsWay(op.captureId)) return null
        return local.text(local.dao.row(op.captureId)?.textRef)
    }

    // Referencia al texto que la dictada en vivo aún no escribió en la nota;
    // null si ya no queda nada por escribir.
    private fun untranslatedRef(id: String, data: JSONObject): String? {
        val row = local.dao.row(id) ?: return null
        // Without a target note the whole transcript is translated.
        val note = data.optString("note").ifBlank { null } ?: return row.textRef
        val session = runCatching { runtime.store.get(id) }.getOrNull()
            ?.takeIf { it.owner == owner }
        // Non-dictation captures and sessions owned by someone else fall back to the full
        // transcript.
        if (row.kind != "DICTATION" || session == null) return row.textRef
        val ordered = runtime.store.orderedResults(id, owner).map { it.second }
        // If live dictation has written nothing into the note yet, the full transcript is still
        // the text to translate.
        if (LiveDictation.written(notes.store, id, note, ordered.size).isEmpty()) {
            return row.textRef
        }
        val (tail, _) = LiveDictation.remaining(notes.store, id, ordered)
        // The unwritten tail is stored as new text inside local.db.durable, and its fresh ref is
        // returned; a blank tail returns null, which afterTranscribe treats as nothing left to
        // translate.
        return tail.takeIf { it.isNotBlank() }?.let { local.db.durable { local.putText(it) } }
    }

    /**
     * tried is only passed through to deliverMeetingNotes.
     */
    private fun deliver(id: String, data: JSONObject, tried: Set<String> = setOf()): String {
        checkOwner()
        val row = requireNotNull(local.dao.row(id))
        val metadata = JSONObject(row.metadata)
        val summaryDelivery = data.optBoolean("summaryDelivery")
        // Un resumen sobre el transcript espera a la entrega del transcript y a
        // las traducciones en curso.
        val aboveTranscript = summaryDelivery && data.optBoolean("aboveTranscript")
        if (aboveTranscript) {
            // Any remaining delivery row for this capture without summaryDelivery is a transcript
            // delivery still waiting.
            val transcript = local.dao.deliveries().any {
                it.captureId == id && !JSONObject(it.payload).optBoolean("summaryDelivery")
            }
            val translation = local.dao.operations(id).any {
                it.command == "translate" && it.state in listOf("pending", "sending", "retry_wait", "provider_pending")
            }
            if (transcript || translation) throw IllegalStateException("delivery_pending")
        }
        // optString never returns null, so translated holds only when the payload asks for it and
        // translatedRef is non-empty; otherwise the original text is used.
        val translated = data.optBoolean("translated") && !metadata.optString("translatedRef").isNullOrBlank()
        val ref = if (summaryDelivery) metadata.optString("summaryRef")
            else if (translated) metadata.optString("translatedRef") else row.textRef
        // Sin referencia de texto la entrega sigue pendiente.
        if (ref.isNullOrBlank()) throw IllegalStateException("delivery_pending")
        val text = local.text(ref)
        val session = runCatching { runtime.store.get(id) }.getOrNull()
            ?.takeIf { it.owner == owner }
        if (text.isNullOrBlank()) {
            // A live owned session with a chunk that has no result may still produce text, so
            // blank text means wait rather than empty.
            if (session != null && session.chunks.any { runtime.store.result(session, it) == null }) {
                throw IllegalStateException("delivery_pending")
            }
            // Una reunión sin texto entrega igual sus notas.
            if (row.kind == "MEETING" && !summaryDelivery) {
                val folder: String? = if (data.isNull("folder")) {
                    null
                } else {
                    data.optString("folder").ifBlank { null }
                }
                deliverMeetingNotes(
                    row,
                    data.optString("note").ifBlank { null },
                    null,
                    folder,
                    tried,
                )
            }
            // Blank text ends with {"empty":true} and never calls notes.store.deliver or updates
            // deliveredNote.
            return JSONObject().put("empty", true).toString()
        }
        val meeting = row.kind == "MEETING" && !summaryDelivery

        // En reuniones diarizadas se busca un bloque anterior de la misma captura.
        val diarized = meeting && metadata.optBoolean("diarization")
        val anchor = if (diarized) earlierBlock(row) else null

        // A summary above the transcript goes to the note the transcript delivery recorded;
        // otherwise the earlier diarized block's note is used, then the payload note.
        var target = if (aboveTranscript) metadata.optString("deliveredNote").ifBlank { null } else null
        if (target == null) {
            target = anchor?.first ?: data.optString("note").ifBlank { null }
        }
        // Clave idempotente derivada del contenido y del destino.
        val key = UUID.nameUUIDFromBytes(
            "capture:$id:${BodyCodec.hash(text)}:$target:$summaryDelivery".toByteArray(),
        ).toString()

        // Inline insertion needs a dictation with a live session owned here, and applies only to
        // the original text, not to summaries or translations.
        val inlineEligible = row.kind == "DICTATION" && !summaryDelivery && !translated && session != null

        // Reuniones, archivos, enlaces y capturas diarizadas se escriben como
        // bloque de transcript; los resúmenes nunca.
        val usePersistentBlock =
            row.kind in listOf("MEETING", "FILE", "LINK") || metadata.optBoolean("diarization")
        // A null targetBlock makes the write below use the plain representation with no
        // blockState.
        val targetBlock = if (summaryDelivery || !usePersistentBlock) {
            null
        } else {
            val explicitTarget = data.optString("target")
            // The explicit target is passed to transcriptBlock only for translated text.
            transcriptBlock(
                row,
                session,
                text,
                key,
                (if (translated) explicitTarget else null)?.ifBlank { null },
            )
        }

        // A slot in the payload wins; otherwise inline dictations use the LiveDictation slot for
        // this capture.
        val slot = data.optString("slot").ifBlank { null }
            ?: if (inlineEligible) LiveDictation.slot(id) else null
        // The note write runs inside LiveDictation.locked for this capture id.
        val outcome = LiveDictation.locked(id) {
            notes.store.deliver(
                owner = owner,
                captureId = id,
                captureText = text,
                noteId = target,
                expectedContentHash = data.optString("baseHash").ifBlank { null },
                idempotencyKey = key,
                representation = if (targetBlock != null) "block" else "plain",
                blockState = if (targetBlock != null) "confirmed" else null,
                targetBlockId = anchor?.second,
                targetBlock = targetBlock,
                targetInsertAfterId = data.optString("anchor").ifBlank { null },
                targetSlotId = slot,
                expectedSlotHash = data.optString("slotHash").ifBlank { null },
                inlineIfClean = inlineEligible,
            )
        }
        // Meeting bookkeeping runs only when PageMeetings reports the session as marked.
        if (meeting && session != null && PageMeetings.marked(runtime.store, session.id)) {
            MeetingNoteMarks.keepWaiting(context, session.id, outcome.noteId)
            LastMeeting.noteReady(context, session.id, outcome.noteId)
            MeetingChoices.noteReady(context, session.id, outcome.noteId)
        }
        // retitle runs only for summary deliveries, because && short-circuits.
        val retitled = summaryDelivery && retitle(row, metadata, outcome.noteId)
        // The update starts from current.metadata rather than the snapshot read at the start.
        local.edit(id) { current ->
            val updated = JSONObject(current.metadata)
            // Summary deliveries leave deliveredNote pointing at the transcript note, which a
            // later aboveTranscript delivery reads as its target.
            if (!summaryDelivery) {
                updated.put("deliveredNote", outcome.noteId)
            }
            targetBlock?.let { updated.put("deliveredBlock", it.blockId) }
            if (retitled) updated.put("retitled", true)
            current.copy(metadata = updated.toString())
        }
        if (meeting) {
            val folder: String? = if (data.isNull("folder")) {
                null
            } else {
                data.optString("folder").ifBlank { null }
            }
            // Meeting notes follow the transcript into the resulting note and block.
            deliverMeetingNotes(row, outcome.noteId, targetBlock?.blockId, folder, tried)
        }
        wakeNotes()
        if (inlineEligible) DirectDictation.get(context).mark(id, "insertado")
        // A missing note after a successful delivery throws here.
        val note = requireNotNull(notes.store.dao.note(outcome.noteId))
        if ((row.kind in listOf("FILE", "LINK") || metadata.optBoolean("diarization")) && !summaryDelivery) {
            TranscriptionNotice.ready(context, id, note.id, note.title)
        }
        // The note id, sequence and content hash are returned as the operation result.
        return JSONObject()
            .put("noteId", note.id)
            .put("sequence", note.sequence)
            .put("textHash", note.contentHash)
            .toString()
    }

}
