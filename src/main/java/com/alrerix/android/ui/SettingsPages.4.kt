/*
 * Two private settings composables. The first builds a grid of skin tiles and a Light/Dark/System
 * tab strip; both read their current choice from ThemeController and write the user's pick back
 * through it with the given Context. The second shows an accessibility row whose subtitle sums up
 * two flags read from AppSettings.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun appearanceThemeSection(context: Context) {
    BoxWithConstraints(Modifier.padding(horizontal = 8.dp, vertical = 14.dp)) {
        val cell = 92.dp
        // The column count is how many 92dp cells fit in the width, clamped to 2..4. For example,
        // 300dp gives 3 columns, and 150dp gives 1, which is raised to 2.
        val columns = (maxWidth / cell).toInt().coerceIn(2, 4)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Skin.entries.chunked(columns).forEach { rowSkins ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    rowSkins.forEach { skin ->
                        SkinTile(skin, ThemeController.skin == skin,
                            Modifier.weight(1f)) { ThemeController.setSkin(context, skin) }
                    }
                    // Pads a short last row with weighted spacers so its tiles stay as wide as
                    // tiles in full rows. For example, 5 skins in 3 columns leaves 1 spacer.
                    repeat(columns - rowSkins.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
    val modes = listOf(ThemeMode.Light to et("Claro", "Light"),
        ThemeMode.Dark to et("Oscuro", "Dark"),
        ThemeMode.System to et("Sistema", "System"))
    Box(Modifier.padding(top = 2.dp)) {
        // indexOfFirst returns -1 when the current mode is not in the list, and coerceAtLeast(0)
        // then selects the first tab.
        PillTabs(
            modes.map { it.second },
            modes.indexOfFirst { it.first == ThemeController.mode }.coerceAtLeast(0),
            48,
            tabHeight = 40,
            fontSize = 14,
            onSelect = { ThemeController.set(context, modes[it].first) }
        )
    }
}

@Composable
private fun contrastAndMotionRow(context: Context) {
    // remember has no keys, so both flags are read once when the row enters composition and later
    // changes are not seen until it re-enters.
    val highContrast = remember { AppSettings.highContrast(context) }
    val reduceMotion = remember { AppSettings.reducedMotion(context) }
    // Only active flags are joined. With neither flag on, detail is empty and the subtitle gets no
    // separator suffix.
    val detail = buildList {
        if (highContrast) add(et("contraste alto activo", "high contrast on"))
        if (reduceMotion) add(et("animaciones apagadas", "animations off"))
    }.joinToString(", ")
    SettingsRow("accessibility_new",
        et("Contraste y movimiento", "Contrast and motion"),
        et("Sigue los ajustes de accesibilidad de Android", "Follows the Android accessibility settings")
            + if (detail.isEmpty()) "" else " · $detail") {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
