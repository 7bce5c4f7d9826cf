/*
 * Builds one Room database per account scope, named from the scope key, in write-ahead-log mode,
 * and upgrades version 1 files by adding index columns and backfilling them. Every open sets
 * synchronous=FULL, and durable refuses to run its block unless that setting holds, so writes made
 * through it are synced to disk when the transaction commits.
 */
package com.alrerix.android.flows

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.IdMapping
import com.alrerix.android.local.KeepDamaged
import com.alrerix.android.local.OperationReceipt
import com.alrerix.android.local.OutboxOperation
import java.time.DateTimeException
import java.time.Instant
import java.util.concurrent.Callable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Database(
    entities = [FlowEntity::class, OutboxOperation::class, OperationReceipt::class, FlowPreference::class, IdMapping::class],
    version = 2,
    exportSchema = false
)
abstract class FlowsDatabase : RoomDatabase() {
    abstract fun dao(): FlowsDao

    // Runs the block in a transaction only when the connection uses synchronous=FULL.
    fun <T> durable(block: () -> T): T {
        return runInTransaction(Callable {
            openHelper.writableDatabase.query("PRAGMA synchronous").use { sync ->
                check(sync.moveToFirst() && sync.getInt(0) == 2) { "local_durability" }
            }
            block()
        })
    }

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE flow_entities ADD COLUMN parent TEXT")
                db.execSQL("ALTER TABLE flow_entities ADD COLUMN kind TEXT")
                // SQLite can add a NOT NULL column only when it has a default, so existing rows
                // start at 0.
                db.execSQL("ALTER TABLE flow_entities ADD COLUMN at INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE flow_entities ADD COLUMN confirmed TEXT")
                db.execSQL("ALTER TABLE flow_entities ADD COLUMN summary TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_flow_entities_type_parent ON flow_entities (type, parent)")
                // All rows are read and the cursor is closed before any update, so the table is
                // not changed while it is being scanned. The parent, kind, at and summary values
                // from indexed are then written back to each row.
                val rows = mutableListOf<FlowEntity>()
                db.query("SELECT type, id, json FROM flow_entities").use { cursor ->
                    while (cursor.moveToNext()) rows += FlowEntity(cursor.getString(0), cursor.getString(1), null, cursor.getString(2))
                }
                rows.forEach { row ->
                    val indexed = row.indexed()
                    db.execSQL(
                        "UPDATE flow_entities SET parent = ?, kind = ?, at = ?, summary = ? WHERE type = ? AND id = ?",
                        arrayOf(indexed.parent, indexed.kind, indexed.at, indexed.summary, row.type, row.id)
                    )
                }
                // Rows with a remote id count as confirmed, taking their json as the confirmed
                // value, when they have no tail or their tail is an acknowledged outbox operation.
                db.execSQL(
                    """UPDATE flow_entities SET confirmed = json WHERE remoteId IS NOT NULL AND (tail IS NULL
                        OR tail IN (SELECT operationId FROM outbox WHERE state = 'acknowledged'))"""
                )
            }
        }

        fun open(context: Context, scope: AccountScope): FlowsDatabase = Room.databaseBuilder(
            context.applicationContext, FlowsDatabase::class.java, "flows-${scope.key()}.db"
        )
            .openHelperFactory(KeepDamaged())
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .addMigrations(MIGRATION_1_2)
            .addCallback(object : RoomDatabase.Callback() {
                // Runs on every open, including right after a migration, before the database is
                // handed to callers.
                override fun onOpen(db: SupportSQLiteDatabase) {
                    db.execSQL("PRAGMA synchronous=FULL")
                }
            })
            .build()
    }
}

/*
 * Derives query columns for a stored entity from its JSON body. indexed() copies a parent id, a
 * kind string and a timestamp from the body into the entity for cards, activity-like types and
 * events. Cards also get a trimmed summary JSON.
 */
private const val LIVE_TYPES = "('flow','card','activity','task','attachment','link')"

/**
 * Card summaries keep only custom fields whose key is in this set.
 */
val METRIC_FIELDS: Set<String> = setOf("cf_progreso", "cf_riesgo", "cf_fecha_objetivo", "cf_bloqueado", "cf_racha")

// Epoch millis from a number, a numeric string or an ISO-8601 instant; 0 when none of these.
private fun JSONObject.millis(key: String): Long {
    val value = opt(key)
    if (value is Number) return value.toLong()
    // Anything that is neither a number nor a string, including a missing key, yields 0.
    val raw = value as? String ?: return 0L
    // A numeric string is read as millis directly. Otherwise the value is parsed as an instant, so
    // "1970-01-01T00:00:01Z" gives 1000.
    return raw.toLongOrNull() ?: try { Instant.parse(raw).toEpochMilli() } catch (_: DateTimeException) { 0L }
}

fun FlowEntity.indexed(): FlowEntity {
    // Malformed JSON returns the entity unchanged instead of throwing.
    val body = try { JSONObject(json) } catch (_: JSONException) { return this }
    // Types not listed keep their existing index fields.
    return when (type) {
        "card" -> copy(
            parent = body.text("flowId").takeIf { it.isNotBlank() },
            kind = body.text("stage"),
            at = body.millis("updatedAt"),
            summary = JSONObject()
                .apply {
                    // Only keys that are present and non-null are copied, so absent values are
                    // left out rather than stored as JSON null.
                    listOf(
                        "flowId", "stage", "expectedRevenue", "currency", "probability",
                        "source", "origin", "updatedAt", "lastActivityAt", "cycleCount",
                    ).forEach { key -> if (body.has(key) && !body.isNull(key)) put(key, body.get(key)) }
                    // customFields is always written, as an empty array when nothing matches.
                    put(
                        "customFields",
                        JSONArray(body.array("customFields").objects().filter { it.text("key") in METRIC_FIELDS }),
                    )
                }
                .toString(),
        )
        "activity", "task", "attachment" -> copy(
            parent = body.text("leadId"),
            kind = body.text("status"),
            at = body.millis("dueAt"),
        )
        "event" -> copy(
            parent = body.text("leadId"),
            kind = body.text("eventType"),
            at = body.millis("createdAt"),
        )
        else -> this
    }
}
