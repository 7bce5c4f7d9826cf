/*
 * Shows a modal side drawer whose open state is owned by the caller through the open flag and
 * onClose. One effect moves the drawer toward the requested state, snapping when reduced motion is
 * on. A second effect watches the drawer's own target and calls onClose when the drawer starts
 * closing by itself (a swipe or scrim tap) while the caller still shows it. Once the drawer has
 * fully settled closed, nothing is composed.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import kotlin.comparisons.minOf

/**
 * Composables with no provider above them get a fresh ShellDrawerState from this default.
 */
val LocalShellDrawer = compositionLocalOf { ShellDrawerState() }

private val ModuleIcons = listOf("note_stack", "task_alt", "view_kanban", "hub")
private val ModuleLabels =
    listOf(L.Notes, L.Tasks, L.Flows, L.Graph)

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
        // The sheet never exceeds ShellDrawerSpec.maxWidth. On a narrow screen, maxWidth minus the
        // uncovered strip is smaller and wins.
        val width = minOf(
            ShellDrawerSpec.maxWidth,
            // Leave a strip of the screen uncovered.
            maxWidth - ShellDrawerSpec.uncovered,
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
