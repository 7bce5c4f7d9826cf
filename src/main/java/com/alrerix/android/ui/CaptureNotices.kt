/*
 * Keeps the published notices in Compose state, along with hidden operation ids that attach loads
 * from preferences and hide writes back. inline shows the first attention notice that is not
 * hidden, while attention counts every attention notice, hidden ones included.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-scoped capture notices published by the navigation shell. */
object CaptureNotices {
    private var prefs: SharedPreferences? = null
    private var views by mutableStateOf<List<CaptureNoticeView>>(emptyList())
    private val hidden = mutableStateListOf<String>()

    fun attach(context: Context) {
        // Only the first attach loads the store, and later calls do nothing until resetForTest
        // clears prefs.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences("alrerix-notices", Context.MODE_PRIVATE)
            .also { store ->
                val persisted = store.getStringSet("hidden", emptySet()).orEmpty().mapNotNull { id ->
                    id.takeUnless(hidden::contains)
                }.toList()
                persisted.forEach(hidden::add)
            }
    }

    val inline: CaptureNoticeView?
        get() = views.firstOrNull { it.attention && it.operationId !in hidden }

    val attention: Int
        get() = views.count(CaptureNoticeView::attention)

    fun publish(next: List<CaptureNoticeView>) {
        // An equal list is skipped, so republishing the same content does not invalidate readers.
        if (next != views) views = next
    }

    fun hide(operationId: String) {
        if (operationId !in hidden) {
            hidden += operationId
            // Before attach, prefs is null, so the hide is kept in memory only and is not
            // persisted.
            prefs?.edit()?.putStringSet("hidden", hidden.toSet())?.apply()
        }
    }

    internal fun resetForTest() {
        views = emptyList()
        hidden.clear()
        prefs = null
    }
}
