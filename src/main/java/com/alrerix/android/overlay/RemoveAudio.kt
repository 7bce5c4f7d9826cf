/*
 * Deletes an audio file if it exists, throwing only when an existing file cannot be deleted.
 */
package com.alrerix.android.overlay

import java.io.File

internal fun removeAudio(file: File) {
    if (file.exists() && !file.delete()) error("Could not remove reading audio")
}
