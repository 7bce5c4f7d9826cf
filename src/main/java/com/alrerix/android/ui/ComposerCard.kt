/*
 * The card a composer draws above the keyboard dock while something new is being written: a
 * header with its symbol, title and subtitle, a stage button and a close button; the composer's
 * own content and footer; an optional row of chosen properties; and at the bottom the bars that
 * sit on the keyboard. Unless it is locked open, a tap on the header folds the content away and
 * back, asking [onOpen] for its panel each time it opens.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

/**
 * [title] with [icon] and [subtitle] heads the card; a tap on the subtitle or the [stageSymbol]
 * button calls [onStage]. The close button calls [onClose], or [onPark] to put the draft aside,
 * read out as [closeDescription]. [content] and [footer] hold what is being written,
 * [propertyChoices] the chips of what is already set, and [body] and [dockPages] the bars that
 * sit on the keyboard.
 */
@Composable
fun ComposerCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: String? = null,
    stageSymbol: String? = null,
    onStage: (() -> Unit)? = null,
    onPark: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    closeDescription: String? = null,
    lockedOpen: Boolean = false,
    propertyChoices: (@Composable RowScope.() -> Unit)? = null,
    dockPages: (@Composable () -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalNotesPalette.current
    var open by rememberSaveable { mutableStateOf(true) }
    val shown = open || lockedOpen
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(p.raised),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .clickable(onClickLabel = if (shown) tr("Plegar", "Collapse") else tr("Abrir", "Open")) {
                    if (!lockedOpen) open = !open
                    if (open || lockedOpen) onOpen?.invoke()
                }
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { Symbol(it, 22, p.primary) }
            Column(Modifier.weight(1f)) {
                NText(title, 16, p.text, FontWeight.SemiBold, maxLines = 1)
                subtitle?.let {
                    NText(
                        it,
                        13,
                        p.sec,
                        modifier = if (onStage != null) Modifier.clickable(onClick = onStage) else Modifier,
                        maxLines = 1,
                    )
                }
            }
            if (stageSymbol != null && onStage != null) TouchIcon(stageSymbol, tr("Etapa", "Stage"), onClick = onStage)
            (onClose ?: onPark)?.let { close ->
                TouchIcon("close", closeDescription ?: tr("Cerrar", "Close"), onClick = close)
            }
        }
        if (shown) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
            footer?.let { Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) { it() } }
        }
        propertyChoices?.let { chips ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { chips() }
        }
        body?.invoke()
        dockPages?.invoke()
    }
}
