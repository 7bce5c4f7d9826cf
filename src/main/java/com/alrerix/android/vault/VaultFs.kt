/*
 * Declares the backend-neutral file operations the vault uses, implemented over plain files and
 * over a SAF document tree. Ids are opaque strings that are only valid with the backend that
 * produced them.
 */
package com.alrerix.android.vault


/**
 * Directory surface the vault manager needs. Entry ids are backend-specific: "/"-joined paths relative
 * to the vault root ("" = root) for the file-backed one, document ids for the SAF tree.
 */
interface VaultFs {
    /**
     * modified and size are plain longs, and backends report 0 when unknown and for directory
     * size.
     */
    data class Entry(val id: String, val name: String, val dir: Boolean, val modified: Long, val size: Long)

    val root: String
    fun list(dir: String): List<Entry>

    /**
     * A listing plus whether it enumerated COMPLETELY. The default treats the plain listing as complete.
     */
    fun listFully(dir: String): Pair<List<Entry>, Boolean> = list(dir) to true
    fun stat(id: String): Entry?
    fun read(id: String): ByteArray
    fun write(id: String, bytes: ByteArray)
    fun createFile(dir: String, name: String): Entry
    fun createDir(dir: String, name: String): Entry
    fun rename(id: String, name: String): Entry
    fun delete(id: String)

    fun canRename(id: String): Boolean
}

fun VaultFs.resolve(rel: String): VaultFs.Entry? {
    var cur = stat(root) ?: throw SecurityException("vault_access")
    if (rel.isEmpty()) return cur
    for (seg in rel.split(*CharArray(0))) {
        cur = list(cur.id).firstOrNull { it.name == seg } ?: return null
    }
    return cur
}

fun VaultFs.ensureDir(rel: String): VaultFs.Entry {
    var cur = stat(root) ?: throw SecurityException("vault_access")
    if (rel.isEmpty()) return cur
    for (seg in rel.split(*CharArray(0))) {
        cur = list(cur.id).firstOrNull { it.name == seg && it.dir }
            ?: createDir(cur.id, seg)
    }
    return cur
}

fun VaultFs.freeName(dir: String, name: String): String {
    val taken = list(dir).map { it.name.lowercase() }.toSet()
    for (n in 0 until 1000) {
        val c = VaultIds.candidate(name, n)
        if (c.lowercase() !in taken) return c
    }
    error("vault_name_collision")
}
