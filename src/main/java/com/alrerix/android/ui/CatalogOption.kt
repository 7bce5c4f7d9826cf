/*
 * One entry of the block catalog: the block kind's key (what a pick reports), its icon and the
 * font family its label is drawn in. The label is the key spelled for people.
 */
package com.alrerix.android.ui

import androidx.compose.ui.text.font.FontFamily

/** A block kind offered by the block catalog. */
data class CatalogOption(val key: String, val icon: String, val family: FontFamily) {
    /** The key with its first letter raised, e.g. "callout" reads "Callout". */
    val label: String get() = key.replaceFirstChar { it.uppercase() }
}
