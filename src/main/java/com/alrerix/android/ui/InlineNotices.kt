/*
 * Notices that sit in the page rather than floating over it. InlineNotice is a tinted card in the
 * tone's colour (information, attention or error): a symbol, a title, a body line, up to two text
 * actions and an optional close. CopyNotice shows the file copy in progress (CopyProgress): the
 * file's name and place in the batch, a progress bar and a way to stop the copy. Callers name some
 * values differently (headline, support, severity, actionText, secondaryText ...); those names are
 * read as the main ones.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CopyProgress

/**
 * A card in [tone]'s colour: [icon], [title], [body], the [actionLabel] action and the
 * [secondaryLabel] action, and a close button when [onDismiss] is given. An action shows only
 * when it has both a label and a handler.
 */
@Composable
fun InlineNotice(
    title: String? = null,
    icon: String? = null,
    body: String? = null,
    tone: NoticeTone = NoticeTone.Info,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    // The same values under the other names callers use.
    headline: String? = null,
    hint: String? = null,
    text: String? = null,
    message: String? = null,
    support: String? = null,
    detail: String? = null,
    subtitle: String? = null,
    severity: NoticeTone? = null,
    glyph: String? = null,
    iconName: String? = null,
    actionText: String? = null,
    action: String? = null,
    secondaryText: String? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val kind = severity ?: tone
    val ink = when (kind) {
        NoticeTone.Info -> p.info
        NoticeTone.Attention -> p.warn
        NoticeTone.Error -> p.err
    }
    val heading = title ?: headline ?: hint
    val lines = listOfNotNull(body ?: text ?: message, support ?: detail ?: subtitle)
    val symbol = icon ?: glyph ?: iconName ?: when (kind) {
        NoticeTone.Info -> "info"
        NoticeTone.Attention -> "warning"
        NoticeTone.Error -> "error"
    }
    val first = (actionLabel ?: actionText ?: action)?.takeIf { onAction != null }
    val second = (secondaryLabel ?: secondaryText ?: secondaryActionLabel)
    val secondAction = onSecondary ?: onSecondaryAction
    Row(
        modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(ink.copy(alpha = 0.08f))
            .border(1.dp, ink.copy(alpha = 0.28f), Radius.card)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 14.dp, top = 12.dp, end = if (onDismiss != null) 4.dp else 14.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.padding(top = 1.dp)) { Symbol(symbol, 20, ink, filled = true) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (heading != null) NText(heading, 14, p.text, FontWeight.SemiBold, lineHeight = 20f)
            lines.forEach { NText(it, 13, p.sec, lineHeight = 18f) }
            if (first != null || (second != null && secondAction != null)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (first != null && onAction != null) {
                        TextAction(onClick = onAction) { NText(first, 13, ink, FontWeight.SemiBold, maxLines = 1) }
                    }
                    if (second != null && secondAction != null) {
                        TextAction(onClick = secondAction) { NText(second, 13, p.sec, FontWeight.Medium, maxLines = 1) }
                    }
                }
            }
        }
        if (onDismiss != null) TouchIcon("close", t(L.Close), color = p.ter, size = 18, touch = 40, onClick = onDismiss)
    }
}

/**
 * The running file copy: which file of how many, how far it got, and a button that stops it.
 * Shows nothing while no copy runs.
 */
@Composable
fun CopyNotice() {
    val copy by CopyProgress.current.collectAsState()
    val now = copy ?: return
    val p = LocalNotesPalette.current
    val place = if (now.files > 1) et(" · {0} de {1}", " · {0} of {1}", now.file + 1, now.files) else ""
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 96.dp)
            .clip(Radius.card)
            .background(BrandInk.snack)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("copy-notice")
            .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                NText(et("Copiando el archivo", "Copying the file") + place, 14, BrandInk.snackInk, FontWeight.SemiBold, maxLines = 1)
                NText(now.name + (now.percent?.let { " · $it %" } ?: ""), 12, BrandInk.snackInk.copy(alpha = 0.7f), maxLines = 1)
            }
            TextAction(onClick = { CopyProgress.cancel() }) {
                NText(et("Detener", "Stop"), 14, BrandInk.snackAction, FontWeight.SemiBold, maxLines = 1)
            }
        }
        // An unknown total shows the bar empty until the copy ends.
        WaProgress({ (now.percent ?: 0) / 100f }, Modifier.fillMaxWidth().padding(end = 8.dp), color = BrandInk.snackAction)
    }
}
