/*
 * Synchronizes custom property data for one account between the local store and a remote backend.
 * refresh and catalogPage query the remote and pass the results to the repository. drain takes
 * queued property operations in sequence order and builds and hashes each write envelope once. It
 * marks the operation as sending inside a durable transaction, sends it, then records a receipt
 * and a final state. Every remote call is bracketed by active() checks, so a response is not
 * applied after the account changes.
 */
package com.alrerix.android.properties

import android.content.Context
import android.util.Log
import com.alrerix.android.documents.StorageFullException
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.flows.tr
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.local.OperationReceipt
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * remoteId returning null means the entity has no server identity yet: refresh then does nothing
 * and drain skips the operation. prepareValue passes values through unchanged unless overridden.
 */
class PropertiesSynchronizer(
    private val repository: PropertiesRepository,
    private val remote: PropertiesRemote,
    private val remoteId: (PropertyEntity) -> String?,
    private val active: () -> Boolean,
    private val prepareValue: (PropertyField, Any?) -> Any? = { _, value -> value },
) {
    companion object {
        /**
         * Remote calls carry session.owner. Notes and tasks take their remote id from their own
         * row, falling back to a mapping row. Any other type, such as lead, is looked up as a
         * flows card row. The account counts as active only while it equals the store scope, and
         * file values are uploaded before sending.
         */
        fun forAccount(context: Context, session: NotesRepository.Session): PropertiesSynchronizer {
            val store = session.store
            return PropertiesSynchronizer(
                PropertiesRepository(store),
                object : PropertiesRemote {
                    override fun query(path: String, args: JSONObject) =
                        ConvexClient.queryObject(context, path, args, session.owner)

                    override fun mutate(path: String, args: JSONObject) =
                        ConvexClient.mutationObject(context, path, args, session.owner)
                },
                { entity ->
                    when (entity.type) {
                        "note" -> store.dao.note(entity.id)?.remoteId ?: store.dao.mapping("note", entity.id)?.remoteId
                        "task" -> store.db.tasks().task(entity.id)?.remoteId ?: store.dao.mapping("task", entity.id)?.remoteId
                        else -> FlowsRepository.session(context).store.dao.row("card", entity.id)?.remoteId
                    }
                },
                { NotesRepository.account(context) == store.scope },
                { field, value ->
                    if (field.kind == "file") PropertyFiles.upload(context, session, value) else value
                },
            )
        }
    }
    private val notes get() = repository.notes
    private val dao get() = notes.dao

    // The query uses the remote id, but the result is accepted under the local entity. The second
    // check drops a response that arrived after an account switch.
    fun refresh(entity: PropertyEntity) {
        check(active()) { "account_mismatch" }
        val remoteEntityId = remoteId(entity) ?: return
        val result = remote.query(
            "properties:readEntity",
            JSONObject().put("entity", entity.copy(id = remoteEntityId).json()),
        )
        check(active()) { "account_mismatch" }
        repository.accept(entity, result)
    }

    // Fetches 30 fields per page and tells acceptCatalog whether this was the first page, which is
    // the case when cursor is null. Returns the next cursor, or null once isDone is true.
    fun catalogPage(cursor: String?): String? {
        check(active()) { "account_mismatch" }
        val result = remote.query(
            "properties:list",
            JSONObject().put(
                "paginationOpts",
                JSONObject().put("numItems", 30).put("cursor", cursor ?: JSONObject.NULL),
            ),
        )
        check(active()) { "account_mismatch" }
        repository.acceptCatalog(result.getJSONArray("page").objects().map { PropertyField(it.toString()) }, cursor == null)
        return if (result.getBoolean("isDone")) null else result.getString("continueCursor")
    }

    fun drain(): Long? {
        for (operation in dao.pending().filter { it.entityType == "property" }.sortedBy { it.sequence }) {
            check(active()) { "account_mismatch" }
            // Each operation is reread, because an earlier iteration or another caller may have
            // changed its state.
            val current = dao.operation(operation.operationId) ?: continue
            if (current.state in setOf("acknowledged", "needs_resolution", "rejected_preserved", "permission_denied")) continue
            if (current.retryAt > System.currentTimeMillis()) continue
            val dependencies = JSONArray(current.dependsOn).strings()
            // A dependency that is missing has a null state, so it also defers this operation.
            if (dependencies.any { dao.operation(it)?.state != "acknowledged" }) continue

            val payload = JSONObject(current.payload)
            val entity = payload.getJSONObject("entity")
            val stable = PropertyEntity(entity.getString("type"), entity.getString("id"))
            val remoteEntity = remoteId(stable) ?: continue
            var work = current
            try {
                // The envelope is built only once and its hash is stored, so retries resend the
                // identical body and operationId. When there are dependencies, the last one's
                // receipt supplies the expected revision and any fieldId, letting a write that
                // follows a create target the new field by id.
                if (work.envelope == null) {
                    val field = PropertyField(payload.getJSONObject("field").toString())
                    val receipt = dependencies.lastOrNull()?.let(dao::receipt)?.let { JSONObject(it.result) }
                    val body = JSONObject()
                        .put("entity", stable.copy(id = remoteEntity).json())
                        .put(
                            "value",
                            prepareValue(field, repository.prepareReferences(field, payload.get("value")))
                                ?: JSONObject.NULL,
                        )
                        .put(
                            "expectedRevision",
                            receipt?.optLong("revision") ?: payload.getLong("expectedRevision"),
                        )
                        .put("operationId", work.operationId)
                        .put("removed", payload.optBoolean("removed"))
                    if (receipt?.has("fieldId") == true) body.put("fieldId", receipt.getString("fieldId"))
                    else if (payload.optBoolean("create")) body.put("definition", field.input())
                    else body.put("fieldKey", field.key)
                    work = work.copy(envelope = body.toString(), envelopeHash = BodyCodec.hash(body.toString()))
                }
                // If the stored envelope no longer matches its hash, this throws into the catch
                // below.
                check(BodyCodec.hash(requireNotNull(work.envelope)) == work.envelopeHash)
                work = work.copy(state = "sending", attempt = work.attempt + 1)
                // The acknowledged recheck and the sending write share one durable transaction.
                // This keeps an operation that was already acknowledged from being overwritten
                // back to sending.
                val sending = notes.db.durable {
                    val latest = dao.operation(work.operationId)
                    if (latest?.state == "acknowledged") false else {
                        dao.putOperation(work)
                        true
                    }
                }
                if (sending != true) continue
                val result = remote.mutate("properties:write", JSONObject(requireNotNull(work.envelope)))
                check(active()) { "account_mismatch" }
                // The result is stored as the receipt that dependent operations read. A conflict
                // status leaves the operation in needs_resolution, which later passes skip.
                runCatching { refresh(stable) }.onFailure { Log.w("PropertiesSync", "Property refresh after write failed", it) }
                notes.db.durable {
                    dao.putReceipt(OperationReceipt(notes.scope, work.operationId, result.toString(), remoteEntity, null, work.sequence, System.currentTimeMillis()))
                    dao.putOperation(work.copy(
                        state = if (result.getString("status") == "conflict") "needs_resolution" else "acknowledged",
                        retryAt = 0,
                        lastError = null,
                    ))
                }
            } catch (error: Exception) {
                Log.e("PropertiesSync", "Preserved property could not synchronize", error)
                val storageFull = error is StorageFullException
                val code = if (storageFull) "storage_full" else NotesSynchronizer.errorCode(error)
                // A full store retries after 600000 ms; offline, retry_wait, auth_required and
                // account_mismatch retry after 30000 ms. For example, going offline at time T sets
                // retryAt to T+30000. Any other error becomes rejected_preserved with retryAt 0.
                val retry = storageFull || code in setOf("offline", "retry_wait", "auth_required", "account_mismatch")
                notes.db.durable {
                    dao.putOperation(work.copy(
                        state = if (retry) "retry_wait" else "rejected_preserved",
                        retryAt = if (retry) System.currentTimeMillis() + if (storageFull) 600_000L else 30_000L else 0,
                        lastError = code,
                    ))
                }
                notes.recordState(
                    "propertiesError",
                    if (storageFull) error.message.orEmpty() else tr("No se pudo sincronizar la propiedad. El cambio sigue guardado en el teléfono.", "Could not sync the property. The change is still saved on the phone."),
                )
            }
        }
        // Returns the earliest retry time among waiting property operations, or null when none are
        // waiting.
        return dao.pending().filter { it.entityType == "property" && it.state == "retry_wait" }.minOfOrNull { it.retryAt }
    }
}
