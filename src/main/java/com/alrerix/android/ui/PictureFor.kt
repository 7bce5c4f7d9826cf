/*
 * Returns the avatar picture for target "icon" and the cover picture otherwise.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri

internal suspend fun pictureFor(
    target: String,
    ctx: Context,
    uri: Uri,
): String {
    return if (target == "icon") CoverPicture.avatar(ctx, uri) else CoverPicture.cover(ctx, uri)
}
