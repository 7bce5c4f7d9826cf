/*
 * The header block of a module screen (the graph today): the paper-colored band under the status
 * bar that holds the module bar and the header, and the header row itself with the module's
 * title, a subtitle that may take several lines, and the module's trailing actions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The band at the top of a module screen, below the status bar, holding [content]. */
@Composable
fun PaperHeader(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(LocalNotesPalette.current.canvas)
            .statusBarsPadding(),
        content = content,
    )
}

/**
 * The header of [module]: [title], then [subtitle] on up to [extraRows] lines, with [trailing]
 * actions at the end of the title row.
 */
@Composable
fun ModuleHeader(
    title: String,
    subtitle: String,
    module: L,
    trailing: @Composable RowScope.() -> Unit = {},
    extraRows: Int = 1,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            .testTag("module-header-${module.name.lowercase()}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            NText(title, 24, p.text, FontWeight.SemiBold, Modifier.semantics { heading() }, maxLines = 1)
            if (subtitle.isNotEmpty()) NText(subtitle, 13, p.ter, maxLines = extraRows.coerceAtLeast(1))
        }
        trailing()
    }
}
