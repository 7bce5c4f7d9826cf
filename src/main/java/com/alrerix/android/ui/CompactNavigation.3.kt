/*
 * Draws the compact module bar: a transparent top app bar whose title is a canvas of module pills,
 * with a menu icon on the left and activity actions on the right. The default callbacks and job
 * count come from a composition-local CompactNavigation. If that navigation is in focus mode, the
 * bar shrinks to one exit control. Otherwise it works out the visible slots, the motion for each
 * slot, the pill fits and the track spans, then hands them all to ModuleBarCanvas.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

/**
 * Defaults to a new CompactNavigation, so ModuleBar's default parameters still resolve when
 * nothing provides one.
 */
private val LocalCompactNavigation = staticCompositionLocalOf { CompactNavigation() }

// Null unless a caller provides shared motion; ModuleBar then remembers its own.
private val LocalModuleBarMotion = staticCompositionLocalOf<ModuleBarMotion?> { null }

/**
 * The default onMenu is remembered per drawer and selected, so it passes the current module to
 * drawer and keeps the same identity until either of them changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModuleBar(
    selected: Int,
    onSelect: (Int) -> Unit = LocalCompactNavigation.current.module,
    onMenu: () -> Unit = LocalCompactNavigation.current.drawer.let { drawer ->
        remember(drawer, selected) { { drawer(selected) } }
    },
    onActivity: () -> Unit = LocalCompactNavigation.current.activity,
    jobs: Int = LocalCompactNavigation.current.jobs,
) {
    val palette = LocalNotesPalette.current
    val navigation = LocalCompactNavigation.current
    // The focus check comes first, so in focus mode the function returns before any bar state is
    // remembered.
    if (navigation.focus) {
        // Focus mode shows only the control that leaves it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, end = 4.dp)
                .testTag("focus-exit"),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TouchIcon(
                name = "close_fullscreen",
                label = tr("Salir del modo enfoque", "Leave focus mode"),
                size = 20,
                onClick = navigation.toggleFocus,
            )
        }
        return
    }
    // A width below 360dp counts as narrow, and this flag is passed to both the navigation icon
    // and the actions helper.
    val narrow = LocalConfiguration.current.screenWidthDp < 360
    // Labels and icons are parallel lists indexed by module slot 0 to 3.
    val labels = listOf(L.Notes, L.Tasks, L.Flows, L.Graph)
    val icons = listOf("note_stack", "task_alt", "view_kanban", "hub")
    val motion = LocalModuleBarMotion.current ?: remember { ModuleBarMotion() }
    val reducedMotion = LocalReducedMotion.current
    // The selected module always stays visible, even when hidden in settings.
    val visibleSlots = labels.indices.filter { it == selected || AppSettings.moduleVisible(it) }
    // Holds one motion entry per visible slot, in the same order as visibleSlots.
    val moduleMotion = visibleSlots.map { slot -> motion.of(slot, selected) }
    // A change in the visible set rebuilds every PillFit, which drops any earlier fit state.
    val fits = remember(visibleSlots) { visibleSlots.map { PillFit() } }
    // Restarts whenever the selection, the motion object or the reduced-motion flag changes, and
    // reports the new selection to the motion object.
    LaunchedEffect(selected, motion, reducedMotion) { motion.select(selected, reducedMotion) }
    val waLook = LocalWaLook.current
    val modules = getModules(waLook)
    val tint = palette.tint2
    // Two floats per visible module.
    val trackSpans = remember(visibleSlots) { FloatArray(visibleSlots.size * 2) }
    // Insets are zeroed and both container colors are transparent, so the bar takes only
    // modules.bar of height.
    TopAppBar(
        modifier = Modifier
            .testTag("compact-modules")
            .steadyAcrossPlaces(),
        title = {
            ModuleBarCanvas(
                moduleMotion,
                trackSpans,
                modules,
                tint,
                fits,
                visibleSlots,
                icons,
                labels,
                selected,
                onSelect,
            )
        },
        navigationIcon = {
            moduleBarNavigationIcon(onMenu, narrow, navigation)
        },
        actions = {
            moduleBarActions(narrow, onActivity, jobs)
        },
        expandedHeight = modules.bar,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
            navigationIconContentColor = palette.text,
            titleContentColor = palette.text,
            actionIconContentColor = palette.sec,
        ),
    )
}
