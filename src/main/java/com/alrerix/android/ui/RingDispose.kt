/*
 * Turns a dock action into a DisposableEffect cleanup, so the ring flag is reset whenever the
 * owning effect is disposed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import org.json.JSONObject

// Sends "ring" with false when the effect leaves composition.
internal class RingDispose(
    private val onAction: (String, Any?, JSONObject) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = actEditorDock(onAction, "ring", false)
}
