/*
 * Sends pending note photos through NotePhotos and returns its Int result unchanged.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.documents.NotePhotos

internal suspend fun sendPendingPhotos(context: Context): Int = NotePhotos.sendPending(context)
