package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import com.alrerix.android.editor.EditorMedia
import org.json.JSONObject

/** Exports the media behind the event's url under the event's name. */
private fun exportMedia(
    ctx: Context,
    event: JSONObject,
): Uri? =
    EditorMedia.forAccount(ctx).export(
        ctx, event.getString("url"), event.optString("name"),
    )
