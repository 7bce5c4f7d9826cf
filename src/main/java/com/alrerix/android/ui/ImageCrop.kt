/*
 * Lets the user choose a rectangular crop of an image by dragging on a preview of it. CropEdges
 * holds the crop as fractions of the image, with left and top measured from the near sides and
 * right and bottom from the far sides. ImageCropSheet loads the bitmap and records where each
 * press lands. It asks cropGrip whether that press hit an edge, a corner or the interior, then
 * passes each drag step, scaled to fractions of the preview size, through dragCrop to get the next
 * crop. The Canvas redraws that crop, and Apply hands the current crop to onApply.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** The grip for a press at a normalized position, or null if it missed the crop area. */
fun cropGrip(
    crop: CropEdges,
    x: Float,
    y: Float,
    reachX: Float,
    reachY: Float,
): CropGrip? {
    // The insets become absolute positions in 0..1, so right and bottom here are the far edges of
    // the keep window, not its insets.
    val left = crop.left
    val right = 1f - crop.right
    val top = crop.top
    val bottom = 1f - crop.bottom
    // A press outside the keep window, widened by the reach band on every side, grips nothing; for
    // example, with the left edge at 0.2 and reachX 0.05, x = 0.1 returns null.
    if (x < left - reachX || x > right + reachX) return null
    if (y < top - reachY || y > bottom + reachY) return null

    // Each axis picks at most one edge; when both edges are in reach, the closer one wins and an
    // exact tie goes to left (and to top below). For example, with left 0.45, right 0.55 and reach
    // 0.1, x = 0.5 is 0.05 from each edge and grips Left.
    val nearLeft = Math.abs(x - left) <= reachX && Math.abs(x - left) <= Math.abs(x - right)
    val nearRight = Math.abs(x - right) <= reachX &&
        (!nearLeft || Math.abs(x - right) < Math.abs(x - left))
    val nearTop = Math.abs(y - top) <= reachY && Math.abs(y - top) <= Math.abs(y - bottom)
    val nearBottom = Math.abs(y - bottom) <= reachY &&
        (!nearTop || Math.abs(y - bottom) < Math.abs(y - top))

    // The vertical and horizontal matches are combined below, so a press in reach of one side on
    // each axis becomes a corner grip.
    val vertical = when {
        nearTop -> CropGrip.Top
        nearBottom -> CropGrip.Bottom
        else -> null
    }
    val horizontal = when {
        nearLeft -> CropGrip.Left
        nearRight -> CropGrip.Right
        else -> null
    }
    // Edge and corner grips are checked before Move, so a window narrower than twice the reach has
    // no interior left for moving. For example, with no inset, reach 0.05 and a press at (0.02,
    // 0.5), only nearLeft holds and the result is Left.
    return when {
        horizontal == CropGrip.Left && vertical == CropGrip.Top -> CropGrip.TopLeft
        horizontal == CropGrip.Right && vertical == CropGrip.Top -> CropGrip.TopRight
        horizontal == CropGrip.Left && vertical == CropGrip.Bottom -> CropGrip.BottomLeft
        horizontal == CropGrip.Right && vertical == CropGrip.Bottom -> CropGrip.BottomRight
        horizontal != null -> horizontal
        vertical != null -> vertical
        // This point is still reached by presses in the reach band outside the window that matched
        // no edge, and those return null rather than Move.
        x in left..right && y in top..bottom -> CropGrip.Move
        else -> null
    }
}

/**
 * Moves a crop edge set by a drag delta (normalized). Edges never cross: a side
 * keeps at least a tenth of the image so the result stays a valid crop,
 * and a move clamps the whole window inside the bounds.
 */
fun dragCrop(
    crop: CropEdges,
    grip: CropGrip,
    dx: Float,
    dy: Float,
): CropEdges {
    // Moving shifts all four edges by the same amount, so the window keeps its width and height.
    if (grip == CropGrip.Move) {
        // The delta can be at most the inset on the side it moves toward, so the window stops
        // flush at the image bounds. For example, with left 0.1, right 0.2 and dx 0.3, deltaX is
        // 0.2, which gives left 0.3 and right 0. This needs insets that are not negative,
        // otherwise coerceIn gets an empty range.
        val deltaX = dx.coerceIn(-crop.left, crop.right)
        val deltaY = dy.coerceIn(-crop.top, crop.bottom)
        return CropEdges(
            left = crop.left + deltaX,
            top = crop.top + deltaY,
            right = crop.right - deltaX,
            bottom = crop.bottom - deltaY,
        )
    }
    // Resizing works on absolute edge positions, so the minimum gap is a plain subtraction. The
    // result is converted back to insets on return.
    var left = crop.left
    var top = crop.top
    var right = 1f - crop.right
    var bottom = 1f - crop.bottom
    // The grip's left, right, top and bottom flags choose which edges follow the delta, and each
    // moved edge is clamped against the opposite edge as it stands at that point. For example,
    // with left 0.2, right 0.5 and dx 0.35, the left edge stops at 0.4.
    if (grip.left) left = (left + dx).coerceIn(0f, right - CropEdges.MIN_VISIBLE)
    if (grip.right) right = (right + dx).coerceIn(left + CropEdges.MIN_VISIBLE, 1f)
    if (grip.top) top = (top + dy).coerceIn(0f, bottom - CropEdges.MIN_VISIBLE)
    if (grip.bottom) bottom = (bottom + dy).coerceIn(top + CropEdges.MIN_VISIBLE, 1f)
    return CropEdges(left, top, 1f - right, 1f - bottom)
}

/**
 * Crop editor. Drag the frame's edges or corners to choose what survives;
 * a press that starts near an edge resizes, anywhere else inside moves.
 * Apply hands the chosen [CropEdges] to [onApply].
 */
@Composable
fun ImageCropSheet(
    src: String,
    initial: CropEdges,
    onApply: (CropEdges) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Keyed on src, so a new image starts again from initial. A changed initial for the same src
    // keeps the user's current crop.
    var crop by remember(src) { mutableStateOf(initial) }
    // A null state means the image is still loading and gives the spinner below; a state without a
    // bitmap gives the error text.
    val imageState = rememberCoverImage(src, 1200)
    val bitmap = imageState?.getOrNull()
    val accessibleLabel = et(
        "Arrastra un borde para recortar o el centro para mover el encuadre",
        "Drag an edge to crop or the middle to move the framing",
    )

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when {
            imageState == null -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp),
                contentAlignment = Alignment.Center,
            ) {
                WaSpinner(color = palette.primary, size = 40.dp)
            }
            bitmap == null -> NText(
                et(
                    "No se pudo cargar la imagen. Revisa tu conexión y vuelve a intentarlo.",
                    "Could not load the image. Check your connection and try again.",
                ),
                size = 14,
                color = palette.err,
            )
            else -> {
                // These hold the pixel size of the preview, the grip chosen at drag start, and the
                // press position. The gesture handlers share them.
                var boxSize by remember { mutableStateOf(IntSize.Zero) }
                var activeGrip by remember { mutableStateOf<CropGrip?>(null) }
                var pressAt by remember { mutableStateOf(Offset.Zero) }
                // The touch reach is a fixed physical distance. It is divided by each axis
                // separately, so on a 300×150 px box a 60 px reach becomes 0.2 of the width and
                // 0.4 of the height.
                val reach = with(LocalDensity.current) { 24.dp.toPx() }
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // FillBounds on the image below fills this box exactly. Because the box
                    // already has the bitmap's proportions, the picture is not distorted, and a
                    // fraction of the box is the same fraction of the bitmap.
                    Box(
                        modifier = Modifier
                            .heightIn(max = 150.dp)
                            // The bitmap's aspect, so normalized crop edges
                            // map proportionally onto the drawing area.
                            .aspectRatio(
                                ratio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1),
                            )
                            .clip(Radius.control)
                            .background(palette.alt)
                            .onSizeChanged { boxSize = it }
                            .semantics { contentDescription = accessibleLabel }
                            .testTag("image-crop")
                            .pointerInput(src) {
                                // Learn which part of the image the press lands on,
                                // in the Initial pass (before drag detection).
                                awaitEachGesture {
                                    // Listening in the Initial pass with requireUnconsumed false
                                    // means every press is seen, even one that another handler
                                    // consumes first.
                                    val down = awaitFirstDown(
                                        requireUnconsumed = false,
                                        pass = PointerEventPass.Initial,
                                    )
                                    // onDragStart reads this position below, so the grip is chosen
                                    // from where the finger first touched down.
                                    pressAt = down.position
                                }
                            }
                            .pointerInput(src) {
                                // Drags are converted to fractions of the box. For example, a 30
                                // px move on a 300 px wide box gives dx 0.1.
                                detectDragGestures(
                                    onDragStart = {
                                        val w = boxSize.width
                                        val h = boxSize.height
                                        activeGrip = if (w > 0 && h > 0) {
                                            // The press position and reach are normalized here by
                                            // the same box size that dragCrop's deltas are divided
                                            // by.
                                            cropGrip(
                                                crop = crop,
                                                x = pressAt.x / w,
                                                y = pressAt.y / h,
                                                reachX = reach / w,
                                                reachY = reach / h,
                                            )
                                        } else {
                                            // With no measured size there is no grip, so onDrag
                                            // below ignores the gesture and never divides by zero.
                                            // The change is consumed only while a grip is active.
                                            null
                                        }
                                    },
                                    onDragEnd = { activeGrip = null },
                                    onDragCancel = { activeGrip = null },
                                    onDrag = { change, drag ->
                                        val grip = activeGrip ?: return@detectDragGestures
                                        change.consume()
                                        crop = dragCrop(
                                            crop = crop,
                                            grip = grip,
                                            dx = drag.x / boxSize.width,
                                            dy = drag.y / boxSize.height,
                                        )
                                    },
                                )
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // This stretches the bitmap to the box. The box's aspect ratio keeps the
                        // stretch proportional.
                        Image(
                            bitmap = bitmap,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // The insets become pixel positions of the keep window inside the
                            // drawn area.
                            val left = crop.left * size.width
                            val top = crop.top * size.height
                            val right = (1f - crop.right) * size.width
                            val bottom = (1f - crop.bottom) * size.height
                            val shadeWidth = right - left
                            val shadeHeight = bottom - top
                            val shade = Color.Black.copy(alpha = 0.5f)
                            // Dim the four discarded bands around the keep region.
                            drawRect(shade, Offset(0f, 0f), Size(size.width, top))
                            // The top and bottom bands span the full width. The left and right
                            // bands below span only the window's height, so no area is dimmed
                            // twice.
                            drawRect(
                                shade,
                                Offset(0f, bottom),
                                Size(size.width, size.height - bottom),
                            )
                            drawRect(shade, Offset(0f, top), Size(left, shadeHeight))
                            drawRect(
                                shade,
                                Offset(right, top),
                                Size(size.width - right, shadeHeight),
                            )
                            // The frame is drawn last, so it sits on top of the dimmed bands.
                            drawRect(
                                color = palette.primary,
                                topLeft = Offset(left, top),
                                size = Size(shadeWidth, shadeHeight),
                                style = Stroke(width = 2.dp.toPx()),
                            )
                            // Edge handles at the side midpoints.
                            val handle = 4.dp.toPx()
                            // Each handle is a 4 dp by 20 dp bar centred on a side's midpoint,
                            // lying along that side. handleHalf is half the bar's long side.
                            val handleHalf = 10.dp.toPx()
                            val midX = (left + right) / 2f
                            val midY = (top + bottom) / 2f
                            // The top and bottom handles are laid flat; the left and right handles
                            // below stand upright.
                            for (center in listOf(Offset(midX, top), Offset(midX, bottom))) {
                                drawRect(
                                    color = palette.primary,
                                    topLeft = Offset(center.x - handleHalf, center.y - handle / 2f),
                                    size = Size(handleHalf * 2f, handle),
                                )
                            }
                            for (center in listOf(Offset(left, midY), Offset(right, midY))) {
                                drawRect(
                                    color = palette.primary,
                                    topLeft = Offset(center.x - handle / 2f, center.y - handleHalf),
                                    size = Size(handle, handleHalf * 2f),
                                )
                            }
                        }
                    }
                }
            }
        }
        // The gesture hint is also shown as visible text under the preview.
        NText(accessibleLabel, size = 12, color = palette.ter)
        Row(
            modifier = Modifier.padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reset replaces the crop with a default CropEdges. Both buttons are disabled until a
            // bitmap has loaded, so Apply cannot send a crop the user never saw.
            PrimaryButton(
                text = et("Restablecer", "Reset"),
                outlined = true,
                enabled = bitmap != null,
                onClick = { crop = CropEdges() },
                modifier = Modifier.weight(1f),
            )
            // This passes the current crop state as it stands when the button is pressed.
            PrimaryButton(
                text = et("Aplicar", "Apply"),
                enabled = bitmap != null,
                onClick = { onApply(crop) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
