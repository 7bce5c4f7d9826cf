/*
 * Refreshes the bubble's prompt list from the account and reconciles the saved bubble prompt
 * against that list.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the account prompts off the main thread; null changes nothing. A saved
// prompt that is no longer listed is cleared, a listed one gets its current name.
internal suspend fun CompanionBubble.loadAccountPrompts() {
    val loaded = withContext(Dispatchers.IO) { accountPrompts() } ?: return
    prompts = loaded
    safely {
        OverlayPrefs.updateBubble(context) { current ->
            val match = loaded.firstOrNull { it.first == current.prompt }
            if (match == null) {
                // An empty loaded list also ends up here, which clears any saved prompt.
                current.copy(prompt = null, promptText = null)
            } else {
                current.copy(promptText = match.second)
            }
        }
    }
}
