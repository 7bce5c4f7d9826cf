/*
 * Builds the About settings page from a SettingsModel snapshot, reading version, lastCrash and
 * safeMode, holding no state of its own and sending every tap to SettingsActions. The first
 * GroupCard shows app identity, release notes and APK updates, and the second shows crash status,
 * the technical log and the safe-mode switch.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// About page: app identity and version, then app status, technical log and safe mode.
@Composable
private fun AboutPage(model: SettingsModel, actions: SettingsActions, palette: NotesPalette) {
    GroupCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 14.dp)
        ) {
            // The badge is clipped before its background is drawn, so the gradient follows the
            // Radius.row shape; swapping clip and background would paint square corners.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(44.dp)
                    .clip(Radius.row)
                    .background(Brush.linearGradient(BrandInk.gradient))
            ) { BrandSymbol(size = 27, color = BrandInk.white) }
            // weight(1f) lets this column take all the width left after the 44 dp badge and the 12
            // dp spacing.
            Column(modifier = Modifier.weight(1f)) {
                NText("Alrerix ${model.version}", size = 15, weight = FontWeight.SemiBold)
                NText(
                    et("Versión instalada en este teléfono", "Version installed on this phone"),
                    size = 12,
                    color = palette.ter
                )
            }
        }
        // Unlike the other rows, this one sets drillIn and moves to another settings page through
        // actions.open instead of calling an action directly.
        SettingsRow(
            icon = "history",
            title = et("Novedades", "What's new"),
            subtitle = et("Lo que cambió en cada versión", "What changed in each version"),
            drillIn = true,
            onClick = { actions.open(SettingsPage.WhatsNew) }
        )
        // ApkUpdateRow takes no arguments, so it gets nothing from model or actions here.
        ApkUpdateRow()
    }
    GroupCard {
        // Day of the last recorded crash, if any.
        val crashDay = model.lastCrash?.let { formatDay(it.first, true) }
        SettingsRow(
            icon = "monitor_heart",
            title = et("Estado de la app", "App status"),
            subtitle = if (crashDay == null) {
                et("Todo en orden · sin fallos registrados", "All good · no failures recorded")
            } else {
                et(
                    "La app se cerró por un error el {0}. Si se repite, comparte el registro técnico.",
                    "The app closed because of an error on {0}. If it happens again, share the technical log.",
                    crashDay
                )
            }
        )
        SettingsRow(
            icon = "description",
            title = et("Registro técnico", "Technical log"),
            subtitle = et("Revísalo y compártelo con soporte si algo falla", "Review it and share it with support if something fails"),
            onClick = actions.techLog,
            trailing = { SettingsChevron() }
        )
        // Only one safe-mode row is shown, and its click passes the opposite of model.safeMode, so
        // the row always offers to leave the current mode.
        if (model.safeMode) {
            SettingsRow(
                icon = "restart_alt",
                title = et("Volver al modo normal", "Back to normal mode"),
                subtitle = et("La app está en modo seguro", "The app is in safe mode"),
                onClick = { actions.safeMode(false) },
                trailing = { SettingsChevron() }
            )
        } else {
            SettingsRow(
                icon = "restart_alt",
                title = et("Reiniciar en modo seguro", "Restart in safe mode"),
                subtitle = et(
                    "Si la app no abre bien",
                    "If the app does not open well"
                ),
                onClick = { actions.safeMode(true) },
                trailing = { SettingsChevron() }
            )
        }
    }
}
