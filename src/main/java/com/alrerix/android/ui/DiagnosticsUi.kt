/*
 * Shows the diagnostic screens: the full-screen technical log, the notices sheet and the failure
 * screen for a module. shareLog and copyLog wrap the platform share chooser and the clipboard, and
 * they report failure as a returned text rather than by throwing. TechLogSurface keeps the
 * selected level in state and filters the given lines on every composition. The copy and share
 * buttons hand text to TechLogActions. NoticesSheet puts a made-up permission notice ahead of the
 * stored notices and then filters by a level tab, and logTime builds the stamp shown on each log
 * row.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.overlay.AutoWrite

/** System share window for the technical log, sent as a text file. */
internal fun shareLogChooser(context: Context, text: String): Intent =
    Intent.createChooser(
        shareFileIntent(
            context,
            "Alrerix - " + tr("Registro técnico", "Technical log"),
            ExportPayload(text.toByteArray(Charsets.UTF_8), "txt", "text/plain"),
        ),
        null,
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

/** Returns a customer-facing failure, or null when the system share window opened. */
internal fun shareLog(context: Context, text: String, area: String = "techlog"): String? =
    try {
        // shareLogChooser turns the text into UTF-8 bytes and passes them to shareFileIntent as a
        // txt payload. It then wraps that in a chooser with no title and adds
        // FLAG_ACTIVITY_NEW_TASK, so this call also works from a context that is not an Activity,
        // and it adds read permission for any content URI in the intent.
        context.startActivity(shareLogChooser(context, text))
        // A null return is the success signal, so callers show a message only when they get back a
        // non-null string.
        null
    } catch (e: Exception) {
        // Any exception from building or starting the chooser ends up here and is logged under the
        // caller's area tag, so this function never throws.
        TechLog.e(area, "share failed", e)
        tr("No se pudo abrir la ventana para compartir.", "The share window could not open.")
    }

/** Returns a customer-facing failure, or null when the text was copied. */
internal fun copyLog(context: Context, text: String): String? =
    try {
        // copyText can throw, and the catch below turns that into the notes copy-failure string
        // instead of letting it escape.
        copyText(context, text)
        null
    } catch (e: Exception) {
        TechLog.e("techlog", "copy failed", e)
        context.getString(R.string.notes_copy_failed)
    }

@Composable
fun TechLogSurface(
    lines: List<TechLog.Line>,
    crash: Pair<Long, String>?,
    now: Long,
    actions: TechLogActions,
) {
    // Every colour on this screen comes from the notes palette provided by the surrounding
    // composition.
    val palette = LocalNotesPalette.current
    // rememberSaveable keeps the chosen tab across configuration changes, and the screen opens on
    // the Errors tab. A null value means the All tab.
    var level by rememberSaveable { mutableStateOf<TechLog.Level?>(TechLog.Level.ERROR) }
    // Registers actions.back for back handling, the same callback the arrow icon calls.
    PlaceBackHandler(LocalShellPlaces.current, onBack = actions.back)
    // Recomputed from lines and level on every recomposition. The list, the copy button and the
    // empty-state message all read this filtered view.
    val filtered = lines.filter { level == null || it.level == level }
    // This note is sent with a copy only when that copy was shortened, and it points the user to
    // Share, which sends every line.
    val truncatedCopiedLog = et(
        "Se copió solo lo más reciente. Toca Compartir para mandar el registro completo.",
        "Only the most recent part was copied. Tap Share to send the whole log.",
    )
    // The testTag lets UI tests find this screen.
    Column(Modifier.fillMaxSize().background(palette.raised).testTag("tech-log")) {
        // Top bar: back, title, refresh, copy and share.
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(start = 4.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back arrow, title (which takes the remaining width), refresh, copy and share, in
            // that order.
            TouchIcon("arrow_back", et("Volver a Actividad", "Back to Activity"),
                tint = palette.text, size = 24, onClick = actions.back)
            NText(et("Registro técnico", "Technical log"), 20, weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            TouchIcon("refresh", et("Actualizar", "Refresh"), target = 44, onClick = actions.refresh)
            // Copy takes only the lines of the current tab, joins them and passes the text through
            // TechLog.fit with a 100 000 limit. If fit returns fewer characters than the joined
            // text, the truncation note is passed along; otherwise the note is null.
            TouchIcon("content_copy", et("Copiar todo", "Copy all"), target = 44,
                onClick = {
                    val text = TechLog.text(filtered)
                    val fitted = TechLog.fit(text, TechLog.COPY_CHARS)
                    actions.copy(fitted, truncatedCopiedLog.takeIf { fitted.length < text.length })
                })
            // Share ignores the level filter and sends the text of all lines, with no size limit
            // applied here.
            TouchIcon("share", et("Compartir", "Share"), target = 44, onClick = {
                actions.share(TechLog.text(lines))
            })
        }

        // The tab order sets the index that PillTabs reports, so onSelect maps an index straight
        // back to a level. The INFO label is the same in both languages.
        val tabs = listOf(
            null to et("Todo", "All"),
            TechLog.Level.ERROR to et("Errores", "Errors"),
            TechLog.Level.WARN to et("Avisos", "Warnings"),
            TechLog.Level.INFO to "Info",
        )
        // indexOfFirst returns -1 when no tab matches, and coerceAtLeast(0) turns that into the
        // All tab instead of an invalid index.
        PillTabs(
            tabs.map { (value, label) ->
                val count = lines.count { it.level == value }
                // Only the Errors tab shows a count. For example, three error lines give the label
                // "Errors · 3", and with zero errors the plain label is shown.
                if (value == TechLog.Level.ERROR && count > 0) "$label · $count" else label
            },
            tabs.indexOfFirst { it.first == level }.coerceAtLeast(0),
            48,
            onSelect = { level = tabs[it].first },
        )

        // weight(1f) gives the list all the height left below the top bar and the tabs, and the
        // crash card scrolls with the lines.
        LazyColumn(Modifier.weight(1f)) {
            // When the current level has no lines, the message appears and the items call below
            // adds nothing, but the crash card can still follow.
            if (filtered.isEmpty()) {
                item {
                    NText(et("No hay líneas con este nivel.", "No lines at this level."),
                        14, color = palette.ter,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
                }
            }
            // Capped at 500 lines.
            items(filtered.take(500), itemContent = { line ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each row has a left column (stamp, level badge, message and optional
                        // machine text) and a per-line copy icon on the right.
                        Column(Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The stamp is relative to the now parameter, so rows only change
                                // their date form when the caller passes a new time.
                                NText(logTime(line.at, now), 12, color = palette.ter)
                                androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                                // These when expressions have no else branch, so they must cover
                                // every TechLog.Level, and a new level needs a tint and a badge
                                // label here.
                                val tint = when (line.level) {
                                    TechLog.Level.ERROR -> palette.err
                                    TechLog.Level.WARN -> palette.warn
                                    TechLog.Level.INFO -> palette.ter
                                }
                                // The badge background is the level tint at 14% alpha, with text
                                // in the full tint.
                                Box(Modifier.background(tint.copy(alpha = 0.14f),
                                    RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 1.dp)) {
                                    NText(when (line.level) {
                                            TechLog.Level.ERROR -> "ERROR"
                                            TechLog.Level.WARN -> "WARN"
                                            TechLog.Level.INFO -> "INFO"
                                        }, 10, color = tint, weight = FontWeight.SemiBold)
                                }
                            }
                            NText(line.display, 13)
                            // The machine text is shown only when it exists and differs from
                            // line.text, and it is cut to one line with an ellipsis.
                            if (line.machine != null && line.machine != line.text) {
                                NText(line.machine, 10, color = palette.ter,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // Copying a single line always sends a null note, because that text is
                        // never passed through fit.
                        TouchIcon("content_copy",
                            et("Copiar esta línea", "Copy this line"),
                            onClick = { actions.copy(TechLog.lineText(line), null); Unit })
                    }
                },
            )

            // The crash holds the time of the unexpected close and the saved diagnostic note, and
            // it appears as a card after the log lines.
            if (crash != null) {
                val (at, note) = crash
                item {
                    Row(
                        Modifier.padding(start = 12.dp, end = 12.dp, top = 14.dp)
                            .fillMaxWidth().clip(Radius.card)
                            .border(1.dp, palette.edge, Radius.card)
                            .padding(start = 14.dp, top = 12.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Symbol("report", 20, palette.warn)
                        Column(Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The result of activityDay is lowercased so it reads as part of the
                            // sentence.
                            NText(et("Cierre inesperado {0}", "Unexpected close {0}",
                                activityDay(at, now, true).lowercase()), 14,
                                weight = FontWeight.Medium)
                            NText(et("Diagnóstico guardado: {0}", "Diagnostic saved: {0}", note), 13,
                                color = palette.ter, lineHeight = 19f)
                        }
                        // heightIn(min = 48.dp) keeps the text-only Dismiss button at a usable
                        // touch height.
                        Box(
                            Modifier.heightIn(min = 48.dp).clickable(onClick = actions.dismissCrash)
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            NText(et("Descartar", "Dismiss"), 13, color = palette.primary)
                        }
                    }
                }
            }
        }
    }
}

// Notices in one sheet, with the missing permission listed first.
@Composable
fun NoticesSheet(
    items: List<Notices.Notice>,
    permissionMissing: Boolean,
    onDismiss: () -> Unit,
    copy: (String) -> Unit,
    clear: () -> Unit,
    openPermissions: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // The level filter uses plain remember, so the sheet opens on All and resets whenever it
    // leaves composition.
    var level by remember { mutableStateOf<Notices.Level?>(null) }
    val context = LocalContext.current
    // Read once per time the sheet enters composition. It picks whether the missing permission is
    // described as accessibility or as the overlay.
    val declared = remember { AutoWrite.declared(context) }
    // With the flag clear no notice is made. Otherwise the made-up notice has time 0, which hides
    // its timestamp below, and the action "permissions", which adds the open-permissions button.
    val permissionNotice = if (!permissionMissing) null else if (declared) {
        Notices.Notice("permission", 0, Notices.Level.ERROR,
            et("La burbuja no puede escribir en otras apps", "The bubble cannot type in other apps"),
            et("Falta el permiso de accesibilidad", "The accessibility permission is missing"),
            action = "permissions")
    } else {
        Notices.Notice("permission", 0, Notices.Level.ERROR,
            stringResource(R.string.notices_overlay_missing_title),
            stringResource(R.string.notices_overlay_missing_body),
            action = "permissions")
    }
    // The permission notice goes first. It is not in items, so Clear does not remove it, and it
    // lasts as long as permissionMissing is true.
    val all = listOfNotNull(permissionNotice) + items
    // Copy all uses this filtered list, so it copies only the notices of the selected tab.
    val filtered = all.filter { level == null || it.level == level }
    HalfSheet(
        title = et("Avisos", "Notices"),
        onDismiss = onDismiss,
        headerTrailing = {
            TouchIcon("content_copy", et("Copiar todos", "Copy all"), target = 44,
                onClick = { copy(Notices.text(filtered)) })
            Box(
                Modifier.height(48.dp).clickable(onClick = clear)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) { NText(et("Limpiar", "Clear"), 13, color = palette.primary) }
        },
        fullHeight = true,
    ) {
        // The count is taken from all, not filtered, so the badge on the Errors tab stays the same
        // on every tab and includes the permission notice.
        val errors = all.count { it.level == Notices.Level.ERROR }
        val tabs = listOf(
            null to et("Todos", "All"),
            Notices.Level.ERROR to et("Errores", "Errors") +
                (if (errors > 0) " · $errors" else ""),
            Notices.Level.WARNING to et("Avisos", "Warnings"),
        )
        PillTabs(
            tabs.map { it.second },
            tabs.indexOfFirst { it.first == level }.coerceAtLeast(0),
            48,
            onSelect = { level = tabs[it].first },
        )
        // The notices sit in a scrolling Column instead of a lazy list, so every filtered notice
        // is composed at once.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The empty message shows only when the filter leaves nothing, which can happen on the
            // Warnings tab even while errors exist.
            if (filtered.isEmpty()) {
                NText(et("No hay avisos.", "No notices."), 14, color = palette.ter,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
            }
            filtered.forEach { notice ->
                val tint = if (notice.level == Notices.Level.ERROR) palette.err else palette.warn
                Row(
                    Modifier.fillMaxWidth()
                        .padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The permission checks must come before the level check, because the
                    // permission notice is an ERROR and would otherwise get the generic error
                    // symbol.
                    Symbol(
                        when {
                            // A missing accessibility permission and a missing overlay
                            // permission get different symbols.
                            notice.action == "permissions" && declared -> "accessibility_new"
                            notice.action == "permissions" -> "bubble_chart"
                            notice.level == Notices.Level.ERROR -> "error"
                            else -> "warning"
                        },
                        21, tint,
                    )
                    Column(Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        NText(notice.title, 15, lineHeight = 20f)
                        // A blank detail and a zero time are both dropped. With both present the
                        // line reads "detail · day", and with neither no line is drawn.
                        val detail = notice.detail.takeIf { it.isNotBlank() }
                        val time = notice.at.takeIf { it > 0 }
                            ?.let { activityDay(it, RelativeClock.now(), true) }
                        listOfNotNull(detail, time)
                            .takeIf { it.isNotEmpty() }?.joinToString(" · ")?.let { line ->
                                NText(line, 13, color = palette.ter, lineHeight = 18f)
                            }
                        // Only notices whose action is "permissions" get the button, and it calls
                        // openPermissions whatever the notice's text.
                        if (notice.action == "permissions") {
                            Box(
                                Modifier.padding(top = 2.dp)
                                    .height(34.dp).clip(Radius.control)
                                    .background(palette.primary)
                                    .clickable(onClick = openPermissions)
                                    .semantics { role = Role.Button }
                                    .padding(horizontal = 11.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                NText(et("Abrir permisos", "Open permissions"), 13,
                                    color = palette.onPrimary, weight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                // A divider follows every notice, including the last one.
                HorizontalDivider(color = palette.alt)
            }
        }
    }
}

// A failed state: visible failure, Reload, Copy error and an optional
// way to Notes.
@Composable
fun ModuleErrorSurface(
    module: String,
    message: String,
    reload: () -> Unit,
    copy: () -> Unit,
    notes: (() -> Unit)?,
    bar: Boolean = true,
) {
    val palette = LocalNotesPalette.current
    // The surface fills the screen over the canvas colour, and the testTag lets tests find the
    // failed state.
    Box(Modifier.fillMaxSize().background(palette.canvas)
        .testTag("module-error")) {
        Column(
            Modifier.fillMaxWidth()
                .padding(top = 120.dp, start = 24.dp, end = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(16.dp))
                    .background(palette.err.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) { Symbol("sentiment_dissatisfied", 28, palette.err) }
            // module is placed in both the heading and the Reload label, so one name labels the
            // failure and the retry.
            NText(et("Algo falló en {0}", "Something failed in {0}", module), 20,
                weight = FontWeight.SemiBold, align = TextAlign.Center)
            // message comes before a fixed sentence, so a message "Timeout" reads "Timeout. Your
            // data is safe."
            NText(et("{0}. Tus datos están a salvo.", "{0}. Your data is safe.", message), 14,
                color = palette.sec, align = TextAlign.Center, lineHeight = 21f)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton(et("Recargar {0}", "Reload {0}", module), onClick = reload, height = 44)
                // The Copy error box is given the Button role so accessibility services announce
                // it as a button, matching the primary Reload button next to it.
                Box(
                    Modifier.height(44.dp).clip(RoundedCornerShape(12.dp))
                        .background(palette.raised)
                        .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
                        .clickable(onClick = copy)
                        .semantics { role = Role.Button }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) { NText(et("Copiar error", "Copy error"), 14) }
            }
            // A null notes callback removes the link to Notes entirely instead of showing a
            // disabled one.
            if (notes != null) {
                Box(
                    Modifier.heightIn(min = 48.dp).clickable(onClick = notes)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { NText(et("Ir a Notas", "Go to Notes"), 13, color = palette.primary) }
            }
        }
        // The floating actions bar stays available so the failed module
        // can be left.
        if (bar) {
            // The bar is aligned to the bottom of the Box, on top of the centered content, and bar
            // = false hides it.
            FloatingActionsBar(
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

// Compact wall-clock stamp for the log; the day and month are added when
// the line is not from today.
internal fun logTime(at: Long, now: Long): String {
    // Both times use the device's default zone, so "today" means the same local calendar day as
    // now.
    val zone = java.time.ZoneId.systemDefault()
    val time = java.time.Instant.ofEpochMilli(at).atZone(zone)
    // Two-digit fields, so a time of 9:05:07 gives "09:05:07".
    val clock = "%02d:%02d:%02d".format(time.hour, time.minute, time.second)
    // A line from the same local day shows only the clock. A line from an earlier day shows
    // day/month and then the clock without seconds, so 09:05:07 on day 3 of month 4 becomes "03/04
    // 09:05".
    return if (time.toLocalDate() == java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()) {
        clock
    } else "%02d/%02d %s".format(time.dayOfMonth, time.monthValue, clock.take(5))
}
