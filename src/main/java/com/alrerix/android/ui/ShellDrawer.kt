/*
 * Shows a modal side drawer whose open state is owned by the caller through the open flag and
 * onClose. One effect moves the drawer toward the requested state, snapping when reduced motion is
 * on. A second effect watches the drawer's own target and calls onClose when the drawer starts
 * closing by itself (a swipe or scrim tap) while the caller still shows it. Once the drawer has
 * fully settled closed, nothing is composed.
 */
package com.alrerix.android.ui

import com.alrerix.android.documents.DocPick
import com.alrerix.android.documents.DocRequest
import com.alrerix.android.documents.DocumentRequests
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.compose.material3.minimumInteractiveComponentSize
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.R
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphData
import com.alrerix.android.graph.GraphSources
import com.alrerix.android.graph.GraphViewModel
import com.alrerix.android.net.Folder
import com.alrerix.android.net.NotesRepository
import java.util.Locale
import kotlin.comparisons.minOf
import org.json.JSONObject
import zed.rainxch.rikkaui.foundation.RikkaTheme

@Composable
fun SideDrawer(
    open: Boolean,
    onClose: () -> Unit,
    title: String,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    // The drawer starts in the requested state, so a drawer first composed with open set to true
    // appears without an opening animation.
    val drawer = rememberDrawerState(if (open) DrawerValue.Open else DrawerValue.Closed)
    // These updated states let the long-running collector below read the latest callback and flag
    // without restarting.
    val closing = rememberUpdatedState(onClose)
    val shown = rememberUpdatedState(open)

    LaunchedEffect(open, reducedMotion) {
        val target = if (open) DrawerValue.Open else DrawerValue.Closed
        // If the drawer is already heading to the target, this effect does nothing, so the running
        // animation is not restarted. For example, after a swipe close, the caller's switch to
        // false finds the target already Closed.
        if (drawer.targetValue == target) return@LaunchedEffect
        if (reducedMotion) {
            drawer.snapTo(target)
        } else if (open) {
            drawer.open()
        } else {
            drawer.close()
        }
    }

    // This collector is keyed on the drawer state, so it runs for as long as that state is
    // remembered.
    LaunchedEffect(drawer) {
        snapshotFlow { drawer.targetValue }.collect { value ->
            // Report a close made by the drawer itself while the caller still shows it.
            if (value == DrawerValue.Closed && shown.value) closing.value()
        }
    }

    // Once the close has settled, compose the modal out entirely.
    if (!open && drawer.currentValue == DrawerValue.Closed && !drawer.isAnimationRunning) return
    BackHandler(enabled = open) { closing.value() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sheet never exceeds ShellDrawerSpec.MaxWidth. On a narrow screen, maxWidth minus the
        // uncovered strip is smaller and wins.
        val width = minOf(
            ShellDrawerSpec.MaxWidth,
            // Leave a strip of the screen uncovered.
            maxWidth - ShellDrawerSpec.Uncovered,
        )
        ModalNavigationDrawer(
            drawerContent = {
                ModalDrawerSheet(
                    drawerState = drawer,
                    modifier =
                        Modifier
                            .width(width)
                            // Announce the drawer under its own title.
                            .semantics { paneTitle = title }
                            .testTag(tag),
                    drawerContainerColor =
                        if (LocalWaLook.current.sheet) {
                            LocalNotesPalette.current.surface
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerLow
                        },
                    windowInsets = WindowInsets(0),
                    content = content,
                )
            },
            drawerState = drawer,
            gesturesEnabled = open,
            scrimColor = BrandInk.drawerScrim,
        ) {
            // The body is only a full-size tagged box, so a tag of "notes" yields "notes-scrim".
            Box(Modifier.fillMaxSize().testTag("$tag-scrim"))
        }
    }
}

/*
 * Draws the shell's navigation drawer and the small count badge used for activity. ShellDrawer
 * reads visibility and the selected section from ShellDrawerState. It stacks an upper scrolling
 * zone (wordmark plus one row per ShellDrawerSection), a thin border, and a lower scrolling zone
 * filled by the caller's zone lambda. Row counts and flags come from the footer, looked up by each
 * section's spaceId. Taps report the section's ordinal through onNavigate.
 */

/**
 * All three looks share the ShellDrawerSpec.Row height. Only Paneles swaps the pill clip for the
 * theme's medium shape.
 */
@Composable
private fun drawerRowLook(): DrawerRowLook {
    return when (LocalWaLook.current) {
        WaLook.Tonal -> DrawerRowLook(ShellDrawerSpec.Row, CircleShape)
        WaLook.Paneles -> DrawerRowLook(ShellDrawerSpec.Row, RikkaTheme.shapes.md)
        WaLook.Clasica -> DrawerRowLook(ShellDrawerSpec.Row, CircleShape)
    }
}

/** The activity badge body — the attention count on amber when there is any,
 *  otherwise the jobs count on primary. 18dp minimum size. */
@Composable
fun ActivityCount(jobs: Int, attention: Int, modifier: Modifier = Modifier) {
    val palette = LocalNotesPalette.current
    // Attention takes priority over jobs. For example, jobs=3 and attention=2 shows 2 on amber,
    // while jobs=3 and attention=0 shows 3 on primary. When both are zero or negative, nothing is
    // drawn.
    val shown = if (attention > 0) attention else jobs
    // Nothing to count: no badge.
    if (shown <= 0) return
    // Fill, ink and test tag all branch on the same attention > 0 test, so they always match the
    // number shown.
    val fill = if (attention > 0) palette.amber else palette.primary
    val ink = if (attention > 0) BrandInk.viewer else palette.onPrimary
    // The 18dp minimum keeps a one-digit count round. Wider counts grow sideways through the 5dp
    // horizontal padding, and CircleShape then clips them into a pill.
    Box(
        modifier =
            modifier
                .sizeIn(minWidth = 18.dp, minHeight = 18.dp)
                .clip(CircleShape)
                .background(fill)
                .padding(horizontal = 5.dp)
                .testTag(if (attention > 0) "activity-count-attention" else "activity-count"),
        contentAlignment = Alignment.Center,
    ) {
        NText(
            text = shown.toString(),
            // 10sp label size.
            10,
            color = ink,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The shell navigation drawer: a [SideDrawer] whose panel holds the module
 *  title and segments, the chosen module's zone, and the theme, look and footer rows. */
@Composable
fun ShellDrawer(
    state: ShellDrawerState,
    onNavigate: (Int) -> Unit,
    footer: ShellDrawerFooter,
    /** The active section's rows, drawn in the lower zone. */
    zone: @Composable ColumnScope.(Int) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Visibility is driven by state.open, and the close request is routed back to state.close.
    SideDrawer(
        open = state.open,
        onClose = state::close,
        title = stringResource(R.string.shell_drawer_title),
        tag = "shell-drawer",
    ) {
        ShellDrawerContent(state, onNavigate, palette, footer, zone)
    }
}

/*
 * Builds the body of a side drawer that lets the user pick an app module and shows that module's
 * own panel, with settings rows below. It reads and writes the module index on the shared
 * ShellDrawerState, so tapping a different segment changes the zone in place, while tapping the
 * current one reports it through onSelected and closes the drawer. Module numbers 0 to 3 index
 * both the icon list and the label list, so those two lists must stay in the same order.
 */
/**
 * Icon names for modules 0 to 3, in the same order as ModuleLabels.
 */
private val ModuleIcons = listOf("note_stack", "task_alt", "view_kanban", "hub")

/**
 * Side drawer content: module title with close action, the module
 * segments, the current module's zone, then theme, look and footer rows.
 */
@Composable
private fun ColumnScope.ShellDrawerContent(
    state: ShellDrawerState,
    onSelected: (Int) -> Unit,
    palette: NotesPalette,
    footer: ShellDrawerFooter,
    zoneContent: @Composable ColumnScope.(Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small brand symbol beside the module title.
        BrandSymbol(24)
        // The module index is clamped to 0..3 before the label lookup, so any other value still
        // shows a title: 5 shows the label at index 3, and -1 shows the one at index 0.
        NText(
            text = t(ModuleLabels[state.module.coerceIn(0, 3)]),
            size = 20,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() }
                .testTag("shell-drawer-module"),
            maxLines = 1,
        )
        // Closes the drawer through the shared state without reporting a selection.
        TouchIcon(
            name = "close",
            contentDescription = stringResource(R.string.shell_drawer_close),
            color = palette.text,
            onClick = state::close,
        )
    }

    // Segments contain only modules the user keeps visible; the
    // current module is always included.
    val visible = ModuleIcons.indices.filter { it == state.module || AppSettings.moduleVisible(it) }
    // Each segment pairs an icon name with its translated label, in module order, skipping hidden
    // modules.
    val segments = visible.map { ModuleIcons[it] to t(ModuleLabels[it]) }
    // The selection is a position in the filtered list, not a module number: with visible modules
    // [0, 2, 3] and module 2 current, the selected position is 1.
    val selectedIndex = visible.indexOf(state.module)
    IconSegments(
        items = segments,
        selected = selectedIndex,
        role = Role.Tab,
        onSelect = { position: Int ->
            val index = visible[position]
            if (index == state.module) {
                // Re-tapping the current module reports it and closes the drawer.
                onSelected(index)
                state.close()
            } else {
                // Switching module only; the drawer stays open.
                state.module = index
            }
        },
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("shell-drawer-modules"),
    )

    // The weight makes the zone take all leftover height, which pushes the divider and the rows
    // after it to the bottom of the drawer.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(top = 6.dp)
            .testTag("shell-drawer-zone"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The zone is given the module index, so it redraws when a segment is switched while the
        // drawer stays open.
        zoneContent(state.module)
    }

    HorizontalDivider(color = palette.edge)

    // Theme switch sits above the rest.
    ThemeSwitch()

    LookSwitchRow()

    // The rows shown depend on the footer value passed in by the caller.
    ShellDrawerFooterRows(footer)
}

/**
 * Labels are looked up by module number, so their order must match ModuleIcons.
 */
private val ModuleLabels = listOf(
    L.Notes,
    L.Tasks,
    L.Flows,
    L.Graph,
)

/*
 * Draws a single-choice row of glyph options, picking a tile layout or Material3 segmented buttons
 * from the current look read through composition locals. Each item pairs a symbol string with its
 * spoken description. Taps report the item's index through onSelect, and the caller keeps the
 * selected index and passes it back in.
 */
/** Icon-glyph single-choice row. Renders as panel-style tiles when the current
 * look is Paneles; otherwise as segmented buttons, styled for sheet looks. */
@Composable
private fun IconSegments(
    items: List<Pair<String, String>>,
    selected: Int,
    role: Role,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    val c = localNotesPalette.current
    if (localWaLook.current == WaLook.Paneles) {
        // Compact mode lets the Box wrap its content instead of filling the width; the caller's
        // modifier goes to PanelesSegments, not to this Box.
        Box(if (compact) Modifier else Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PanelesSegments(items, selected, role, modifier, onSelect)
        }
        // Returning here stops the segmented row below from also being drawn under the tiles.
        return
    }
    val sheet = localWaLook.current.sheet
    SingleChoiceSegmentedButtonRow(
        modifier.then(if (compact) Modifier else Modifier.fillMaxWidth()),
    ) {
        // A selected value outside 0 until items.size leaves every segment unselected; for
        // example, selected = 1 with three items highlights the middle one.
        items.forEachIndexed { index, (sym, desc) ->
            val selectedItem = index == selected
            // itemShape rounds only the outer corners, so with three items index 0 is rounded on
            // the left and index 2 on the right; icon = {} hides the default check mark.
            SegmentedButton(
                selected = selectedItem,
                onClick = { onSelect(index) },
                shape = SegmentedButtonDefaults.itemShape(index, items.size),
                modifier = Modifier
                    .then(if (compact) Modifier.width(ShellDrawerSpec.ToneSegment) else Modifier)
                    .semantics { contentDescription = desc; this.role = role },
                colors = if (sheet) {
                    // Sheet looks fill the active segment with the raised colour and give every
                    // segment a faint primary border.
                    SegmentedButtonDefaults.colors(
                        activeContainerColor = c.raised,
                        activeBorderColor = c.primary.copy(alpha = 0.25f),
                        inactiveContainerColor = Color.Transparent,
                        inactiveBorderColor = c.primary.copy(alpha = 0.25f),
                    )
                } else {
                    // Other looks keep the default active fill and outline each segment in the
                    // edge colour.
                    SegmentedButtonDefaults.colors(
                        activeBorderColor = c.edge,
                        inactiveContainerColor = Color.Transparent,
                        inactiveBorderColor = c.edge,
                    )
                },
                icon = {},
            ) { Symbol(sym, size = if (compact) 18 else 22, color = if (selectedItem) c.primary else c.sec, bold = selectedItem) }
        }
    }
}

/*
 * Builds the drawer row for choosing among light, dark and system theme modes. Each option pairs a
 * ThemeMode with an icon name and a localized label. The segmented control receives only the icon
 * and label pairs, while the row reads the current mode from ThemeController and writes the user's
 * choice back to it.
 */
// The theme switch row: the palette symbol, its label, and the
// segmented control that picks the theme mode.
@Composable
private fun ThemeSwitch() {
    val p = LocalNotesPalette.current
    // The context is captured during composition because the onSelect callback runs outside it and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    // List order sets the segment order, and the same index links a tapped segment back to its
    // ThemeMode.
    val options = listOf(
        ThemeMode.Light to ("light_mode" to stringResource(R.string.shell_theme_light)),
        ThemeMode.Dark to ("dark_mode" to stringResource(R.string.shell_theme_dark)),
        ThemeMode.System to ("contrast" to stringResource(R.string.shell_theme_system)),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 4.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 36dp box centers the symbol, so the label's start position does not depend on
        // the icon's width.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            Symbol("palette", 20, p.sec)
        }
        // The weight gives the label all leftover width, which pushes the segments to the row's
        // end.
        NText(stringResource(R.string.shell_theme), 14, p.sec, modifier = Modifier.weight(1f), maxLines = 1)
        // If the mode is Dark, `selected` is 1; if it matches no option, indexOfFirst yields -1.
        IconSegments(
            items = options.map { it.second },
            selected = options.indexOfFirst { it.first == ThemeController.mode },
            role = Role.RadioButton,
            modifier = Modifier.testTag("shell-theme"),
            compact = true,
            onSelect = { ThemeController.set(context, options[it].first) },
        )
    }
}

/*
 * Renders two rows for the app shell's navigation drawer: a look switch row and an account footer
 * row. Both take their colours from LocalNotesPalette. The look row reads the current look from
 * LookSwitch and writes the user's choice back to it. The footer row is driven by a
 * ShellDrawerFooter value plus LocalCreditsFreshness, and tells accessibility services a single
 * combined description and state.
 */
// ─── Look switch ────────────────
/**
 * Tonal↔Panels switch row. Hidden entirely while no look switch is available;
 * picking a segment stores the chosen look through LookSwitch.
 */
@Composable
private fun LookSwitchRow() {
    // Returning before any composable is emitted means the row takes no space at all when no look
    // switch is available.
    if (!LookSwitch.available) return
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // Only the language code is compared, so every Spanish locale (es-ES, es-MX and so on) gets
    // Spanish labels and every other locale gets English.
    val es = Locale.getDefault().language == "es"
    // One (icon, label) pair per switchable look.
    val options = switchableLooks.map { look ->
        if (look == WaLook.Paneles) "dashboard" to (if (es) "Paneles" else "Panels")
        else "view_agenda" to "Tonal"
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 28.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            Symbol("style", 20, palette.sec)
        }
        NText(
            if (es) "Variante" else "Look",
            14,
            palette.sec,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The selected index and the click callback both index into switchableLooks. options is
        // built from that same list with map, which keeps its order, so segment i always stands
        // for switchableLooks[i].
        IconSegments(
            options,
            switchableLooks.indexOf(LookSwitch.look),
            Role.RadioButton,
            Modifier.testTag("shell-look"),
            true,
        ) { index -> LookSwitch.set(context, switchableLooks[index]) }
    }
}

/**
 * Account entry at the foot of the drawer: name (or a generic label), remaining credits with
 * their freshness, and an attention/jobs state announced to accessibility services.
 */
@Composable
private fun ShellDrawerFooterRows(footer: ShellDrawerFooter) {
    val palette = LocalNotesPalette.current
    // ifBlank also catches whitespace-only names, so a name like "  " shows the generic account
    // label.
    val name = footer.name.ifBlank { stringResource(R.string.shell_your_account) }
    val freshness = LocalCreditsFreshness.current
    // When usage is null, credits stays null, which removes both the credits line and its part of
    // the spoken description.
    val credits = footer.usage?.let { usage ->
        stringResource(R.string.shell_credits, formatCredits(usage.remaining)) +
            when {
                // failed is checked before updating, so if both flags are set only " · not
                // updated" is appended.
                freshness.failed -> " \u00b7 " + et("sin actualizar", "not updated")
                freshness.updating -> " \u00b7 " + et("actualizando\u2026", "updating\u2026")
                else -> ""
            }
    }
    // Attention takes priority over jobs. With attention 2 and jobs 5, only the attention string
    // with 2 is used. Counts of zero or below give no state at all.
    val state = when {
        footer.attention > 0 -> stringResource(R.string.shell_account_attention, footer.attention)
        footer.jobs > 0 -> stringResource(R.string.shell_account_jobs, footer.jobs)
        else -> null
    }
    NavigationDrawerItem(
        label = {
            Column {
                NText(
                    name,
                    14,
                    palette.text,
                    weight = 700,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This uses the same null check as the content description, so the visible text
                // and the spoken text always match.
                if (credits != null) NText(credits, 12, palette.sec, maxLines = 1)
            }
        },
        selected = false,
        onClick = footer.account,
        modifier = Modifier
            .padding(NavigationDrawerItemDefaults.ItemPadding)
            .padding(vertical = 4.dp)
            .semantics(mergeDescendants = true) {
                // stateDescription is assigned only when there is a state, so an idle account
                // announces no state.
                if (state != null) stateDescription = state
                // listOfNotNull drops a null credits value. The result is just the name when there
                // is no usage, and "name, credits text" otherwise, with no stray separator.
                contentDescription = listOfNotNull(name, credits).joinToString(", ")
            }
            .testTag("shell-account"),
        icon = {
            Box(
                Modifier.size(36.dp).background(palette.navActive.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Symbol("account_circle", 23, palette.text)
            }
        },
        badge = { Symbol("chevron_right", 20, palette.sec) },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent,
            unselectedTextColor = palette.text,
        ),
    )
}

/*
 * Draws rows for a navigation drawer: footer pieces (a title/detail label, an avatar carrying an
 * activity count, and a "more" glyph) and TreeRow, a tree entry built on Material3
 * NavigationDrawerItem. TreeRow packs indent guides, an expand chevron or placeholder, optional
 * lead content and the icon into the item's icon slot, the name into the label slot, and trailing
 * content, count and an actions button into the badge slot. One long-press handle from
 * rememberLongPress wraps the open click and supplies the interaction source, so taps and long
 * presses share one interaction state.
 */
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

/**
 * A tree row under the names a folder tree's rows use: [label] is the name, [expanded] the open
 * state, [onSelect] the actions, [onOpenAll] the tap; [badge] shows after the name.
 */
@Composable
fun TreeRow(
    label: String,
    icon: String,
    depth: Int,
    expanded: Boolean?,
    count: Int?,
    selected: Boolean,
    onToggle: () -> Unit,
    onSelect: () -> Unit,
    onOpenAll: () -> Unit,
    badge: String? = null,
) = TreeRow(
    label, icon, depth, expanded, count, selected, onToggle,
    trail = badge?.let { { NText(it, 11, LocalNotesPalette.current.ter, maxLines = 1) } },
    onActions = onSelect,
    onOpen = onOpenAll,
)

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

/*
 * Draws the two halves of a drawer tree row: a title with an optional lock mark, and a leading
 * strip of indent guides, an optional expand/collapse control and an icon. The caller passes in
 * depth, expansion state and colours, and onToggle from the chevron is the only event raised.
 */
@Composable
internal fun treeRowLabel(selected: Boolean, title: String, lockLabel: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets a long title shrink and ellipsize so the lock mark stays
        // visible, while a short title keeps only its natural width.
        Text(
            title, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null lockLabel means the row has no lock mark.
        if (lockLabel != null) LockMark(lockLabel)
    }
}

@Composable
internal fun treeRowActions(
    depth: Int, expander: Boolean?, icon: (@Composable () -> Unit)?,
    symbol: String, label: String, selected: Boolean,
    lineColor: Color, palette: NotesPalette,
    onToggle: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each level adds 4dp padding plus a 16dp box, so depth 2 indents by 40dp; depth 0 adds
        // nothing.
        repeat(depth) {
            Box(
                Modifier
                    .padding(end = 4.dp).width(16.dp).height(ShellDrawerSpec.Row)
                    // vertical guide line along the right edge of each indent level
                    .drawBehind {
                        // Inset by half the 1dp stroke so the whole line stays inside the 16dp box
                        // instead of half spilling past its right edge.
                        val x = size.width - 0.5.dp.toPx()
                        drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
                    },
            )
        }
        // A null expander leaves out both the chevron and its 24dp slot; true shows expand_more
        // with the collapse label, false shows chevron_right with the expand label.
        if (expander != null) {
            Box(
                Modifier.size(24.dp, ShellDrawerSpec.Row),
                contentAlignment = Alignment.Center,
            ) {
                // The unbounded wrap lets TouchIcon measure larger than the 24dp slot instead of
                // being squeezed to it.
                Box(Modifier.wrapContentSize(unbounded = true), contentAlignment = Alignment.TopStart) {
                    TouchIcon(
                        if (expander) "expand_more" else "chevron_right",
                        if (expander) tr("Plegar {0}", "Collapse {0}", label)
                        else tr("Desplegar {0}", "Expand {0}", label),
                        tint = palette.ter, size = 20,
                        onClick = onToggle,
                    )
                }
            }
        }
        // A supplied icon composable replaces the symbol; otherwise the symbol uses the primary
        // colour when selected and sec when not.
        if (icon != null) icon()
        else Symbol(symbol, 20, if (selected) palette.primary else palette.sec, selected)
    }
}

/*
 * Builds the trailing cluster of a tree row, left to right: an optional count pill, optional
 * caller content, then a fixed slot that shows a "more" icon only when a handler is given.
 */
@Composable
fun treeRowContent(
    badgeCount: Int?,
    trailing: (@Composable () -> Unit)?,
    onMore: (() -> Unit)?,
    palette: NotesPalette,
    label: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        badgeCount?.let { CountPill(it) }
        trailing?.invoke()
        // The 28dp box is laid out even when onMore is null, so rows with and without the menu
        // keep the same width.
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            onMore?.let {
                // Unbounded wrapping lets the icon measure larger than the 28dp slot instead of
                // being held to its size.
                Box(Modifier.wrapContentSize(unbounded = true)) {
                    TouchIcon(
                        icon = "more_horiz",
                        contentDescription = label,
                        tint = palette.ter,
                        size = 18,
                        onClick = it,
                    )
                }
            }
        }
    }
}

/*
 * Shows a folder tree with a filter field and a new-folder button above a lazy list of folder rows
 * built from the library index. The filter text, the selected folder and the set of expanded
 * folders all live in the shared LibraryState. Any change to them causes a recomposition that
 * rebuilds the rows. Choices go back to the caller through go, and per-folder menus go through
 * actions.
 */
/**
 * When selectable is false, the all-notes entry is hidden and nothing is shown as selected, so the
 * tree works only for browsing and actions.
 */
@Composable
fun FolderTreeContent(
    model: LibraryModel,
    state: LibraryState,
    index: LibraryIndex,
    go: (String?, LibraryPlace) -> Unit,
    newFolder: () -> Unit,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
    actions: (Folder) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Reset the filter and expand the current folder together with its ancestors.
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, it runs once each time the tree enters composition,
        // not on every recomposition, so typing is never cleared while the tree is open.
        state.folderQuery = ""
        // With no current folder the expanded set is left as it was; for a current folder F under
        // A and B, the set gains A, B and F, and duplicates collapse because it is a set.
        state.folderId?.let { current ->
            state.expandedFolders = state.expandedFolders + index.ancestors(current) + current
        }
    }
    // The rows are not remembered, so they are recomputed from the expanded set and the query on
    // every recomposition.
    val rows = index.treeRows(state.expandedFolders, state.folderQuery)
    val allNotesSelected = selectable && state.folderId == null
    Column(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 8.dp),
        ) {
            BasicTextField(
                value = state.folderQuery,
                onValueChange = { state.folderQuery = it },
                singleLine = true,
                textStyle = TextStyle(color = palette.text, fontSize = 16.sp, fontFamily = SkinSans),
                cursorBrush = SolidColor(palette.primary),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Symbol("filter_list", size = 19, tint = palette.ter)
                        Box {
                            // The hint sits in the same Box under the field's text and disappears
                            // as soon as the query has any character.
                            if (state.folderQuery.isEmpty()) NText(t(L.FilterFolders), size = 14, color = palette.ter, maxLines = 1)
                            inner()
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(Corner.row))
                    .background(palette.surface)
                    .padding(horizontal = 12.dp)
                    .wrapContentHeight()
                    .testTag("folder-filter"),
            )
            TouchIcon("create_new_folder", t(L.NewFolder)) { newFolder() }
            // Opens the phone's file picker through the documents host; the files land in this folder.
            TouchIcon("upload_file", t(L.OpenFile)) { DocumentRequests.request = DocRequest(DocPick.FILES, state.folderId) }
        }
        // Weight gives the list all the height left under the filter row, so it scrolls instead of
        // pushing past the Column.
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp)) {
            if (selectable) {
                item("all") {
                    TreeRow(t(L.Home), "inbox", 0, null, model.notes.count { !it.archived }, allNotesSelected) {
                        // A null folder id means no folder is selected, which is the same
                        // condition that highlights this entry.
                        go(null, LibraryPlace.All)
                    }
                }
            }
            // Rows are keyed by folder id, so each row keeps its state when filtering shifts
            // positions; the ids in rows must be unique, or LazyColumn throws.
            val row = FolderTreeItem(rows, state, model, index, selectable, actions, go)
            items(rows.size, key = { rows[it].first.id }) { row(this, it) }
        }
    }
}

/*
 * Builds the navigation drawer rows for the notes library and for flows. addFolderTreeItems adds
 * items to a caller's lazy list in a fixed order: Home and Pinned entries, a divider, one row per
 * folder, then the unfiled entry. The fixed entries are left out while a folder filter is typed.
 * FlowsDrawerZone draws its own scrolling column with an all-flows row, a divider and one row per
 * flow. Both hold no state and report taps and long presses only through their callbacks.
 */

/**
 * A null current while inFlows is true highlights the all-flows row. That row calls pick with
 * null, while a long press on a flow calls actions with its id.
 */
@Composable
fun FlowsDrawerZone(
    flows: List<Pair<FlowRecord, Int>>,
    pinned: Set<String>,
    current: String?,
    inFlows: Boolean,
    actions: (String?) -> Unit,
    pick: (String?) -> Unit,
) {
    // Colors come from the composition local, so they follow the palette provided higher in the
    // tree.
    val colors = LocalNotesPalette.current
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The count here is the number of flows, while each flow row shows its own listing count.
        TreeRow(
            name = stringResource(R.string.shell_all_flows),
            icon = "grid_view",
            depth = 0,
            open = null,
            count = flows.size,
            selected = inFlows && current == null,
            onOpen = { pick(null) },
        )
        // The sort below is stable, and false sorts before true, so ids A, B, C with only C pinned
        // appear as C, A, B.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = colors.edge,
        )
        // Pinned flows first, original order kept otherwise
        flows.sortedBy { pair -> pair.first.id !in pinned }.forEach { (flow, listing) ->
            TreeRow(
                name = flow.name,
                icon = "view_kanban",
                depth = 0,
                open = null,
                count = listing,
                trail = if (flow.id in pinned) {
                    { Symbol(name = "push_pin", size = 16, color = colors.ter) }
                } else {
                    // Only pinned flows get the trailing pin symbol.
                    null
                },
                selected = inFlows && current == flow.id,
                onActions = { actions(flow.id) },
                onOpen = { pick(flow.id) },
            )
        }
    }
}

/*
 * Builds the shell's navigation drawer: a scrollable list of graph sources that reports the picked
 * key, and a host that connects view model, library and task state to the drawer content. Opening
 * the drawer refreshes usage figures.
 */
// Lists the graph sources with their counts; picking a row reports its source key.
@Composable
fun GraphDrawerZone(
    counts: Map<String, Int>,
    current: String?,
    data: GraphData = GraphData.empty,
    pick: (String) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 12.dp)) {
        // Rows follow the map's iteration order, and only the row equal to current is highlighted,
        // so a null current highlights none.
        for ((source, count) in counts) {
            TreeRow(
                graphSourceLabel(source, data),
                graphSourceIcon(source),
                0,
                null,
                count,
                current == source,
            ) { pick(source) }
        }
    }
}

@Composable
fun ShellDrawerHost(
    vm: AppViewModel,
    drawer: ShellDrawerState,
    current: Int,
    library: LibraryState,
    tasks: TasksState,
    navigate: (Int) -> Unit,
    footer: ShellDrawerFooter,
) {
    // Navigates first, then closes the drawer, so content rows need no separate close call.
    val onNavigate = { index: Int ->
        navigate(index)
        drawer.close()
    }
    // Refresh usage figures whenever the drawer opens.
    LaunchedEffect(drawer.open) {
        // The effect reruns on every change of drawer.open, closing included, so this check limits
        // refreshes to openings.
        if (drawer.open) {
            vm.refreshUsage()
        }
    }
    ShellDrawer(drawer, navigate, footer) {
        // The lambda's section index is passed on as the section to show.
        ShellDrawerHostContent(vm, library, onNavigate, current, tasks, it)
    }
}

/*
 * Builds the body of the shell's side drawer by choosing one of four views from an integer
 * section, and ties every drawer item back to the matching tab: 0 is library, 1 is tasks, 2 is
 * flows and 3 is graph. The library and tasks views read their lists straight from the shared
 * AppViewModel. The flows and graph views each get their own account-keyed ViewModel and start
 * loading through a LaunchedEffect. Items are shown as open or selected only while selectedTab
 * equals that section's tab.
 */
// Drawer content for one section (library, tasks, flows or graph); each callback
// also switches to the tab that belongs to its section.
@Composable
private fun ColumnScope.ShellDrawerHostContent(
    model: AppViewModel,
    state: LibraryState,
    onTab: (Int) -> Unit,
    selectedTab: Int,
    tasksState: TasksState,
    section: Int,
) {
    // Any section other than 0, 1 or 2 falls through to the graph branch, so 3 and -1 both show
    // the graph.
    when (section) {
        // Library
        0 -> {
            val lib = LibraryModel(model.notes.toList(), model.folders.toList())
            // The keys are the two lists rather than lib, because lib is rebuilt on every
            // recomposition; remember compares keys by equals, so lists with the same contents
            // keep the same index.
            val index = remember(lib.notes, lib.folders) { LibraryIndex(lib) }
            // Remembering the callback on state and onTab hands FolderTreeContent the same lambda
            // across recompositions until one of them changes.
            val onPlace = remember(state, onTab) {
                { kind: String?, filter: LibraryPlace ->
                    state.go(kind, filter)
                    onTab(0)
                }
            }
            val onAction = remember(state, lib, onTab) {
                {
                    openFolderNameSheet(state, onTab, lib)
                }
            }
            FolderTreeContent(
                model = lib,
                state = state,
                index = index,
                go = onPlace,
                newFolder = onAction,
                selectable = selectedTab == 0,
                modifier = Modifier.weight(1f),
                actions = remember(state, onTab) {
                    { folder: Folder ->
                        state.actions(if (folder.vault) LibrarySheet.Vault else LibrarySheet.Folder, folder.id)
                        onTab(0)
                    }
                },
            )
        }
        // Tasks
        1 -> {
            // A Unit key runs libraryEffect once each time the tasks view enters composition, and
            // the effect is cancelled when the view leaves.
            LaunchedEffect(Unit) { startTasks(model) }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
            ) {
                // The remembered onTask lambda ignores every TaskAction, so tapping a task row
                // here does nothing, and only onStats switches to tab 1.
                ProjectRows(
                    tasks = model.tasks.toList(),
                    projects = model.taskProjects.toList(),
                    taskState = tasksState,
                    onTask = remember { { _: TaskAction -> } },
                    inspector = false,
                    linkTasks = true,
                    drawerOpen = selectedTab == 1,
                    onStats = remember(onTab) { { onTab(1) } },
                )
            }
        }
        // Flows
        2 -> {
            // Own instance, keyed by account so another account never sees these flows.
            val accountKey = NotesRepository.account(LocalContext.current)?.key().orEmpty()
            // The account key becomes part of the ViewModel key, so each account gets its own
            // FlowsViewModel in the same store.
            val flowsModel = viewModel<FlowsViewModel>(key = "flows-$accountKey")
            // Keyed on accountKey, so loading starts again when the account changes.
            LaunchedEffect(accountKey) { flowsModel.start() }
            val fm = flowsModel.model
            // The pins JSON is parsed again only when its raw string changes; a missing entry
            // falls back to "{}", so every flow reads as unpinned.
            val prefs = remember(fm.preferences["pins"]) {
                JSONObject(fm.preferences["pins"] ?: "{}")
            }
            // Each flow is paired with its card count, so a flow with 3 cards becomes (flow, 3).
            val flows = fm.flows.map { flow ->
                flow to fm.flowCards(flow).size
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Pins are kept only for flows in this list whose entry is true; an entry for an
                // unlisted flow is dropped.
                FlowsDrawerZone(
                    flows = flows,
                    pinned = flows.map { it.first.id }.filter { prefs.optBoolean(it) }.toSet(),
                    current = model.openFlowId,
                    inFlows = selectedTab == 2,
                    actions = remember(onTab, model) {
                        { id: String? ->
                            model.requestedFlowActions = id
                            // The request is stored on the shared AppViewModel before the tab
                            // switch, and a null id is stored as an empty string.
                            onTab(2)
                        }
                    },
                    pick = remember(onTab, model) {
                        { id: String? ->
                            model.requestedFlowId = id.orEmpty()
                            onTab(2)
                        }
                    },
                )
            }
        }
        // Graph
        else -> {
            // The graph ViewModel is keyed by tasksAccountKey, unlike the flows ViewModel, which
            // uses the repository account.
            val graphModel = viewModel<GraphViewModel>(key = "graph-${model.tasksAccountKey}")
            LaunchedEffect(graphModel) { graphModel.start() }
            val data = graphModel.state.data
            // The per-source counts are computed again only when data changes, mapping each source
            // row to its count.
            val sources = remember(data) {
                GraphSources.rows(data).associateWith { GraphSources.count(data, it) }
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                GraphDrawerZone(
                    counts = sources,
                    current = if (selectedTab == 3) graphModel.state.query.source else null,
                    data = data,
                    pick = remember(graphModel, onTab) {
                        { source: String ->
                            graphModel.query(graphModel.state.query.copy(source = source))
                            // Copying the query replaces only the source, so every other query
                            // field is kept.
                            onTab(3)
                        }
                    },
                )
            }
        }
    }
}

/*
 * Prepares library state for the folder-name sheet and provides an optional shell drawer state to
 * composables.
 */
// Opens the folder-name sheet; the new folder's parent is the current folder unless that folder is a vault root.
private fun openFolderNameSheet(
  state: LibraryState,
  onSelect: (Int) -> Unit,
  model: LibraryModel,
) {
  val folderId = state.folderId
  state.formParent =
    if (folderId == null || vaultRoot(model.folders, folderId) != null) null else folderId
  // Cleared so the sheet never shows text left from an earlier entry.
  state.formText = ""
  state.sheet = LibrarySheet.FolderName
  onSelect(0)
}

/**
 * Reads outside a provider get null, so callers must handle a missing drawer.
 */
internal val LocalShellDrawer = staticCompositionLocalOf<ShellDrawerState?> { null }

/** Makes a small control a labelled button with at least the minimum touch size. */
private fun Modifier.interactiveTapTarget(label: String, onClick: () -> Unit): Modifier =
    this.minimumInteractiveComponentSize().clickable(onClickLabel = label, role = Role.Button, onClick = onClick)

/** The small lock shown after a protected row's title, announced as [label]. */
@Composable
private fun LockMark(label: String) {
    Box(Modifier.semantics { contentDescription = label }) { Symbol("lock", 14, LocalNotesPalette.current.ter) }
}

/** The drawer label of a graph source; a vault source is named by its vault folder. */
@Composable
private fun graphSourceLabel(source: String, data: GraphData): String = when (source) {
    GraphSources.ALL -> et("Todo", "Everything")
    GraphSources.NOTES -> et("Notas", "Notes")
    GraphSources.TASKS -> et("Tareas", "Tasks")
    GraphSources.LEADS -> et("Tarjetas", "Cards")
    GraphSources.TRANSCRIPTIONS -> et("Transcripciones", "Transcriptions")
    GraphSources.IMPORTS -> et("Importadas", "Imported")
    GraphSources.MANUAL -> et("Escritas", "Written")
    GraphSources.TAGS -> et("Etiquetas", "Tags")
    GraphSources.DRIVE -> "Drive"
    else -> GraphSources.vaultRoot(data, source)?.title ?: source.removePrefix(GraphSources.VAULT)
}

/** The drawer symbol of a graph source. */
private fun graphSourceIcon(source: String): String = when (source) {
    GraphSources.ALL -> "hub"
    GraphSources.NOTES -> "description"
    GraphSources.TASKS -> "task_alt"
    GraphSources.LEADS -> "view_kanban"
    GraphSources.TRANSCRIPTIONS -> "graphic_eq"
    GraphSources.IMPORTS -> "upload_file"
    GraphSources.MANUAL -> "edit_note"
    GraphSources.TAGS -> "sell"
    GraphSources.DRIVE -> "add_to_drive"
    else -> "folder"
}

/**
 * The task projects in the drawer: all tasks, the inbox and each project with its open task
 * count. Picking one selects it in [taskState] and shows the Tasks tab through [onStats]; rows are
 * highlighted only while the drawer belongs to Tasks ([drawerOpen]); [inspector] leaves out the
 * counts.
 */
@Composable
private fun ProjectRows(
    tasks: List<TaskItem>,
    projects: List<TaskProject>,
    taskState: TasksState,
    onTask: (TaskAction) -> Unit,
    inspector: Boolean,
    linkTasks: Boolean,
    drawerOpen: Boolean,
    onStats: () -> Unit,
) {
    val open = tasks.filter { !it.archived && it.status != "completed" }
    fun pick(project: String) {
        taskState.project = project
        onStats()
    }
    TreeRow(et("Todas", "All"), "task_alt", 0, null, open.size.takeUnless { inspector }, drawerOpen && taskState.project == "__all__") { pick("__all__") }
    TreeRow(et("Entrada", "Inbox"), "inbox", 0, null, open.count { it.projectId == null }.takeUnless { inspector }, drawerOpen && taskState.project == "__inbox__") { pick("__inbox__") }
    projects.sortedBy { it.orderIndex }.forEach { project ->
        TreeRow(
            name = project.name,
            icon = "folder",
            depth = 0,
            open = null,
            count = open.count { it.projectId == project.id }.takeUnless { inspector },
            selected = drawerOpen && taskState.project == project.id,
            onOpen = { pick(project.id) },
        )
    }
}
