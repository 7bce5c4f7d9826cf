/*
 * Renders the capture screen and picks a layout from the available width: at 840dp or wider it
 * shows the tablet workspace, otherwise a crossfade between one full-screen page at a time. Every
 * user intent leaves through the `action` string callback, and edits leave through `change`. The
 * compact navigation read from the composition is wrapped so that its search, assistant and
 * settings entries send "back" first and then call the outer handler. The wrapper is then provided
 * to everything below it.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import kotlin.collections.setOf

@Composable
fun CaptureSurface(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit = { _, _ -> },
    background: @Composable () -> Unit = {},
    module: Int = 0,
    assistant: (@Composable () -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    // Matches the item whose row id equals `state.selectedId`, and is null when nothing is
    // selected or the id is absent from the snapshot.
    val selected = model.snapshot.items.find { it.row.id == state.selectedId }
    val compactNavigation = LocalCompactNavigation.current
    // Keyed on the outer navigation and `action`, so the wrapper is rebuilt only when either
    // changes and not on every recomposition.
    val navigation = remember(compactNavigation, action) {
        CompactNavigation(
            { moduleId -> action("module:$moduleId") },
            { action("account") },
            { action("activity") },
            { action("back"); compactNavigation.search() },
            { action("back"); compactNavigation.assistant() },
            { action("route:Dictate") },
            { action("menu") },
            compactNavigation.captureInNote,
            compactNavigation.jobs,
            compactNavigation.focus,
            compactNavigation.noteCapture,
            compactNavigation.readAloud,
            compactNavigation.recordings,
            compactNavigation.toggleFocus,
            { action("back"); compactNavigation.settings() },
        )
    }
    // Back closes an open sheet first, otherwise steps back.
    val dismiss = remember(action, state) {
        { action(if (state.sheet != CaptureSheet.None) "dismiss-sheet" else "back") }
    }
    // The lambda is remembered with `state` as a key, so each new state yields a callback that
    // checks the current sheet rather than a stale one.
    BackHandler(onBack = dismiss)
    BoxWithConstraints(Modifier
        .fillMaxSize()
        .background(p.raised)
        .testTag("capture-${state.page.name.lowercase()}")) {
        // Descendants, including the list header below, read this wrapped navigation instead of
        // the one supplied from above.
        CompositionLocalProvider(LocalCompactNavigation provides navigation) {
        // At 840dp and wider the two-pane tablet workspace is shown.
        val wide = maxWidth >= 840.dp
        TabletOr(wide, module) {
            if (wide) {
                CaptureTabletWorkspace(
                    state = state,
                    model = model,
                    detailAssistant = assistant,
                    selectedItem = selected,
                    onAction = action,
                    onEdit = change,
                )
            } else {
        // The crossfade key is chosen by the first condition that holds, in order: page, then
        // searching, then parked page, then sheet. For example, a state that is searching and also
        // has a sheet open yields "search".
        Crossfade(
            targetState = when {
                state.page != CapturePage.Home -> "home"
                state.searching -> "search"
                state.parkedPage != null -> "parked"
                state.sheet != CaptureSheet.None -> "sheet"
                else -> "list"
            },
            animationSpec = tween(200), label = "page",
        ) { page ->
            when (page) {
                "home" -> Box(Modifier.fillMaxSize()) { background() }
                "sheet" -> if (assistant != null) {
                    // The scaffold's back arrow closes only the sheet, matching what the system
                    // back does while a sheet is open.
                    SubPageScaffold(p, stringResource(R.string.assistant_title), onBack = { action("dismiss-sheet") }) {
                        assistant()
                    }
                } else CaptureBackdrop(model.openRouter)
                "list" -> {
                    val listNavigation = LocalCompactNavigation.current
                    Column(Modifier.fillMaxSize()) {
                        PageHeader(
                            title = stringResource(R.string.nav_home),
                            leading = Triple(
                                if (hasCompactNavigation(listNavigation)) PodIcon.Menu else PodIcon.ArrowLeft,
                                if (hasCompactNavigation(listNavigation)) R.string.action_open_menu else R.string.action_back,
                            ) {
                                // The leading button's icon, label and click all depend on the
                                // same check, so they stay consistent: menu opens the compact
                                // menu, arrow sends "back".
                                if (hasCompactNavigation(listNavigation)) openCompactMenu(listNavigation) else action("back")
                            },
                        )
                        // Weight 1 gives the workspace all the height left under the header.
                        LibraryWorkspace(
                            state = state,
                            tick = model.tick,
                            openRouter = model.openRouter,
                            snapshot = model.snapshot,
                            availableTags = model.tags,
                            speakersSeen = model.speakersSeen,
                            speakersById = model.speakersById,
                            faceGroups = model.faceGroups,
                            modifier = Modifier.weight(1f),
                            onAction = action,
                        )
                    }
                }
                else -> {
                    // The parked page reuses the whole model with only the page and its title
                    // replaced. The title is null when `pageTitles` has no entry for that page.
                    val parkedModel = model.copy(
                        page = checkNotNull(state.parkedPage),
                        pageTitle = model.pageTitles[state.parkedPage],
                    )
                    Column(Modifier.fillMaxSize()) {
                        PageHost(parkedModel, state, Modifier.weight(1f), action)
                    }
                }
            }
        }
            }
        }
        }
    }
}

const val CAPTURE_HINTS = "alrerix-capture-hints"
const val SPEAKERS_SEEN = "speakersSeen"
private const val DORMANT_CAPTURE_OPTIONS = false
/**
 * 80,000,000 nanoseconds is 80 ms.
 */
private const val WAVE_STEP_NANOS = 80_000_000L
/**
 * 250,000,000 nanoseconds is 250 ms.
 */
private const val WAVE_REST_NANOS = 250_000_000L
private val SPEAKERS_COST_PAGES = setOf(CapturePage.File, CapturePage.Batch, CapturePage.Link, CapturePage.Retranscribe)
