/*
 * Viewer colors come from getters over the Original skin's dark tone. The skin is looked up on
 * every read, and getValue throws if that key is missing.
 */
package com.alrerix.android.meeting

import com.alrerix.android.ui.Skin
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.WaTone

/**
 * Colors for the viewer, always read from the dark tone of the Original skin.
 */
object Viewer {
    private val night: WaTone get() = WaTokens.skins.getValue(Skin.Original.key).dark
    val base get() = night.base

    val ink get() = night.text
    val accent get() = night.primary

    val onAccent get() = night.onPrimary

    val ok get() = night.ok
    val muted get() = night.textSecondary
    val err get() = night.error
}
