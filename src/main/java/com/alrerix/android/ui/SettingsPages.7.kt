/*
 * Builds three pieces of the Compose settings UI: a row that toggles experimental document
 * formats, a sheet for choosing the app language, and the About page. The toggle reads its state
 * from AppSettings.experimentalDocuments and writes it back through setExperimentalDocuments with
 * the context. The language sheet lists tag and label pairs and saves the chosen tag through
 * setAppLanguage. AboutPage stacks three grouped blocks under section titles.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

/**
 * Tapping the row and flipping the switch both end in one setExperimentalDocuments call. The row
 * inverts the current value, and the switch passes the value it reports.
 */
@Composable
private fun ExperimentalFormatsRow(
    context: Context,
) {
    val title = et("Más formatos de texto", "More text formats")
    Box(
        modifier = Modifier.testTag("settings-experimental-document-formats"),
    ) {
        val message =
            et("Muestra formatos cuya compatibilidad completa aún no se ha verificado. Los originales nunca se convierten silenciosamente.", "Show formats whose complete compatibility has not been verified yet. Originals are never converted silently.")
        SettingsRow(
            icon = "science",
            title = title,
            subtitle = message,
            onClick = {
                AppSettings.setExperimentalDocuments(
                    context,
                    !AppSettings.experimentalDocuments
                )
            },
            endContent = {
                LibrarySwitch(
                    checked = AppSettings.experimentalDocuments,
                    onCheckedChange = { enabled: Boolean ->
                        AppSettings.setExperimentalDocuments(
                            context,
                            enabled
                        )
                    },
                    checkedContentDescription = title,
                )
            },
        )
    }
}

/**
 * The system-default entry comes first, and it is the only label passed through et. Every other
 * label is written in its own language, so it reads the same whatever the UI language is.
 */
@Composable
private fun appLanguages(): List<Pair<String, String>> =
    listOf(
        "" to et("Del sistema", "System default"),
        "es" to "Español",
        "en" to "English",
        "it" to "Italiano",
        "ru" to "Русский",
        "uk" to "Українська",
        "pt-BR" to "Português (Brasil)",
        "de" to "Deutsch",
        "fr" to "Français",
        "id" to "Bahasa Indonesia",
        "tr" to "Türkçe",
        "ko" to "한국어",
        "zh-Hans" to "简体中文",
    )

@Composable
fun LanguageSheet(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Read once, so the checked mark stays on the language the sheet was opened with.
    val current =
        remember { AppSettings.appLanguage(context) }
    HalfSheet(
        title = et("Idioma de la app", "App language"),
        onDismiss = onDismiss,
        scrollable = true,
        content = {
            appLanguages().forEach { (tag, label) ->
                val icon =
                    if (tag == current) "radio_button_checked" else "radio_button_unchecked"
                // The sheet is dismissed first, and then the tag is saved.
                val select: () -> Unit = {
                    onDismiss()
                    AppSettings.setAppLanguage(
                        context,
                        tag
                    )
                }
                OptionRow(
                    action = LibraryAction(
                        icon = icon,
                        label = label,
                        onClick = select,
                    ),
                )
            }
        },
    )
}

/**
 * The info group has no section title and is the only group given the palette from
 * LocalNotesPalette. Diagnostics and Legal each follow under their own title, in that order.
 */
@Composable
fun AboutPage(
    model: SettingsModel,
    actions: SettingsActions,
) {
    val palette = LocalNotesPalette.current
    SettingsGroup {
        AboutInfoGroup(actions, model, palette)
    }
    SettingsSection(title = et("Diagnóstico", "Diagnostics"))
    SettingsGroup {
        AboutDiagnosticsGroup(model, actions)
    }
    SettingsSection(title = et("Legal", "Legal"))
    SettingsGroup {
        AboutLegalGroup(actions)
    }
}
