/*
 * Renders one lane slot. When the card is null it shows a drop hole; otherwise it shows the card
 * inside a chain of modifiers for placement, coordinate tracking, custom drawing, semantics, click
 * and drag. The open handler and the drag handler both read a one-slot coordinates array that the
 * position callback keeps filled.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.tr

/** The draggable card, or the drop hole where no card is, for one lane item. */
internal class FlowLaneCardContent(
    private val card: FlowRecord?,
    private val drag: FlowBoardDrag,
    private val cardId: String,
    private val state: FlowsState,
    private val reduced: Boolean,
    private val model: FlowsModel,
    private val flow: FlowRecord,
    private val palette: NotesPalette,
    private val respira: Boolean,
    private val actions: FlowActions,
    private val laneIndex: Int,
    private val cardIndex: Int
) {
  @Composable
  fun ColumnScope.Content() {
    if (card == null) {
      FlowDropHole(drag = drag)
    } else {
      // Lets the handlers read the current card without restarting the pointerInput block when the
      // card object changes.
      val cardState = rememberUpdatedState(card)
      // Latest layout coordinates of the card, read by the open and drag handlers.
      val coordinates = remember(cardId) { arrayOfNulls<LayoutCoordinates>(1) }
      val openCard = FlowLaneOpenCardCallback(state, coordinates, cardState)
      val actionsLabel = tr("Acciones de la tarjeta", "Card actions")
      // Keyed on cardId, so a different card in this slot starts its arrival animation from 0
      // again.
      val animatable = remember(cardId) { Animatable(0f) }
      if (drag.arrived == cardId) {
        // Runs once while this card is the drag's arrival target. If arrived changes, this branch
        // leaves composition and the effect is cancelled.
        LaunchedEffect(Unit) { FlowLaneArrival(animatable, reduced, drag, cardId)() }
      }
      val selected = state.cardId == card.id
      val modifier = Modifier.fillMaxWidth().pressScale().placeOrigin(flowPlace(FlowPage.Card, card.id).first, 12.dp)
      // Modifiers apply in chain order, so position tracking and drawing are set up before the
      // semantics, click and drag layers added after them.
      val positioned = modifier.onGloballyPositioned(FlowLaneAnchorCapture(coordinates))
      val drawn = positioned.drawWithContent(FlowLaneGlowOutline(animatable, palette))
      val described = drawn.semantics(properties = FlowLaneCustomActions(actionsLabel, openCard))
      val clickableModifier = described.clickable(onClick = FlowLaneCardOpener(respira, state, card, actions))
      // The keys restart the drag handler when the card moves to another lane or index, so it
      // reports the new position.
      val draggable = clickableModifier.pointerInput(
        cardId, laneIndex, cardIndex,
        block = FlowLaneDragGesture(drag, coordinates, laneIndex, cardIndex, cardState),
      )
      FlowLaneCard(
        model = model,
        flow = flow,
        card = card,
        selected = selected,
        modifier = draggable
      )
    }
  }
}
