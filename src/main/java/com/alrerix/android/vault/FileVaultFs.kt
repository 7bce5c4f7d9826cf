/*
 * Maps vault ids onto files under base: "" is base itself and any other id is a child path of it.
 * Every operation resolves ids through file() and builds results through entry(). Failed java.io
 * calls become exceptions from check. reads counts calls to read.
 */
package com.alrerix.android.vault

import java.io.File

/** File-backed `VaultFs` (ids are "/"-paths relative to `base`). */
class FileVaultFs(private val base: File) : VaultFs {
    override val root = ""
    /**
     * Incremented before the bytes are read, so calls that then throw are counted too.
     */
    var reads: Int = 0
        private set

    private fun file(id: String): File = if (id.isEmpty()) base else File(base, id)

    /**
     * The root entry takes base's own name, and directories report size 0 rather than File.length.
     */
    private fun entry(id: String, f: File): VaultFs.Entry =
        VaultFs.Entry(id, if (id.isEmpty()) base.name else f.name, f.isDirectory, f.lastModified(),
            if (f.isDirectory) 0L else f.length())

    /**
     * listFiles gives null for a missing or unreadable directory, and that becomes
     * SecurityException.
     */
    override fun list(dir: String): List<VaultFs.Entry> =
        (file(dir).listFiles() ?: throw SecurityException("vault_access")).map { f ->
            entry(VaultIds.join(dir, f.name), f)
        }

    override fun read(id: String): ByteArray {
        reads++
        return file(id).readBytes()
    }

    override fun write(id: String, bytes: ByteArray) {
        // Only overwrites an existing regular file; a missing id or a directory fails instead of
        // being created.
        check(file(id).isFile) { "vault_write" }
        file(id).writeBytes(bytes)
    }

    override fun stat(id: String): VaultFs.Entry? {
        val f = file(id)
        return if (f.exists()) entry(id, f) else null
    }

    override fun createFile(dir: String, name: String): VaultFs.Entry {
        val f = File(file(dir), name)
        // createNewFile returns false when the name already exists, so duplicates fail.
        check(f.createNewFile()) { "vault_create" }
        return entry(VaultIds.join(dir, name), f)
    }

    override fun createDir(dir: String, name: String): VaultFs.Entry {
        val f = File(file(dir), name)
        check(f.mkdir()) { "vault_create" }
        return entry(VaultIds.join(dir, name), f)
    }

    override fun rename(id: String, name: String): VaultFs.Entry {
        val target = File(file(id).parentFile, name)
        // An existing target is refused before renameTo, so a rename never replaces another file.
        check(!target.exists() && file(id).renameTo(target)) { "vault_rename" }
        return entry(VaultIds.join(VaultIds.parentDir(id), name), target)
    }

    override fun delete(id: String) {
        // File.delete returns false for a non-empty directory, so that case fails here.
        check(file(id).delete()) { "vault_delete" }
    }

    override fun canRename(id: String) = true
}
