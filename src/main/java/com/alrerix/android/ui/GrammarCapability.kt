/*
 * Asks the server once whether grammar can be requested and exposes the answer as Compose state.
 * The asked flag stops repeat requests, and any failure clears it so a later refresh can retry.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.net.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Whether the server offers grammar on request, read from the capability endpoint. */
object GrammarCapability {
    /** False until asked, so the grammar action never shows on an assumption. */
    var available by mutableStateOf(false)
        private set

    private var asked = false

    fun refresh(context: Context, scope: CoroutineScope) {
        if (asked) return
        // Set before launching, so calls made while a request is in flight return at once.
        asked = true
        scope.launch {
            try {
                available = withContext(Dispatchers.IO) {
                    // A missing on_request key reads as false.
                    JSONObject(ApiClient.get(context, "/v1/grammar/capability"))
                        .optBoolean("on_request")
                }
            } catch (e: CancellationException) {
                // Cleared so a cancelled scope doesn't block retries; the cancellation still
                // propagates.
                asked = false
                throw e
            } catch (e: Exception) {
                asked = false
                Log.w("NoteGrammar", "Grammar capability not read, the action stays hidden", e)
            }
        }
    }
}
