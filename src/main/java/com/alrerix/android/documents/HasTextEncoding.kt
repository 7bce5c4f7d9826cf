/*
 * Checks off the main thread whether textEncoding recognizes the file's bytes.
 */
package com.alrerix.android.documents

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether a text encoding can be detected for the file's bytes. */
suspend fun hasTextEncoding(file: File): Boolean = withContext(Dispatchers.Default) {
    // Reads the entire file into memory first.
    textEncoding(file.readBytes()) != null
}
