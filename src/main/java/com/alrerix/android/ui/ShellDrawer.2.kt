/*
 * Draws the shell's navigation drawer and the small count badge used for activity. ShellDrawer
 * reads visibility and the selected section from ShellDrawerState. It stacks an upper scrolling
 * zone (wordmark plus one row per ShellDrawerSection), a thin border, and a lower scrolling zone
 * filled by the caller's zone lambda. Row counts and flags come from the footer, looked up by each
 * section's spaceId. Taps report the section's ordinal through onNavigate.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import zed.rainxch.talnolio.foundation.RikkaTheme

/** A drawer row's height and clip shape by look. */
private data class DrawerRowLook(
    val minHeight: Dp,
    val clip: Shape,
)

/**
 * All three looks share the ShellDrawerSpec.row height. Only Paneles swaps the pill clip for the
 * theme's medium shape.
 */
@Composable
private fun drawerRowLook(): DrawerRowLook {
    return when (LocalWaLook.current) {
        WaLook.Tonal -> DrawerRowLook(ShellDrawerSpec.row, CircleShape)
        WaLook.Paneles -> DrawerRowLook(ShellDrawerSpec.row, RikkaTheme.shapes.md)
        WaLook.Clasica -> DrawerRowLook(ShellDrawerSpec.row, CircleShape)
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

/** The shell navigation drawer: a [SideDrawer] whose panel holds the wordmark
 *  and section rows in the upper zone and the active section's zone below. */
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
        testTag = "shell-drawer",
    ) {
        // Both zones take weight(1f), so each gets an equal share of the panel height minus the
        // border. Each zone scrolls on its own.
        Column(Modifier.fillMaxSize()) {
            // Upper zone — the wordmark and the section rows.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(ShellDrawerSpec.zonePadH, ShellDrawerSpec.zonePadTop),
            ) {
                Box(
                    Modifier.fillMaxWidth().height(ShellDrawerSpec.wordmarkZoneHeight),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Image(
                        painter = painterResource(R.drawable.wa_line_dark),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(palette.foreground),
                        modifier = Modifier.width(ShellDrawerSpec.wordmarkWidth),
                    )
                }
                // Rows follow the enum's declaration order, and onNavigate receives the section's
                // ordinal. Reordering the entries therefore changes the numbers callers get.
                // Sections with a null spaceId show 0 jobs and 0 attention. Only the Tag row can
                // show validating, and only the Public row can show the total-attention flag.
                ShellDrawerSection.entries.forEach { section ->
                    SectionRow(
                        section = section,
                        active = state.activeIn(section),
                        validating = section == ShellDrawerSection.Tag && footer.tagCatalogValidating,
                        publicAttention = section == ShellDrawerSection.Public && footer.totalAttention > 0,
                        jobs = section.spaceId?.let(footer.jobs) ?: 0,
                        attention = section.spaceId?.let(footer.attentionCount) ?: 0,
                        onClick = { onNavigate(section.ordinal) },
                    )
                }
            }

            // A thin border splits the two zones.
            Box(Modifier.fillMaxWidth().height(RikkaTheme.borderWidth.thin).background(RikkaTheme.colors.border))

            // Lower zone — the active section's content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(ShellDrawerSpec.zonePadH, ShellDrawerSpec.zonePadTop),
            ) {
                // The lambda runs as an extension on this Column's scope, so its children stack
                // vertically inside the scrolling lower zone. It receives state.selected as the
                // section index.
                zone(this, state.selected)
            }
        }
    }
}
