/*
 * Detects taps through a tap detector whose callback is empty, so nothing happens on a tap.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val documentScreenTapHandler: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures { } }
