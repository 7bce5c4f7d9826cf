/*
 * Thrown to signal an audio delete is already running, as IllegalStateException with a fixed
 * message.
 */
package com.alrerix.android.ui

class AudioDeleteRunning : IllegalStateException(
    "AUDIO_DELETE_RUNNING"
)
