/*
 * Builds and shows a context menu for library actions at a window point. contextMenuGroups splits
 * the actions into an AI group, a group of the rest, and a Delete tail. ContextMenu then shows
 * either the compact Paneles panel, when panelesMenuFits accepts the page, or a Material dropdown
 * popup. Both paths flatten groups and tail through menuBlocks, whose flag marks destructive rows
 * that are tinted with the error color. ContextMenu must learn its own window position before
 * anything is placed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorPosition
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import zed.rainxch.rikkaui.components.ui.contextmenu.ContextMenuItem
import zed.rainxch.rikkaui.components.ui.contextmenu.ContextMenuSeparator
import zed.rainxch.rikkaui.components.ui.contextmenu.ControlledContextMenu
import zed.rainxch.rikkaui.foundation.modifier.minTouchTarget

/** Most rows a Paneles-look menu shows before falling back to the dropdown. */
const val PanelesMenuMaxRows = 6

/**
 * Only an Other verb with the "auto_awesome" icon counts, so a Delete action is never AI and the
 * three filters below never share an action.
 */
private val LibraryAction.isAi: Boolean get() = verb == Verb.Other && icon == "auto_awesome"

/** AI actions first, then the rest by verb (Other sorts with Delete); Delete actions form the tail. */
fun contextMenuGroups(actions: List<LibraryAction>): ActionPage {
    // Example: AI action A, Delete D and plain Other O give groups [[A], [O]] and tail [D]; an
    // all-Delete list gives no groups and only a tail.
    val destructive = actions.filter { it.verb == Verb.Delete }
    val ai = actions.filter { it.isAi }
    val rest = actions.filterNot { it.isAi || it.verb == Verb.Delete }
        .sortedBy { if (it.verb == Verb.Other) Verb.Delete.ordinal else it.verb.ordinal }
    // Empty groups are dropped here, so callers never see an empty AI or rest list.
    return ActionPage(groups = listOf(ai, rest).filter { it.isNotEmpty() }, tail = destructive)
}

/** Context menu opened at [at] in window coordinates. The Paneles look uses its own panel when
 *  the actions fit; otherwise a grouped dropdown is shown. */
@Composable
fun ContextMenu(
    at: Offset,
    title: String,
    onDismiss: () -> Unit,
    actions: List<LibraryAction>,
) {
    val page = contextMenuGroups(actions)
    // Stays null until the first layout pass reports the box origin, so the first frame draws no
    // menu.
    var anchor by remember { mutableStateOf<Offset?>(null) }
    OpenSheets.Hold()
    // A full-screen box so the menu can be placed at `at` relative to this box's window position.
    Box(Modifier.fillMaxSize().onGloballyPositioned { anchor = it.positionInWindow() }, contentAlignment = Alignment.TopStart) {
        // Converts the window point into box-local space; for example, at (300, 500) with the box
        // at (0, 80) gives local (300, 420).
        anchor?.let { pos ->
            val local = at - pos
            val notes = LocalNotesPalette.current
            // Room left for the menu: window height minus a fixed margin.
            val room = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() } - 96.dp
            // The Paneles panel needs both the Paneles look and a page that passes
            // panelesMenuFits; every other case uses the dropdown.
            if (LocalWaLook.current == WaLook.Paneles && panelesMenuFits(page)) {
                PanelesMenu(local, title, onDismiss, page, room)
            } else {
                // A zero-size box at the local point acts as the anchor, and the position provider
                // puts the popup below it.
                Box(Modifier.offset { IntOffset(local.x.roundToInt(), local.y.roundToInt()) }.size(0.dp)) {
                    // The height cap is the room left in the window, but never below 160dp, so a
                    // very short window still gets a usable menu.
                    DropdownMenuPopup(
                        expanded = true,
                        onDismissRequest = onDismiss,
                        modifier =
                            Modifier
                                .widthIn(200.dp, 280.dp)
                                .heightIn(max = room.coerceAtLeast(160.dp))
                                .semantics { paneTitle = title }
                                .testTag("context-menu"),
                        popupPositionProvider = MenuDefaults.rememberDropdownMenuPopupPositionProvider(MenuAnchorPosition.Below),
                    ) {
                        // Runs inside the popup's column content, which gives the ColumnScope that
                        // MenuGroups needs for weight.
                        MenuGroups(page.groups, page.tail)
                    }
                }
            }
        }
    }
}

/** Non-empty groups flagged `false`, followed by the tail flagged `true` when it is not empty. */
private fun menuBlocks(
    groups: List<List<LibraryAction>>,
    tail: List<LibraryAction>,
): List<Pair<List<LibraryAction>, Boolean>> =
    groups.filter { it.isNotEmpty() }.map { it to false } + listOfNotNull(tail.takeIf { it.isNotEmpty() }?.let { it to true })

/** Renders the groups in a scroll-when-needed area; a tail block stays pinned below it. */
@Composable
private fun ColumnScope.MenuGroups(
    groups: List<List<LibraryAction>>,
    tail: List<LibraryAction>,
) {
    val p = LocalNotesPalette.current
    val blocks = menuBlocks(groups, tail)
    // The last block is docked only when its flag is true, meaning it is the Delete tail; blocks
    // [ai, rest, tail] give dock 2, and no tail gives null.
    val dock = blocks.lastIndex.takeIf { blocks.lastOrNull()?.second == true }

    // Takes its shape from its index among all blocks, docked tail included, so the corner
    // rounding follows the whole stack.
    @Composable
    fun Group(g: Int) {
        // red is the tail flag from menuBlocks, and it decides the error tint of every row in this
        // block.
        val (actions, red) = blocks[g]
        DropdownMenuGroup(
            shapes = MenuDefaults.groupShape(g, blocks.size),
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            shadowElevation = if (p.dark) 0.dp else MenuDefaults.ShadowElevation,
            border = BorderStroke(1.dp, p.edge),
        ) {
            actions.forEachIndexed { index, action ->
                MenuRow(action, red, MenuDefaults.itemShape(index, actions.size).shape)
            }
        }
    }

    // weight(1f, fill = false) lets the group area shrink to leave room for the docked tail
    // without stretching when it fits; the returned flag drives the end padding below.
    val scrolls = FitOrScroll("context-menu-more", Modifier.weight(1f, fill = false).testTag("context-menu-groups")) {
        // The docked index is skipped here because it is drawn after the scroll area; a spacer
        // goes before each block except the first.
        blocks.indices.filter { it != dock }.forEach { index ->
            if (index > 0) Spacer(Modifier.height(MenuDefaults.GroupSpacing))
            Group(index)
        }
    }
    // The tail is drawn outside FitOrScroll, so it stays visible however long the groups are.
    if (dock != null) {
        Spacer(Modifier.height(MenuDefaults.GroupSpacing))
        // Keeps the pinned tail aligned with the scrolling content when a scrollbar is present.
        Box(Modifier.padding(end = if (scrolls) WaTokens.Space.S8 else 0.dp), contentAlignment = Alignment.TopStart) {
            Group(dock)
        }
    }
}

/**
 * Draws one dropdown row. A row with a reason is disabled and dimmed, AI rows are bold and use the
 * AI tint, and destructive rows use the error tint.
 */
@Composable
private fun MenuRow(
    action: LibraryAction,
    red: Boolean,
    shape: Shape,
) {
    val p = LocalNotesPalette.current
    // A ready reasonLabel wins over translating the reason key.
    val reason = action.reasonLabel ?: action.reason?.let { t(it) }
    val label = action.label ?: t(action.text)
    // A row in the red tail is never styled as AI, even with the AI icon.
    val ai = !red && action.icon == "auto_awesome"
    val tint =
        if (red) {
            p.err
        } else if (ai) {
            p.ai
        } else {
            p.text
        }
    // This same faded text color is used for the disabled label and for the icon of any row with a
    // reason.
    val disabledColor = p.text.copy(alpha = 0.38f)
    DropdownMenuItem(
        onClick = action.click,
        text = {
            Column {
                Text(
                    label,
                    fontWeight = if (ai) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge,
                )
                (reason ?: action.hint)?.let {
                    // The second line shows the reason when there is one, otherwise the hint, and
                    // is omitted when both are null.
                    Text(it, color = p.ter, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        shape = shape,
        modifier =
            Modifier.semantics(mergeDescendants = true) {
                // Null parts are skipped: label "Open" with hint "Opens" and no detail reads
                // "Open. Opens".
                contentDescription =
                    listOfNotNull(label, action.detail, reason ?: action.hint).joinToString(". ")
                role = Role.Button
                // Only a true value is set, so unchecked and inactive rows carry no selected
                // state.
                if (action.active || action.checked) selected = true
            },
        leadingIcon = {
            Symbol(
                action.icon,
                22,
                if (reason != null) {
                    // The reason check comes first, so a disabled row dims its icon even when it
                    // is red or AI.
                    disabledColor
                } else if (red) {
                    p.err
                } else if (ai) {
                    p.ai
                } else {
                    p.sec
                },
            )
        },
        trailingContent =
            when {
                // A check mark takes precedence over the detail text, so a checked row with a
                // detail hides that detail.
                action.checked || action.active -> {
                    { Symbol("check", 18, p.sec) }
                }

                action.detail != null -> {
                    {
                        Text(
                            action.detail,
                            color = p.ter,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                else -> {
                    // Null leaves the trailing slot empty.
                    null
                }
            },
        // A row with a reason is shown disabled; the reason explains why.
        enabled = reason == null,
        colors =
            MenuDefaults.itemColors(
                textColor = tint,
                disabledTextColor = disabledColor,
            ),
    )
}

/** Estimated content height: 48dp per row, 9dp per separator, 16dp of padding. */
private fun panelesMenuHeight(plan: ActionPage): Dp = (menuBlocks(plan.groups, plan.tail).sumOf {
    // Example: blocks of 3 and 2 rows give 5 × 48 + 1 × 9 + 16 = 265dp.
    it.first.size
} * 48 + (menuBlocks(plan.groups, plan.tail).size - 1) * 9 + 16).dp

/** Whether [plan] has no tail, at most [PanelesMenuMaxRows] rows, and no row with a reason,
 *  hint, check or active state. */
fun panelesMenuFits(plan: ActionPage): Boolean =
    plan.tail.isEmpty() &&
        plan.groups.sumOf { it.size } <= PanelesMenuMaxRows &&
        plan.groups.flatten().all { it.reason == null && it.reasonLabel == null && it.hint == null && !it.checked && !it.active }

/** The Paneles-look menu, clamped so it stays inside the window. */
@Composable
private fun PanelesMenu(
    local: Offset,
    title: String,
    onDismiss: () -> Unit,
    plan: ActionPage,
    room: Dp,
) {
    // Supplies the err, ai and sec icon tints used below.
    val notes = LocalNotesPalette.current
    // When reached from ContextMenu the tail is empty, because panelesMenuFits requires it, so
    // every flag here is false.
    val blocks = menuBlocks(plan.groups, plan.tail)
    val density = LocalDensity.current
    val container = LocalWindowInfo.current.containerSize
    // The estimated height wins unless the room, floored at 160dp, is smaller; with room 500dp and
    // an estimate of 265dp, the height is 265dp.
    val menuHeight = minOf(room.coerceAtLeast(160.dp), panelesMenuHeight(plan))
    val menuWidth = 280.dp
    val y =
        with(density) {
            // The top edge is kept at least 48dp above the point where the menu would overflow the
            // bottom; because coerceAtLeast runs last, the 48dp top margin wins in a window too
            // short for both.
            local.y.coerceAtMost(container.height - (menuHeight + 48.dp).toPx()).coerceAtLeast(48.dp.toPx())
        }
    val x =
        with(density) {
            // At density 1 with a 1000px-wide container, x is capped at 1000 − 288 = 712 and
            // floored at 8.
            local.x.coerceAtMost(container.width - (8.dp + menuWidth).toPx()).coerceAtLeast(8.dp.toPx())
        }
    ControlledContextMenu(
        true,
        onDismiss,
        {
            // Separators go only between blocks, never before the first.
            blocks.forEachIndexed { index, (actions, red) ->
                if (index > 0) ContextMenuSeparator()
                actions.forEach { action ->
                    val label = action.label ?: t(action.text)
                    // Uses the same AI test as MenuRow, so both looks tint the same rows.
                    val ai = !red && action.icon == "auto_awesome"
                    ContextMenuItem(
                        label,
                        action.click,
                        Modifier.minTouchTarget().semantics {
                            role = Role.Button
                            contentDescription = listOfNotNull(label, action.detail).joinToString(". ")
                        },
                        leadingIcon = {
                            Symbol(
                                action.icon,
                                18,
                                if (red) {
                                    notes.err
                                } else if (ai) {
                                    notes.ai
                                } else {
                                    notes.sec
                                },
                            )
                        },
                        shortcut = action.detail,
                    )
                }
            }
        },
        Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }.size(0.dp).testTag("context-menu"),
        title,
        minWidth = 200.dp,
        maxWidth = menuWidth,
        maxHeight = menuHeight,
    ) {}
}
