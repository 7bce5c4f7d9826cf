/*
 * The export sheet: the formats the current export request offers, each to save in Downloads or
 * to share, the progress of the one being built and, once saved, a way to open the file.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shows [state]'s request. [run] builds a format and saves it (false) or shares it (true),
 * [dismiss] closes the sheet and [failed] reports a saved file no app could open.
 */
@Composable
internal fun ExportSheet(
    state: ExportState,
    run: (ExportFormat, Boolean) -> Unit,
    dismiss: () -> Unit,
    failed: () -> Unit,
) {
    val context = LocalContext.current
    HalfSheet(title = state.request.heading, onDismiss = dismiss, subtitle = state.request.title.ifBlank { null }) {
        state.error?.let { InlineNotice(body = it, tone = NoticeTone.Error, modifier = Modifier.padding(horizontal = 16.dp)) }
        SettingsGroup {
            state.request.formats.forEach { format ->
                SettingsRow(
                    icon = format.icon,
                    title = t(format.label),
                    value = if (state.busy == format) "…" else null,
                    onClick = if (state.busy == null) ({ run(format, false) }) else null,
                )
            }
        }
        SettingsGroup {
            state.request.formats.forEach { format ->
                SettingsRow(
                    icon = "ios_share",
                    title = "${t(L.ExportShare)} · ${t(format.label)}",
                    onClick = if (state.busy == null) ({ run(format, true) }) else null,
                )
            }
        }
        state.saved?.let { saved ->
            SettingsGroup {
                SettingsRow(
                    icon = "open_in_new",
                    title = saved.name,
                    detail = et("Guardado en Descargas", "Saved in Downloads"),
                    onClick = {
                        try {
                            context.startActivity(OpenExportIntent(saved))
                        } catch (e: Exception) {
                            failed()
                        }
                    },
                )
            }
        }
    }
}
