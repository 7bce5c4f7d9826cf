package com.alrerix.android.ui

import android.content.Context
import android.net.Uri

/** The stored value for a chosen image: an avatar for the icon, a cover otherwise. */
suspend fun pickPictureValue(target: String, ctx: Context, uri: Uri): String =
    if (target == "icon") CoverPicture.avatar(ctx, uri)
    else CoverPicture.cover(ctx, uri)
