/*
 * Builds the body of a meeting reaction sheet: a grid of emoji reaction buttons, an optional row
 * of labelled chips, a divider, and an action list. Every tap goes out through onRoomAct.
 * Reactions and chips send RoomAct.React with their emoji or text, and raise hand sends
 * RoomAct.Tap. The isSquare flag picks the variant: true gives the nine-emoji list with only raise
 * hand, and false gives six emojis plus the chips and "Be right back". It is an extension on
 * ColumnScope, so the caller's Column stacks these pieces top to bottom.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.ActionList
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/**
 * Six entries, so with rows of six the non-square grid is exactly one full row.
 */
private val ZOOM_REACTIONS = listOf("👏", "👍", "😂", "😮", "❤️", "🎉")
/**
 * Nine entries, so the square grid is one row of six and one row of three.
 */
private val MEET_REACTIONS = listOf("💖", "👍", "🎉", "👏", "😂", "😮", "😢", "🤔", "👎")

@Composable
private fun ColumnScope.ReactSheetContent(
  palette: NotesPalette,
  isSquare: Boolean,
  onRoomAct: (RoomAct) -> Unit,
) {
  // isSquare picks the list here and also decides below whether the chips and "Be right back"
  // appear.
  val list = if (isSquare) MEET_REACTIONS else ZOOM_REACTIONS
  Column(modifier = Modifier.padding(horizontal = WaTokens.Space.s12)) {
    // Filas de 6; la última se completa con huecos del mismo ancho.
    list.chunked(6).forEachIndexed { rowIndex, chunk ->
      Row(modifier = Modifier.fillMaxWidth()) {
        // The first cell of the first row carries the "meeting-sheet-main" tag instead of its
        // "meeting-react-" tag, so tests reach that emoji under the sheet's main tag.
        chunk.forEachIndexed { i, e ->
          val desc = et("Reacción {0}", "Reaction {0}", e)
          Box(
            modifier = Modifier
              .weight(1f)
              .height(WaTokens.Height.touchTarget)
              .clip(Radius.pill)
              .clickable { onRoomAct(RoomAct.React(e)) }
              .semantics { contentDescription = desc; role = Role.Button }
              .testTag(if (rowIndex == 0 && i == 0) "meeting-sheet-main" else "meeting-react-$e"),
            contentAlignment = Alignment.Center,
          ) {
            // Solo el botón trae semántica.
            Text(
              text = e,
              modifier = Modifier.clearAndSetSemantics { },
              fontSize = with(LocalDensity.current) { 26.dp.toSp() },
            )
          }
        }
        // Pads a short row with equal-weight spacers so every cell stays one sixth wide. For the
        // nine-emoji list the second row gets 6 - 3 = 3 spacers; a full row gets none.
        repeat(6 - chunk.size) {
          Spacer(Modifier.weight(1f))
        }
      }
    }
  }

  // Square meetings skip the chips entirely.
  if (!isSquare) {
    FlowRow(
      modifier = Modifier
        .fillMaxWidth()
        .padding(
          start = WaTokens.Space.s20,
          end = WaTokens.Space.s20,
          top = WaTokens.Space.s8,
          bottom = WaTokens.Space.s8,
        ),
      horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
      verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
    ) {
      // Cada botón toma su ancho real y pasa a la fila siguiente si no cabe.
      listOf(
        "✅" to et("Sí", "Yes"),
        "❌" to et("No", "No"),
        "⏪" to et("Más lento", "Slower"),
        "⏩" to et("Más rápido", "Faster"),
        "☕" to et("Pausa", "Break"),
      ).forEach { (emoji, label) ->
        androidx.compose.foundation.layout.Row(
          modifier = Modifier
            .heightIn(min = WaTokens.Height.touchTarget)
            .clickable { onRoomAct(RoomAct.React(emoji)) }
            .semantics(mergeDescendants = true) { role = Role.Button; contentDescription = label },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The outer Row keeps the touch-target minimum height and receives the clicks, while
          // this inner Row draws the visible chip, at least 34.dp tall, with border and raised
          // background.
          androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
              .heightIn(min = 34.dp)
              .clip(Radius.row)
              .border(1.dp, palette.edge, Radius.row)
              .background(palette.raised)
              .padding(horizontal = 10.dp),
          ) {
            // Plain Text, unlike the grid, so the outer Row's merged semantics can include the
            // emoji.
            Text(text = emoji, fontSize = 13.sp)
            NText(label, 13, palette.sec, FontWeight.Medium)
          }
        }
      }
    }
  }

  HorizontalDivider(
    modifier = Modifier.padding(horizontal = WaTokens.Space.s20),
    thickness = 1.dp,
    color = palette.edge,
  )
  // Each inner list is one group of actions. In the square case the second element is null and
  // listOfNotNull drops it, leaving only the raise-hand group.
  ActionList(
    listOfNotNull(
      listOf(
        LibraryAction(
          icon = "back_hand",
          onClick = { onRoomAct(RoomAct.Tap(PageControl.RAISE_HAND)) },
          label = et("Levantar la mano", "Raise hand"),
          sublabel = et("La ve toda la reunión", "The whole meeting sees it"),
        ),
      ),
      if (!isSquare) {
        listOf(
          LibraryAction(
            icon = "schedule",
            onClick = { onRoomAct(RoomAct.React("Be right back")) },
            label = et("Vuelvo enseguida", "Be right back"),
          ),
        )
      } else null,
    ),
  )
}
