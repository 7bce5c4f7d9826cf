/*
 * Draws rows for a navigation drawer: footer pieces (a title/detail label, an avatar carrying an
 * activity count, and a "more" glyph) and TreeRow, a tree entry built on Material3
 * NavigationDrawerItem. TreeRow packs indent guides, an expand chevron or placeholder, optional
 * lead content and the icon into the item's icon slot, the name into the label slot, and trailing
 * content, count and an actions button into the badge slot. One long-press handle from
 * rememberLongPress wraps the open click and supplies the interaction source, so taps and long
 * presses share one interaction state.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr

/** Footer row label: a one-line title with an optional one-line detail below it. */
@Composable
private fun FooterRowsLabel(title: String, detail: String?, palette: NotesPalette) {
    Column {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium)
        // A null detail drops the second line entirely, so the label collapses to a single title
        // line.
        if (detail != null) {
            Text(detail, color = palette.ter, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Footer row avatar with the activity count pinned to its top-end corner. */
@Composable
private fun FooterRowsAvatar(footer: ShellDrawerFooter, palette: NotesPalette) {
    Box {
        PersonAvatar(footer.initial, 36)
        // The offset of 6dp right and 4dp up makes the count overhang the avatar's corner, and the
        // border ring in the raised color separates it from the avatar; it is hidden from
        // accessibility, so it is not announced with the avatar.
        ActivityCount(footer.jobs, footer.attention,
            Modifier.align(Alignment.TopEnd).offset(6.dp, (-4).dp)
                .border(1.5.dp, palette.raised, CircleShape)
                .semantics { hideFromAccessibility() })
    }
}

/**
 * Draws only the horizontal ellipsis glyph at 20 in the secondary color, with no click handling of
 * its own.
 */
@Composable
private fun FooterRowsMore(palette: NotesPalette) {
    Symbol("more_horiz", 20, palette.sec)
}

/** One tree row: indent guides, chevron and icon, label, optional lead/trailing content
 *  and an actions button. */
@Composable
fun TreeRow(
    name: String,
    icon: String,
    depth: Int,
    open: Boolean?,                 // null = leaf (chevron placeholder)
    count: Int?,
    selected: Boolean,
    onToggle: () -> Unit = {},
    lead: (@Composable () -> Unit)? = null,
    trail: (@Composable () -> Unit)? = null,
    tag: String = "tree-row",
    onActions: (() -> Unit)? = null,
    locked: String? = null,         // accessibility label appended when protected
    onOpen: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    val edge = palette.edge
    // The row name fills the {0} slot, and the same label serves the long-press action and the
    // actions button.
    val actionsLabel = tr("Acciones de {0}", "Actions for {0}", name)
    // The same onActions callback drives the long press, while the returned handle wraps onOpen
    // for plain taps.
    val press = rememberLongPress(onActions)
    val look = drawerRowLook()
    // The min height, wrap-content and fixed look.row height are chained in that order, so
    // look.row sets the final height.
    NavigationDrawerItem(
        selected = selected,
        onClick = press.click(onOpen),
        modifier = Modifier.padding(horizontal = 8.dp).heightIn(min = ShellDrawerSpec.Row).wrapContentHeight()
            .height(look.row).longPressAction(actionsLabel, onActions).testTag(tag),
        shape = look.shape,
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent,
            selectedTextColor = palette.primary, unselectedTextColor = palette.text,
        ),
        interactionSource = press.interaction,
        icon = {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clearAndSetSemantics { }) {
                // One indent guide per nesting level.
                repeat(depth) {
                    // Each guide takes a 14dp slot with a 1dp line centered in it, so depth 2
                    // indents the chevron by 28dp.
                    Box(Modifier.width(14.dp).height(24.dp), contentAlignment = Alignment.Center) {
                        Box(Modifier.width(1.dp).fillMaxHeight().background(edge))
                    }
                }
                // A null open marks a leaf; true shows the expanded glyph and false the collapsed
                // one.
                if (open != null) {
                    // The toggle's tap label uses the icon name, falling back to the row name when
                    // the icon is blank.
                    Box(
                        modifier = Modifier.size(28.dp).interactiveTapTarget("Toggle ${icon.ifBlank { name }}", onToggle),
                        contentAlignment = Alignment.Center,
                    ) {
                        Symbol(if (open) "expand_more" else "chevron_right", 18,
                            if (selected) palette.primary else palette.ter)
                    }
                } else {
                    // The 28dp spacer matches the chevron box, so leaf icons line up with their
                    // siblings' icons at the same depth.
                    Spacer(Modifier.size(28.dp))
                }
                lead?.invoke()
                // A blank icon falls back to the "description" symbol.
                Symbol(icon.ifBlank { "description" }, 19,
                    if (selected) palette.primary else palette.sec)
            }
        },
        label = {
            Text(name, fontSize = ShellDrawerSpec.LabelSize,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics {
                    // With name "Notes" and locked "Protected", the description reads "Notes ·
                    // Protected"; with locked null it is left unset.
                    if (locked != null) contentDescription = "$name · $locked"
                })
        },
        badge = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Trailing content comes before the count, and the actions button always sits
                // last.
                trail?.invoke()
                if (count != null) {
                    Text(count.toString(), fontSize = 10.sp, color = palette.ter,
                        fontFamily = FontFamily.Monospace, maxLines = 1)
                }
                // The actions button shows only when onActions is given, so rows without actions
                // have no button and no extra width.
                if (onActions != null) {
                    Box(
                        modifier = Modifier.size(28.dp).interactiveTapTarget(actionsLabel, onActions),
                        contentAlignment = Alignment.Center,
                    ) { Symbol("more_horiz", 18, palette.ter) }
                }
            }
        },
    )
}
