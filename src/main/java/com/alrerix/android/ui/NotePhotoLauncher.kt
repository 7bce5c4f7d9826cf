/*
 * Holds the camera and gallery callbacks, each taking a string and NotePlace.
 */
package com.alrerix.android.ui

import com.alrerix.android.documents.NotePlace

class NotePhotoLauncher(
    val camera: (String, NotePlace) -> Unit,
    val gallery: (String, NotePlace) -> Unit,
)
