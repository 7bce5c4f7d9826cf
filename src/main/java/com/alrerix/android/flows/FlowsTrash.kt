/*
 * Serves the account's trash: it pulls the trash from the server, builds a view of trashed flows
 * and cards, restores rows, and records or retries permanent deletes. Each entry point gets the
 * session through FlowsRepository. load runs a network read under the session's lock. view,
 * restore and purge work on the local store, and restore and purge then schedule FlowsSyncWorker
 * to send the change.
 */
package com.alrerix.android.flows

import android.content.Context
import com.alrerix.android.i18n.ServerErrors
import org.json.JSONObject

/**
 * アカウントのゴミ箱の単一窓口（pull 同期・閲覧・復元・恒久削除）。
 *
 * 読み込みは session の network lock で直列化する。復元は副作用の整理と同じ
 * durable トランザクションに入れる。
 */
internal object FlowsTrash {

    /** 恒久削除が拒否・要解決となった状態。 */
    private val REFUSED = setOf("rejected", "needs_resolution")

    fun load(context: Context) {
        val session = FlowsRepository.session(context)
        // Holding networkLock keeps this pull from overlapping other network work on the same
        // session.
        synchronized(session.networkLock) { session.sync.loadTrash() }
    }

    fun view(context: Context): View {
        val store = FlowsRepository.session(context).store
        val rows = store.trashed()
        val refusedNames = LinkedHashMap<String, String>()
        val displayRows = rows.filter { row ->
            val purge = store.purgeOf(row)
            // A row whose purge was rejected or needs resolution is kept out of the lists, and its
            // reason is recorded instead. The stored server text is used first, then the raw
            // lastError, then the state name.
            if (purge != null && purge.state in REFUSED) {
                refusedNames[row.id] = ServerErrors.storedText(purge.lastError)
                    ?: purge.lastError ?: purge.state
            }
            purge == null || purge.state !in REFUSED
        }
        // Each flow is keyed by its local id and by its remoteId. toMap keeps the last pair, so a
        // trashed row's name replaces a live row's name for the same key.
        val flowNames = (store.dao.live("flow") + rows.filter { it.type == "flow" }).flatMap { row ->
            val name = JSONObject(row.json).optString("name")
            listOfNotNull(row.id to name, row.remoteId?.let { it to name })
        }.toMap()
        return View(
            flows = displayRows.filter { it.type == "flow" }.map { viewLocal(it) },
            cards = displayRows.filter { it.type == "card" }.map { viewLocal(it) },
            names = flowNames,
            refused = refusedNames
        )
    }

    private fun viewLocal(row: FlowEntity): JSONObject {
        val value = JSONObject(row.json).put("_id", row.id)
        // A row that has not been synced has no remoteId, so its local id is used.
        return value.put("remoteId", row.remoteId ?: row.id)
    }

    fun restore(context: Context, type: String, id: String) {
        val store = FlowsRepository.session(context).store
        // Dropping the pending purge and restoring the row happen in one durable transaction. A
        // queued delete can then never outlive the restore.
        store.db.durable {
            val row = store.dao.row(type, id)
            val existingPurge = row?.let { store.purgeOf(it) }
            if (existingPurge != null) store.discard(existingPurge.operationId)
            store.trash(type, id, true)
        }
        FlowsSyncWorker.schedule(context)
    }

    fun purge(context: Context, type: String, id: String) {
        val store = FlowsRepository.session(context).store
        val row = store.dao.row(type, id)
        val purge = row?.let { store.purgeOf(it) }
        // 既存の恒久削除は再開し、記録がない場合だけ新規の恒久削除を記録する。
        if (purge != null) store.retryPurge(purge.operationId) else store.purge(type, id)
        FlowsSyncWorker.schedule(context)
    }

    data class View(
        val flows: List<JSONObject>,
        val cards: List<JSONObject>,
        /** 生存中と屑籠内のフローの表示名（ローカル id と remote id の双方で引ける）。 */
        val names: Map<String, String>,
        /** 復元不能の行の理由。ローカル id→サーバー文言/状態。 */
        val refused: Map<String, String>
    )
}
