/*
 * Keeps capture rows, their text and their queued operations for a single owner. Text is split
 * into parts of at most 32000 characters, stored under its hash, and read back and checked before
 * its ref is returned. `project`, `edit`, `enqueue` and `acknowledge` each run inside `db.durable`
 * and refuse rows or operations of another owner. `enqueue` records the operation and stamps the
 * row's metadata; `acknowledge` later verifies the stored payload hash before marking the
 * operation acknowledged.
 */
package com.alrerix.android.local

import java.util.UUID
import org.json.JSONObject

class LocalCaptureUiStore(
    val db: CaptureUiDatabase,
    val owner: String
) {
    val dao = db.dao()

    fun text(ref: String?): String {
        if (ref == null) return ""
        val parts = dao.text(ref)
        // Parts must exist and be numbered 0, 1, 2… with no gap. The joined text must also hash
        // back to the ref, so a truncated or mixed set fails here.
        check(
            parts.isNotEmpty() &&
                parts.withIndex().all { it.index == it.value.part }
        )
        val result = parts.joinToString("") { it.text }
        check(BodyCodec.hash(result) == ref)
        return result
    }

    fun putText(text: String): String {
        val ref = BodyCodec.hash(text)
        val rows = mutableListOf<CaptureTextPart>()
        var start = 0
        // A do-while writes one empty part for empty text, which `text` requires. Example: 70000
        // characters give parts 0–32000, 32000–64000 and 64000–70000.
        do {
            var end = (start + 32000).coerceAtMost(text.length)
            // Moving the cut back one character keeps a surrogate pair in the same part. The `end
            // > start` guard keeps a part from becoming empty.
            if (end < text.length && end > start && text[end - 1].isHighSurrogate()) end--
            rows += CaptureTextPart(ref, rows.size, text.substring(start, end))
            start = end
        } while (start < text.length)
        dao.putText(rows)
        // Return only after reading back exactly what was stored.
        check(text(ref) == text)
        return ref
    }

    fun project(row: CaptureRow, text: String) {
        db.durable {
            // A projection cannot transfer ownership.
            require(row.owner == owner)
            val local = dao.row(row.id)
            require(local == null || local.owner == owner)
            // The locally stored title, trash flag and metadata survive a projection; the text and
            // segments come from the incoming row.
            val title = local?.title ?: row.title
            val ref = putText(text)
            // Segments longer than one text part are stored in the text table,
            // like body text; shorter ones stay in the column.
            val segments = if (row.segments.length > 32000) "[]"
            else row.segments
            val segmentsRef = if (row.segments.length > 32000)
                putText(row.segments) else null
            val put = row.copy(
                title = title,
                textRef = ref,
                trashed = local?.trashed ?: row.trashed,
                metadata = local?.metadata ?: row.metadata,
                segments = segments,
                segmentsRef = segmentsRef
            )
            dao.put(put)
        }
    }

    fun edit(id: String, update: (CaptureRow) -> CaptureRow) {
        db.durable {
            val previous = requireNotNull(dao.row(id))
            require(previous.owner == owner)
            val next = update(previous)
            // An edit must not change the row's id or owner.
            require(next.id == id && next.owner == owner)
            dao.put(next)
        }
    }

    fun enqueue(
        id: String,
        command: String,
        payload: String = "{}",
        operationId: String = UUID.randomUUID().toString()
    ): String = db.durable {
        // A repeated operation id returns early, so the row's `queuedAt` stamp is not written a
        // second time.
        val existing = dao.operation(operationId)
        if (existing != null) {
            // An operation id may only be reused for the identical command.
            check(
                existing.owner == owner &&
                    existing.captureId == id &&
                    existing.command == command &&
                    existing.payload == payload
            ) { "idempotency_key_reused" }
            return@durable operationId
        }
        dao.putOperation(
            CaptureOperation(
                operationId, owner, id, command, payload,
                BodyCodec.hash(payload)
            )
        )
        // The stamp is only added when the capture row exists and belongs to this owner; the
        // operation is recorded either way.
        dao.row(id)?.takeIf { it.owner == owner }?.let { row ->
            val metadata = JSONObject(row.metadata)
            val stamps = metadata.optJSONObject("queuedAt") ?: JSONObject()
            stamps.put(operationId, System.currentTimeMillis())
            metadata.put("queuedAt", stamps)
            dao.put(row.copy(metadata = metadata.toString()))
        }
        operationId
    }

    fun acknowledge(id: String, receipt: String) {
        db.durable {
            val operation = requireNotNull(dao.operation(id))
            require(operation.owner == owner)
            check(BodyCodec.hash(operation.payload) == operation.payloadHash)
            // Acknowledging clears any earlier error and records the receipt.
            dao.putOperation(operation.copy(state = "acknowledged", receipt = receipt, error = null))
        }
    }
}
