/*
 * Builds the capture menu as a Compose overlay: a tappable scrim, with a panel anchored at the
 * bottom that holds a dictation row, an optional pinned meeting row and a scrollable area of tool
 * pills and action tiles. Every choice calls onDismiss before its own action, so the menu is
 * dismissed before it navigates, calls the note callback or opens an activity. When atCursor is
 * non-null, the media and link tiles and the pinned meeting row send a kind string to it instead
 * of routing, and the meeting and batch tiles leave the grid. CaptureChoiceRow draws both the
 * dictation row and the pinned meeting row, and CaptureTools reads the bubble setup state once to
 * label its pills, each drawn by ToolPill.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.permissions.BubbleSetup
import com.alrerix.android.permissions.BubbleSetupActivity

/**
 * Bottom-anchored capture menu: dictation, transcription sources and text tools.
 * With [atCursor] set, the transcription choices act on the open note.
 */
@Composable
fun CaptureMenu(
    onDismiss: () -> Unit,
    onRoute: (L) -> Unit,
    onRecordings: () -> Unit,
    /** Number of recordings waiting in the recordings folder. */
    recordings: Int = LocalCompactNavigation.current.recordings,
    /** Dictation handler; when null, Dictate is routed through [onRoute]. */
    onDictate: (() -> Unit)? = null,
    inNote: Boolean = false,
    /** Set while a note is open: receives the capture kind ("meeting", "file" or "link") for it. */
    atCursor: ((String) -> Unit)? = null,
    noteTitle: String? = null,
) {
    val p = LocalNotesPalette.current
    val title = stringResource(R.string.capture_menu_title)
    // Tiles that navigate call route, not onRoute, so the dismissal always comes before onRoute.
    val route: (L) -> Unit = {
        onDismiss()
        onRoute(it)
    }
    LiveDictationReady("menu")
    // Back dismisses the menu rather than popping the screen below it.
    BackHandler(onBack = onDismiss)

    // BoxWithConstraints supplies the maxHeight used below, so the panel cap follows the space
    // this box really gets; for example, 800dp tall gives a panel of at most 400dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Drawn before the Column, so the panel sits on top of it. Tapping it calls the same
        // onDismiss as the Back handler.
        FadeScrim(
            BrandInk.scrim.copy(alpha = 0.18f),
            onClick = onDismiss,
        )
        // The modifier order matters: clip comes before background so the fill takes the panel
        // shape, the border reuses that shape, and the last padding insets the content inside the
        // border. TransformOrigin(0.9f, 1f) puts the growth origin near the lower right corner.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = 80.dp)
                .growFromAnchor(TransformOrigin(0.9f, 1f))
                .fillMaxWidth()
                // The menu grows with its content only up to half the screen height.
                .heightIn(max = maxHeight / 2)
                .clip(Radius.panel)
                .background(if (p.dark) p.hover else p.raised)
                .border(1.dp, p.edge, Radius.panel)
                .padding(WaTokens.Space.s6)
                .testTag("capture-menu")
                .semantics { paneTitle = title },
        ) {
            // Choosing a capture kind for the open note also closes the menu.
            val open: ((String) -> Unit)? = atCursor?.let { cursor ->
                { r: String ->
                    onDismiss()
                    cursor(r)
                }
            }
            // A null noteTitle becomes an empty string, which NoteChip treats as blank and so
            // shows only its generic label.
            if (atCursor != null) NoteChip(noteTitle ?: "")
            // Dictation does not go through route, so onRoute gets L.Dictate only when onDictate
            // is null. The dismissal still comes first.
            DictateRow(
                inNote = inNote,
                onClick = {
                    // Dismiss first, then act.
                    onDismiss()
                    // Use the dictation handler if given, else route to Dictate.
                    if (onDictate != null) onDictate() else onRoute(L.Dictate)
                },
            )
            // At the cursor, the meeting choice is pinned above the scrolling list.
            if (open != null) {
                // This pinned row is a compact Accent tile, so its detail text is not drawn, but
                // it still reaches screen readers through the row's content description. Its tag
                // differs from that of the meeting tile in the grid, which is dropped in this
                // mode.
                CaptureChoiceRow(
                    icon = "groups",
                    label = stringResource(R.string.capture_menu_meeting),
                    detail = et("Virtual o presencial", "Virtual or in person"),
                    onClick = { open("meeting") },
                    tag = "capture-meeting-here",
                    tile = ChoiceTile.Accent,
                    compact = true,
                    modifier = Modifier.padding(bottom = WaTokens.Space.s6),
                )
            }
            // weight(1f, fill = false) lets this area take at most the height left inside the
            // capped panel without stretching to fill it when the content is short.
            FitOrScroll(
                "capture-menu-more",
                Modifier.weight(1f, fill = false),
                true,
            ) {
                CaptureTools(
                    recordings = recordings,
                    onRecordings = {
                        onDismiss()
                        onRecordings()
                    },
                    onDismiss = onDismiss,
                )
                // Each tile branches on at: non-null sends a kind string to the note and dismisses
                // through open, and null navigates through route.
                val at = open
                CaptureSection(
                    if (at != null) et("Transcribir aquí", "Transcribe here")
                    else stringResource(R.string.capture_menu_transcribe),
                )
                // listOfNotNull drops the meeting and batch tiles when at is set. At the cursor
                // the grid therefore holds two tiles, media and link, in one row. Otherwise it
                // holds four, laid out as three plus one in three columns. The media tile calls
                // MediaChoice.ask() before either branch.
                ActionTiles(
                    listOfNotNull(
                        LibraryAction(
                            icon = "perm_media",
                            click = {
                                MediaChoice.ask()
                                if (at != null) at("file") else route(L.FilePhoto)
                            },
                            label = if (at != null) et("Audio o video", "Audio or video")
                            else stringResource(R.string.capture_menu_media),
                            iconColor = p.primary,
                        ),
                        if (at == null) LibraryAction(
                            icon = "groups",
                            click = { route(L.RecordMeeting) },
                            label = stringResource(R.string.capture_menu_meeting),
                            iconColor = p.primary,
                        ) else null,
                        LibraryAction(
                            icon = "link",
                            click = { if (at != null) at("link") else route(L.TranscribeLink) },
                            label = if (at != null) et("Enlace", "Link")
                            else stringResource(R.string.capture_menu_link),
                            iconColor = p.primary,
                        ),
                        if (at == null) LibraryAction(
                            icon = "library_add",
                            click = { route(L.MultipleFiles) },
                            label = stringResource(R.string.capture_menu_batch),
                            iconColor = p.primary,
                        ) else null,
                    ),
                    columns = 3,
                )
                CaptureSection(stringResource(R.string.capture_menu_read_translate))
                // This section is the same in both modes. Three of the four tiles route to
                // L.Translate and differ only by the mode passed to TextTools.setMode, so setMode
                // has to run before route.
                ActionTiles(
                    listOf(
                        LibraryAction(
                            icon = "volume_up",
                            click = {
                                TextTools.mode = TextTool.Read
                                route(L.ReadAloud)
                            },
                            label = stringResource(R.string.capture_menu_read),
                            iconColor = p.primary,
                        ),
                        LibraryAction(
                            icon = "translate",
                            click = {
                                TextTools.mode = TextTool.Translate
                                route(L.Translate)
                            },
                            label = stringResource(R.string.capture_menu_translate),
                            iconColor = p.primary,
                        ),
                        LibraryAction(
                            icon = "spellcheck",
                            click = {
                                TextTools.mode = TextTool.Correct
                                route(L.Translate)
                            },
                            label = stringResource(R.string.capture_menu_correct),
                            iconColor = p.primary,
                        ),
                        LibraryAction(
                            icon = "auto_awesome",
                            click = {
                                TextTools.mode = TextTool.Ask
                                route(L.Translate)
                            },
                            label = stringResource(R.string.capture_menu_ask),
                            iconColor = p.ai,
                        ),
                    ),
                    columns = 3,
                )
            }
        }
    }
}

/** Heading caption for a section of the capture menu. */
@Composable
private fun CaptureSection(text: String) {
    val p = LocalNotesPalette.current
    // heading() marks each caption as a heading for accessibility services, which lets their users
    // move between the menu sections.
    NText(
        text = text,
        token = 15,
        color = p.text,
        weight = FontWeight.Bold,
        modifier = Modifier
            .padding(start = WaTokens.Space.s8, top = WaTokens.Space.s8, end = WaTokens.Space.s8, bottom = WaTokens.Space.s4)
            .semantics { heading() },
    )
}

/** Chip naming the open note the capture goes into. Shown only at the cursor. */
@Composable
private fun NoteChip(title: String) {
    val p = LocalNotesPalette.current
    // The generic label always appears. A non-blank title is appended after a middle dot, and the
    // text is cut to one line.
    val note = et("En esta nota", "In this note")
    Row(
        Modifier
            .padding(top = WaTokens.Space.s4, bottom = WaTokens.Space.s8)
            .height(28.dp)
            .clip(CircleShape)
            .background(p.tint)
            .padding(horizontal = WaTokens.Space.s8)
            .testTag("capture-note"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("description", 15, p.primary)
        NText(
            if (title.isBlank()) note else "$note · $title",
            12,
            p.primary,
            FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** Dictation row. The label is stable; only the hint changes when the menu
 *  opens from a note. */
@Composable
private fun DictateRow(
    inNote: Boolean,
    onClick: () -> Unit,
) {
    // The label always comes from L.Dictate, and inNote only picks the detail string. With no
    // tile, the row gets the filled, full-width look.
    CaptureChoiceRow(
        icon = "mic",
        label = t(L.Dictate),
        detail = stringResource(
            if (inNote) R.string.capture_menu_dictate_cursor else R.string.capture_menu_dictate_new,
        ),
        onClick = onClick,
        modifier = Modifier.padding(bottom = WaTokens.Space.s6),
        tag = "capture-dictate",
    )
}

/**
 * Choice row: leading icon (bare, or inside a [ChoiceTile] box), a semibold
 * label with an optional [note], and a [detail] caption. With [tile] set the
 * row gets a bordered card, a smaller label and a muted caption; [compact]
 * then hides the caption.
 */
@Composable
fun CaptureChoiceRow(
    icon: String,
    label: String,
    detail: String,
    tag: String,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    /** Short suffix shown after the label. */
    note: String? = null,
    tile: ChoiceTile? = null,
    compact: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    /** Guidance shown under the caption, inside the row's text column. */
    expandedAction: (@Composable ColumnScope.() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    val tiled = tile != null
    // Padding follows the style: a non-compact tile gets s12 vertical, a compact tile s8, and an
    // untiled row s6. Tiles also get s12 horizontal padding against s16 for rows.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(if (tiled) Radius.card else Radius.row)
            .then(
                when {
                    // The when checks tiled first, so filled has no effect on a tiled row, which
                    // gets only a border and no fill.
                    tiled -> Modifier.border(1.dp, p.edge, Radius.card)
                    filled -> Modifier.background(p.tint2)
                    else -> Modifier.background(p.surface)
                },
            )
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = trailing == null) {
                // Descendants merge into one node only when there is no trailing content, so
                // trailing controls keep their own focus. The "label. detail" description is set
                // only in that case, and it includes the detail text even when a compact tile does
                // not draw it.
                role = Role.Button
                if (trailing == null) contentDescription = "$label. $detail"
            }
            .padding(
                horizontal = if (tiled) WaTokens.Space.s12 else WaTokens.Space.s16,
                vertical = if (tiled && !compact) WaTokens.Space.s12
                else if (tiled) WaTokens.Space.s8
                else WaTokens.Space.s6,
            )
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s12),
        verticalAlignment = if (tiled && !compact) Alignment.Top else Alignment.CenterVertically,
    ) {
        if (tile != null) {
            // The icon box is md for a compact tile and lg otherwise. Accent uses tint and
            // primary, and any other tile value uses warn, with a 14% alpha background.
            Box(
                Modifier
                    .size(if (compact) WaTokens.Height.md else WaTokens.Height.lg)
                    .background(
                        if (tile == ChoiceTile.Accent) p.tint else p.warn.copy(alpha = 0.14f),
                        Radius.row,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Symbol(icon, 22, if (tile == ChoiceTile.Accent) p.primary else p.warn)
            }
        } else {
            Symbol(icon, 24, p.primary)
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom) {
                // weight(1f, fill = false) lets a long label shrink inside the row, which leaves
                // room for the note suffix.
                NText(
                    text = label,
                    token = if (tiled) 15 else 16,
                    color = p.text,
                    weight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (note != null) {
                    NText(
                        " · $note",
                        12,
                        p.ter,
                        FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
            // The caption is hidden only for a tile that is also compact. Plain rows always show
            // it, in sec color; tiles show it in ter.
            if (!(tiled && compact)) {
                NText(detail, 12, if (tiled) p.ter else p.sec)
            }
            if (trailing != null) trailing()
            if (expandedAction != null) expandedAction()
        }
    }
}

/** Recordings folder pill and the bubble setup pill with its progress. */
@Composable
private fun CaptureTools(
    recordings: Int,
    onRecordings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once per menu opening.
    val context = LocalContext.current
    // remember has no keys, so this value is computed only when the composable enters composition.
    // It is null when BubbleSetup.current returns null, and in that case the pill shows the "on"
    // label. Otherwise it holds the progress value. Any exception is logged and gives that same
    // null fallback.
    val bubble = remember {
        // Reading the setup state must never crash the menu.
        try {
            val state = BubbleSetup.read(context)
            if (BubbleSetup.current(state) == null) null else BubbleSetup.progress(state)
        } catch (error: Exception) {
            TechLog.e("capture", "bubble setup state unavailable", error)
            null
        }
    }
    // FlowRow: pills wrap to a second line when they don't fit.
    FlowRow(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
        verticalArrangement = Arrangement.Center,
    ) {
        // The folder is always shown; pending recordings only change the label.
        ToolPill(
            icon = "folder_special",
            label =
                if (recordings > 0) {
                    // recordings is passed both as the plural quantity and as the format argument.
                    // For example, 3 selects and fills the "waiting" plural with 3, while 0 uses
                    // the plain label.
                    pluralStringResource(R.plurals.capture_menu_recordings_waiting, recordings, recordings)
                } else {
                    stringResource(R.string.capture_menu_recordings)
                },
            modifier = Modifier.testTag("capture-recordings"),
            onClick = onRecordings,
        )
        ToolPill(
            icon = "bubble_chart",
            label =
                bubble?.let {
                    // Formats the remembered progress together with the number of setup steps.
                    // That step count is recomputed on each composition, unlike bubble.
                    stringResource(
                        R.string.capture_menu_bubble_progress,
                        it,
                        BubbleSetup.stepsOf(AutoWrite.declared(context)).size,
                    )
                } ?: stringResource(R.string.capture_menu_bubble_on),
            modifier = Modifier.testTag("capture-bubble"),
            onClick = {
                // Leave the menu, then open the bubble setup walkthrough.
                onDismiss()
                BubbleSetupActivity.open(context)
            },
        )
    }
}

/** One quiet control pill; [label] also serves as its content description. */
@Composable
private fun ToolPill(
    icon: String,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // The click and the merged button semantics sit on the outer Box, which gets the touch height,
    // so taps just outside the smaller visible pill still count. Screen readers read the icon and
    // text as one button named by label.
    Box(
        modifier
            .touchHeight()
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .heightIn(min = WaTokens.Height.sm)
                .clip(Radius.pill)
                .background(p.surface)
                .padding(start = WaTokens.Space.s8, end = WaTokens.Space.s12, top = WaTokens.Space.s4, bottom = WaTokens.Space.s4),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s4),
        ) {
            Symbol(icon, 16, p.sec)
            NText(label, 13, p.text, FontWeight.Medium)
        }
    }
}
