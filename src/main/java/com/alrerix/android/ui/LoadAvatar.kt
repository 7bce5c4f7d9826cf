/*
 * Reads a chosen picture off the main thread and gives its bytes to the model, or shows
 * photoFailed if reading fails.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A picture that can't be read reports an error instead of crashing.
 */
internal suspend fun loadAvatar(model: AppViewModel, photoFailed: String, context: Context, uri: Uri) {
    try {
        // setAvatar runs only after readAvatar has returned bytes on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { CoverPicture.avatar(context, uri) }
        model.setAvatar(bytes)
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of being reported as a
        // picture error.
        throw e
    } catch (e: Exception) {
        Log.e("Account", "Picture unreadable", e)
        model.setError(photoFailed)
    }
}
