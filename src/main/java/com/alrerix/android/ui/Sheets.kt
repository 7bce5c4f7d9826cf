/*
 * The bottom sheets and the rows they list. HalfSheet is the app's modal bottom sheet: a header
 * (back arrow, title and subtitle, trailing actions, close) over the caller's column. ActionSheet
 * lists a title's actions in groups, the destructive ones last; ActionList is the same list
 * without a sheet. OptionRow draws one LibraryAction as a tappable line, DestinationRow one folder
 * a note can go to, and SheetSearch the search field at the top of a long sheet. Callers name some
 * values differently (onClosed, heightFraction, items, affordances, row ...); those names are read
 * as the main ones.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

/**
 * A modal bottom sheet. [title] and [subtitle] head it; [onBack] adds a back arrow, [onDismiss]
 * is the close button, and [onClose] is what a tap outside or a swipe down asks (the close
 * button's action when there is no [onDismiss]). [trailing] sits at the header's end. The content
 * is a column; with [scrollable] it scrolls, otherwise the caller scrolls it. [expanded] opens
 * the sheet fully, [fill] makes it take the whole height, and [height] or [heightFraction] fix
 * it. [curved] rounds the top more. [onClosed] runs once the sheet has left the screen. While not
 * [visible] nothing is shown. Given only [onBack], a tap outside or the back key asks it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HalfSheet(
    title: String? = null,
    onDismiss: (() -> Unit)? = null,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    scrollable: Boolean = false,
    expanded: Boolean = false,
    fill: Boolean = false,
    height: Dp? = null,
    heightFraction: Float? = null,
    curved: Boolean = false,
    visible: Boolean = true,
    palette: NotesPalette? = null,
    onClosed: (() -> Unit)? = null,
    // The same values under the other names callers use.
    onDismissRequest: (() -> Unit)? = null,
    headerTrailing: (@Composable RowScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    skipPartiallyExpanded: Boolean = false,
    fullHeight: Boolean = false,
    growing: Boolean = false,
    ownScroll: Boolean = false,
    demiSummary: Boolean = false,
    dragTokenSheetHasContent: Boolean = false,
    p: NotesPalette? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!visible) return
    val colors = palette ?: p ?: LocalNotesPalette.current
    val tall = fill || fullHeight || growing
    // A summary sheet opens at half height; every other flag that asks for room opens it fully.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = !demiSummary && (expanded || skipPartiallyExpanded || tall),
    )
    val outside = onClose ?: onDismissRequest ?: onDismiss ?: onBack ?: {}
    val close = onDismiss ?: onClose ?: onDismissRequest
    val closed = rememberUpdatedState(onClosed)
    DisposableEffect(Unit) { onDispose { closed.value?.invoke() } }
    val corner = if (curved) 28.dp else 20.dp
    ModalBottomSheet(
        onDismissRequest = outside,
        sheetState = state,
        shape = RoundedCornerShape(topStart = corner, topEnd = corner),
        containerColor = colors.raised,
        contentColor = colors.text,
        scrimColor = BrandInk.scrim,
        dragHandle = if (dragTokenSheetHasContent || title == null) ({ BottomSheetDefaults.DragHandle(color = colors.edge2) }) else null,
    ) {
        CompositionLocalProvider(LocalNotesPalette provides colors) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(
                        when {
                            height != null -> Modifier.height(height)
                            heightFraction != null -> Modifier.fillMaxHeight(heightFraction)
                            tall -> Modifier.fillMaxHeight()
                            else -> Modifier
                        },
                    )
                    .navigationBarsPadding(),
            ) {
                val end = trailing ?: headerTrailing ?: actions
                if (title != null || onBack != null || close != null || end != null) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 8.dp, end = 8.dp, top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (onBack != null) TouchIcon("arrow_back", t(L.Back), color = colors.text, size = 22, onClick = onBack)
                        else Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            if (title != null) {
                                NText(title, 17, colors.text, FontWeight.SemiBold, Modifier.semantics { heading() }, maxLines = 2)
                            }
                            if (subtitle != null) NText(subtitle, 13, colors.ter, maxLines = 2)
                        }
                        end?.invoke(this)
                        if (close != null) TouchIcon("close", t(L.Close), color = colors.sec, size = 22, onClick = close)
                    }
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .then(if (scrollable && !ownScroll) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                        .padding(bottom = 12.dp),
                    content = content,
                )
            }
        }
    }
}

/** A [HalfSheet] [height] percent of the window tall. */
@Composable
fun HalfSheet(
    title: String? = null,
    onDismiss: (() -> Unit)? = null,
    height: Int,
    content: @Composable ColumnScope.() -> Unit,
) = HalfSheet(title, onDismiss, heightFraction = height / 100f, content = content)

/**
 * A sheet of [title]'s actions: [primary] first, then [secondary] under a divider, then the
 * [destructiveActions]. [subtitle] sits under the title; [spotlight] draws its subject again above
 * the scrim.
 */
@Composable
internal fun ActionSheet(
    title: String? = null,
    subtitle: String? = null,
    onDismiss: (() -> Unit)? = null,
    primary: List<LibraryAction> = emptyList(),
    secondary: List<LibraryAction> = emptyList(),
    destructiveActions: List<LibraryAction> = emptyList(),
    spotlight: SheetSpotlight? = null,
    // The same values under the other names callers use.
    caption: String? = null,
    description: String? = null,
    onClose: (() -> Unit)? = null,
    actions: List<LibraryAction>? = null,
    items: List<LibraryAction>? = null,
    affordances: List<LibraryAction>? = null,
) {
    val dismiss = onDismiss ?: onClose ?: {}
    HalfSheet(title, dismiss, subtitle = subtitle ?: caption ?: description) {
        if (spotlight != null) SheetSpotlightLayer(spotlight)
        ActionList(
            listOf(
                actions ?: items ?: primary,
                affordances ?: secondary,
                destructiveActions,
            ),
        )
    }
}

/** Draws a spotlight's subject at its bounds, over everything below. */
@Composable
private fun SheetSpotlightLayer(spotlight: SheetSpotlight) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val b = spotlight.bounds
    val position = object : PopupPositionProvider {
        override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
            IntOffset(b.left.toInt(), b.top.toInt())
    }
    with(density) {
        Popup(popupPositionProvider = position) {
            Box(
                Modifier
                    .size(b.width.toDp(), b.height.toDp()),
            ) { spotlight.content() }
        }
    }
}

/** Groups of actions as rows, a divider between non-empty groups. */
@Composable
fun ActionList(groups: List<List<LibraryAction>>) {
    val p = LocalNotesPalette.current
    Column(Modifier.fillMaxWidth()) {
        groups.filter { it.isNotEmpty() }.forEachIndexed { index, group ->
            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 4.dp), color = p.edge)
            group.forEach { OptionRow(it) }
        }
    }
}

/**
 * One action as a tappable line: its symbol, its label (with [value] under it when [leading],
 * otherwise at the end), a [trailing] slot and a check when chosen. An action with a reason is
 * shown with the reason and cannot be tapped.
 */
@Composable
fun OptionRow(
    action: LibraryAction? = null,
    value: String? = null,
    leading: Boolean = false,
    selected: Boolean = false,
    testTag: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    // The same values under the other names callers use.
    row: LibraryAction? = null,
    tag: String? = null,
) {
    val a = action ?: row ?: return
    val p = LocalNotesPalette.current
    val label = a.label ?: t(a.text)
    val reason = a.reasonLabel ?: a.reason?.let { t(it) }
    val ink = a.labelColor ?: when {
        a.destructive -> p.err
        a.active -> p.primary
        else -> p.text
    }
    val chosen = selected || a.checked
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics { if (chosen) this.selected = true }
            .clickable(enabled = reason == null, role = Role.Button, onClick = a.click)
            .then((testTag ?: tag)?.let { Modifier.testTag(it) } ?: Modifier)
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .then(if (reason != null) Modifier.alpha(0.55f) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (a.icon.isNotEmpty()) Symbol(a.icon, 20, a.iconColor ?: if (a.destructive) p.err else p.sec, filled = a.favorite)
        Column(Modifier.weight(1f)) {
            NText(label, 15, ink, maxLines = 2)
            val under = listOfNotNull(if (leading) value else null, reason ?: a.detail ?: a.hint)
            under.forEach { NText(it, 13, p.ter, maxLines = 2) }
        }
        if (value != null && !leading) NText(value, 13, p.ter, maxLines = 1)
        trailing?.invoke()
        if (chosen) Symbol("check", 20, p.primary)
    }
}

/** One action line whose end shows a count [trailing]. */
@Composable
fun OptionRow(
    action: LibraryAction,
    value: String? = null,
    leading: Boolean = false,
    trailing: String,
    testTag: String? = null,
) = OptionRow(action, value, leading, testTag = testTag, trailing = { CountPill(trailing) })

/**
 * A place a note can go: a folder line indented by [depth], with its [path] under the name, the
 * current one highlighted and the chosen one checked.
 */
@Composable
fun DestinationRow(
    label: String? = null,
    onClick: (() -> Unit)? = null,
    icon: String = "folder",
    selected: Boolean = false,
    highlight: Boolean = false,
    depth: Int = 0,
    path: String? = null,
    testTag: String? = null,
    // The same values under the other names callers use.
    title: String? = null,
    onSelect: (() -> Unit)? = null,
    tag: String? = null,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics { if (selected) this.selected = true }
            .then(if (highlight) Modifier.background(p.selection) else Modifier)
            .clickable(role = Role.Button, onClick = onClick ?: onSelect ?: {})
            .then((testTag ?: tag)?.let { Modifier.testTag(it) } ?: Modifier)
            .padding(start = (20 + 16 * depth).dp, end = 20.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 20, if (selected || highlight) p.primary else p.sec)
        Column(Modifier.weight(1f)) {
            NText(label ?: title ?: "", 15, p.text, if (selected) FontWeight.SemiBold else null, maxLines = 1)
            if (!path.isNullOrEmpty()) NText(path, 12, p.ter, maxLines = 1)
        }
        if (selected) Symbol("check", 20, p.primary)
    }
}

/** The search field at the top of a long sheet: [query] with a [placeholder] and a clear button. */
@Composable
fun SheetSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
) {
    val p = LocalNotesPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(p.sunken, Radius.control)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("search", 18, p.ter)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (query.isEmpty()) NText(placeholder, 15, p.ter, maxLines = 1)
            BasicTextField(
                query,
                onQueryChange,
                Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = p.text, fontSize = 15.sp, fontFamily = SkinSans),
                cursorBrush = SolidColor(p.primary),
            )
        }
        if (query.isNotEmpty()) TouchIcon("close", t(L.Clear), color = p.ter, size = 18, touch = 40) { onQueryChange("") }
    }
}
