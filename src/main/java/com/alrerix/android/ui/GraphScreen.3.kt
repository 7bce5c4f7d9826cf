/*
 * Shows the node graph screen. It loads the graph model once and builds a GraphActions bundle
 * whose callbacks create notes, open nodes, copy links to the clipboard and refresh. It then picks
 * a framed or full-screen surface by the available width. Opening a node goes through
 * openGraphNode, which maps the node to a navigate index plus a request on AppViewModel. Compact
 * mode follows reduced motion or the live touch-exploration state.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphNode
import com.alrerix.android.graph.GraphSources
import com.alrerix.android.graph.GraphViewModel

@Composable
fun GraphScreen(
    vm: AppViewModel,
    onCreateNote: () -> Unit = {},
    navigate: (Int) -> Unit,
    model: GraphViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    val state = model.state
    val context = LocalContext.current.applicationContext
    val compact = reduceMotion() || rememberTouchExploration(context)
    val copiedNotice = "Link copied."
    val copyFailedNotice = "Could not copy link."
    // Reads model.state at call time rather than using the state captured during composition.
    val openNode: (GraphNode) -> Unit = { openGraphNode(vm, model.state, it, navigate) }
    val actions =
        GraphActions(
            create = onCreateNote,
            open = openNode,
            openSelected = {
                state.selected?.let(openNode)
                Unit
            },
            copy = { label: String, markdown: String ->
                val graphState = model.state
                var notice = copiedNotice
                try {
                    // Any exception from getting or using the clipboard is logged, and the notice
                    // switches to the failure text. The notice goes to the state read before the
                    // attempt.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(label, markdown))
                } catch (e: Exception) {
                    Log.w("AlrerixGraph", "Copy link failed", e)
                    notice = copyFailedNotice
                }
                graphState.notice = notice
            },
            refresh = { model.load(true) },
        )

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(LocalWhisperTone.current.paper),
    ) {
        // Wide layouts show the graph inside the tablet frame.
        if (maxWidth >= 840.dp) {
            // At 840dp or wider, for example a 900dp tablet, the surface is drawn inside
            // TabletFrame with true as its third argument.
            TabletFrame(3) {
                GraphSurface(model.state, actions, true, compact)
            }
        } else {
            GraphSurface(model.state, actions, compact = compact)
        }
    }
}

@Composable
fun rememberTouchExploration(context: Context): Boolean {
    val manager = remember { context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager }
    // Seeds from the current setting; the listener below keeps it current afterwards.
    var enabled by remember { mutableStateOf(manager?.isTouchExplorationEnabled == true) }
    DisposableEffect(manager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled = it }
        manager?.addTouchExplorationStateChangeListener(listener)
        // Unregistering on dispose stops the listener from writing to state that has left
        // composition.
        onDispose { manager?.removeTouchExplorationStateChangeListener(listener) }
    }
    return enabled
}

fun openGraphNode(
    vm: AppViewModel,
    state: GraphState,
    node: GraphNode,
    navigate: (Int) -> Unit,
) {
    // Kind checks come before reference checks, so a Note whose reference is "flow" still opens
    // the library at index 0.
    if (node.kind == GraphKind.Note || node.kind == GraphKind.Transcription) {
        navigate(0)
        vm.openLibraryLink(node.rawId)
        return
    }
    if (node.kind == GraphKind.Task) {
        vm.openTaskLink(node.rawId)
        navigate(1)
        return
    }
    if (node.kind == GraphKind.Card) {
        vm.requestedCardId = node.rawId
        navigate(2)
        return
    }
    // A node opens as a folder if its reference says so, or if it is a Folder kind from a vault
    // source.
    if (node.reference == "folder" || (node.kind == GraphKind.Folder && GraphSources.isVault(node.source))) {
        navigate(0)
        vm.openLibraryLink(node.rawId, "folder")
        return
    }
    if (node.reference == "task-project") {
        vm.requestedTaskProject = node.rawId
        navigate(1)
        return
    }
    if (node.reference == "flow") {
        vm.requestedFlowId = node.rawId
        navigate(2)
        return
    }
    // Tags have no destination, so they only clear the selection. Any other unmatched node does
    // nothing.
    if (node.kind == GraphKind.Tag) {
        state.select(null)
    }
}
