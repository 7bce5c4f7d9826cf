/*
 * Returns the account's prompts as string triples, always running the legacy prompt migration
 * before they are read.
 */
package com.alrerix.android.overlay

import android.content.Context

class CompanionPromptsLoad(private val context: Context) {
    suspend fun load(): List<Triple<String, String, String>> {
        migrateLegacyPrompts(context)
        return accountPrompts(context)
    }
}
