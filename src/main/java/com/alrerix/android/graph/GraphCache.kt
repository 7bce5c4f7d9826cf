/*
 * Stores one GraphInput per owner as JSON under noBackupFilesDir/graph. The file name is
 * BodyCodec.hash of the owner. read returns null when the file is absent or fails to parse.
 */
package com.alrerix.android.graph

import android.content.Context
import com.alrerix.android.local.BodyCodec
import java.io.File
import org.json.JSONObject

/** Graph input cached per owner in no-backup storage. */
object GraphCache {
    private fun file(context: Context, owner: String): File =
        File(File(context.noBackupFilesDir, "graph"), "${BodyCodec.hash(owner)}.json")

    fun read(context: Context, owner: String): GraphInput? {
        val f = file(context, owner)
        if (!f.exists()) return null
        return runCatching { GraphRows.fromJson(JSONObject(f.readText())) }.getOrNull()
    }

    fun write(context: Context, owner: String, input: GraphInput) {
        val f = file(context, owner)
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        // The file is written to a temporary sibling first and then renamed over the target.
        tmp.writeText(GraphRows.toJson(input).toString())
        // If the rename fails, the target is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    fun clear(context: Context, owner: String) {
        file(context, owner).delete()
    }
}
