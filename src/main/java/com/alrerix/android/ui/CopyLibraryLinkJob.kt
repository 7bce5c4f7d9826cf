/*
 * Resolves the link target on the IO dispatcher, then writes the clipboard and records a "link"
 * usage event only if noteGeneration still equals the caller's generation.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import com.alrerix.android.R
import com.alrerix.android.net.UsageEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Copy a alrerix:// link to the note or folder, using its remote id when it has one.
internal suspend fun AppViewModel.copyLibraryLink(type: String, id: String, generation: Long) {
    try {
        // Any other type throws IllegalArgumentException and ends in the copy-failed error.
        require(type in setOf("note", "folder"))
        val session = observeLocalNotes()
        // A missing row fails requireNotNull inside copyLinkTarget and is reported the same way.
        val ref = withContext(Dispatchers.IO) {
            copyLinkTarget(type, session, id)
        }
        if (generation != noteGeneration) return
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
            ClipData.newPlainText(
                ctx.getString(L.CopyLink.res),
                "alrerix://ref/v1/$type/$ref",
            ),
        )
        UsageEvents.copied("link")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        if (generation != noteGeneration) return
        error = ctx.getString(R.string.notes_copy_failed)
    }
}
