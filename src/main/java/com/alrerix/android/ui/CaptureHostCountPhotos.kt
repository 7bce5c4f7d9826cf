/*
 * Returns how many note photos are pending for the given context.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.documents.NotePhotos

internal fun captureHostCountPhotos(context: Context) = NotePhotos.pending(context).size
