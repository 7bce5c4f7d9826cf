/*
 * Composes one lazy lane item. It takes the id and card pair at the given index and passes it,
 * with the lane's shared drag state and index, to FlowLaneCardContent inside a LaneSection.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel

class LaneItemContent(
  private val items: List<Pair<String, FlowRecord?>>,
  private val drag: FlowBoardDrag,
  private val state: FlowsState,
  private val model: FlowsModel,
  private val flow: FlowRecord,
  private val palette: NotesPalette,
  private val respira: Boolean,
  private val actions: FlowActions,
  private val laneIndex: Int
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // A hole entry has a null card; index must fall within items.
    val (cardId, card) = items[index]
    val reduced = LocalReducedMotion.current
    // Only cards that did not just arrive or settle from a drag animate in.
    val animate = cardId != drag.arrived && cardId != drag.settled?.card?.id
    LaneSection(false, false, motion = itemMotion(animate)) {
      // The item index becomes cardIndex, so the drag handler sees the card's position within this
      // lane.
      with(
        FlowLaneCardContent(
          card = card,
          drag = drag,
          cardId = cardId,
          state = state,
          reduced = reduced,
          model = model,
          flow = flow,
          palette = palette,
          respira = respira,
          actions = actions,
          laneIndex = laneIndex,
          cardIndex = index
        )
      ) {
        Content()
      }
    }
  }
}
