/*
 * Copies picked files into private per-account storage, then later swaps those local entries for
 * uploaded attachment metadata. keep returns an entry carrying _localPath. upload walks a
 * JSONArray value, passes entries without _localPath through unchanged, and uploads the rest. Each
 * upload result is cached in sync state, keyed by the kept file's name, so a repeated upload
 * reuses it. Both steps require the signed-in account to match the given scope.
 */
package com.alrerix.android.properties

import android.content.Context
import android.net.Uri
import com.alrerix.android.documents.uploadAttachment
import com.alrerix.android.flows.FlowCardFiles
import com.alrerix.android.local.AccountScope
import com.alrerix.android.net.NotesRepository
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object PropertyFiles {
    fun keep(context: Context, uri: Uri, account: AccountScope): JSONObject {
        check(NotesRepository.account(context) == account) { "account_mismatch" }
        val copy = FlowCardFiles.copy(context, uri)
        val root = File(context.filesDir, "property-files/${account.key()}")
        check(root.isDirectory || root.mkdirs()) { "Check failed." }
        val destination = File(root, UUID.randomUUID().toString())
        copy.file.inputStream().use { input ->
            destination.outputStream().use {
                input.copyTo(it)
                // Syncing flushes the bytes to disk before the temporary copy is deleted below.
                it.fd.sync()
            }
        }
        copy.file.delete()
        return JSONObject()
            .put("name", copy.name)
            .put("mime", copy.mime)
            .put("size", destination.length())
            .put("_localPath", destination.absolutePath)
    }

    fun upload(context: Context, session: NotesRepository.Session, value: Any?): Any? {
        // Values that are not arrays, including null, are returned unchanged.
        if (value !is JSONArray) return value
        return JSONArray(value.objects().map { file ->
            if (!file.has("_localPath")) return@map file
            check(NotesRepository.account(context) == session.store.scope) { "account_mismatch" }
            val local = File(file.getString("_localPath"))
            val root = File(context.filesDir, "property-files/${session.store.scope.key()}")
                .canonicalFile
            // Only files kept for the current account may be uploaded
            require(local.canonicalFile.parentFile == root && local.isFile) {
                "file_unavailable"
            }
            val key = "propertyUpload:${local.name}"
            // A result cached from an earlier upload of the same kept file is returned without
            // uploading again.
            session.store.dao.syncState(key)?.value?.let { return@map JSONObject(it) }
            val attachment = uploadAttachment(
                context,
                local,
                file.getString("name"),
                file.getString("mime"),
                session.owner
            )
            // Rechecked after the upload so a result is not recorded when the account changed
            // meanwhile.
            check(NotesRepository.account(context) == session.store.scope) {
                "account_mismatch"
            }
            JSONObject()
                .put("name", attachment.name)
                .put("url", attachment.url)
                .put("storageId", attachment.storageId)
                .put("size", attachment.size)
                .put("mime", attachment.mime)
                .also { session.store.recordState(key, it.toString()) }
        })
    }
}
