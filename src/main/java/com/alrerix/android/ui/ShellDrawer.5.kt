/*
 * Builds the drawer row for choosing among light, dark and system theme modes. Each option pairs a
 * ThemeMode with an icon name and a localized label. The segmented control receives only the icon
 * and label pairs, while the row reads the current mode from ThemeController and writes the user's
 * choice back to it.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// The theme switch row: the palette symbol, its label, and the
// segmented control that picks the theme mode.
@Composable
private fun ThemeSwitch() {
    val p = LocalNotesPalette.current
    // The context is captured during composition because the onSelect callback runs outside it and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    // List order sets the segment order, and the same index links a tapped segment back to its
    // ThemeMode.
    val options = listOf(
        ThemeMode.Light to ("light_mode" to stringResource(R.string.shell_theme_light)),
        ThemeMode.Dark to ("dark_mode" to stringResource(R.string.shell_theme_dark)),
        ThemeMode.System to ("contrast" to stringResource(R.string.shell_theme_system)),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 4.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 36dp box centers the symbol, so the label's start position does not depend on
        // the icon's width.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            Symbol("palette", 20, p.sec)
        }
        // The weight gives the label all leftover width, which pushes the segments to the row's
        // end.
        NText(stringResource(R.string.shell_theme), 14, p.sec, modifier = Modifier.weight(1f), maxLines = 1)
        // If the mode is Dark, `selected` is 1; if it matches no option, indexOfFirst yields -1.
        IconSegments(
            options = options.map { it.second },
            selected = options.indexOfFirst { it.first == ThemeController.mode },
            role = Role.RadioButton,
            modifier = Modifier.testTag("shell-theme"),
            outlinedIcons = true,
            onSelect = { ThemeController.set(context, options[it].first) },
        )
    }
}
