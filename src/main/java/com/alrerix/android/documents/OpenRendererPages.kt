/*
 * Opens a file as renderer pages with one password: the typed one when it is not null, otherwise
 * the stored one.
 */
package com.alrerix.android.documents

import java.io.File

/**
 * Opens [file] as [RendererPages], using [typedPassword] when given and
 * [stored] otherwise.
 */
internal suspend fun openRendererPages(file: File, typedPassword: String?, stored: String): RendererPages {
    val password = typedPassword ?: stored
    return RendererPages.open(file, password)
}
