/*
 * Returns a content URI's display name, or null when the query gives no cursor or no rows.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal suspend fun queryDisplayName(ctx: Context, uri: Uri): String? =
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
