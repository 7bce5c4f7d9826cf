/*
 * Chooses which meeting-room bottom sheet to show from the model's current sheet value and wires
 * each one to a single RoomAct callback. MeetingRoomSheets dispatches to the specific sheets,
 * while the private RoomSheet helper wraps HalfSheet so that closing the sheet reports through
 * onAct. Only one sheet is drawn at a time, since model.sheet holds a single value.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.et

const val BE_RIGHT_BACK = "Be right back"

private val ZOOM_REACTIONS = listOf(
  "\ud83d\udc4f", "\ud83d\udc4d", "\ud83d\ude02", "\ud83d\ude2e", "\u2764\ufe0f", "\ud83c\udf89",
)

private val MEET_REACTIONS = listOf(
  "\ud83d\udc96", "\ud83d\udc4d", "\ud83c\udf89", "\ud83d\udc4f", "\ud83d\ude02", "\ud83d\ude2e",
  "\ud83d\ude22", "\ud83e\udd14", "\ud83d\udc4e",
)

@Composable
fun MeetingRoomSheets(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
  // NONE draws nothing; MORE and MORE_RECORDING both open MoreSheet, and LANGUAGE and TARGET share
  // LanguageSheet, differing only in the target flag.
  when (model.sheet) {
    RoomSheet.NONE -> Unit
    RoomSheet.MORE, RoomSheet.MORE_RECORDING -> MoreSheet(model, act)
    RoomSheet.REACT -> ReactSheet(model, act)
    RoomSheet.OUTPUT -> OutputSheet(model, act)
    RoomSheet.FINISH -> FinishSheet(model, act)
    RoomSheet.OUT -> OutSheet(model, act)
    RoomSheet.CONFIRM_RELOAD -> {
      // The reload copy must carry at least two actions: index 1 becomes the confirm label and
      // index 0 the cancel label, with RoomAct.Reload as the sheet's action.
      val copy = roomNoticeCopy(RoomNotice.CONF_RECARGAR, model.platform)
      ConfirmSheet(
        name = "confirm-reload", icon = "refresh", title = copy.title, body = copy.body,
        confirmLabel = copy.actions[1], cancelLabel = copy.actions[0],
        onAct = act, act = RoomAct.Reload,
      )
    }
    // All text comes from et as Spanish and English pairs, and this is the only sheet here that
    // sets calm.
    RoomSheet.CONFIRM_LEAVE -> ConfirmSheet(
      name = "confirm-leave", icon = null, title = et("¿Salir de la reunión?", "Leave the meeting?"),
      body = et("Tu nota ya tiene lo grabado.", "Your note already has what was recorded."),
      confirmLabel = et("Seguir aquí", "Stay here"), cancelLabel = et("Salir", "Leave"),
      onAct = act, act = RoomAct.Leave, calm = true,
    )
    RoomSheet.LANGUAGE -> LanguageSheet(model, act, target = false)
    RoomSheet.TARGET -> LanguageSheet(model, act, target = true)
    RoomSheet.DESTINATION -> DestinationSheet(model, act)
  }
}

// True when the screen is shorter than 720dp.
@Composable
private fun shortScreen(): Boolean = LocalConfiguration.current.screenHeightDp < 720

// Shared half sheet for the meeting room; `roomy` picks the larger layout.
@Composable
@Suppress("LongParameterList")
private fun RoomSheet(
  name: String,
  title: String,
  onAct: (RoomAct) -> Unit,
  back: Boolean = false,
  close: Boolean = true,
  // When false, the outside dismissal does nothing.
  outside: Boolean = true,
  header: (@Composable () -> Unit)? = null,
  footer: (@Composable () -> Unit)? = null,
  // Sent through onAct when the sheet is dismissed.
  act: RoomAct = RoomAct.CloseSheet,
  roomy: Boolean = false,
  body: @Composable ColumnScope.() -> Unit,
) {
  // Keyed on onAct and act, so the same lambda is reused across recompositions until either
  // changes; it sends act, which is CloseSheet by default.
  val dismiss = remember(onAct, act) { { onAct(act) } }
  // With outside false, HalfSheet's onClose gets a remembered no-op, while the second HalfSheet
  // argument still receives dismiss.
  val onOutside: () -> Unit = if (outside) dismiss else remember { {} }
  HalfSheet(
    null,
    dismiss,
    title = title,
    onClose = onOutside,
    curved = roomy,
  ) {
    // Header, body and footer are composed in that order, and a null header or footer adds
    // nothing.
    header?.invoke()
    body()
    footer?.invoke()
  }
}
