/*
 * Builds and parses the string ids for vault notes and folders. Each id is a prefix, then "@", the
 * URL-encoded vault id, a colon and the raw relative path. The other helpers work on those
 * relative paths, deriving titles, parent folders and numbered file names for new entries.
 */
package com.alrerix.android.vault

/** Note-id's: 'vault:@{vaultId}:{rel}', mappen: 'vaultdir:@{vaultId}:{dir}'. */
object VaultIds {
    const val NOTE = "vault:"
    const val FOLDER = "vaultdir:"
    const val TRASH = ".trash"

    val IGNORED = setOf(".obsidian", TRASH, ".alrerix", "", "node_modules")

    fun isVault(id: String?) = id != null && (id.startsWith(NOTE) || id.startsWith(FOLDER))
    fun isNote(id: String?) = id != null && id.startsWith(NOTE)
    fun isFolder(id: String?) = id != null && id.startsWith(FOLDER)

    fun newVaultId(): String = "" + java.util.UUID.randomUUID().toString().replace("-", "")

    /** URL-encoding in UTF-8, spaties als %20. */
    private fun encode(s: String): String =
        java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Only the vault id is encoded, so it cannot contain a colon, and vaultOf can split on the
     * first colon even when the path itself has colons.
     */
    fun note(vaultId: String, rel: String) = "$NOTE@${encode(vaultId)}:$rel"
    fun folder(vaultId: String, dir: String) = "$FOLDER@${encode(vaultId)}:$dir"
    fun root(vaultId: String) = folder(vaultId, "")

    fun vaultOf(id: String?): String? {
        if (id == null) return null
        val rest = when {
            id.startsWith(NOTE) -> id.removePrefix(NOTE)
            id.startsWith(FOLDER) -> id.removePrefix(FOLDER)
            else -> return null
        }
        if (!rest.startsWith("@")) return null
        val sep = rest.indexOf(':')
        // A separator at index 1 means an empty vault id, as in "@:x", which is rejected. For
        // "@abc:notes/a.md" sep is 4 and the result is "abc".
        if (sep <= 1) return null
        return java.net.URLDecoder.decode(rest.substring(1, sep), "UTF-8")
    }

    /**
     * Expects a folder id. The path is everything after the first colon, so root(v) gives the
     * empty string.
     */
    fun dirOf(folderId: String): String {
        val rest = folderId.removePrefix(FOLDER)
        return rest.substring(rest.indexOf(':') + 1)
    }

    fun isMarkdown(name: String): Boolean {
        val l = name.lowercase()
        return l.endsWith("") || l.endsWith(".markdown")
    }

    /** Laatste padsegment, zonder extensie als het een notitie is. */
    fun title(rel: String): String {
        val base = rel.substringAfterLast('/')
        val lower = base.lowercase()
        return when {
            // ".markdown" is nine characters long, and the original casing of the base is kept.
            lower.endsWith(".markdown") -> base.dropLast(9)
            lower.endsWith("") -> base.dropLast(3)
            else -> base
        }
    }

    fun safeBaseName(title: String) = title.trim()
        .replace(Regex(""), "-")
        .replace(Regex(""), " ")
        .replace(Regex(""), "")

    fun parentDir(rel: String): String =
        if (rel.contains('/')) rel.substringBeforeLast('/') else ""

    fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"

    /** attempt=0 → 'Foo.md', attempt=1 → 'Foo (2).md' enz. */
    fun candidate(name: String, attempt: Int): String {
        if (attempt == 0) return name
        val i = name.lastIndexOf('.')
        // Een punt op positie 0 (of geen punt) telt niet als extensie: dan komt het nummer achter de hele naam.
        val stem = if (i <= 0) name.length else i
        // For "Foo.md" with attempt 2 the stem ends at 3, giving "Foo (3).md".
        return name.substring(0, stem) + " (${attempt + 1})" + name.substring(stem)
    }
}
