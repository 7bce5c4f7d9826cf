/*
 * Marks missing audio as an IllegalStateException whose message is always audio_gone.
 */
package com.alrerix.android.capture

class AudioGone : IllegalStateException("audio_gone")
