/*
 * Writes Base64 audio to a file, decoding what follows the first comma, or the whole string if
 * there is none.
 */
package com.alrerix.android.overlay

import android.util.Base64

import java.io.File

internal fun writeAudio(file: File, audio: String) {
    file.writeBytes(Base64.decode(audio.substringAfter(','), Base64.DEFAULT))
}
