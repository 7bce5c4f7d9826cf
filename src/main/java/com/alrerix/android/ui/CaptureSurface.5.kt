/*
 * Draws a bar waveform of the voice level during capture, plus a monospaced elapsed-time label.
 * CaptureWaveform keeps a rolling list of bar heights. Each meter emission from
 * ChunkedDictationRecorder drops the oldest bar, appends the current level, then animates a
 * leftward shift of up to one bar step over the measured gap between samples. The Canvas reads the
 * bars and the shift to place every bar. TimeLabel renders captureTime's text for a number of
 * seconds.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.audio.ChunkedDictationRecorder
import kotlinx.coroutines.flow.collectLatest

@Composable
fun CaptureWaveform(
    live: Boolean = false,
    count: Int = 24,
    color: Color = LocalNotesPalette.current.primary,
) {
    val palette = LocalNotesPalette.current
    val reducedMotion = LocalReducedMotion.current
    val meter = ChunkedDictationRecorder.meter
    val level = rememberVoiceLevel(live, meter)
    // Starts with count zero-height bars and is rebuilt whenever count changes.
    val bars = remember(count) { mutableStateListOf<Float>().apply { repeat(count) { add(0f) } } }
    val shift = remember { mutableFloatStateOf(0f) }
    // Restarts whenever live, count or reducedMotion changes, always resetting shift to 0 first.
    LaunchedEffect(live, count, reducedMotion) {
        shift.floatValue = 0f
        if (!live) return@LaunchedEffect
        var lastSampleNanos = 0L
        // collectLatest cancels an unfinished drift loop when a new sample arrives, so each sample
        // restarts the shift from 0.
        ChunkedDictationRecorder.meter.collectLatest {
            if (bars.isNotEmpty()) {
                bars.removeAt(0)
                bars.add(level.value)
            }
            shift.floatValue = 0f
            if (reducedMotion) return@collectLatest
            val start = withFrameNanos { it }
            // The first sample has no previous timestamp, so interval is 0 and no drift runs;
            // samples 50 ms apart give 50_000_000 ns.
            val interval = if (lastSampleNanos == 0L) 0L else start - lastSampleNanos
            lastSampleNanos = start
            if (interval <= 0L) return@collectLatest
            // Drift the bars one step left until the next sample is expected.
            while (true) {
                // For example, 25 ms into a 50 ms interval gives progress 0.5, which is 3.5 dp at
                // a 7 dp step.
                val progress = (withFrameNanos { it } - start).toFloat() / interval
                shift.floatValue = progress.coerceAtMost(1f)
                if (progress >= 1f) break
            }
        }
    }
    Canvas(
        modifier = Modifier
            .size(width = (count * 7 - 3).dp, height = 28.dp)
            .clipToBounds()
            .clearAndSetSemantics {},
    ) {
        val step = 7.dp.toPx()
        val offsetX = shift.floatValue * step
        // While drifting, an extra bar at the current level enters from the right; clipToBounds
        // hides whatever overflows the edges.
        val visible = if (live && !reducedMotion) count + 1 else count
        repeat(visible) { index ->
            val raw = if (index == count) level.value else bars[index]
            val norm = raw.coerceIn(0f, 1f)
            // Heights run from 4 to 28 dp and are centred vertically; norm 0.5 gives 16 dp with a
            // 6 dp top offset.
            val height = 4f + norm * 24f
            val barColor = if (live) color else palette.edge2
            drawRoundRect(
                color = barColor,
                topLeft = Offset(index * step - offsetX, (28f - height).dp.toPx() / 2f),
                size = Size(4.dp.toPx(), height.dp.toPx()),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
    }
}

@Composable
private fun TimeLabel(totalSeconds: Long, fontSize: Int = 48, color: Color = LocalNotesPalette.current.text) {
    Text(
        text = captureTime(totalSeconds),
        color = color,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = GeistMono,
        letterSpacing = (-fontSize * 0.03).sp,
        lineHeight = fontSize.sp,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        modifier = Modifier.height(fontSize.dp),
    )
}
