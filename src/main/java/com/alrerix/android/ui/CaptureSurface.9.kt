/*
 * Builds the display text for capture settings and draws one capture option row by passing
 * localized label and reason text into OptionRow.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable

// Label for the speaker-separation setting, with the speaker count when one is set.
@Composable
fun speakersValue(separating: Boolean, count: Int?): String =
    when {
        // The count is ignored here whenever separation is off, even if one is set.
        !separating -> ct(C.No)
        count == null -> ct(C.SeparateShort)
        else -> "${ct(C.SeparateShort)} · $count ${ct(C.PeopleShort)}"
    }

// ── One capture option row ──────────────────────────────────────────────────

@Composable
fun CaptureRowOption(icon: String, label: C, value: String = "", reason: C? = null, onClick: () -> Unit = {}) {
    // A null reason stays null instead of becoming empty text.
    OptionRow(
        LibraryAction(icon, L.More, onClick = onClick, labelText = ct(label), reasonText = reason?.let { ct(it) }),
        value,
        true,
    )
}
