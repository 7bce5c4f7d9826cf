/*
 * The pieces the bubble's windows draw around the figure: the card every panel sits in, its
 * buttons and chips, the ask panel, the result panel with its modes and languages, the reader and
 * dictation pills, the problem cards and the drop target. They only draw and report actions by
 * name; CompanionBubble routes those actions to the runtime. The language list and labels the fan
 * and the result panel offer live here too.
 */
package com.alrerix.android.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.ui.FlowChipWrap
import com.alrerix.android.ui.LibraryInput
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.clipboardText
import com.alrerix.android.ui.et
import com.alrerix.android.ui.waElevation
import java.util.Locale

/** The panel the bubble's bottom window shows. */
enum class BubblePanel { ASK, READ, SOURCE, SEND, RESULT }

/** Languages the bubble translates into and outputs in, as language codes. */
val BUBBLE_LANGUAGES: List<String> = listOf("es", "en", "pt", "fr", "de", "it", "ja", "zh", "ko")

/** The language's own name in the device language, starting with a capital: "en" → "English". */
fun languageLabel(code: String): String {
    // The device locale is read on every call, so labels follow a change of system language
    // without restarting the bubble.
    val device = Locale.getDefault()
    // An empty display name falls back to the bare code, so the chip always shows some text.
    val name = Locale.forLanguageTag(code).getDisplayLanguage(device).ifBlank { code }
    // Display names can come back lowercase, for example "inglés" on a Spanish device, which
    // becomes "Inglés"; a name already starting with a capital is kept as it is.
    return name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(device) else it.toString() }
}

/** English, unless the device already speaks it; then Spanish. */
fun defaultTranslationTarget(): String =
    if (Locale.getDefault().language == "en") "es" else "en"

/** The raised card every bubble panel sits in. */
@Composable
fun FloatCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Colours come from the composition's palette, so every card follows the current theme.
    val p = LocalNotesPalette.current
    // The caller's modifier comes first, so its width and test tag apply to the whole card. The
    // elevation sits before the clip so the shadow is not cut away. The clip comes before the
    // background so the corners are rounded. The padding comes last so content stays inside the
    // border.
    Column(
        modifier
            .waElevation(WaTokens.Elevation.menu, Radius.panel, p.dark)
            .clip(Radius.panel)
            .background(p.raised)
            .border(1.dp, p.edge, Radius.panel)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        content = content,
    )
}

/** A panel button at least [target] dp tall; [primary] fills it. */
@Composable
fun PanelButton(
    label: String,
    primary: Boolean = false,
    icon: String? = null,
    target: Int = 48,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // The tint flips with [primary], so the icon and label contrast with either the filled primary
    // background or the chip background.
    val tint = if (primary) p.onPrimary else p.primary
    // The outer padding comes before clickable, so the gaps between buttons in a flow row do not
    // react to taps. The clip comes before clickable, so the ripple stays inside the pill. The
    // inner padding comes after it, so the whole pill takes the tap.
    Row(
        Modifier
            .padding(end = 6.dp, bottom = 6.dp)
            .heightIn(min = target.dp)
            .clip(Radius.pill)
            .background(if (primary) p.primary else p.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is only added together with an icon, so a label-only button has no leading
        // gap.
        icon?.let {
            Symbol(it, size = 17, tint = tint)
            Spacer(Modifier.width(6.dp))
        }
        NText(label, size = 14, tint = tint, weight = FontWeight.Medium)
    }
}

/** A choice chip with a 48 dp touch target; [selected] marks the current choice. */
@Composable
fun Chip48(label: String, selected: Boolean = false, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // The outer box takes both the click and the 48 dp minimum height. The touch area is therefore
    // taller than the pill drawn inside it.
    Box(Modifier.heightIn(min = 48.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // The pill's background and padding sit on the text's own modifier, so the visible chip
        // stays compact while the box around it stays 48 dp tall.
        NText(
            label,
            size = 13,
            tint = if (selected) p.onPrimary else p.text,
            modifier = Modifier
                .clip(Radius.pill)
                .background(if (selected) p.primary else p.chip)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}

/**
 * Asks the AI. When [insertable], what is copied goes along as the text to work on (see
 * [AskRules]); otherwise the answer goes into the prepared field.
 */
@Composable
fun AskPanel(insertable: Boolean, onSend: (String, String?) -> Unit, onClose: () -> Unit) {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    // The typed question lives only while the panel is composed; closing and reopening the panel
    // starts with an empty field.
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the panel appears and not again on each
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    FloatCard(modifier = Modifier.fillMaxWidth().testTag("bubble-ask")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol("auto_awesome", size = 19, tint = p.ai)
            Spacer(Modifier.width(8.dp))
            NText(
                stringResource(R.string.companion_ask),
                size = 14,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TouchIcon("close", et("Cerrar", "Close"), onClick = onClose, size = 19)
        }
        // This hint only appears when the clipboard will be sent along with the question.
        if (insertable) {
            NText(
                et("Lo que copiaste va con tu pregunta.", "What you copied goes with your question."),
                size = 13,
                tint = p.sec,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        LibraryInput(
            placeholder = et("Escribe tu pregunta", "Type your question"),
            value = text,
            onValueChange = { text = it },
            maxLines = 6,
            minHeight = 72.dp,
            modifier = Modifier.focusRequester(focus),
        )
        Spacer(Modifier.padding(top = 8.dp))
        FlowChipWrap {
            // The 40 dp target is smaller than the 48 dp default, to keep the row of panel buttons
            // compact.
            PanelButton(stringResource(R.string.companion_ask), primary = true, icon = "arrow_upward", target = 40) {
                // A blank question is ignored without feedback. The clipboard is read at the
                // moment of the tap, so anything copied after the panel opened still goes along.
                // The second argument is null when the panel is not insertable.
                if (text.isNotBlank()) onSend(text.trim(), if (insertable) clipboardText(context) else null)
            }
        }
    }
}

/**
 * The answer of a translate, correct, ask or prompt run. Actions go out by name: "mode:x",
 * "target:code", "swap", "collapse", "close", "replace", "copy", "read", "explanation", "report"
 * and "retry".
 */
@Composable
fun ResultPanel(model: ResultModel, collapsed: Boolean, languages: List<String>, onAction: (String) -> Unit) {
    val p = LocalNotesPalette.current
    // Whether the language list is open is local UI state. The language chip toggles it, and
    // picking a language closes it.
    var picking by remember { mutableStateOf(false) }
    FloatCard(modifier = Modifier.fillMaxWidth().testTag("bubble-result")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol("auto_awesome", size = 19, tint = p.ai)
            Spacer(Modifier.width(8.dp))
            NText(model.title, size = 14, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The icon points up while collapsed and down while expanded; both states send the
            // same "collapse" action.
            TouchIcon(if (collapsed) "expand_less" else "expand_more", et("Plegar", "Collapse"), onClick = { onAction("collapse") }, size = 19)
            TouchIcon("close", et("Cerrar", "Close"), onClick = { onAction("close") }, size = 19)
        }
        // When collapsed, only the header row is composed, so no result, chips or buttons take
        // space.
        if (collapsed) return@FloatCard
        if (model.translator) {
            FlowChipWrap {
                // The mode chips only appear when the model has a mode. "Translate" sends
                // "mode:translate" and is never drawn as selected.
                model.mode?.let { mode ->
                    Chip48(et("Rápida", "Quick"), mode == CompanionProcess.QUICK) { onAction("mode:" + CompanionProcess.QUICK) }
                    Chip48(et("Profesor", "Teacher"), mode == CompanionProcess.TEACHER) { onAction("mode:" + CompanionProcess.TEACHER) }
                    Chip48(et("Traducir", "Translate")) { onAction("mode:translate") }
                }
                // The swap and language chips only show without a mode, so they never appear
                // alongside the Quick and Teacher chips.
                if (model.mode == null) {
                    // The swap chip needs a detected language and shows it with an arrow, for
                    // example "English ⇄".
                    model.detected?.let { Chip48(languageLabel(it) + " ⇄") { onAction("swap") } }
                    // Without a target the label falls back to a generic word. The chip is drawn
                    // as selected while the list is open.
                    Chip48(model.target?.let(::languageLabel) ?: et("Idioma", "Language"), picking) { picking = !picking }
                }
            }
            if (picking) {
                FlowChipWrap {
                    // The list comes from the caller, and the chip for the current target is
                    // highlighted.
                    languages.forEach { code ->
                        Chip48(languageLabel(code), code == model.target) {
                            // The list is closed before the action goes out, so it does not stay
                            // open while the new target runs.
                            picking = false
                            onAction("target:$code")
                        }
                    }
                }
            }
        }
        // The bar is indeterminate and can show together with an earlier result, an error or an
        // explanation.
        if (model.working) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
        model.result?.let {
            // The height cap comes before the scroll, so a long answer scrolls inside a 220 dp
            // viewport instead of growing the window.
            Box(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                NText(it, size = 15, modifier = Modifier.padding(vertical = 8.dp))
            }
        }
        model.error?.let { NText(it, size = 13, tint = p.err, modifier = Modifier.padding(bottom = 6.dp)) }
        model.explanation?.let {
            NText(it, size = 13, tint = p.sec, modifier = Modifier.padding(bottom = 6.dp))
        }
        // Each button depends on its own field. Copy, read and report need a result; save needs an
        // explanation; retry needs an error. A failed run with no result therefore offers retry,
        // plus Replace only when canReplace is set.
        FlowChipWrap {
            if (model.canReplace) PanelButton(et("Reemplazar", "Replace"), primary = true, icon = "check", target = 40) { onAction("replace") }
            if (model.result != null) {
                PanelButton(stringResource(R.string.companion_copy), icon = "content_copy", target = 40) { onAction("copy") }
                PanelButton(stringResource(R.string.companion_read), icon = "volume_up", target = 40) { onAction("read") }
            }
            if (model.explanation != null) PanelButton(et("Guardar explicación", "Save explanation"), icon = "note_add", target = 40) { onAction("explanation") }
            if (model.error != null) PanelButton(stringResource(R.string.companion_retry), icon = "refresh", target = 40) { onAction("retry") }
            if (model.result != null) PanelButton(et("Reportar", "Report"), icon = "flag", target = 40) { onAction("report") }
        }
    }
}

/** Reading aloud: play or pause, speed and stop; a null [state] is still preparing. */
@Composable
fun ReaderPill(state: ReadingState?, onToggle: () -> Unit, onSpeed: () -> Unit, onStop: () -> Unit) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .waElevation(WaTokens.Elevation.menu, Radius.pill, p.dark)
            .clip(Radius.pill)
            .background(p.raised)
            .padding(horizontal = 6.dp)
            .testTag("bubble-reader"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null state reads as not playing, so the play icon shows while audio is still
        // preparing.
        TouchIcon(
            if (state?.playing == true) "pause" else "play_arrow",
            stringResource(R.string.companion_reading),
            onClick = onToggle,
            size = 22,
        )
        // The fixed 96 dp slot keeps the pill the same width when the bar switches from
        // indeterminate to determinate.
        Box(Modifier.width(96.dp).padding(horizontal = 4.dp)) {
            // A null state shows an indeterminate bar; otherwise progress is read through the
            // lambda on each draw.
            if (state == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            else LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
        }
        // The speed is formatted with Locale.ROOT, so it always uses a dot. Trailing zeros and
        // then a bare dot are trimmed: 1.25 stays "1.25", 1.5 gives "1.50" and then "1.5", and 2
        // gives "2.00", then "2.", then "2". A null state shows "×1". The text itself is the speed
        // button, padded to a 48 dp target.
        NText(
            "×" + String.format(Locale.ROOT, "%.2f", state?.speed ?: 1f).trimEnd('0').trimEnd('.'),
            size = 13,
            tint = p.primary,
            modifier = Modifier.heightIn(min = 48.dp).clickable(onClick = onSpeed).padding(horizontal = 8.dp, vertical = 14.dp),
        )
        TouchIcon("stop", stringResource(R.string.companion_stop), onClick = onStop, size = 22)
    }
}

/**
 * The pill the bubble turns into while dictating: the time, stop (discard), resume when
 * [paused], and insert. [live] pulses the voice dot.
 */
@Composable
fun DictationPill(
    elapsedMs: Long,
    live: Boolean,
    paused: Boolean,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onInsert: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // Integer division drops the milliseconds: 125400 ms gives 125 s, which shows as "2:05".
    val seconds = elapsedMs / 1000
    Row(
        Modifier
            .waElevation(WaTokens.Elevation.menu, Radius.pill, p.dark)
            .clip(Radius.pill)
            .background(p.raised)
            .heightIn(min = BubbleFigureSize.PILL_HEIGHT_DP.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TouchIcon("close", stringResource(R.string.companion_stop), onClick = onStop, size = 20)
        // While paused, the resume microphone takes the place of the voice dot, so the pill keeps
        // the same number of items.
        if (paused) {
            TouchIcon("mic", stringResource(R.string.companion_paused), onClick = onResume, size = 20)
        } else {
            // The dot uses the error colour while voice is live and the tertiary colour otherwise.
            Box(
                Modifier.size(10.dp).clip(CircleShape)
                    .background(if (live) p.err else p.ter),
            )
        }
        // Seconds are zero-padded to two digits and minutes are not capped, so 75 minutes shows as
        // "75:00". The 40 dp minimum width limits how much the pill jumps as digits change.
        NText(
            "%d:%02d".format(seconds / 60, seconds % 60),
            size = 14,
            weight = FontWeight.Medium,
            modifier = Modifier.widthIn(min = 40.dp).padding(horizontal = 6.dp),
        )
        TouchIcon("check", stringResource(R.string.companion_inserted), onClick = onInsert, size = 20)
    }
}

/** The stack of problem cards; each action goes out with its card by name. */
@Composable
fun ProblemCards(cards: List<ProblemCard>, onAction: (ProblemCard, String) -> Unit) {
    val p = LocalNotesPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each card gets its own card, tagged with its lowercase kind name, for example
        // "bubble-problem-idle_soon".
        cards.forEach { card ->
            FloatCard(modifier = Modifier.fillMaxWidth().testTag("bubble-problem-${card.kind.name.lowercase()}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Symbol("error", size = 19, tint = p.err)
                    Spacer(Modifier.width(8.dp))
                    NText(problemText(card), size = 13, modifier = Modifier.weight(1f))
                    // The close button does not send a fixed name; it sends whatever
                    // BubbleProblems.closeAction returns for this card's kind.
                    TouchIcon("close", et("Cerrar", "Close"), onClick = { onAction(card, BubbleProblems.closeAction(card.kind)) }, size = 19)
                }
                // The list is built once per card, so the primary check below compares against the
                // same first entry.
                val actions = problemActions(card.kind)
                FlowChipWrap {
                    actions.forEach { (label, action) ->
                        PanelButton(label, primary = action == actions.first().second, target = 40) {
                            onAction(card, action)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when covers every ProblemKind without an else branch, so adding a kind fails to compile
 * until it has a text here.
 */
@Composable
private fun problemText(card: ProblemCard): String = when (card.kind) {
    ProblemKind.PASTE -> et("No se pudo escribir en el campo. El texto está copiado.", "It could not be written into the field. The text is copied.")
    ProblemKind.MICROPHONE -> et("Otra app tomó el micrófono.", "Another app took the microphone.")
    ProblemKind.SILENT -> et("No se oyó nada en la grabación.", "Nothing was heard in the recording.")
    ProblemKind.FAILED -> et("No se pudo transcribir. El audio está guardado.", "It could not be transcribed. The audio is saved.")
    ProblemKind.SAVED -> et("La grabación quedó guardada.", "The recording is saved.")
    ProblemKind.CREDITS -> et("No te quedan créditos.", "You have no credits left.")
    ProblemKind.NOT_STARTED -> et("El dictado no empezó.", "The dictation did not start.")
    // The three time-based kinds pass card.minutes along for the {0} placeholder; the other kinds
    // pass nothing.
    ProblemKind.IDLE_SOON -> et("Se cerrará por silencio en {0} min.", "Closing for silence in {0} min.", card.minutes)
    ProblemKind.STILL_DICTATING -> et("¿Sigues dictando? Van {0} min.", "Still dictating? {0} min so far.", card.minutes)
    ProblemKind.CLOSED_IDLE -> et("Se cerró tras {0} min de silencio.", "Closed after {0} min of silence.", card.minutes)
    ProblemKind.CLOSED_NO_ANSWER -> et("Se cerró sin respuesta.", "Closed without an answer.")
}

/** The actions a card offers, the main one first. */
@Composable
private fun problemActions(kind: ProblemKind): List<Pair<String, String>> = when (kind) {
    // These names are what ProblemCards hands to onAction with the card. Several kinds share names
    // such as "finish", "keep_going", "dictate_again" and "recordings". The two closed kinds use
    // names with an "alert_" prefix instead.
    ProblemKind.PASTE -> listOf(et("Pegar", "Paste") to "paste", stringResource(R.string.companion_copy) to "copy", et("Guardar nota", "Save note") to "note")
    ProblemKind.MICROPHONE -> listOf(et("Reanudar", "Resume") to "resume", et("Terminar", "Finish") to "finish")
    ProblemKind.SILENT -> listOf(et("Transcribir igual", "Transcribe anyway") to "transcribe", et("Probar micrófono", "Test microphone") to "mic_test", et("Dictar otra vez", "Dictate again") to "dictate_again")
    ProblemKind.FAILED -> listOf(stringResource(R.string.companion_retry) to "retry", et("Grabaciones", "Recordings") to "recordings")
    ProblemKind.SAVED -> listOf(et("Grabaciones", "Recordings") to "recordings")
    ProblemKind.CREDITS -> listOf(et("Ver plan", "See plan") to "plan")
    ProblemKind.NOT_STARTED -> listOf(et("Permisos", "Permissions") to "permission", et("Dictar otra vez", "Dictate again") to "dictate_again")
    ProblemKind.IDLE_SOON -> listOf(stringResource(R.string.companion_keep_dictating) to "keep_going", et("Terminar", "Finish") to "finish")
    ProblemKind.STILL_DICTATING -> listOf(stringResource(R.string.companion_still_yes) to "keep_going", et("Terminar", "Finish") to "finish")
    ProblemKind.CLOSED_IDLE -> listOf("OK" to "alert_ok", et("Grabaciones", "Recordings") to "alert_recordings")
    ProblemKind.CLOSED_NO_ANSWER -> listOf("OK" to "alert_ok")
}

/** Where a dragged bubble is dropped to hide it; [over] while the bubble hovers it. */
@Composable
fun DropTarget(over: Boolean) {
    // While the bubble hovers, the target grows from 68 to 76 dp and turns the error colour. The
    // icon switches to the on-primary tint to stay readable against it.
    val p = LocalNotesPalette.current
    Box(
        Modifier
            .size(if (over) 76.dp else 68.dp)
            .clip(CircleShape)
            .background(if (over) p.err else p.raised)
            .border(1.dp, p.edge, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Symbol("close", size = 28, tint = if (over) p.onPrimary else p.text)
    }
}
