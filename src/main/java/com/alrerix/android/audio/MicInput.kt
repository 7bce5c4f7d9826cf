/*
 * Pairs a mic key, null for AUTO, with its label.
 */
package com.alrerix.android.audio

data class MicInput(val key: String?, val label: String)
