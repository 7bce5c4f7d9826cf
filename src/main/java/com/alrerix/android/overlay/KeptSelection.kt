/*
 * Remembered selection context: app, window id, text length, range exposure.
 */
package com.alrerix.android.overlay

data class KeptSelection(val app: String, val windowId: Int, val textLength: Int, val exposesRange: Boolean)
