/*
 * Holds stateless label lambdas for the flow rule and view editing controls, each rendering one
 * NText built from tr with a Spanish and an English string. Because they live in an object,
 * callers reuse the same lambda instances across recompositions. Colors are read from
 * LocalNotesPalette.current inside each body, so they follow the palette where the label is
 * composed, not when the object is initialized.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.alrerix.android.flows.tr

// Lambdas `@Composable` sin estado cacheadas como singletons para no recrearlas por
// recomposición. Mismo patrón que ComposableSingletonsFlowsScreen.
internal object ComposableSingletonsFlowsRuleAndView {
  internal var anyLabel: @Composable () -> Unit = @Composable {
        NText(
          text = tr(
            es = "Alguna", en = "Any"
          )
        )
      }

  internal var allLabel: @Composable () -> Unit = @Composable {
        NText(
          text = tr(
            es = "Todas", en = "All"
          )
        )
      }

  internal var removeGroupLabel: @Composable () -> Unit = @Composable {
        NText(
          text = tr(
            es = "Quitar grupo", en = "Remove group"
          ) ,
          color = LocalNotesPalette.current.err,
        )
      }

  /**
   * The RowScope receiver lets this lambda fill a RowScope content slot; the body never uses the
   * scope.
   */
  internal var addConditionLabel: @Composable RowScope.() -> Unit =
      @Composable {
        NText(
          text = tr(
            es = "+ Condición", en =
                "+ Condition"
          ) ,
          color = LocalNotesPalette.current.primary,
        )
      }

  internal var addConditionGroupLabel: @Composable RowScope.() -> Unit =
      @Composable {
        NText(
          text = tr(
            es =
                "+ Grupo de condiciones", en = "+ Condition group"
          ) ,
          color = LocalNotesPalette.current.primary,
        )
      }

  /**
   * Unlike the other labels, this one sets fontSize 13 and uses the err color.
   */
  internal var deleteViewLabel: @Composable RowScope.() -> Unit = @Composable {
        NText(
          text = tr(
            es = "Eliminar vista", en = "Delete view"
          ) ,
          fontSize = 13, color = LocalNotesPalette.current.err
        )
      }
}
