package com.alrerix.android.ui

import android.content.Context
import android.net.Uri

/**
 * Prepares the bytes of a picked image.
 */
internal fun feedbackImageBytes(context: Context, uri: Uri): ByteArray = FeedbackImages.prepare(context, uri)
