/*
 * Reads slides by handing the file straight to readPptx.
 */
package com.alrerix.android.documents

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read a .pptx presentation's slides. */
suspend fun readSlides(file: File): Slides =
    withContext(Dispatchers.Default) { readPptx(file) }
