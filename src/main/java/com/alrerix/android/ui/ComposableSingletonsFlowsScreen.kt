/*
 * Holds fixed composable pieces that FlowsScreen passes as parameters: a progress bar, an
 * empty-state message, module bars and empty chip content. Each is built once in the object, so
 * the same instance is reused across recompositions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

// FlowsScreen. Las lambdas `@Composable` que se pasan como parámetro de composable se
// cachean como singletons.
internal object ComposableSingletonsFlowsScreen {
  internal var loadingIndicator: @Composable () -> Unit = @Composable {
    // fillMaxWidth comes before padding, so the bar takes the full width and then sits 16dp inside
    // it on every side.
    LinearProgressIndicator(
      modifier = Modifier.fillMaxWidth().padding(16.dp)
    )
  }

  internal var emptyFlows: @Composable () -> Unit = @Composable {
    FlowEmpty(
      tr(
        es = "Crea un flujo para seguir lo que te importa",
        en = "Create a flow to track what matters",
      )
    )
  }

  /**
   * Same body as moduleBar; only the ColumnScope receiver differs, so it fits slots typed as
   * ColumnScope content.
   */
  internal var headerModuleBar: @Composable ColumnScope.() -> Unit = @Composable {
    ModuleBar(selected = 2)
  }

  internal var moduleBar: @Composable () -> Unit = @Composable {
    ModuleBar(selected = 2)
  }

// Contenido vacío para `FlowChips`.
  internal var emptyChipsContent: @Composable RowScope.() -> Unit = @Composable {
  }
}
