/*
 * The identity of a note-like record at the top of its page: its cover (one of the gradient
 * swatches or a framed picture) with its icon or initial over the cover's lower edge. noteCover
 * reads a stored "cover" value ("gradient:N", a framed "wa-cover:v1:" picture or a plain picture
 * source); noteColorCover picks a swatch from the record's first tag for records without one.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import org.json.JSONObject

/**
 * The cover stored under "cover" in [json], or null when there is none. "gradient:N" is swatch N;
 * a "wa-cover:v1:zoom,x,y[,aspect]|src" value is its picture with that framing; any other text is
 * a picture source shown centred.
 */
fun noteCover(json: String): NoteCover? {
    val raw = runCatching { JSONObject(json).optString("cover") }.getOrNull()?.trim().orEmpty()
    if (raw.isEmpty() || raw == "null") return null
    if (raw.startsWith("gradient:")) {
        return raw.removePrefix("gradient:").toIntOrNull()?.takeIf { it >= 0 }
            ?.let { NoteCover.Gradient(it % NoteCovers.light.size) }
    }
    if (raw.startsWith(COVER_PREFIX)) {
        val bar = raw.indexOf('|')
        if (bar < 0) return null
        val frame = raw.substring(COVER_PREFIX.length, bar).split(',').map { it.toFloatOrNull() }
        val src = raw.substring(bar + 1)
        if (src.isBlank()) return null
        return NoteCover.Image(
            src,
            frame.getOrNull(0)?.coerceIn(1f, 4f) ?: 1f,
            frame.getOrNull(1)?.coerceIn(0f, 1f) ?: 0.5f,
            frame.getOrNull(2)?.coerceIn(0f, 1f) ?: 0.5f,
        )
    }
    return NoteCover.Image(raw)
}

/**
 * The swatch for a record without a cover, chosen by its first tag under "tags" in [json] so that
 * records sharing a tag share a colour; with no tags it is the first swatch.
 */
fun noteColorCover(json: String): NoteCover {
    val tags = runCatching { JSONObject(json).optJSONArray("tags") }.getOrNull()
    val first = tags?.let { (0 until it.length()).map(it::optString).firstOrNull { tag -> tag.isNotBlank() } }
    return NoteCover.Gradient(first?.let { Math.floorMod(it.trim().lowercase().hashCode(), NoteCovers.light.size) } ?: 0)
}

private const val COVER_PREFIX = "wa-cover:v1:"

/**
 * The [cover] band with the record's [icon] (or the initial of [name]) over its lower edge. A tap
 * on the band calls [onPaint] and a tap on the icon [onPicture]; without them neither is tappable.
 */
@Composable
fun IdentityCover(
    cover: NoteCover,
    icon: String?,
    name: String,
    onPaint: (() -> Unit)?,
    onPicture: (() -> Unit)?,
) {
    val p = LocalNotesPalette.current
    Box(Modifier.fillMaxWidth().height(150.dp)) {
        val band = Modifier.fillMaxWidth().height(120.dp)
            .then(if (onPaint != null) Modifier.clickable(onClickLabel = tr("Cambiar portada", "Change cover"), onClick = onPaint) else Modifier)
        when (cover) {
            is NoteCover.Gradient -> {
                val swatches = if (p.dark) NoteCovers.dark else NoteCovers.light
                Box(band.background(Brush.linearGradient(swatches[Math.floorMod(cover.index, swatches.size)])))
            }
            is NoteCover.Image -> Box(band.background(p.alt)) {
                rememberCoverImage(cover.src, maxDimension = 1200)?.getOrNull()?.let { bitmap ->
                    CoverImage(bitmap, cover, Modifier.fillMaxSize())
                }
            }
        }
        NoteProfile(
            icon,
            name,
            30,
            Modifier.align(Alignment.BottomStart).padding(start = 24.dp).size(60.dp)
                .clip(RoundedCornerShape(16.dp)).background(p.raised)
                .then(if (onPicture != null) Modifier.clickable(onClickLabel = tr("Cambiar icono", "Change icon"), onClick = onPicture) else Modifier),
        )
    }
}

/**
 * A record's [icon] in the box [modifier] lays out: a picture when the icon is an image source, the
 * icon's text (an emoji) when it is one, and otherwise the initial of [name], at [size] sp.
 */
@Composable
fun NoteProfile(icon: String?, name: String, size: Int, modifier: Modifier = Modifier) {
    val p = LocalNotesPalette.current
    val value = icon?.trim().orEmpty()
    val picture = value.startsWith("data:image") || CoverPicture.isAddress(value)
    Box(modifier, contentAlignment = Alignment.Center) {
        if (picture) {
            val decoded = remember(value) { if (value.startsWith("data:image")) AvatarCodec.decode(value) else null }
            val bitmap = decoded ?: rememberCoverImage(value, maxDimension = 256)?.getOrNull()
            if (bitmap != null) Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            val shown = value.ifEmpty { name.trim().take(1).uppercase() }
            NText(shown, size, if (value.isEmpty()) p.sec else p.text, FontWeight.SemiBold, maxLines = 1)
        }
    }
}
