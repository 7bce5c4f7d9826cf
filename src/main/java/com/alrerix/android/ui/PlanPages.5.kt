/*
 * Builds two parts of the Plan settings page: a spending summary with a link to the usage history,
 * and a cloud-storage card. The storage card gets its loader from LocalCloudStorageLoad and runs
 * it once through produceState. It then passes the null, success or failure state to
 * StorageCardCard, wrapped in a frame chosen by the current look.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.documents.CloudStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loader for the cloud-storage figures shown on the Plan page. It runs on the
 * IO dispatcher and is provided as a composition local so it can be replaced.
 */
val LocalCloudStorageLoad: ProvidableCompositionLocal<suspend (Context) -> CloudStorage> =
  staticCompositionLocalOf<suspend (Context) -> CloudStorage> {
    { context -> withContext(Dispatchers.IO) { context.cloudStorage() } }
  }

@Composable
private fun PlanPageContent(
  model: SettingsModel,
  actions: SettingsActions
) {
  // Spending by category, limited to the top four.
  val charges = model.charges
  // With no charges the spending column is skipped, but the history row below is always shown.
  if (charges != null) {
    Column(
      modifier = if (LocalInPanelesCard.current) {
        // Inside a Paneles card there is no padding here; the other looks get 16 by 14 dp.
        Modifier.fillMaxWidth()
      } else {
        Modifier
          .fillMaxWidth()
          .padding(horizontal = 16.dp, vertical = 14.dp)
      }.testTag(PLAN_SPENT_TAG),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // take(4) keeps the first four totals, and shows all of them when there are fewer.
      CategoryBars(spendTotals(charges).take(4))
    }
  }
  // Keying remember on actions keeps one click lambda across recompositions until actions changes.
  SettingsRow("receipt_long",
    title = et("Ver el historial", "View the history"),
    subtitle = et("Por día, por categoría y cada movimiento", "By day, by category and every movement"),
    showsChevron = true,
    onClick = remember(actions) { { actions.open(SettingsPage.Usage) } },
  )
}

private const val PLAN_SPENT_TAG = "plan-spent"

/**
 * Cloud-storage card on the Plan page: loads the storage once and shows it
 * inside the frame of the current look.
 */
@Composable
private fun StorageCard() {
  val palette = LocalNotesPalette.current
  val context = LocalContext.current
  val loadStorage = LocalCloudStorageLoad.current
  // Null means still loading; the producer runs once on entering composition and is cancelled on
  // leaving.
  val storage: State<Result<CloudStorage>?> = produceState<Result<CloudStorage>?>(null) {
    value = try {
      Result.success(loadStorage(context))
    } catch (error: CancellationException) {
      // Rethrowing lets cancellation stop the load instead of being stored as a failure.
      throw error
    } catch (error: Exception) {
      Result.failure(error)
    }
  }
  SettingsSection(et("Almacenamiento en la nube", "Cloud storage"))
  // The Paneles look frames the card with PanelesSection; every other look uses EntryCard.
  val frame: @Composable (@Composable () -> Unit) -> Unit =
    if (LocalWaLook.current == WaLook.Paneles) {
      { content -> PanelesSection(content) }
    } else {
      { content -> EntryCard(content) }
    }
  frame { StorageCardCard(palette, storage) }
}
