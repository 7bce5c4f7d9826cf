/*
 * Maps quota errors to the typed StorageFullException and formats byte counts with 1024-based
 * units.
 */
@file:JvmName("CloudStorageKt")

package com.alrerix.android.documents

/** A storage-quota failure as a typed error the UI can branch on. */
internal fun storageFailure(e: Throwable): Throwable =
    if (e.message?.contains("STORAGE_QUOTA_EXCEEDED") == true) StorageFullException() else e

fun formatStorageBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) {
        // Below 10 the value keeps one decimal (1536 bytes gives 1.5 KB); from 10 up it is rounded
        // (20480 gives 20 KB).
        val v = if (kb < 10) "%.1f".format(kb) else "${Math.round(kb)}"
        return "$v KB"
    }
    val mb = kb / 1024.0
    if (mb < 1024) {
        val v = if (mb < 10) "%.1f".format(mb) else "${Math.round(mb)}"
        return "$v MB"
    }
    val gb = mb / 1024.0
    // Only GB drops a trailing ".0" or ",0", the comma coming from a decimal-comma locale, so
    // 2147483648 bytes shows as 2 GB.
    val v = if (gb < 10) "%.1f".format(gb).removeSuffix(".0").removeSuffix(",0") else "${Math.round(gb)}"
    return "$v GB"
}
