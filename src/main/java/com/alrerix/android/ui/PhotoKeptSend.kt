/*
 * Sends pending note photos and returns the Int that photoKeptCheck tests against zero.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.documents.NotePhotos

suspend fun photoKeptSend(ctx: Context): Int = NotePhotos.sendPending(ctx)
