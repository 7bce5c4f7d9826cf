/*
 * Builds the bodies of the meeting room's bottom sheets: where the transcript is written, the
 * spoken and target language, and reactions. Each sheet function reads the MeetingRoomModel, opens
 * a RoomSheet with an id and title, and hands a ColumnScope content function to it. Every tap is
 * turned into a RoomAct and sent through the single act callback, so these sheets never change
 * room state themselves. The only local state is the language filter text, and every visible text
 * is passed to et as a Spanish and English pair.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.ui.DestinationRow
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.OptionRow
import com.alrerix.android.ui.SheetSearch
import com.alrerix.android.ui.TRANSLATE_LANGUAGES
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.languageName
import com.alrerix.android.ui.spokenLanguages

// Body of the destination sheet: the fixed note, or a new note and the folders.
@Composable
private fun ColumnScope.DestinationSheetContent(
    options: RoomOptions,
    act: (RoomAct) -> Unit,
) {
    // A fixed note shows only that note, already selected, and no folders; tapping it just sends
    // CloseSheet, so the destination cannot be changed from here.
    if (options.noteFixed) {
        // ifBlank also catches a destination of only spaces, which falls back to the generic
        // label.
        val title = options.destination.ifBlank { et("Esta nota", "This note") }
        DestinationRow(
            label = title,
            icon = "edit_note",
            selected = true,
            testTag = "meeting-destination-note",
            onClick = { act(RoomAct.CloseSheet) },
        )
        NText(
            text = et(
                "Esta reunión ya escribe en su nota. Lo nuevo se agrega al final.",
                "This meeting already writes in its note. What is new goes at the end.",
            ),
            sizeSp = 13,
            color = LocalNotesPalette.current.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                end = WaTokens.Space.s20,
                bottom = WaTokens.Space.s8,
            ),
        )
    } else {
        // "New note" counts as selected exactly when folderCode is null, and tapping it sends
        // SetFolder(null) to clear any folder choice.
        DestinationRow(
            label = et("Nota nueva", "New note"),
            icon = "note_add",
            selected = options.folderCode == null,
            testTag = "meeting-destination-new",
            onClick = { act(RoomAct.SetFolder(null)) },
        )
        // Each folder pair is split into code and name; a row is selected only when its code
        // equals folderCode, and the code also builds the row's test tag.
        options.folders.forEach { (code, name) ->
            DestinationRow(
                label = name,
                selected = code == options.folderCode,
                testTag = "meeting-destination-$code",
                onClick = { act(RoomAct.SetFolder(code)) },
            )
        }
    }
}

// Spoken language (one pick) and its optional target (No translate included).
@Composable
private fun LanguageSheet(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    target: Boolean,
) {
    // The same sheet serves two settings, so current reads targetCode or languageCode depending on
    // the mode.
    val current = if (target) model.options.targetCode else model.options.languageCode
    // This is the label of the null choice: for the target it means no translation, for the spoken
    // language it means detection.
    val noneLabel = if (target) et("No traducir", "Do not translate") else et("Detectar", "Detect")
    // The lambda is keyed on target, so it is rebuilt only when the mode changes; it maps a code,
    // or null, to SetTarget or SetLanguage.
    val pick = remember(target) {
        { code: String? ->
            when {
                target -> RoomAct.SetTarget(code)
                else -> RoomAct.SetLanguage(code)
            }
        }
    }
    // Saveable filter text; never carried into the act.
    var languageQuery by rememberSaveable { mutableStateOf("") }
    // Distinct ids keep the target sheet and the spoken-language sheet apart.
    RoomSheet(
        id = if (target) "target" else "language",
        title = if (target) {
            et("Idioma destino", "Target language")
        } else {
            et("Idioma", "Language")
        },
        act = act,
    ) {
        // The trailing lambda writes each edit back into languageQuery, which recomposes the sheet
        // with the filtered list.
        LanguageSheetContent(target, noneLabel, current, act, pick, languageQuery) {
            languageQuery = it
        }
    }
}

// Body of the language sheet. The query is UI-only: it never enters `RoomAct`.
@Composable
private fun ColumnScope.LanguageSheetContent(
    target: Boolean,
    noneLabel: String,
    current: String?,
    act: (RoomAct) -> Unit,
    pick: (String?) -> RoomAct,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // Only the spoken-language list can be filtered.
    if (!target) {
        // Typing here only changes the query, and the list below is rebuilt from it through
        // spokenLanguages.
        SheetSearch(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = stringResource(R.string.cui_search_language),
            modifier = Modifier
                .padding(horizontal = WaTokens.Space.s16, vertical = WaTokens.Space.s8)
                .fillMaxWidth()
                .testTag("meeting-language-search"),
        )
    }
    // The null choice is always prepended and is never filtered out; in target mode, for example,
    // the list is null to "Do not translate" followed by each TRANSLATE_LANGUAGES code paired with
    // its languageName.
    val options = listOf<Pair<String?, String>>(null to noneLabel) + if (target) {
        TRANSLATE_LANGUAGES.map { it.first to languageName(it.first) }
    } else {
        spokenLanguages(query)
    }
    // Every row passes selected = true, so the current choice is marked only by the "check" icon
    // in place of "language"; a null code becomes "none" in the test tag.
    options.forEach { (code, label) ->
        OptionRow(
            action = LibraryAction(
                icon = if (code == current) "check" else "language",
                label = label,
                onClick = { act(pick(code)) },
            ),
            selected = true,
            testTag = "meeting-language-${code ?: "none"}",
        )
    }
    // The credit notice appears only in target mode, under the list.
    if (target) {
        NText(
            text = et(
                "Traducir usa más créditos por minuto.",
                "Translating uses more credits per minute.",
            ),
            sizeSp = 12,
            color = LocalNotesPalette.current.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                end = WaTokens.Space.s20,
                top = WaTokens.Space.s4,
                bottom = WaTokens.Space.s8,
            ),
        )
    }
}

/**
 * Shows the emoji picker only when the platform is MeetingPlatform.MEET; on every other platform
 * it shows a notice and sends no act.
 */
@Composable
private fun ReactSheet(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // This flag is true only for MEET, whatever its name suggests.
    val inAlrerix = model.platform == MeetingPlatform.MEET
    RoomSheet("react", et("Reaccionar", "React"), act, true) {
        ReactSheetContent(inAlrerix, palette, act)
    }
}

@Composable
private fun ColumnScope.ReactSheetContent(
    inAlrerix: Boolean,
    palette: NotesPalette,
    act: (RoomAct) -> Unit,
) {
    // Only this branch can send an act; the else branch is plain text.
    if (inAlrerix) {
        Row(
            modifier = Modifier
                .padding(horizontal = WaTokens.Space.s16, vertical = WaTokens.Space.s8)
                .testTag("meeting-react-emojis"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        ) {
            // Each entry of CUI_REACT_EMOJIS becomes a clickable Text with the button role and its
            // own test tag.
            CUI_REACT_EMOJIS.forEach { emoji ->
                Text(
                    text = emoji,
                    fontSize = 24.sp,
                    modifier = Modifier
                        .clickable(role = Role.Button) {
                            // The emoji string itself is the payload of the reaction.
                            act(RoomAct.React(emoji))
                        }
                        .padding(WaTokens.Space.s4)
                        .testTag("meeting-react-$emoji"),
                )
            }
        }
    } else {
        // This notice uses the palette's quiet color, read once in ReactSheet and passed down.
        NText(
            text = et(
                "La reunión ya muestra tus reacciones.",
                "The meeting already shows your reactions.",
            ),
            sizeSp = 13,
            color = palette.quiet,
            modifier = Modifier.padding(WaTokens.Space.s16),
        )
    }
}
