package com.alrerix.android.vault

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
