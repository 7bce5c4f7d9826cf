/*
 * Builds a PropertiesRepository over the notes session's store for the given context; a null
 * context throws.
 */
package com.alrerix.android.ui

import android.content.Context

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.properties.PropertiesRepository

internal fun createPropertiesRepository(context: Context?): PropertiesRepository = PropertiesRepository(
    NotesRepository.session(context!!).store,
)
