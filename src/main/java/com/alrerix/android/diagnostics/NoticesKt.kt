/*
 * Erases the locally kept diagnostics in one call; each store is initialized first so that its
 * clear reaches stored data, not just memory.
 */
@file:JvmName("NoticesKt")

package com.alrerix.android.diagnostics

import android.content.Context
import java.io.File

/** Clears notices, the diagnostic log, shared export copies and the stored activity preferences. */
fun forgetDiagnostics(context: Context) {
    Notices.init(context)
    Notices.clear()
    TechLog.init(context)
    TechLog.clear()
    File(context.cacheDir, "note-exports/share").deleteRecursively()
    context.getSharedPreferences("alrerix-activity", Context.MODE_PRIVATE).edit().clear().apply()
}
