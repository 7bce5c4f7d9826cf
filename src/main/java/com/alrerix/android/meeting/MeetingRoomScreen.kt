/*
 * Lays out the meeting room by first picking one layout shape from the stage, open panel, level,
 * keyboard visibility and available size, then composing the chrome that shape needs: header,
 * strips, clock, text side, and a bottom bar or side rail. Each shape leaves one empty placeholder
 * carrying a measuring modifier, which records its bounds in root coordinates. Those bounds are
 * made relative to the room's own origin and handed to PageLayer. PageLayer places the caller's
 * page there with an animated rectangle and draws a thumbnail or stage cover above it. Sheets are
 * composed last so they sit above the page and every cover.
 */
package com.alrerix.android.meeting

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.LocalReducedMotion
import com.alrerix.android.ui.Motion
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.animateExtentAsState
import com.alrerix.android.ui.captureTime
import com.alrerix.android.ui.et
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * La pantalla de la reunión. Pasa a [MeetingRoom] si el teclado está
 * visible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MeetingRoomScreen(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    page: @Composable (Modifier) -> Unit,
    notice: @Composable (Modifier) -> Unit = {},
    sheets: @Composable () -> Unit = {},
) {
    // Reading isImeVisible during composition makes MeetingRoom recompose with a new typing flag
    // whenever the keyboard shows or hides; the read needs the ExperimentalLayoutApi opt-in.
    val typing = WindowInsets.isImeVisible
    MeetingRoom(model, act, page, notice, sheets, typing)
}

/**
 * Elige la forma del cuarto según la etapa, el teclado y el tamaño
 * disponible en dp.
 */
internal fun roomShape(
    model: MeetingRoomModel,
    typing: Boolean,
    widthDp: Float,
    heightDp: Float,
): RoomShape {
    // Covers both in-meeting stages; only the BEFORE branch uses it, and only after the earlier
    // cases have already failed.
    val inside = model.stage == RoomStage.INSIDE || model.stage == RoomStage.NOT_RECORDING
    // The first matching case wins, so order is the rule. Example: a 700×500 dp window, INSIDE, no
    // panel, keyboard hidden gives TABLET; the same window with a panel open fails TABLET, then
    // 700 > 500 gives SIDEWAYS.
    return when {
        // OUT wins over everything, including a visible keyboard.
        model.stage == RoomStage.OUT -> RoomShape.OUT
        // Typing only gets the compact notes shape when inside, with no panel and level not FULL;
        // any other typing state, such as NOT_RECORDING or FULL level, falls to TYPING_PAGE.
        typing && model.stage == RoomStage.INSIDE &&
            model.panel == null && model.level != RoomLevel.FULL -> RoomShape.TYPING_NOTES
        typing -> RoomShape.TYPING_PAGE
        // Both thresholds must hold: 600×479 dp is not a tablet and falls to SIDEWAYS because 600
        // > 479.
        widthDp >= 600f && heightDp >= 480f &&
            model.stage == RoomStage.INSIDE && model.panel == null -> RoomShape.TABLET
        // Any remaining landscape size goes sideways whatever the stage, including before entry
        // and with a panel open.
        widthDp > heightDp -> RoomShape.SIDEWAYS
        // Stages other than INSIDE and NOT_RECORDING reach this case only in portrait.
        !inside -> RoomShape.BEFORE
        model.panel != null -> RoomShape.PANEL
        // With no panel open, NOT_RECORDING ignores the level and always uses FULL.
        model.stage == RoomStage.NOT_RECORDING -> RoomShape.FULL
        else -> when (model.level) {
            RoomLevel.FULL -> RoomShape.FULL
            RoomLevel.MID -> RoomShape.MID
            RoomLevel.TEXT -> RoomShape.TEXT
        }
    }
}

/**
 * Takes typing as a parameter rather than reading insets itself, and builds the whole room inside
 * one BoxWithConstraints so the shape can depend on the measured size.
 */
@Composable
fun MeetingRoom(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    page: @Composable (Modifier) -> Unit,
    notice: @Composable (Modifier) -> Unit,
    sheets: @Composable () -> Unit,
    typing: Boolean,
) {
    // Colors and the reduced-motion flag come from composition locals; the flag is passed down to
    // PageLayer.
    val colors = LocalNotesPalette.current
    val reducedMotion = LocalReducedMotion.current
    // Origen del cuarto y área reservada para la página, ambos en
    // coordenadas de la raíz.
    val origin = remember { mutableStateOf(Offset.Zero) }
    // Null until the first layout pass reports bounds; below, a null value becomes Rect.Zero.
    val target = remember { mutableStateOf<Rect?>(null) }
    // Each shape attaches this modifier to one placeholder, and that box's bounds become the page
    // area.
    val measure = Modifier.onGloballyPositioned { target.value = it.boundsInRoot() }
    // Each shape composes the notice at its own position, but it is dropped whenever
    // coverTellsNotice(model) is true.
    val noticeSlot: @Composable () -> Unit = {
        if (!coverTellsNotice(model)) notice(Modifier.fillMaxWidth())
    }
    // True only while an entry exists and the stage is OPENING or LOBBY; it moves the notice into
    // the header and hides the strip in the BEFORE shape.
    val opening = model.entry != null &&
        (model.stage == RoomStage.OPENING || model.stage == RoomStage.LOBBY)
    // imePadding is applied before the content is measured, so with the keyboard up maxHeight is
    // the height above it. The position callback records where the room sits in the root, so the
    // page bounds can be made relative to it.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .imePadding()
            .onGloballyPositioned { origin.value = it.positionInRoot() }
            .testTag("meeting-room"),
    ) {
        // maxWidth.value and maxHeight.value are dp amounts as plain floats, matching roomShape's
        // parameters.
        val shape = roomShape(model, typing, maxWidth.value, maxHeight.value)
        // Built once per composition and shared by the bottom bar and the sideways rail.
        val buttons = roomButtons(model, act)
        // Margen final de la barra en tableta: un quinto del ancho.
        val hole = maxWidth * 0.2f
        // Passed to RoomBar; true only for the two in-meeting stages.
        val top = model.stage == RoomStage.INSIDE || model.stage == RoomStage.NOT_RECORDING
        // Keyed on act so the same lambda instance is kept until act changes.
        val recording = remember(act) { { act(RoomAct.Open(RoomSheet.MORE_RECORDING)) } }
        // Strip priority: stages in BEFORE first, then an open panel, then NOT_RECORDING,
        // otherwise the clock strip with the level switch and layer buttons.
        val strip: @Composable (Modifier) -> Unit = { modifier ->
            when {
                // onMore opens the MORE_RECORDING sheet rather than the plain MORE sheet.
                model.stage in BEFORE -> StateStrip(beforeText(model), modifier, more = recording)
                model.panel != null -> PanelStrip(model.panel, act, modifier)
                model.stage == RoomStage.NOT_RECORDING ->
                    NotRecordingStrip(act, modifier)
                else ->
                    ClockStrip(
                        model,
                        act,
                        modifier.levelSwitch(model.level, act),
                        grab = true,
                        truth = if (shape == RoomShape.SIDEWAYS) meetingTruth(model.live) else null,
                    ) { LayerButtons(model, act) }
            }
        }
        // Copied to a local val so the null checks below smart-cast it to non-null.
        val passcode = model.passcode
        when (shape) {
            // Sideways puts the content column on the left and a full-height rail on the right;
            // safeDrawingPadding keeps both clear of the system bars and cutouts.
            RoomShape.SIDEWAYS -> {
                Row(
                    Modifier
                        .fillMaxSize()
                        .safeDrawingPadding(),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Takes all the height the notice, card and strip leave, and marks it as
                        // the page area.
                        Box(Modifier.weight(1f).fillMaxWidth().then(measure))
                        noticeSlot()
                        // The passcode card appears only at the ENTRY stage and only when a
                        // passcode exists.
                        if (model.stage == RoomStage.ENTRY && passcode != null) {
                            PasscodeCard(
                                passcode,
                                model.platform,
                                act,
                                Modifier.padding(horizontal = WaTokens.Space.s12, vertical = WaTokens.Space.s4),
                            )
                        }
                        strip(Modifier)
                    }
                    // Antes de entrar solo se ofrece cerrar.
                    val vertical = if (model.stage in BEFORE) listOf(closeButton(act)) else listOf(minimizeButton(act)) + buttons
                    // The rail holds only a close button before entry; once inside it holds
                    // minimize followed by the shared buttons.
                    RoomRail(vertical, true, Modifier.fillMaxHeight())
                }
            }
            else -> {
                // Every shape other than sideways stacks header, body and an optional bottom bar
                // in one column.
                Column(Modifier.fillMaxSize()) {
                    // Notes typing uses a compact header with a clock-less strip; tapping the
                    // strip returns to FULL level, and the page shrinks to a small slot at the top
                    // end.
                    if (shape == RoomShape.TYPING_NOTES) {
                        Box {
                            Column {
                                RoomHeader(model, act, leave = false)
                                val back = et("Volver a la reunión", "Back to the meeting")
                                val full = remember(act) { { act(RoomAct.Level(RoomLevel.FULL)) } }
                                ClockStrip(
                                    model,
                                    act,
                                    Modifier.clickable(onClickLabel = back, role = Role.Button, onClick = full),
                                    grab = false,
                                ) {
                                    RoundButton(
                                        icon = "add_a_photo",
                                        description = et("Tomar una foto de la reunión", "Take a photo of the meeting"),
                                        tag = "meeting-photo",
                                        badge = model.photos,
                                        onClick = remember(act) { { act(RoomAct.Photo) } },
                                    )
                                    // The spacer matches the 58 dp width of the thumbnail slot
                                    // overlaid at the top end.
                                    Spacer(Modifier.size(58.dp, 1.dp))
                                }
                            }
                            // Drawn over the header and strip, pushed below the status bar; being
                            // measured, it becomes the 58×86 dp area where the page is drawn.
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .statusBarsPadding()
                                    .padding(top = 6.dp, end = 10.dp)
                                    .size(58.dp, 86.dp)
                                    .then(measure),
                            )
                        }
                    } else {
                        // The notice follows in each shape's body below.
                        RoomHeader(model, act)
                    }
                    // The body depends on the shape. SIDEWAYS is listed only so the when covers
                    // every shape, because the outer branch lays it out.
                    when (shape) {
                        RoomShape.MID, RoomShape.TEXT, RoomShape.TYPING_NOTES -> {
                            // Weight 1 makes this column fill the space between the header and the
                            // bar.
                            Column(Modifier.weight(1f).background(colors.canvas)) {
                                when (shape) {
                                    RoomShape.MID -> {
                                        // The page takes the top 40% of the column's height.
                                        // Example: a 500 dp column gives a 200 dp page area, with
                                        // the notice, clock strip and text below.
                                        Box(Modifier.fillMaxWidth().fillMaxHeight(0.4f).then(measure))
                                        noticeSlot()
                                        ClockStrip(model, act, Modifier.levelSwitch(model.level, act)) {
                                            LayerButtons(model, act)
                                        }
                                    }
                                    RoomShape.TEXT -> {
                                        // BigClock attaches the measuring modifier to its own
                                        // 72×104 dp box, so in TEXT the page becomes a small slot
                                        // beside the clock.
                                        BigClock(model, act, measure)
                                        noticeSlot()
                                    }
                                    else -> noticeSlot()
                                }
                                // Weight 1 gives the text side whatever height remains under the
                                // clock or notice; the two flags depend only on the shape.
                                TextSide(
                                    model,
                                    act,
                                    Modifier.weight(1f),
                                    shape != RoomShape.TYPING_NOTES,
                                    shape == RoomShape.TEXT,
                                )
                            }
                        }
                        // Before entry the page fills the body, followed by the notice, the
                        // optional passcode card and the strip.
                        RoomShape.BEFORE -> {
                            Box(Modifier.weight(1f).fillMaxWidth().then(measure))
                            noticeSlot()
                            if (model.stage == RoomStage.ENTRY && passcode != null) {
                                PasscodeCard(passcode, model.platform, act, Modifier.padding(horizontal = WaTokens.Space.s12, vertical = WaTokens.Space.s4))
                            }
                            // Mientras se abre la entrada no se muestra la tira.
                            if (opening) {
                                // The spacer keeps the navigation-bar inset reserved while the
                                // strip is hidden, so the page area stays the same height either
                                // way.
                                Spacer(Modifier.navigationBarsPadding())
                            } else {
                                strip(Modifier.navigationBarsPadding())
                            }
                        }
                        // Page then strip; the strip itself switches to the panel strip when a
                        // panel is open.
                        RoomShape.FULL, RoomShape.PANEL -> {
                            Box(Modifier.weight(1f).fillMaxWidth().then(measure))
                            noticeSlot()
                            strip(Modifier)
                        }
                        // The notice goes above the page here, and no bar is drawn, so the page
                        // takes everything above the keyboard.
                        RoomShape.TYPING_PAGE -> {
                            noticeSlot()
                            Box(Modifier.weight(1f).fillMaxWidth().then(measure))
                        }
                        // No strip when out; PageLayer draws OutCover over this area.
                        RoomShape.OUT -> {
                            Box(Modifier.weight(1f).fillMaxWidth().then(measure))
                            noticeSlot()
                        }
                        // Weights 1.7 to 1. Example: in a 1000 dp row the page gets about 630 dp
                        // and the side column about 370 dp.
                        RoomShape.TABLET -> {
                            Row(Modifier.weight(1f)) {
                                Box(Modifier.weight(1.7f).fillMaxHeight().then(measure))
                                Column(
                                    Modifier.weight(1f).fillMaxHeight(),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    noticeSlot()
                                    // The side column shows the layer buttons without a clock,
                                    // followed by the text side.
                                    ClockStrip(model, act, grab = false) {
                                        LayerButtons(model, act)
                                    }
                                    TextSide(model, act, Modifier.weight(1f))
                                }
                            }
                        }
                        RoomShape.SIDEWAYS -> {}
                    }
                    // The bar appears only for MID, TEXT, FULL, PANEL and TABLET, since SIDEWAYS
                    // never reaches this column.
                    if (shape !in listOf(RoomShape.BEFORE, RoomShape.TYPING_NOTES, RoomShape.TYPING_PAGE, RoomShape.OUT)) {
                        RoomBar(
                            buttons,
                            top,
                            Modifier.navigationBarsPadding(),
                            if (shape != RoomShape.TABLET) 0.dp else hole,
                        )
                    }
                }
            }
        }
        // El área medida se pasa a coordenadas relativas al cuarto.
        val place = target.value?.translate(-origin.value) ?: Rect.Zero
        // Composed after the column so the page and covers draw above the chrome; sheets come last
        // so they draw above everything.
        PageLayer(model, act, shape, place, reducedMotion, page)
        sheets()
    }
}

/**
 * La página va debajo, colocada en el área reservada; encima, la miniatura
 * o la portada que toque según la etapa.
 */
@Composable
private fun PageLayer(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    shape: RoomShape,
    target: Rect,
    reduced: Boolean,
    page: @Composable (Modifier) -> Unit,
) {
    val colors = LocalNotesPalette.current
    // Created once with the first target; every later target arrives through the effect below.
    val place = remember { Animatable(target, Rect.VectorConverter) }
    // Sin animación si se pidió movimiento reducido o si alguno de los dos
    // rectángulos no tiene ancho.
    LaunchedEffect(target, reduced) {
        if (reduced || place.value.width < 1f || target.width < 1f) {
            place.snapTo(target)
        } else {
            // animateTo starts from the current, possibly mid-flight, value, so a quick second
            // change bends the motion rather than jumping.
            place.animateTo(target, Motion.spatial())
        }
    }
    // Only TEXT and notes typing show the page as a rounded thumbnail; the corner animates between
    // r12 and 0 dp, or snaps when motion is reduced.
    val thumbnail = shape == RoomShape.TEXT || shape == RoomShape.TYPING_NOTES
    val corner by animateExtentAsState(
        if (thumbnail) WaTokens.Radius.r12 else 0.dp,
        if (reduced) snap() else Motion.spatial(),
        "page-corner",
    )
    // The rectangle is read inside the layout lambda, so each animation frame re-runs layout and
    // placement without recomposing the page.
    val position = Modifier.placed { place.value }
    val back = et("Volver a la reunión", "Back to the meeting")
    // The page and the overlay Box use the same position, so the cover lies exactly over the page;
    // the page is composed first, so it draws underneath.
    page(position.clip(RoundedCornerShape(corner)))
    Box(position, contentAlignment = Alignment.TopStart) {
        // Reloj de un segundo mientras se espera la entrada.
        val ticking = model.stage == RoomStage.LOBBY ||
            (model.entry != null && (model.stage == RoomStage.OPENING || model.stage == RoomStage.INSIDE))
        // Keyed on ticking, so the loop restarts when it flips. When it is false, nothing runs and
        // now keeps its last value.
        val now by produceState(initialValue = SystemClock.elapsedRealtime(), key1 = ticking) {
            while (ticking) {
                // Once a second now is refreshed from elapsedRealtime, a monotonic clock that
                // wall-clock changes do not move.
                delay(1_000)
                value = SystemClock.elapsedRealtime()
            }
        }
        // Covers are checked in order, so in a thumbnail shape no stage cover is drawn. INSIDE
        // with the entry still at the AUDIO step shows the same opening cover as OPENING.
        if (thumbnail) {
            val thumb = remember(act) { { act(RoomAct.Level(RoomLevel.FULL)) } }
            // An empty box over the thumbnail that adds the border, the tap that returns to FULL
            // level, and the accessibility label.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(corner))
                    .border(1.dp, colors.edge, RoundedCornerShape(corner))
                    .clickable(onClickLabel = back, role = Role.Button, onClick = thumb)
                    .semantics { contentDescription = back }
                    .testTag("meeting-thumb"),
            )
        } else if (model.stage == RoomStage.PERMISSION) {
            PermissionCover()
        } else if (model.stage == RoomStage.OPENING) {
            OpeningCover(model, now, act)
        } else if (model.stage == RoomStage.INSIDE && model.entry?.step == EntryStep.AUDIO) {
            OpeningCover(model, now, act)
        } else if (model.stage == RoomStage.LOBBY) {
            WaitingRoom(model, act, now)
        } else if (model.stage == RoomStage.OUT) {
            OutCover(model)
        }
    }
}

/**
 * Mide el contenido al tamaño exacto del rectángulo y lo coloca en su
 * esquina superior izquierda.
 */
private fun Modifier.placed(rect: () -> Rect) = this.layout { measurable, _ ->
    val target = rect()
    val width = target.width.roundToInt().coerceAtLeast(0)
    val height = target.height.roundToInt().coerceAtLeast(0)
    val placeable = measurable.measure(Constraints.fixed(width, height))
    layout(width, height) { placeable.place(target.left.roundToInt(), target.top.roundToInt()) }
}

/**
 * Coloca el contenido desplazado `y` píxeles en vertical, sin cambiar su
 * tamaño.
 */
private fun Modifier.shifted(y: Float) = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    layout(placeable.width, placeable.height) { placeable.place(0, y.roundToInt()) }
}

/**
 * Chooses the before-entry strip text from the stage, the entry step, the again reason, and
 * whether a joinLabel exists; a missing label falls back to wording that uses
 * platformName(model.platform).
 */
@Composable
private fun beforeText(model: MeetingRoomModel): String = when (model.stage) {
    RoomStage.OPENING, RoomStage.LOBBY ->
        if (model.entry?.step == EntryStep.FAILED) {
            et("Todavía no se graba nada.", "Nothing is recorded yet.")
        } else {
            et("Se graba al entrar. Sin costo hasta entonces.", "Recording starts once you are in. No cost until then.")
        }
    RoomStage.ENTRY -> if (model.again == EntryAgain.PERSON) {
        model.joinLabel?.let { label ->
            et(
                "{0} todavía no acepta la entrada. Toca {1} para pedirla otra vez.",
                "{0} has not let you in yet. Tap {1} to ask again.",
                platformName(model.platform),
                label,
            )
        } ?: et(
            "{0} todavía no acepta la entrada. Pídela otra vez en la página.",
            "{0} has not let you in yet. Ask again on the page.",
            platformName(model.platform),
        )
    } else {
        model.joinLabel?.let { label -> et("Toca {0} en la página para entrar.", "Tap {0} on the page to join.", label) }
            ?: et(
                "Termina de entrar en la página de {0}.",
                "Finish joining on the {0} page.",
                platformName(model.platform),
            )
    }
    else -> et("Todavía no se graba nada.", "Nothing is recorded yet.")
}

/**
 * Sigue en la reunión pero ya no se graba; ofrece grabar otra vez.
 */
@Composable
fun NotRecordingStrip(act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    // The action pairs the label with a lambda that sends RecordAgain, kept stable while act is
    // unchanged.
    StateStrip(
        text = et("Ya no se graba. Sigues en la reunión.", "No longer recording. You are still in the meeting."),
        modifier = modifier,
        action = et("Grabar otra vez", "Record again") to remember(act) { { act(RoomAct.RecordAgain) } },
    )
}

/**
 * TEXT-level layout: pause and photo buttons on the left, the elapsed time and two meters in the
 * centre, and the page slot at the top end. That slot receives the caller's measuring modifier.
 */
@Composable
private fun BigClock(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    pageSlot: Modifier,
) {
    val colors = LocalNotesPalette.current
    val back = et("Volver a la reunión", "Back to the meeting")
    val thumb = remember(act) { { act(RoomAct.Level(RoomLevel.FULL)) } }
    val photo = model.photos
    val photograph = et("Tomar una foto de la reunión", "Take a photo of the meeting")
    val shoot = remember(act) { { act(RoomAct.Photo) } }
    Box(
        Modifier
            .fillMaxWidth()
            .background(colors.canvas)
            .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 8.dp)
            .testTag("meeting-clock"),
    ) {
        // Asa superior: al tocarla vuelve a la reunión completa.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .size(28.dp, 3.dp)
                .clip(RoundedCornerShape(WaTokens.Radius.r4))
                .background(colors.track)
                .clickable(onClickLabel = back, onClick = thumb),
        )
        Column(
            Modifier.align(Alignment.TopStart).padding(top = WaTokens.Space.s4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PauseButton(model, act)

            RoundButton(
                icon = "add_a_photo",
                description = photograph,
                tag = "meeting-photo",
                badge = photo,
                onClick = shoot,
            )
        }

        // The 82 dp end padding clears the 72 dp page slot with 10 dp to spare; the 52 dp start
        // padding clears the button column.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 52.dp, top = 10.dp, end = 82.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The time turns the ter color whenever live capture is off, so a paused clock reads
            // as dimmed.
            FitLine(
                captureTime(model.elapsedMs),
                sizes = listOf(48f, 40f, 32f, 26f),
                color = if (model.live.capturing) colors.text else colors.ter,
                weight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth().testTag("meeting-time"),
                mono = true,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                OthersMeter(model, 10, true)
                MicMeter(model, 10, true)
            }
        }

        // The caller's modifier goes last, so the reported bounds are this 72×104 dp box after its
        // 4 dp top padding.
        Box(Modifier.align(Alignment.TopEnd).padding(top = 4.dp).size(72.dp, 104.dp).then(pageSlot))
    }
}

/**
 * Finish and More are always present; mic and camera are added only when ownBar or barForPanel is
 * true. The full order is mic, camera, finish, more.
 */
@Composable
private fun roomButtons(model: MeetingRoomModel, act: (RoomAct) -> Unit): List<RoomButton> {
    val live = model.live
    val more = RoomButton(
        icon = "more_horiz",
        label = et("Más", "More"),
        description = et("Más controles de la reunión", "More meeting controls"),
        look = if (model.sheet == RoomSheet.MORE || model.sheet == RoomSheet.MORE_RECORDING) ControlLook.ON else ControlLook.QUIET,
        tag = "meeting-more",
        badge = if (model.panel == PageControl.CHAT) 0 else model.chatUnread,
        onClick = remember(act) { { act(RoomAct.Open(RoomSheet.MORE)) } },
    )
    // In NOT_RECORDING the finish button becomes Leave and opens CONFIRM_LEAVE; otherwise it is
    // Stop and opens the FINISH sheet.
    val finish = if (model.stage == RoomStage.NOT_RECORDING) {
        RoomButton(
            icon = "call_end",
            label = et("Salir", "Leave"),
            description = et("Salir de la reunión", "Leave the meeting"),
            look = ControlLook.LEAVE,
            tag = "meeting-finish",
            onClick = remember(act) { { act(RoomAct.Open(RoomSheet.CONFIRM_LEAVE)) } },
        )
    } else {
        RoomButton(
            icon = "stop",
            label = et("Terminar", "End"),
            description = et("Terminar", "End"),
            look = ControlLook.STOP,
            tag = "meeting-finish",
            onClick = remember(act) { { act(RoomAct.Open(RoomSheet.FINISH)) } },
        )
    }
    // With neither flag set, the list holds only finish and more.
    if (!model.ownBar && !model.barForPanel) return listOf(finish, more)
    val muted = live.micMuted
    val mic = RoomButton(
        icon = if (muted) "mic_off" else "mic",
        label = if (muted) et("Activar", "Unmute") else et("Micrófono", "Microphone"),
        description = when {
            muted -> et("Activar tu micrófono", "Unmute your microphone")
            // An unknown mic state changes only the description; the icon, label and look still
            // follow micMuted.
            live.micUnknown -> et(
                "Cambiar tu micrófono en la reunión",
                "Change your microphone in the meeting",
            )
            else -> et("Silenciar tu micrófono", "Mute your microphone")
        },
        look = when {
            // Muted is the only state that gets the DECIDED look.
            muted -> ControlLook.DECIDED
            else -> ControlLook.QUIET
        },
        tag = "meeting-mute",
        onClick = remember(act) { { act(RoomAct.Tap(PageControl.MUTE)) } },
    )
    val camera = RoomButton(
        icon = if (live.cameraOn) "videocam" else "videocam_off",
        label = et("Cámara", "Camera"),
        description = if (live.cameraOn) et("Apagar la cámara", "Turn the camera off")
            else et("Encender la cámara", "Turn the camera on"),
        look = if (live.cameraOn) ControlLook.ON else ControlLook.QUIET,
        tag = "meeting-camera",
        onClick = remember(act) { { act(RoomAct.Tap(PageControl.VIDEO)) } },
    )
    // The bar and the sideways rail both show buttons in this order; the rail puts minimize in
    // front.
    return listOf(mic, camera, finish, more)
}

/**
 * Used only by the sideways rail before entry; it must be composable because of the remembered
 * callback.
 */
@Composable
private fun closeButton(act: (RoomAct) -> Unit) = RoomButton(
    icon = "close",
    label = et("Cerrar", "Close"),
    description = et("Cerrar", "Close"),
    look = ControlLook.QUIET,
    tag = "meeting-close",
    onClick = remember(act) { { act(RoomAct.Close) } },
)

/**
 * Leads the sideways rail once the stage is past BEFORE; tapping it sends Minimize.
 */
@Composable
private fun minimizeButton(act: (RoomAct) -> Unit) = RoomButton(
    icon = "keyboard_arrow_down",
    label = et("Minimizar", "Minimize"),
    description = et("Minimizar", "Minimize"),
    look = ControlLook.QUIET,
    tag = "meeting-minimize",
    onClick = remember(act) { { act(RoomAct.Minimize) } },
)
