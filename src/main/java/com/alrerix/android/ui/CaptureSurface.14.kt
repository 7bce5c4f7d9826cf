/*
 * Renders a capture's transcript in Compose as one of three views: a translation, speaker-labelled
 * segment rows, or the capture text joined with the live text. Segments are parsed from a JSON
 * string, and the speakers list decides both which view is used and each label's tint. In the last
 * view, text "Hi" with live "there" shows "Hi there", and if both are blank it shows ct(C.Empty).
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.capture.CaptureItem
import org.json.JSONArray

/**
 * The transcript: speaker-labelled lines when the capture carries segments,
 * otherwise the (possibly translated) text. Each segment is a
 * `{speaker, text, original}` row.
 */
@Composable
private fun Transcript(item: CaptureItem?, state: CaptureViewState, action: (String) -> Unit, live: String = "") {
  val palette = LocalNotesPalette.current
  // A missing item or null segments gives an empty array, so speakerOrder and the loop see zero
  // rows rather than failing.
  val segments = item?.row?.segments?.let(::JSONArray) ?: JSONArray()
  // The segment view is used only when this list is non-empty.
  val speakers = speakerOrder(segments)

  // A translation takes precedence over the segments.
  val translatedText = item?.translated?.takeIf { !state.original && it.isNotBlank() }
  when {
    translatedText != null -> NText(translatedText, 15, lineHeight = 23.25f)
    speakers.isNotEmpty() -> {
      // optJSONObject gives null when meta has no speakerNames entry, and that null is passed to
      // speakerName.
      val names = item?.meta?.optJSONObject("speakerNames")
      for (index in 0 until segments.length()) {
        val segment = segments.getJSONObject(index)
        val speaker = segment.optString("speaker")
        // Index 0 or 2 gets primary and index 1 gets warn; a speaker missing from the list gives
        // indexOf -1, and -1 % 2 is -1, so it also gets warn.
        val tint = if (speakers.indexOf(speaker) % 2 == 0) palette.primary else palette.warn
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
          // A row with a blank speaker shows only its text, with no label to tap.
          if (speaker.isNotBlank()) Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
              .clip(RoundedCornerShape(6.dp))
              .background(tint.copy(alpha = if (speakers.indexOf(speaker) % 2 == 0) 0.1f else 0.12f))
              .height(22.dp)
              .clickable { action("rename:$speaker") }
              .padding(horizontal = 7.dp),
          ) {
            NText(speakerName(speaker, speakers, names), 12, tint, FontWeight.SemiBold)
            Symbol("edit", 13, tint)
          }
          Text(
            segment.optString("text"),
            color = palette.text,
            fontSize = 15.sp, lineHeight = 24.025.sp, fontFamily = SkinSans, letterSpacing = 0.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
          )
          // The optString check comes first, so getString below cannot throw on a missing key.
          if (state.original && segment.optString("original").isNotBlank()) {
            Text(
              segment.getString("original"),
              color = palette.ter,
              fontSize = 13.sp, lineHeight = 20.15.sp, fontStyle = FontStyle.Italic, fontFamily = SkinSans, letterSpacing = 0.sp,
            )
          }
        }
      }
    }
    else -> NText(
      item?.translated?.takeIf { state.target != null && !state.original && it.isNotBlank() }
        ?: listOf(item?.text ?: "", live).filter(String::isNotBlank).joinToString(" ").ifBlank { null }
        ?: ct(C.Empty),
      15, lineHeight = 23.25f,
    )
  }
}
