/*
 * Builds the General settings page in Compose as grouped rows: app language, welcome replay,
 * per-module visibility, system notifications, usage sharing and a beta picker. Each row reads its
 * current value from AppSettings during composition and writes changes back through AppSettings
 * setters that take the context. Navigation is left to the caller through SettingsActions and
 * openLanguage, whose defaults let the page render without any wiring.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

@Composable
fun GeneralPage(
    actions: SettingsActions = SettingsActions(),
    openLanguage: () -> Unit = {},
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    SettingsGroup {
        SettingsRow(
            icon = "language",
            label = et("Idioma de la app", "App language"),
            detail = if (AppSettings.languageSupported) {
                null
            } else {
                et(
                    "En esta versión de Android la app usa el idioma del sistema",
                    "On this Android version the app uses the system language",
                )
            },
            onClick = openLanguage,
            enabled = AppSettings.languageSupported,
        ) {
            // The shown value is found by matching the stored language against the first item of
            // each appLanguages pair; a stored value with no match falls back to the first entry's
            // label.
            if (AppSettings.languageSupported) {
                SettingsValue(
                    appLanguages().firstOrNull { it.first == AppSettings.appLanguage(context) }
                        ?.second
                        ?: appLanguages().first().second,
                )
            }
        }
        SettingsRow(
            icon = "school",
            label = et("Volver a ver la bienvenida", "See the welcome again"),
            detail = et("Empieza aquí, aprende haciendo", "Start here, learn by doing"),
            chevron = true,
            onClick = actions.welcome,
        )
    }
    SettingsSection(et("Navegación", "Navigation"))
    SettingsGroup {
        // Order matters here: the list index is passed to AppSettings as the module key, so
        // reordering entries changes which stored setting each switch controls.
        val modules = listOf(
            "note_stack" to L.Notes,
            "task_alt" to L.Tasks,
            "view_kanban" to L.Flows,
            "hub" to L.Graph,
        )
        modules.forEachIndexed { index, (icon, id) ->
            val label = t(id)
            SettingsRow(
                icon = icon,
                label = label,
            ) {
                // The first module (Notes) is always shown and has no switch.
                if (index == 0) {
                    NText(
                        et("Siempre", "Always"),
                        14,
                        palette.ter,
                        maxLines = 1,
                    )
                } else {
                    val visible = AppSettings.moduleVisible(index)
                    LibrarySwitch(
                        checked = visible,
                        onCheckedChange = remember(context, index) { { next: Boolean -> AppSettings.setModuleVisible(context, index, next) } },
                        label = label,
                    )
                }
            }
        }
        SettingsRow(
            icon = "restart_alt",
            label = et("Restablecer módulos", "Reset modules"),
            onClick = remember(context) { { AppSettings.resetModules(context) } },
        )
    }
    SettingsSection(et("Sistema", "System"))
    SettingsGroup {
        SettingsRow(
            icon = "notifications",
            label = et("Notificaciones", "Notifications"),
            detail = et(
                "Recordatorios, procesos y avisos · en Ajustes de Android",
                "Reminders, processes and notices · in Android settings",
            ),
            onClick = remember(context) { { openNotificationSettings(context) } },
            trailing = {
                Icon(
                    imageVector = Icons.Default.ExitToApp,
                    contentDescription = null,
                    tint = LocalNotesPalette.current.ter,
                    modifier = Modifier.size(14.dp),
                )
            },
        )
        val usageTitle = stringResource(R.string.usage_share_title)
        SettingsRow(
            icon = "query_stats",
            label = usageTitle,
            detail = stringResource(R.string.usage_share_body),
            onClick = remember(context) { { AppSettings.setShareUsage(context, !AppSettings.shareUsage) } },
        ) {
            val shareUsage = AppSettings.shareUsage
            LibrarySwitch(
                checked = shareUsage,
                onCheckedChange = remember(context) { { next: Boolean -> AppSettings.setShareUsage(context, next) } },
                label = usageTitle,
            )
        }
    }
    SettingsSection(et("Funciones beta", "Beta features"))
    SettingsGroup {
        // The beta row is built by betaVariantPickerRow, which takes the context directly.
        betaVariantPickerRow(context)
    }
}
