/*
 * Builds the graph screen from one shared GraphState, with the camera animated through a
 * GraphCameraMotion bound to that state. Keyed effects do the screen's timed work: the one-time
 * fit per fit token, camera travel to a focused node and back, auto-clearing notices and debounced
 * search. Layers are drawn in order: canvas, header, floating controls, node card or sheet, other
 * sheets, then the guide overlay on top. The measured header height pads the canvas and positions
 * top banners. The collapsed node card's measured height lifts the canvas buttons above it.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.graph.GraphSearch
import kotlinx.coroutines.delay

/**
 * Graph screen body: the canvas with its camera effects, the header, the floating
 * controls, the sheets and the guide overlay.
 */
@Composable
fun GraphSurface(state: GraphState, actions: GraphActions, tablet: Boolean = false, listHint: Boolean = false) {
    val palette = LocalNotesPalette.current
    val density = LocalDensity.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reducedMotion = remember { AppSettings.reducedMotion(context) }
    // A new state or screen density builds a new motion object, so camera animations always act on
    // the current state.
    val motion = remember(state, density) { GraphCameraMotion(state, scope, density, reducedMotion) }
    // Lets the once-remembered closeGuide reach the latest actions instead of those from the first
    // composition.
    val currentActions = rememberUpdatedState(actions)

    // Keyed on whether the canvas has a width, so a fit requested before layout runs once the
    // canvas is measured. Recording the handled token in fitted stops later recompositions from
    // refitting. A camera the user has moved is left alone.
    LaunchedEffect(state.fitToken, state.canvas.width > 0) {
        if (state.fitToken != state.fitted && state.canvas.width > 0) {
            state.fitted = state.fitToken
            if (!state.moved) state.fit()
        }
    }
    // The last key turns true once the travel target has a position, which restarts the effect so
    // travel can run after layout places the node.
    LaunchedEffect(state.selected, state.travel, state.canvas.width > 0, state.travel.let { it != null && state.positions.index.containsKey(it) }) {
        if (state.selected == null) {
            state.home = null
            return@LaunchedEffect
        }
        // Nothing happens unless the pending travel is for the selected node. If focusTarget
        // returns null, travel stays set and is tried again when a key changes.
        val focus = state.travel?.takeIf { it == state.selected } ?: return@LaunchedEffect
        val target = state.focusTarget(focus) ?: return@LaunchedEffect
        state.travel = null
        // The camera is saved only on the first focus. Focusing node A and then node B still
        // returns to where the camera was before A.
        if (state.home == null) state.home = state.scale to state.offset
        motion.travel(target.first, target.second)
    }

    // Leaves the focused node and moves the camera back to where it was before focusing.
    val leaveFocus: () -> Unit = {
        val home = state.home
        state.home = null
        state.select(null)
        home?.let { (scale, offset) -> motion.travel(scale, offset) }
    }

    val closeGuide = remember(state, currentActions) {
        {
            // Checking the flag first means guideSeen is reported once, even if a tap and Back
            // both close the guide.
            if (state.guide) {
                state.guide = false
                currentActions.value.guideSeen()
            }
        }
    }
    val showGuide = state.guide && state.data.nodes.isNotEmpty()
    // A new notice restarts this effect and cancels the pending delay, so each notice gets its own
    // full four seconds.
    LaunchedEffect(state.notice) {
        if (state.notice == null) return@LaunchedEffect
        delay(4000)
        state.notice = null
    }
    // Any change to the data, text or filters cancels the running effect during the 180 ms delay.
    // Search therefore runs only after typing pauses, and it returns at most 5 hits.
    LaunchedEffect(state.data, state.search, state.searching, state.query.tasks, state.query.flows) {
        if (!state.searching || state.search.isBlank()) {
            state.hits = GraphSearch.Result.Empty
            return@LaunchedEffect
        }
        delay(180)
        state.hits = GraphSearch.search(state.data, state.search, 5, state.query)
    }

    // Heights measured at run time from the header column and the collapsed node card.
    var topInset by remember { mutableStateOf(0.dp) }
    var bottomInset by remember { mutableStateOf(0.dp) }
    // Bottom clearance for the canvas buttons and list hint: 96 dp on phones, 16 dp on tablets.
    val headerPad = if (tablet) 16.dp else 96.dp
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.canvas)
            .testTag("graph-screen")
            .then(
                if (showGuide) {
                    // While the guide is shown, the first touch down anywhere on the screen closes
                    // it.
                    Modifier.pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            closeGuide()
                        }
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = topInset, bottom = if (tablet) 0.dp else 80.dp)
                .clipToBounds(),
        ) {
            GraphCanvas(state, actions, density.density, motion, reducedMotion, closeGuide)
            GraphStatus(state = state, actions = actions)
        }

        Column(
            Modifier
                .background(palette.canvas)
                .onSizeChanged { topInset = with(density) { it.height.toDp() } },
            verticalArrangement = Arrangement.Top,
        ) {
            PaperHeader {
                if (!tablet) ModuleBar(3)
                GraphHeader(state, actions, tablet)
            }
            // While a node is selected, the focus bar takes the filters' place and offers the way
            // back to the saved camera.
            if (state.selected != null) GraphFocusBar(state, leaveFocus) else GraphFilters(state, actions)
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.edge))
        }

        val noSelection = state.selected == null && !state.searching
        val selectedCollapsed = state.selected != null && !state.expanded
        if ((noSelection || selectedCollapsed) && state.data.nodes.isNotEmpty()) {
            GraphCanvasButtons(
                state,
                actions,
                motion,
                Modifier.align(Alignment.BottomEnd).padding(
                    end = 16.dp,
                    bottom = when {
                        // Keeps the buttons above the collapsed card: a 120 dp card puts them 144
                        // dp from the bottom.
                        selectedCollapsed -> bottomInset + 24.dp
                        // With the list hint shown, the buttons sit 72 dp higher so they clear it.
                        listHint -> 72.dp + headerPad
                        else -> headerPad
                    },
                ),
            )
        }
        if (listHint && noSelection) GraphListHint(Modifier.align(Alignment.BottomCenter).padding(12.dp, 0.dp, 12.dp, headerPad), { state.listOpen = true })
        // imePadding keeps the search panel above the on-screen keyboard.
        if (state.searching) Box(Modifier.fillMaxSize().imePadding()) { GraphSearchPanel(state, actions) }
        if (!tablet && state.selected == null) {
            FloatingActionsBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                onClick = { state.searching = true },
            )
        }
        state.notice?.let { GraphNotice(text = it, modifier = Modifier.align(Alignment.TopCenter).padding(top = topInset + 12.dp)) }
        // The picks bar shares the top-centre slot with the notice, so it shows only when no
        // notice, sheet or search is open.
        if (state.picks.isNotEmpty() && state.sheet == null && state.notice == null && !state.searching) {
            GraphPicksBar(state = state, modifier = Modifier.align(Alignment.TopCenter).padding(top = topInset + 12.dp))
        }

        state.selected?.let {
            if (state.expanded) {
                GraphNodeSheet(state, actions)
            } else {
                GraphNodeCard(
                    state,
                    actions,
                    leaveFocus,
                    Modifier.align(Alignment.BottomCenter).onSizeChanged { bottomInset = with(density) { it.height.toDp() } },
                )
            }
        }
        // The sheet is a single value, so at most one of these sheets is open at a time.
        when (state.sheet) {
            GraphSheet.CONFIG -> GraphConfigSheet(state, actions)
            GraphSheet.VIEWS -> GraphViewsSheet(state, actions)
            GraphSheet.TAGS -> GraphTagsSheet(state, actions)
            GraphSheet.EXPORT -> GraphExportSheet(state, actions)
            GraphSheet.CONTEXT -> GraphContextSheet(state, actions)
            null -> Unit
        }
        GraphNodeMenu(state, actions)
        if (state.naming != null) GraphNamingSheet(state, actions)
        if (state.listOpen) GraphNodeList(state, actions)
        // Back closes the guide rather than leaving the screen while the guide is visible.
        if (showGuide) BackHandler(onBack = closeGuide)
        AnimatedVisibility(
            visible = showGuide,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(motionSpec(LocalReducedMotion.current, Motion.arrive(220))),
            exit = fadeOut(motionSpec(LocalReducedMotion.current, Motion.leave(160))),
        ) {
            GraphGuide(closeGuide)
        }
    }
}
