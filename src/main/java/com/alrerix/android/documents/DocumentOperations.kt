/*
 * Remembers, per account, the server operations already started for a document so that a retry
 * repeats the same operation instead of paying for a new one: the request id of each recognition
 * (keyed by an identity built from the account, the file's content key and the options) and the
 * upload made for each file (keyed by its content key). Everything lives in one shared
 * preferences file; entries carry the account tag, so sign-out clears only that account's.
 */
package com.alrerix.android.documents

import android.content.Context
import com.alrerix.android.local.BodyCodec
import java.util.UUID
import org.json.JSONObject

/** Stored operation ids and uploads for documents. */
internal object DocumentOperations {
    private const val PREFS = "alrerix-document-operations"
    private const val OPERATION = "op:"
    private const val UPLOAD = "up:"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The identity of one recognition: the same account, file content, name, type, page count and
     * force flag give the same key.
     */
    fun key(owner: String, source: String, name: String, mime: String?, pages: Int, force: Boolean): String =
        accountTag(owner) + ":" + BodyCodec.hash(listOf(source, name, mime.orEmpty(), pages, force).joinToString("\u0000"))

    /** The request id stored for [identity], or a new one that is stored before it is returned. */
    @Synchronized
    fun requestId(context: Context, identity: String): String {
        val prefs = prefs(context)
        prefs.getString(OPERATION + identity, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(OPERATION + identity, id).commit()
        return id
    }

    /** Forgets the identity that holds [requestId], so the next attempt gets a new id. */
    @Synchronized
    fun forget(context: Context, requestId: String) {
        val prefs = prefs(context)
        val keys = prefs.all.filter { (key, value) -> key.startsWith(OPERATION) && value == requestId }.keys
        if (keys.isNotEmpty()) prefs.edit().apply { keys.forEach(::remove) }.commit()
    }

    /** The earlier upload of the file with content key [docKey] for [owner], if any. */
    fun uploaded(context: Context, owner: String, docKey: String): UploadedFile? {
        val stored = prefs(context).getString(UPLOAD + accountTag(owner) + ":" + docKey, null) ?: return null
        val o = JSONObject(stored)
        return UploadedFile(
            o.getString("name"), o.getLong("size"), o.getString("mime"),
            o.getString("storageId"), o.getString("url"),
        )
    }

    fun saveUpload(context: Context, owner: String, docKey: String, file: UploadedFile) {
        val o = JSONObject()
            .put("name", file.name).put("size", file.size).put("mime", file.mime)
            .put("storageId", file.storageId).put("url", file.url)
        prefs(context).edit().putString(UPLOAD + accountTag(owner) + ":" + docKey, o.toString()).commit()
    }

    /** Removes every operation and upload stored for [owner]. */
    @Synchronized
    fun clear(context: Context, owner: String) {
        val account = accountTag(owner)
        val prefs = prefs(context)
        val keys = prefs.all.keys.filter {
            it.startsWith("$OPERATION$account:") || it.startsWith("$UPLOAD$account:")
        }
        prefs.edit().apply { keys.forEach(::remove) }.commit()
    }
}
