/*
 * Holds the user's name, email, photo and last-sync time for display. `fromProfile` fills name and
 * email from a profile JSON string. `label` and `initial` are recomputed from those fields on
 * every read.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.ImageBitmap
import org.json.JSONObject

/**
 * Who the user is, in plain language: a name or email.
 * Built from profile JSON; a missing or blank field simply reads as absent.
 */
data class AccountIdentity(
    val name: String? = null,
    val email: String? = null,
    val photo: ImageBitmap? = null,
    /** Last-sync timestamp, if known. */
    val lastSync: Long? = null,
) {
    /** The trimmed name, else the trimmed email, else an empty string. */
    val label: String get() = name?.trim()?.takeIf { it.isNotEmpty() } ?: email?.trim().orEmpty()

    /** First letter for a monogram, or a neutral mark when there is no label. */
    val initial: String
        get() = label.takeIf { it.isNotEmpty() }
            ?.substring(0, Character.charCount(label.codePointAt(0)))
            ?.uppercase()
            ?: "?"

    companion object {
        fun fromProfile(
            raw: String?,
            photo: ImageBitmap? = null,
            lastSync: Long? = null,
        ): AccountIdentity {
            // Null, blank or unparsable input leaves `json` null instead of throwing, so both
            // fields come out null. For example, raw `"{"` yields an identity with no name and no
            // email.
            val json = raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
            fun text(key: String): String? {
                // An explicit JSON null counts as absent rather than being read through
                // `optString`.
                if (json == null || json.isNull(key)) return null
                // Values are trimmed, and whitespace-only values become null. For example, `" Ana
                // "` becomes `"Ana"` and `"  "` becomes null.
                return json.optString(key).trim().takeIf { it.isNotEmpty() }
            }
            return AccountIdentity(
                name = text("name"),
                email = text("email"),
                photo = photo,
                lastSync = lastSync,
            )
        }
    }
}
